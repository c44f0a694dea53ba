import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: state stack, event queue, sprite pool and drawing helpers.
public final class GameCanvas extends Canvas
    implements Runnable
{

    public static boolean igpInitialized = false;
    public static boolean isLive = false;
    public static GloftBUBA midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean suspended = true;
    public static int frameCount;
    public static int frameDelta;
    public static long lastFrameTime;
    public static int randomSeed;
    public static int stateIndex;
    public static int state[];
    public static int savedState[];
    public static int stateTimer;
    public static int nextGameState;
    public static byte resourceCache[][][];
    public static byte resourceFiles[];
    public static int resourceEntries[];
    public static SpriteSheet fonts[] = new SpriteSheet[3];
    public static int prevKeysPressed;
    public static int prevKeysHeld;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static boolean softKeysDirty;
    public static byte softKeyPalette;
    public static byte leftSoftKey[];
    public static byte rightSoftKey[];
    public static int language;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int cachedImageKey;
    public static boolean needsRedraw;
    public static int redrawCount;
    public static int screenState;
    public static int menuCursor;
    public static int itemCount;
    public static int speed;
    public static int targetX;
    public static int targetY;
    public static int screenMode;
    public static int menuState;
    public static boolean paused;
    public static int extraRedraws;
    public static String message;
    public static int resumeCount = 0;
    public static String visibilityLog = "";
    public static int sinTable[];
    public static byte atanTable[];
    public static boolean solidFill;
    public static int fillColor;
    public static byte readBuffer[] = new byte[2048];
    public static int keyQueue[] = new int[20];
    public static int keyCount;
    public static int spriteCount;
    public static Sprite sprites[] = new Sprite[60];
    public static int goalCount;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static SpriteSheet levelSheet;
    public static int bottomEdge;
    public static int linkSerial;
    public static int markerY;
    public static int bonusTimer;
    public static int pulseTimer;
    public static int blinkTimer;
    public static int comboMask;
    public static int highScores[] = new int[50];
    public static int mask;
    public static int sign;
    public static int acceptCount;
    public static int shrineTileX;
    public static int shrineTileY;
    public static short alphaTable[];
    public static int itemWidth;
    public static int itemHeight;
    public static int hudX;
    public static int hudY;
    public static int baseX;
    public static int altY;
    public static int animOffset;
    public static int aiState;
    public static int cursorRow;
    public static int cursorColumn;
    public static int lockState;
    public static int activeSlot;
    public static int gridX;
    public static int gridY;
    public static int slotCount;
    public static short healthTable[];
    public static int slotIndex;
    public static int slotTarget;
    public static int slotAnim;
    public static int anchorX;
    public static int scrollY;
    public static int shakeX;
    public static int shakeY;
    public static int facing;
    public static final int delayFrames = msToFrames(6000);
    public static int fadeTimer;
    public static int bannerIndex;
    public static short frameDurations[][] = new short[2][15];
    public static int designOffset;
    public static int highLevel;
    public static int menuIndex;
    public static long bitMask;
    public static int lastKeyCode;
    public static Image icons[] = new Image[18];
    public static int bottomDelta;
    public static boolean fadeRequested;
    public static int lastResourceSize;

    public GameCanvas()
    {
        setFullScreenMode(true);
        instance = this;
        state = new int[16];
        savedState = new int[16];
        stateIndex = -1;
        nextGameState = 0;
        language = 0;
        try
        {
            String s = System.getProperty("microedition.locale").toLowerCase();
            if(s.startsWith("en"))
                language = 0;
            else
            if(s.startsWith("fr"))
                language = 1;
            else
            if(s.startsWith("de"))
                language = 3;
            else
            if(s.startsWith("es"))
                language = 2;
            else
            if(s.startsWith("it"))
                language = 4;
            else
            if(s.startsWith("pt"))
                language = 5;
        }
        catch(Exception exception) { }
        // The locale detection above is overridden; language is always 0 here.
        language = 0;
        initGame();
        changeState(0);
    }

    public final synchronized void showNotify()
    {
        visibilityLog = visibilityLog + "s";
    }

    public final void hideNotify()
    {
        visibilityLog = visibilityLog + "h";
    }

    public final void run()
    {
        if(!igpInitialized)
        {
            Engine.init(midlet, instance, 240, 260);
            System.out.println("IGP init");
            igpInitialized = true;
        }
        if(Engine.isEnabled())
            System.out.println("Hello");
        else
            System.out.println("Goodbye");
        lastFrameTime = System.currentTimeMillis();
        while(gameThread != null)
        {
            Thread.yield();
            // Frames are throttled to at least 62 ms apart, about 16 per second, which matches the
            // 16 frames per second in msToFrames.
            if(suspended || System.currentTimeMillis() - lastFrameTime < 62L)
                continue;
            repaint();
            serviceRepaints();
        }
        // The loop ends once gameThread is cleared, and the application is then destroyed.
        midlet.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
        if(isLive)
            Engine.paint(g);
        long l = System.currentTimeMillis();
        frameDelta = (int)(l - lastFrameTime);
        lastFrameTime = l;
        // Previous key masks are saved before the per-frame pressed and released bits are cleared.
        prevKeysPressed = keysPressed;
        prevKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
        // a very long frame means the application was interrupted
        if(frameDelta > 500)
        {
            midlet.pauseApp();
            midlet.startApp();
            resumeCount++;
        }
        // Graphics is cleared during update so that only the draw pass, which follows, has a
        // context.
        graphics = null;
        handleStateEvent(stateIndex, 2);
        graphics = g;
        handleStateEvent(stateIndex, 3);
        if(softKeysDirty)
            drawSoftKeys();
        frameCount++;
    }

    private static void drawSoftKeys()
    {
        // Soft keys are drawn in the bottom 10-pixel strip, y 250..259, of the 260-pixel-high
        // screen.
        graphics.setClip(0, 250, 240, 10);
        if(leftSoftKey != null)
        {
            fonts[0].palette = softKeyPalette;
            fonts[0].drawText(graphics, leftSoftKey, 0, 0, 36);
        }
        if(rightSoftKey != null)
        {
            fonts[0].palette = softKeyPalette;
            fonts[0].drawText(graphics, rightSoftKey, 0, 0, 40);
        }
        softKeysDirty = false;
    }

    // The high bit of a state entry marks a state that has already started updating.
    private static void changeState(int i)
    {
        if(stateIndex >= 0 && (state[stateIndex] & 0x80000000) != 0)
        {
            state[stateIndex] &= 0x7fffffff;
            handleStateEvent(stateIndex, 4);
        }
        // No bound check: the stack holds 16 entries, and pushing past that throws.
        state[++stateIndex] = i;
        // The caller's nextGameState is kept one slot above the new entry so popState can restore
        // it.
        savedState[stateIndex + 1] = nextGameState;
        handleStateEvent(stateIndex, 0);
    }

    private static void popState()
    {
        if((state[stateIndex] & 0x80000000) != 0)
        {
            state[stateIndex] &= 0x7fffffff;
            handleStateEvent(stateIndex, 4);
        }
        // Event 1 is sent while the entry is still on the stack, so the handler still sees its own
        // state.
        handleStateEvent(stateIndex, 1);
        state[stateIndex--] = -1;
        // Restores the nextGameState saved when this entry was pushed.
        nextGameState = savedState[stateIndex + 1];
    }

    /**
     * Pops the current state and, when flag is set, every state beneath it, then pushes the new
     * one.
     */
    private static void switchState(int i, boolean flag)
    {
        if(stateIndex >= 0)
            popState();
        if(flag)
            while(stateIndex >= 0)
                popState();
        changeState(i);
    }

    private static void replaceState(int i)
    {
        switchState(i, false);
    }

    public static final void handleStateEvent(int i, int j)
    {
        if(j == 0)
            needsRedraw = true;
        else
        if(j == 1)
            needsRedraw = true;
        else
        {
            // Drawing (event 3) is skipped until the state has run at least one update, so nothing
            // is painted before its first update.
            if(j == 3 && (state[stateIndex] & 0x80000000) == 0)
                return;
            if(j == 5)
            {
                // Key state is kept when the first update is for state 8.
                if((0x7fffffff & state[stateIndex]) != 8)
                    resetKeys();
            } else
            if(j == 2)
            {
                if(fadeRequested)
                    handleSoftKeys();
                // The first update of a state sets its started bit, resets stateTimer and sends
                // event 5 before the normal update.
                if((state[stateIndex] & 0x80000000) == 0)
                {
                    state[stateIndex] |= 0x80000000;
                    stateTimer = 0;
                    // Event 5 goes through this same method before the update continues below.
                    handleStateEvent(i, 5);
                }
                processFlags();
            }
        }
        invokeStateHandler(i, j);
        if(j == 2)
            stateTimer++;
        // Event 7 clears keys and forces two redraws: the current one plus one from extraRedraws.
        if(j == 7)
        {
            resetKeys();
            needsRedraw = true;
            extraRedraws = 1;
        }
        if(j == 3)
        {
            drawMessage();
            // A redraw request survives extraRedraws further frames before being cleared.
            if(extraRedraws == 0)
                needsRedraw = false;
            else
                extraRedraws--;
        }
        if(j == 1)
            System.gc();
    }

    private static void invokeStateHandler(int i, int j)
    {
        // A negative index, which is an empty stack, is treated as the bottom entry.
        if(i < 0)
            i = 0;
        // The high started bit is masked off so the state id selects the handler.
        switch(0x7fffffff & state[i])
        {
        case 0:
            onMenuAction(j);
            return;

        case 1:
            onEnterState(j);
            return;

        case 2:
            onSplashEvent(j);
            return;

        case 3:
            handleDialogEvent(j);
            return;

        case 4:
            onListEvent(j);
            return;

        case 5:
            handleIntro(j);
            return;

        case 6:
            handleEvent(i, j);
            return;

        case 7:
            handleConfirmEvent(j);
            return;

        case 8:
            handleInGame(i, j);
            return;

        case 9:
            handleOptionsEvent(j);
            return;

        case 10:
            handleHelpEvent(j);
            return;

        case 11:
            handleControlsEvent(j);
            return;

        case 13:
            handleCreditsEvent(j);
            return;

        case 14:
            handleTutorialEvent(j);
            return;

        case 15:
            handleScoresEvent(j);
            return;

        case 16:
            handleSlotEvent(i, j);
            return;

        case 17:
            handleSettingsEvent(j);
            return;

        case 18:
            handleSlotScreen(j);
            return;

        case 19:
            handleMainMenu(i, j);
            return;

        case 20:
            handleScrollMenu(j);
            return;

        case 21:
            showIgpLoading(j);
            return;

        case 22:
            showLiveLoading(j);
            return;

        case 23:
            handleBackToMenu(j);
            return;

        case 24:
            handleOptionsScreen(j);
            return;

        case 25:
            handleExitScreen(j);
            return;

        case 26:
            enterMode(i, j);
            return;

        case 27:
            handleOptions(i, j);
            return;

        case 28:
            handleResult(j);
            return;

        case 29:
            loadLevelData(j);
            return;

        case 30:
            handleEvent2(i, j);
            return;

        case 32:
            handleStage(j);
            return;

        case 33:
            showMainMenu(j);
            return;

        case 34:
            handleFrame(i, j);
            return;

        case 35:
            handlePlay(j);
            return;

        case 36:
            updateTitle(j);
            return;

        case 37:
            updateCredits(j);
            return;

        case 38:
            updateDialog(i, j);
            return;

        case 39:
            loadStage2(j);
            break;

        default:
            break;
        }
    }

    private static void loadTables()
    {
        DataInputStream datainputstream = openResource(102);
        sinTable = readIntArray(datainputstream);
        atanTable = readByteArray(datainputstream);
    }

    public static final int sin(int i)
    {
        // Angles use 1024 units per full turn; the table holds one quarter wave of 256 entries and
        // the other three quarters are mirrored or negated from it.
        int j = i & 0x3ff;
        if(j < 256)
            return sinTable[j];
        // Second quarter mirrors the first: j = 300 reads sinTable[255 - 44] = sinTable[211].
        if(j < 512)
            return sinTable[255 - (j & 0xff)];
        if(j < 768)
            return -sinTable[j & 0xff];
        else
            return -sinTable[255 - (j & 0xff)];
    }

    public static final int cos(int i)
    {
        // A quarter turn is 256 units, so cos(a) equals sin(a + 256).
        return sin(i + 256);
    }

    public static final int atan2(int i, int j)
    {
        // A zero x gives straight up or down: 256 for y >= 0, 768 for y < 0, in the same 1024-unit
        // circle as sin.
        if(j == 0)
            return i < 0 ? 768 : 256;
        if(j > 0)
        {
            if(i >= 0)
            {
                // The table is indexed by the smaller component over the larger, scaled to 0..255,
                // so the index never exceeds 255; y = 3, x = 6 reads atanTable[127].
                if(j >= i)
                {
                    int k;
                    return atanTable[k = 255 * i / j];
                } else
                {
                    int l;
                    // When y exceeds x the ratio is inverted and the angle is taken from 256, the
                    // quarter-turn mark.
                    return 256 - atanTable[l = 255 * j / i];
                }
            }
            // Negative y lies in the fourth quadrant, so results fall between 768 and 1024.
            int i1 = -i;
            if(j >= i1)
            {
                int i2;
                return 1024 - atanTable[i2 = 255 * i1 / j];
            } else
            {
                int j2;
                return 768 + atanTable[j2 = 255 * j / i1];
            }
        }
        // Negative x places the angle in the second or third quadrant, measured around 512.
        int j1 = -j;
        if(i >= 0)
        {
            if(j1 >= i)
            {
                int k1;
                return 512 - atanTable[k1 = 255 * i / j1];
            } else
            {
                int l1;
                return 256 + atanTable[l1 = 255 * j1 / i];
            }
        }
        int k2 = -i;
        if(j1 >= k2)
        {
            int l2;
            return 512 + atanTable[l2 = 255 * k2 / j1];
        } else
        {
            int i3;
            return 768 - atanTable[i3 = 255 * j1 / k2];
        }
    }

    private static void processFlags()
    {
        if(consumeKey(14))
            changeState(24);
        checkCode();
        if(consumeKey(7))
            cleanData();
        if(consumeKey(8))
        {
            // Sets every stage to state 2: 11 stages for groups 0-9 and 15 for group 10.
            for(int i = 0; i < 11; i++)
            {
                int j = 11;
                if(i == 10)
                    j = 15;
                for(int j1 = 0; j1 < j; j1++)
                    setStageState(i, j1, 2);

            }

            saveProgress();
        }
        if(consumeKey(58))
        {
            for(int j = 0; j < 11; j++)
            {
                int k = 11;
                if(j == 10)
                    k = 15;
                for(int k1 = 0; k1 < k; k1++)
                    setStageState(j, k1, 2);

            }

            bitMask = -1L;
            lastKeyCode = -1;
        }
        processPending();
    }

    private static void initAllManagers()
    {
        initHud();
        initMenus();
        initPlayer();
        initEnemies();
        initItems();
        initBubbles();
        initLevel();
        Actor.initActors();
        Actor.initEffects();
        initScores();
        initCamera();
        initSound();
        initTexts();
        initInput();
        initTimers();
        initBonuses();
    }

    private static void drawMessage()
    {
        resetClip();
        if(message != null)
        {
            resetClip();
            graphics.setColor(0x00ffffff);
            graphics.fillRect(0, 0, 240, 30);
            graphics.setColor(0x00000000);
            graphics.drawString(message, 10, 5, 0x14);
        }
    }

    private static void fillRectMaybeSolid(int i, int j, int k, int l, boolean flag)
    {
        if(solidFill)
        {
            resetClip();
            graphics.setColor(fillColor);
            graphics.fillRect(i, j, k, l);
        } else
        {
            clipAndHud(i, j, k, l);
        }
        if(flag)
            Actor.invalidateArea(i, j, k, l);
    }

    private static void queueEvent(int i)
    {
        pushKey(i);
    }

    /**
     * Looks up the file and entry index for a resource id. An uncached file is read by skipping
     * earlier length-prefixed entries after a leading int header.
     */
    private static DataInputStream openResource(int i)
    {
        byte j = resourceFiles[i];
        int k = resourceEntries[i];
        byte abyte0[] = readBuffer;
        int l = 0;
        if(resourceCache[j] == null)
        {
            DataInputStream datainputstream = openDataFile(j);
            try
            {
                datainputstream.readInt();
                while(--k >= 0)
                    datainputstream.skip(datainputstream.readInt());
                // Entries up to 2048 bytes reuse the shared readBuffer, so the returned stream is
                // overwritten by the next such read. Larger entries get their own array.
                if((l = datainputstream.readInt()) > 2048)
                    abyte0 = new byte[l];
                datainputstream.readFully(abyte0, 0, l);
                datainputstream.close();
            }
            catch(Exception exception) { }
        } else
        {
            abyte0 = resourceCache[j][k];
            // A cached entry is wrapped directly, without copying.
            l = abyte0.length;
        }
        lastResourceSize = l;
        return new DataInputStream(new ByteArrayInputStream(abyte0));
    }

    // Linear congruential generator.
    public static int randomInt(int i)
    {
        // A zero bound returns 0 without advancing the seed, which avoids division by zero.
        if(i == 0)
        {
            return 0;
        } else
        {
            // Seed update wraps modulo 2^32 through int overflow; only the upper 16 bits are used
            // because the low bits of this generator repeat with short periods.
            randomSeed = 0x19660d * randomSeed + 0x3c6ef35f;
            // The unsigned shift keeps the value non-negative, so a positive bound gives 0..i-1; a
            // negative bound can yield a negative remainder.
            return (randomSeed >>> 16) % i;
        }
    }

    public static int randomRange(int i, int j)
    {
        // Result lies in [i, j); equal bounds return i without consuming a random value.
        return randomInt(j - i) + i;
    }

    private static void drawBackdrop(int i)
    {
        if(backBuffer == null)
        {
            backBuffer = Image.createImage(240, 260);
            backBufferGraphics = backBuffer.getGraphics();
            cachedImageKey = -1;
        }
        // The back buffer is redrawn only when the key changes; cachedImageKey = -1 after creation
        // forces the first draw.
        if(cachedImageKey != i)
        {
            backBufferGraphics.setClip(0, 0, 240, 260);
            switch(i)
            {
            case -1: 
                backBufferGraphics.setColor(0x00ffffff);
                backBufferGraphics.fillRect(0, 0, 240, 260);
                break;

            case 0:
                // The alpha byte is ignored by setColor, so cases 0 and 1 both fill black.
                backBufferGraphics.setColor(0xff000000);
                backBufferGraphics.fillRect(0, 0, 240, 260);
                break;

            case 1:
                backBufferGraphics.setColor(0x00000000);
                backBufferGraphics.fillRect(0, 0, 240, 260);
                break;

            case 3:
                drawResourceImage(124, backBufferGraphics, 0, 0, 120, 130);
                break;

            case 4:
                drawResourceImage(149, backBufferGraphics, 0, 0, 120, 130);
                break;
            }
            cachedImageKey = i;
        }
    }

    private static void flushBackBuffer()
    {
        if(backBuffer != null)
            graphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static int bitCount(int i)
    {
        int j = 0;
        // Walks all 32 bit positions; the loop ends when the mask shifts out past bit 31.
        for(int k = 1; k != 0; k <<= 1)
            if((i & k) != 0)
                j++;

        return j;
    }

    private static int nthSetBitIndex(int i, int j)
    {
        // Returns the bit position of the j-th set bit, counting from 1. There must be at least j
        // set bits, otherwise the loop runs forever.
        if(i == 0 || j < 1)
            return -1;
        int k;
        for(k = 0; (i & 1 << k) == 0 || --j != 0; k %= 32)
            k++;

        return k;
    }

    /**
     * Converts at 16 frames per second: 6000 ms gives 96 frames.
     */
    private static int msToFrames(int i)
    {
        return i * 16 / 1000;
    }

    /**
     * Copies source into target, truncating or padding with zeros to the target length.
     */
    private static void copyPadded(byte abyte0[], byte abyte1[])
    {
        for(int i = 0; i < abyte1.length; i++)
            abyte1[i] = i >= abyte0.length ? 0 : abyte0[i];

    }

    public static final void setPaused(boolean flag)
    {
        // Requests a redraw only on the change from paused to unpaused.
        needsRedraw |= paused && !flag;
        paused = flag;
    }

    private static void releaseLevel()
    {
        Actor.releaseActors();
        freeResource(169);
        levelSheet = null;
        releaseHud();
        releaseMenus();
        releasePlayer();
        releaseEnemies();
        releaseItems();
        if(menuState == 3)
            icons[5] = null;
        bottomDelta = 0;
    }

    private static void clearKeyQueue()
    {
        keyCount = 0;
    }

    // 0x100 allows the same key to be queued twice; 0x200 keeps it queued after it is consumed.
    public static final void pushKey(int i)
    {
        if(keyCount >= 20)
            return;
        if((i & 0xff) == 0)
            return;
        if((i & 0x100) == 0 && hasKey(i))
            return;
        keyQueue[keyCount] = i;
        keyCount++;
    }

    private static boolean hasKey(int i)
    {
        if(indexOfKey(i) >= 0)
            return true;
        else
            return false;
    }

    public static final boolean consumeKey(int i)
    {
        int j;
        if((j = indexOfKey(i)) == -1)
            return false;
        // A key with the 0x200 bit set stays in the queue and keeps matching until it is removed
        // some other way.
        if((keyQueue[j] & 0x200) == 0)
            removeKeyAt(j);
        return true;
    }

    /**
     * Returns the index in the list of the first key consumed, or -1. It consumes at most one key.
     */
    private static int findKey(short aword0[], int i)
    {
        for(int j = 0; j < i; j++)
            if(consumeKey(aword0[j]))
                return j;

        return -1;
    }

    private static void drainKey(int i)
    {
        while(consumeKey(i)) ;
    }

    private static int indexOfKey(int i)
    {
        int j = i & 0xff;
        for(int k = 0; k < keyCount; k++)
            if((keyQueue[k] & 0xff) == j)
                return k;

        return -1;
    }

    /**
     * Shifts later entries down to keep the queue in order.
     */
    private static void removeKeyAt(int i)
    {
        keyCount--;
        for(; i < keyCount; i++)
            keyQueue[i] = keyQueue[i + 1];

    }

    private static void initSprites()
    {
        for(int i = 0; i < 60; i++)
            sprites[i] = new Sprite();

        spriteCount = 0;
    }

    private static void clearSprites()
    {
        for(int i = 0; i < 60; i++)
            sprites[i].data = null;

        spriteCount = 0;
    }

    /**
     * Sets bit 8 on every sprite without bit 0x40, the bit set by setSpriteData and setSpriteFlag.
     */
    private static void markSpritesDirty()
    {
        for(int i = 0; i < 60; i++)
            if((sprites[i].flags & 0x40) == 0)
                sprites[i].flags |= 8;

    }

    public static final Sprite createSprite(SpriteSheet data, int type, int x, int y, int layer, int depth, int tileIndex, boolean visible, 
            boolean physics, int anim, int animFrame, int timer)
    {
        // The pool is fixed at 60 entries; when it is full, the call returns null, and the setters
        // below accept null.
        if(spriteCount >= 60)
            return null;
        // Sprites are handed out in order and are not returned singly; clearSprites resets the
        // whole pool.
        Sprite s = sprites[spriteCount++];
        s.velX = 0;
        s.velY = 0;
        s.accX = 0;
        s.accY = 0;
        s.untouchable = 0;
        s.activeBomb = 0;
        s.timer = 0;
        s.counter = 0;
        s.flags = 0;
        setSpriteData(s, data, type, x, y, layer, depth, tileIndex, visible, physics, anim, animFrame, timer);
        return s;
    }

    public static final Sprite createSpriteSimple(SpriteSheet data, int type, int x, int y, int layer, int depth, int tileIndex, 
            boolean visible)
    {
        return createSprite(data, type, x, y, layer, depth, tileIndex, visible, false, -1, -1, 0);
    }

    private static void setSpriteData(Sprite s, SpriteSheet data, int type, int x, int y, int layer, int depth, int tileIndex, 
            boolean visible, boolean physics, int anim, int animFrame, int timer)
    {
        if(s == null)
            return;
        s.data = data;
        s.type = (byte)type;
        s.spriteX = (short)x;
        s.spriteY = (short)y;
        setSpritePos(s, layer, 0);
        s.depth = (byte)depth;
        s.tileIndex = (byte)tileIndex;
        // Flags are ORed in, so createSprite clears them first; setSpriteAll never clears the
        // visible bit once it is set.
        s.flags |= visible ? 1 : 0;
        s.flags |= physics ? 2 : 0;
        s.flags |= 0x40;
        s.anim = (byte)anim;
        s.animFrame = (byte)animFrame;
        s.lifetime = (short)timer;
    }

    private static void setSpriteFrame(Sprite s, int layer, int tileIndex)
    {
        setSpriteFrameReset(s, layer, tileIndex, true);
    }

    private static void setSpriteFrameReset(Sprite s, int layer, int tileIndex, boolean reset)
    {
        if(s == null)
            return;
        if(reset || s.layer != layer)
            setSpritePos(s, layer, 0);
        s.tileIndex = (byte)tileIndex;
        s.anim = -1;
        s.animFrame = 0;
        s.lifetime = 0;
    }

    private static boolean setSpriteFrameIfChanged(Sprite s, int layer)
    {
        if(s == null)
            return false;
        // Only a sprite whose tileIndex is 2 changes layer here; it returns true when the layer
        // was reset.
        if(s.layer != layer && s.tileIndex == 2)
        {
            setSpritePos(s, layer, 0);
            s.anim = -1;
            s.animFrame = 0;
            s.lifetime = 0;
            return true;
        } else
        {
            return false;
        }
    }

    private static void setSpriteFlag(Sprite s, boolean flag)
    {
        if(s == null)
            return;
        if(flag)
            s.flags |= 0x40;
        else
            s.flags &= -65;
        s.flags |= 0x20;
    }

    private static void setSpriteTimer(Sprite s, int timer)
    {
        if(s == null)
            return;
        s.lifetime = (short)timer;
    }

    private static void setSpriteOffset(Sprite s, int val1, int val2)
    {
        if(s == null)
            return;
        s.anim = (byte)val1;
        s.animFrame = (byte)val2;
    }

    private static void setSpriteLimit(Sprite s, int timer)
    {
        if(s == null)
            return;
        s.timer = (short)timer;
    }

    private static void setSpriteAll(Sprite s, int layer, int tileIndex, boolean visible, int anim, int animFrame, int timer)
    {
        if(s == null)
            return;
        setSpritePos(s, layer, 0);
        s.tileIndex = (byte)tileIndex;
        s.flags |= visible ? 1 : 0;
        s.anim = (byte)anim;
        s.animFrame = (byte)animFrame;
        s.lifetime = (short)timer;
        // Clears bit 4, the bit that hideSpriteFlags sets.
        s.flags &= -5;
    }

    private static void setSpritePos(Sprite s, int layer, int ms)
    {
        if(s == null)
            return;
        s.layer = (byte)layer;
        s.direction = (byte)ms;
        s.currentFrame = 0;
        if(s.data != null)
            s.currentFrame = (byte)s.data.getAnimFrame(layer, ms);
        // Bit 0x20 is set whenever the layer, direction or flag changes.
        s.flags |= 0x20;
    }

    private static void showSprite(Sprite s)
    {
        if(s == null)
            return;
        s.flags |= 8;
    }

    private static void hideSpriteFlags(Sprite s)
    {
        if(s == null)
            return;
        s.flags |= 4;
    }

}
