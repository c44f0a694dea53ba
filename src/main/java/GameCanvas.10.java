import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int gameTick;
    public static int[] valueTable;
    public static Sprite[] spriteCache = new Sprite[3];
    public static int offsetX;
    public static int offsetY;
    public static boolean isReady;
    public static int selection;
    public static Graphics backBuffer2;
    public static int cachedImageKey;
    public static boolean needsRedraw2;
    public static int menuIndex2;
    public static int gameMode;
    public static int menuState;
    public static int level2;
    public static int lives;
    public static boolean paused2;
    public static int elapsed;
    public static int screenMode;
    public static boolean isPaused;
    public static int ballsMax;
    public static int countLimit;
    public static int activeCount;
    public static int bonus;
    public static byte[] saveData;
    public static byte[] readBuffer = new byte[2048];
    public static int dataSize;
    public static int[] bounds = new int[4];
    public static int scoreValue;
    public static int cameraX;
    public static int cameraY2;
    public static int cursorY;
    public static int bottomEdge;
    public static Cluster[] clusters = new Cluster[5];
    public static byte[][] clusterGrid = new byte[5][5];
    public static short[] alphaTable;
    public static int hudX;
    public static int hudY;
    public static int altY2;
    public static int aiState;
    public static int anchorX;
    public static int animOffset2;
    public static int animFrame2;
    public static SpriteInstance buttonB;
    public static int cameraY3;
    public static int axisShift;
    public static int cameraMinY;
    public static int dragOffset;
    public static byte[] frequencyTable = new byte[21];
    public static int hudWidth;
    public static SpriteInstance activePanel2;
    public static int bodyOffset;
    public static int activePanelX;
    public static int activePanelMode;
    public static int leftPanelY;
    public static SpriteInstance gaugeSprite;
    public static int gaugeStep;
    public static int gaugeX;
    public static int gaugeMode;
    public static int gaugeY;
    public static SpriteInstance currentPage;
    public static int pageFrame;
    public static int pageX;
    public static int bottomPanelY;
    public static int pageMode;
    public static int frameX;
    public static int frameY;
    public static int bestScore;
    public static int baseScore;
    public static int[] thresholds = new int[10];
    public static Image[] icons = new Image[18];
    public static Sprite cachedWidget;
    public static int pointCount;
    public static int[] pointXs = new int[16];
    public static int[] pointYs = new int[16];
    public static int levelCount;
    public static byte[] bitWidths;
    public static byte[] bitDivisors;
    public static byte[] modelFrame;
    public static byte[] modelAngle;
    public static byte[] levelBlob;
    public static byte[] modelOffsetY;
    public static int[] bitTable;
    public static byte[] modelFlags;
    public static byte[] boardBytes;
    public static byte[] modelWeight;
    public static byte[] modelHealth;
    public static byte[] dropBytes;
    public static byte[] bonusBytes;
    public static byte[][] levelTiles;
    public static byte[][] levelFrames;
    public static byte[][] levelNotes;
    public static int frameParity;
    public static int lastIndex;
    public static int pendingRows;
    public static int bitIndex;
    public static int levelIdx;
    public static int dropCounter;
    public static int[] rowPattern;
    public static SpriteInstance[] blockSprites;
    public static int baseRow;
    public static int cursorDelay;
    public static int activeRows;
    public static short[] pathX;
    public static byte[] rowStates;
    public static boolean rowsFinished;
    public static int warnTimer;
    public static int menuBaseY;
    public static int pitchStep;
    public static int lastPitchY;
    public static int loadedIndex;
    public static boolean landed;
    public static int dropFlag;
    public static int shakeAmount;
    public static Sprite backdropA;
    public static Sprite backdropB;
    public static SpriteInstance pendingUnit;
    public static final int maxSpeed = scale(500);
    public static int stepPhase;
    public static int stepMode;
    public static int stepIndex;
    public static int subTimer;
    public static boolean hitLeft;
    public static boolean hitRight;
    public static boolean hitTop;
    public static int[] objX = new int[6];
    public static int[] objY = new int[6];
    public static int[] objKinds = new int[6];
    public static byte[] objFlags = new byte[6];
    public static int[] objWidths = new int[6];
    public static int[] objHeights = new int[6];
    public static int[] objTypes = new int[6];
    public static byte[] objStates = new byte[6];
    public static int[] objSpawnX = new int[6];
    public static int[] objSpawnY = new int[6];
    public static int[] objSpawnKind = new int[6];
    public static byte[] objSpawnFlag = new byte[6];
    public static int savedCounter;
    public static int overlayX;
    public static int overlayY;
    public static int overlayDrawX;
    public static int overlayDrawY;
    public static Sprite overlay;
    public static int overlayFrame;
    public static boolean overlayRising;
    public static boolean firstRun;
    public static boolean firstRunDone;
    public static SpriteInstance dialog;
    public static byte[] segmentIndex = new byte[4];
    public static byte[] groupSizes = new byte[16];
    public static byte[][] groupSpriteIds = new byte[16][12];
    public static byte[][] groupSpriteKinds = new byte[16][12];
    public static byte[] dataTable = new byte[48];
    public static int beamCount;
    public static int groupTotal;
    public static int dataLength;
    public static int dataCursor;
    public static int currentDataId;
    public static int lastAmount;
    public static int lastCount;
    public static byte activeSlot2;
    public static int[] entryX;
    public static int animFrame3;

    /** Fills the 11 row slots with runs of three, wrapping pairs and then single random values. */
    private static void generatePattern() {
        // Picks how many three-slot runs go into the 11-slot row, using threshold table 0 against
        // a 0..99 roll.
        int tripleCount = findThresholdIndex(0, randomInt(100));
        int singleCount = findThresholdIndex(1, randomInt(100));
        // A wrapping pair needs two free slots, so the pair count is capped at half the slots left
        // after the runs. With two runs, 5 slots remain and at most 2 pairs fit.
        if (singleCount << 1 > 11 - tripleCount * 3)
            singleCount = (11 - tripleCount * 3) >> 1;
        // offset is the upper bound for a run's start. It begins at 12 - 3*runs so the last run
        // still ends inside slot 10, and it grows by 3 per run because idx has moved on by 3.
        int offset = 12 - tripleCount * 3;
        int idx = 0;
        int filled = 0;
        for (int i = 0; i < tripleCount; i++) {
            int t = randomInt(bitWidths[bitIndex]);
            // Runs are placed left to right. Each start is at or after the end of the previous
            // run, so runs never overlap. The filled bitmask records slots 0..10.
            idx += randomInt(offset - idx);
            filled |= 7 << idx;
            rowPattern[idx++] = t;
            rowPattern[idx++] = t;
            rowPattern[idx++] = t;
            offset += 3;
        }

        for (int i = 0; i < singleCount; i++) {
            int t = randomInt(bitWidths[bitIndex]);
            // A random start slot is probed forward, wrapping after 10, until a free slot is
            // found. The cap on pairs keeps at least one slot free for this probe.
            int pos = randomInt(11);
            while ((filled & (1 << pos)) != 0)
                pos = (pos + 1) % 11;
            filled |= 1 << pos;
            // The second half of a pair takes the next slot and wraps from 11 to 0. That slot is
            // marked filled and written whether or not a run or pair already held it.
            rowPattern[pos++] = t;
            if (pos == 11)
                pos = 0;
            filled |= 1 << pos;
            rowPattern[pos] = t;
        }

        // 2047 has the low 11 bits set, so this returns early when every slot is already taken.
        if ((filled ^ 2047) == 0)
            return;

        for (int i = 0; i < 11; i++) {
            if ((filled & (1 << i)) != 0)
                continue;

            // Any slot left unclaimed gets an independent random value in the range of the current
            // level's width.
            rowPattern[i] = randomInt(bitWidths[bitIndex]);
        }

    }

    /**
     * Builds a fresh pattern, then parks all 11 block sprites hidden at the HUD start point with
     * their state cleared, ready for runLevelFrame to slide them in.
     */
    private static void setupRows() {
        generatePattern();
        for (int i = 10; i >= 0; i--) {
            setSpriteFrame(blockSprites[i], rowPattern[i], 2);
            setSpritePosition(blockSprites[i], hudX + 30, hudY + 2 - 26);
            setSpriteFlag(blockSprites[i], false);
            rowStates[i] = 0;
        }
        // The target column start alternates between 13 and 22 with frameParity. This matches the
        // half-step shift of odd and even rows in advanceBlocks.
        baseRow = 13 + ((frameParity & 1) != 0 ? 0 : 9);
    }

    /**
     * When both offsets are 0, the actor is flagged 0x8000 and placed directly at the pixel
     * position, in 16.16 fixed point. Otherwise the slot offsets decide its place.
     */
    private static Actor createActor(int type, int team, int offsetX, int offsetY, int flags, int initialX, int initialY) {
        Actor bub = Actor.obtain();
        if (offsetX == 0 && offsetY == 0) {
            bub.flags |= 0x8000;
            bub.posX = initialX << 16;
            bub.posY = initialY << 16;
        }
        bub.frame = type;
        addEntityToSlot(bub, team, offsetX, offsetY);
        bub.flags |= flags;
        bub.reset();
        bub.activate();
        return bub;
    }

    /** Pushes a new row of actors in and refreshes the frames of the rows that are still waiting. */
    private static void advanceBlocks() {
        menuIndex2 = 3;
        needsRedraw2 = true;
        Actor.needsRedraw = true;
        // Odd and even rows are staggered. On odd parity the new row is shifted one slot left and
        // its anchor moves 9 pixels left instead of right.
        int baseX = (frameParity & 1) != 0 ? 1 : 0;
        Actor anchor = clusters[0].head;
        int absOffset = baseX != 0 ? -1 : 0;
        // The new row has 11 actors: the anchor plus five on each side, at offsets absOffset-5 to
        // absOffset+5.
        Actor newAnchor = createActor(42, 0, absOffset, 1, 8388864, 120, 20);
        for (int r = 1; r <= 5; r++) {
            createActor(42, 0, absOffset + r, 1, 8388864, 120, 20);
            createActor(42, 0, absOffset - r, 1, 8388864, 120, 20);
        }

        clusters[0].head = newAnchor;
        // The anchor flag 0x8000 moves from the old head to the new one. Exactly one actor in
        // cluster 0 then carries the pixel position that the others hang off.
        anchor.flags &= ~0x8000;
        newAnchor.flags |= 0x8000;
        newAnchor.posX = anchor.posX;
        newAnchor.posY = anchor.posY;
        newAnchor.posX += baseX != 0 ? -9 << 16 : 9 << 16;
        // dropCounter builds up each row and is compared with a 0..99 roll. When it fires, it
        // resets to the level's base value, so special drops grow likelier the longer they are
        // absent.
        dropCounter += modelWeight[bitIndex];
        int keepMask = 0;
        if (dropCounter > randomInt(100)) {
            dropCounter = boardBytes[bitIndex];
            int keepCount;
            // At least one slot is chosen, and each extra slot has a 1-in-4 chance, up to the
            // level's cap.
            for (keepCount = 1; keepCount < modelFrame[bitIndex] && randomInt(4) == 0; keepCount++)
                ;
            int visible = 2047;
            int removed = 0;
            while (keepCount-- > 0) {
                // This clears a random still-set bit from the 11-bit mask, so a slot is never
                // picked twice. keepMask ends up with exactly keepCount of the low 11 bits set.
                visible ^= 1 << nthSetBitIndex(visible, randomInt(11 - removed) + 1);
                removed++;
            }

            keepMask = ~visible;
        }

        for (int idx = 0; idx < Actor.count; idx++) {
            Actor b = Actor.actors[idx];
            // On even parity, timer-0 actors at offset -5 fall off the left edge, because every
            // offset then shifts right. They are removed and flagged 0x20000 instead of being
            // kept.
            if (baseX == 0 && b.timer == 0 && b.offset == -5) {
                removeEntity(b);
                b.flags |= 0x20000;
                continue;
            }
            if (b.timer == 0) {
                b.flags &= ~0x100;
                if (((1 << (b.offset + 5)) & keepMask) != 0) {
                    int areMask = bitTable[bitIndex];
                    // Picks one of the level's allowed special kinds uniformly from the set bits
                    // of bitTable, then maps that bit position to a frame through alphaTable.
                    int sequence = randomInt(bitCount(areMask)) + 1;
                    int position = nthSetBitIndex(areMask, sequence);
                    b.frame = alphaTable[position];
                } else
                    b.frame = pendingRows == 0 ? randomInt(bitWidths[bitIndex]) : rowPattern[b.offset + 5];
            }
            // Every actor's offset is shifted to follow the new anchor, and its timer counts down
            // one row.
            b.offset -= absOffset;
            b.timer--;
        }

        frameParity++;
    }

    private static void loadLevel(int index) {
        // The digits show the requested stage even when it runs past the last table entry, which
        // is then reused.
        setStageDigits(index);
        if (index >= levelCount)
            index = levelCount - 1;
        bitIndex = index;
        anchorX = Actor.ticks = 0;
        lastIndex = 0;
        dropCounter = modelFlags[bitIndex];
        axisShift = modelHealth[bitIndex];
        cameraMinY = dropBytes[bitIndex];
        dragOffset = bonusBytes[bitIndex];
    }

    private static void runLevelFrame() {
        if (gameMode != 2 || paused2)
            return;

        if (pendingRows > 0) {
            advanceBlocks();
            pendingRows--;
            activeRows = 0;
            setupRows();
        }
        // A warning shows one step before the level's step limit is reached. Reaching the limit,
        // or a row of 11 actors, starts the row-insert animation only once, guarded by
        // rowsFinished.
        if (Actor.frameDone && Actor.counter == bitDivisors[bitIndex] - 1) {
            setSpriteAll(currentPage, 10, 2, true, -1, -1, 0);
            warnTimer = 24;
            vibrate2();
        } else if (Actor.counter >= bitDivisors[bitIndex] || Actor.count == 11
                && !rowsFinished) {
            menuIndex2 = 0;
            rowsFinished = true;
            animFrame3 = 0;
            setSpriteFlag(buttonB, false);
            setSpriteAll(currentPage, 8, 1, true, 0, 2, 0);
            Actor.counter = 0;
        }
        if (lastIndex >= modelAngle[bitIndex]) {
            loadLevel(++levelIdx);
            setSlot(addSlot(icons[5], 0, 120, 130, 2 * 1000, 2),
                    0, 0, 0, 0, 1, 0, 0, 500);
            // After the stage advances, the cursor delay is set to 11 divided by the step limit,
            // plus 1. A limit of 5 gives 3.
            cursorDelay = 11 / bitDivisors[bitIndex] + 1;
        }
        for (int i = 0; i < activeRows; i++) {
            byte smoothing = rowStates[i];
            if (smoothing >= 3)
                continue;

            // Each row sprite walks three path points, stored as x,y pairs with six shorts per
            // row. rowStates counts the points used, and a row stops at 3.
            int pathIdx = i * 6 + (smoothing << 1);
            setSpriteFlag(blockSprites[i], true);
            moveSprite(blockSprites[i], pathX[pathIdx], pathX[pathIdx + 1]);
            rowStates[i]++;
        }

        // The progress is a percentage. modelAngle must not be zero for the current level.
        setLoadingProgress((lastIndex * 100) / modelAngle[bitIndex]);
    }

    private static void animateBlocks() {
        if (screenMode != 3)
            return;

        // The warning page shows for 24 frames and is then put back.
        if (warnTimer > 0 && --warnTimer == 0)
            setSpriteAll(currentPage, 3, 2, true, -1, -1, 0);
        if (!rowsFinished)
            return;

        // The slide lasts frames 0..7. On frame 8 one row is queued, and the next runLevelFrame
        // inserts it.
        if (animFrame3 == 8) {
            setSpriteFlag(buttonB, true);
            rowsFinished = false;
            pendingRows++;
            return;
        }
        // On even parity, slot 0 is skipped and only 10 sprites move. This matches the
        // one-slot-narrower row there.
        int remainder = 1 - (frameParity & 1);
        int x = hudX + 30;
        // Linear interpolation over 7 steps from the HUD start point to y=17 and each target
        // column (baseRow + 19*i). At frame 0 the sprites sit at the start and at frame 7 they
        // reach the target.
        int y = (hudY + 2 - 26) - ((hudY + 2 - 26) - 17) * animFrame3 / 7;
        for (int i = 0; i < 11 - remainder; i++) {
            int tx = x + (baseRow + i * 19 - x) * animFrame3 / 7;
            int ti = remainder == 1 ? i + 1 : i;
            setSpritePosition(blockSprites[ti], tx, y);
        }

        animFrame3++;
    }

    /**
     * Drops every level table and row buffer so the memory can be reclaimed. None of them may be
     * used again until they are reloaded.
     */
    private static void releaseTables() {
        bitWidths = null;
        bitDivisors = null;
        modelFrame = null;
        modelAngle = null;
        levelBlob = null;
        modelOffsetY = null;
        bitTable = null;
        modelFlags = null;
        boardBytes = null;
        modelWeight = null;
        modelHealth = null;
        dropBytes = null;
        bonusBytes = null;
        levelTiles = (byte[][]) null;
        levelNotes = (byte[][]) null;
        levelFrames = (byte[][]) null;
        rowPattern = null;
        blockSprites = null;
        rowStates = null;
    }

    private static void loadState(DataInputStream stream) {
        try {
            loadedIndex = level2;
            Actor.load(stream);
            Actor.needsRedraw = true;
            Actor b;
            if ((b = clusters[loadedIndex].head) != null)
                b.moveTo(120, 17);
            menuBaseY = 260;
            pitchStep = 13;
            lastPitchY = 260;
            landed = false;
            if (entryX[0] == 770)
                menuIndex2 = 3;
        } catch (Exception exception) {
            return;
        }
    }

    private static void runStateFrame() {
        if (gameMode != 3 || paused2)
            return;
        if (pendingUnit == null)
            pendingUnit = createSpriteSimple(backdropA, 0, 120, 260, 0,
                    3, 2, false);
        if (Actor.paused && screenMode != 4)
            pushKey(50);

        // A landing applies only once the actors have stopped moving. Each landing raises the
        // playfield by pitchStep pixels.
        if (landed && !Actor.hasMoved() && !paused2) {
            menuBaseY -= pitchStep;
            landed = false;
            Actor.needsRedraw = true;
        }
        // Two steps before the limit a short shake starts, and one step before a longer one. Each
        // check fires only on a frame where a step finishes.
        if (Actor.frameDone && Actor.counter == thresholds[8] - 2) {
            startTimedEvent(24, 1);
        }
        if (Actor.frameDone && Actor.counter == thresholds[8] - 1) {
            startTimedEvent(36, 1);
        }
        if (Actor.counter >= thresholds[8]) {
            landed = true;
            Actor.counter = (dropFlag = 0);
        }
        // cameraY2 must be non-zero.
        setLoadingProgress(((cursorY - 11) * 100) / cameraY2);
        cachedImageKey = -1;
        int y = menuBaseY;
        // shake: alternate the offset while the counter runs down
        if (dropFlag > 0) {
            y += ((dropFlag & 1) == 0) ? shakeAmount : -shakeAmount;
            dropFlag--;
        }
        hudY = y;
        frameY = y;
        bottomPanelY = y;
        gaugeY = y;
        leftPanelY = y;
        setSpritePosition(pendingUnit, 120, y);
        // A redraw is requested only when the vertical offset changed since the last frame, which
        // covers both shakes and landings.
        needsRedraw2 = needsRedraw2 | (y != lastPitchY);
        lastPitchY = y;
    }

    private static void renderMenu() {
        if (gameMode != 3)
            return;

        setClipToPlayfield();
        backdropB.draw(graphics, 0, 120, hudWidth);
    }

    private static void leaveScreen() {
        if (gameMode != 3)
            return;
        evictSprite(178);
        backdropA = null;
        pendingUnit = null;
        evictSprite(159);
        backdropB = null;
        dropFlag = 0;
        // The clip is reset to the full 240x260 screen after the playfield clip used while this
        // mode was drawn.
        backBuffer2.setClip(0, 0, 240, 260);
    }

    private static void startTimedEvent(int duration, int intensity) {
        dropFlag = duration;
        shakeAmount = intensity;
        altY2 = hudY;
        vibrate2();
    }

    /**
     * The resource holds a count of tables and then the tables. Each table has an int entry count
     * (stored times 3) followed by 27-byte records. If file is larger than the count, nothing is
     * read and the obj arrays keep their old values.
     */
    private static void loadLevelTable(int file) {
        try {
            DataInputStream stream = openResource(123);
            int count = stream.readInt();
            if (count < file)
                return;
            // skip the entries of the tables before the requested one
            for (int i = file; i > 0; i--) {
                int entryCount = stream.readInt() / 3;
                for (int j = entryCount; j > 0; j--)
                    stream.skip(27L);

            }

            // Each record yields 3 groups of 9 bytes: start, win and fallback message data. There
            // can be at most 6 records, the obj array length.
            int count2 = stream.readInt();
            count2 /= 3;
            for (int i = 0; i < count2; i++) {
                objX[i] = stream.readShort();
                objY[i] = stream.readShort();
                objKinds[i] = stream.readByte();
                objFlags[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                objWidths[i] = stream.readShort();
                objHeights[i] = stream.readShort();
                objTypes[i] = stream.readByte();
                objStates[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                objSpawnX[i] = stream.readShort();
                objSpawnY[i] = stream.readShort();
                objSpawnKind[i] = stream.readByte();
                objSpawnFlag[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
            }

        } catch (Exception exception) {
            return;
        }

    }

    private static void updateScreenState() {
        if (screenMode != 4)
            return;

        switch (stepPhase) {
            case 0:
                setSpriteFrame(activePanel2, bodyOffset, 2);
                setSpriteFrame(gaugeSprite, gaugeStep, 2);
                setSpriteFrame(currentPage, 0, 2);
                currentDataId = objX[stepIndex];
                lastAmount = objY[stepIndex];
                lastCount = objKinds[stepIndex];
                activeSlot2 = objFlags[stepIndex];
                pushState(20);
                elapsed = 0;
                hitLeft = false;
                subTimer = 0;
                hitRight = hitTop = false;
                Actor.wasMoved = Actor.hitPending = false;
                anchorX = 0;
                savedCounter = ballsMax;
                ballsMax = 0;
                stepPhase = 1;
                break;
            case 1: {
                boolean win = false;
                // A step is skipped when its time limit runs out, or when key 25 is pressed in the
                // first two steps of mode 0.
                boolean advance = elapsed > thresholds[6];
                if (stepMode == 0) {
                    switch (stepIndex) {
                        case 0:
                            if (consumeKey(25)) {
                                advance = true;
                                break;
                            }
                            // aiState is compared in 16.16 fixed point, so 0x460000 is 70.0.
                            win = aiState > 0x460000;
                            break;
                        case 1:
                            if (consumeKey(25)) {
                                advance = true;
                                break;
                            }
                            win = aiState < -0x460000;
                            break;
                        case 2:
                            win = hitLeft;
                            subTimer = maxSpeed;
                            break;
                    }
                } else if (stepMode == 1) {
                    win = hitLeft;
                    subTimer = maxSpeed;
                } else if (stepMode == 2) {
                    switch (stepIndex) {
                        case 0:
                            win = hitLeft;
                            subTimer = maxSpeed;
                            break;
                        case 1:
                            win = cameraX > bottomEdge && !Actor.wasMoved;
                            subTimer = maxSpeed;
                            break;
                        case 2:
                            win = cameraX > bottomEdge + 3;
                            subTimer = maxSpeed;
                            break;
                    }
                    // In mode 2 any ball use fails the step, even if the win test held.
                    if (ballsMax != 0) {
                        advance = true;
                        win = false;
                    }
                } else if (stepMode == 3) {
                    switch (stepIndex) {
                        case 0:
                            win = hitTop;
                            subTimer = maxSpeed;
                            break;
                        case 1:
                            win = hitRight;
                            subTimer = maxSpeed;
                            break;
                        case 2:
                            win = hitLeft;
                            subTimer = maxSpeed;
                            break;
                    }
                } else if (stepMode == 4) {
                    win = cameraX <= bottomEdge - 6;
                    subTimer = maxSpeed;
                } else if (stepMode == 5) {
                    win = ballsMax == 1;
                    subTimer = maxSpeed;
                } else {
                    win = consumeKey(25);
                    subTimer = maxSpeed;
                }
                // A hit that was pending and has now resolved, with no movement, also ends the
                // step. The exception is the third step of mode 2.
                if (Actor.hitPending && !Actor.isHitPending() && !Actor.wasMoved && (stepMode != 2 || stepIndex != 2)) {
                    advance = true;
                }
                if (win) {
                    currentDataId = objWidths[stepIndex];
                    lastAmount = objHeights[stepIndex];
                    lastCount = objTypes[stepIndex];
                    activeSlot2 = objStates[stepIndex];
                    stepIndex++;
                    level2++;
                    stepPhase = 2;
                    return;
                }
                if (advance)
                    setupNext();
                break;
            }
            case 2:
                // After a win or a skip, subTimer counts down. When level2 reaches lives, the
                // final message is pushed at zero. Below zero the stage is restarted or ended and
                // the saved ball count is restored.
                if (subTimer == 0 && level2 >= lives) {
                    pushState(20);
                } else if (subTimer < 0) {
                    if (level2 >= lives) {
                        pushState(20);
                        pushKey(50);
                    } else {
                        Actor.resetAll();
                    }
                    pushKey(40);
                    stepPhase = 3;
                    ballsMax = savedCounter;
                }
                subTimer--;
                break;
            case 3:
                reloadCurrentStage();
                animOffset2 = 0;
                cameraY3 = 0;
                bestScore = baseScore;
                animFrame2 = nextTile();
                resetSpawns();
                pushState(20);
                stepPhase = 0;
                break;
            default:
                break;
        }
    }

    public static final void setupNext() {
        currentDataId = objSpawnX[stepIndex];
        lastAmount = objSpawnY[stepIndex];
        lastCount = objSpawnKind[stepIndex];
        activeSlot2 = objSpawnFlag[stepIndex];
        stepPhase = 2;
    }

    private static void clearOverlay() {
        overlay = null;
        firstRun = false;
        firstRunDone = false;
        dialog = null;
    }

    public static final void showOverlay(int x, int y, Sprite banner, int frame,
                                         boolean fromBottom) {
        overlayX = x;
        overlayY = y;
        overlay = banner;
        overlayFrame = frame;
        playSound(328);
        overlayRising = fromBottom;
        firstRun = true;
    }

    private static void moveOverlay(int x, int y, boolean fromBottom) {
        if (overlay != null) {
            overlayX = x;
            overlayY = y;
            firstRun = true;
            overlayRising = fromBottom;
            return;
        }
        firstRun = false;
    }

    private static void slideOverlay() {
        if (!firstRun)
            return;
        if (overlayRising) {
            overlayY -= 12;
            // The rising banner stops at y=130 and the falling one at y greater than 260, off the
            // 260-pixel screen. Either way the slide ends there.
            if (overlayY < 130)
                overlayY = 130;
            else
                return;
        } else {
            overlayY += 12;
            if (overlayY <= 260)
                return;
        }
        firstRun = false;
    }

    private static void drawOverlayAnimated() {
        if (!firstRun)
            return;
        // bounds come back in 24.8 fixed point, hence the shifts by 8 to get pixels. The area
        // cleared is where the banner was last drawn, not where it is now.
        overlay.measure(bounds, overlayFrame, 0, 0, 0, 0, 0);
        fillRectMaybeSolid(overlayDrawX + (bounds[0] >> 8),
                overlayDrawY + (bounds[1] >> 8),
                (bounds[2] - bounds[0]) >> 8, (bounds[3] - bounds[1]) >> 8,
                true);
    }

    private static void drawOverlay() {
        if (!firstRun)
            return;
        overlay.draw(graphics, overlayFrame, overlayX, overlayY);
        // The draw position is remembered so that drawOverlayAnimated can erase exactly the
        // previous frame.
        overlayDrawX = overlayX;
        overlayDrawY = overlayY;
    }

    private static void loadAssets(DataInputStream stream) {
        try {
            pointCount = stream.readInt();
            // points are stored in thousandths of the 240x260 screen
            for (int i = 0; i < pointCount; i++) {
                // Each point is stored in thousandths of the screen. 500 maps to x=120 and y=130.
                pointXs[i] = stream.readShort() * 240 / 1000;
                pointYs[i] = stream.readShort() * 260 / 1000;
            }

            groupTotal = stream.readInt();
            for (int i = 0; i < groupTotal; i++) {
                groupSizes[i] = (byte) stream.readInt();
                for (int j = 0; j < groupSizes[i]; j++) {
                    groupSpriteIds[i][j] = stream.readByte();
                    groupSpriteKinds[i][j] = (byte) scale(stream.readShort());
                }

            }

            // activeCount and bonus start from the same stored byte.
            beamCount = stream.readByte();
            bonus = (activeCount = stream.readByte());
            dataLength = stream.readInt();
            for (int i = 0; i < dataLength; i++) {
                dataTable[i] = stream.readByte();
            }

        } catch (Exception e) {
        }
        cachedWidget = getSprite(167);
        for (int i = 0; i < beamCount; i++)
            segmentIndex[i] = -1;
        dataCursor = 0;
        setCountDigits(bonus);
    }
}
