import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = false;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int touchX;
    public static long lastFrameTime;
    public static int touchY;
    public static int keyStates;
    public static int[] stateFlags;
    public static int[] stateTimers;
    public static byte[][][] levelData;
    public static Sprite[] panels = new Sprite[3];
    public static int viewX;
    public static int viewY;
    public static int viewSpeed;
    public static boolean inputLocked;
    public static byte colorA;
    public static byte[] scratchBytes;
    public static int language;
    public static Sprite overlaySprite;
    public static Graphics bufferGraphics;
    public static int stateFrame;
    public static boolean fullRedraw;
    public static int nextState;
    public static int level;
    public static int levelStep;
    public static int scrollOffset;
    public static int pendingState;
    public static int stateEvent;
    public static boolean soundEnabled;
    public static boolean pauseAlternate;
    public static int frameCount;
    public static int bonusLevel;
    public static int heartbeat;
    public static Sprite fontSprite;
    public static int loadCount;
    public static int screenMode;
    public static boolean hudVisible;
    public static int cameraX;
    public static int cameraY;
    public static int playerX;
    public static int leftSoftKeyText;
    public static int rightSoftKeyText;
    public static int playerY;
    public static int scrollX = 0;
    public static String statusText = "";
    public static int[] scores;
    public static boolean showFps;
    public static int speed;
    public static byte[] readBuffer = new byte[2048];
    public static int distance;
    public static int[] bounds = new int[4];
    public static int keyPressed;
    public static int keyReleased;
    public static Sprite backgroundSprite;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapX;
    public static int mapY;
    public static int mapOffset;
    public static int[] eventQueue = new int[50];
    public static int eventCount;
    public static int menuTop;
    public static int menuHeight;
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuFirstVisible;
    public static int menuVisibleCount;
    public static int menuX;
    public static Sprite menuSprite;
    public static SpriteActor playerActor;
    public static SpriteActor cursorActor;
    public static int comboCount;
    public static int comboTimer;
    public static int bonusTimer;
    public static int bonusValue;
    public static int bonusX;
    public static SpriteActor[] actors = new SpriteActor[10];
    public static Sprite effectSprite;
    public static SpriteActor effectActor;
    public static int shakeTime;
    public static int shakeAmount;
    public static int[] menuCursor = new int[2];
    public static int[] menuScroll = new int[2];
    public static boolean openedFromMenu;
    public static int gameTime;
    public static int lives;
    public static int coins;
    public static int combo;
    public static int multiplier;
    public static boolean vibrateOn = true;
    public static int highScore;
    public static int bestScore;
    public static int totalTime;
    public static int gamesPlayed;
    public static int gamesWon;
    public static int gamesLost;
    public static int lastScore;
    public static int lastLevel;
    public static int lastTime;
    public static int lastCollected;
    public static int lastBonus;
    public static byte colorB;
    public static long[] levelMedals = new long[11];
    public static int resumeLevel;
    public static int chosenDifficulty;
    public static int loadingStep;
    public static short[] loadingTipIds;
    public static short loadingTipId;
    public static Sprite loadingSprite;
    public static boolean loadingRepaint;
    public static boolean promptVisible = false;
    public static SpriteActor leftArrow;
    public static SpriteActor rightArrow;
    public static Sprite helpPanel;
    public static int mainMenuCursor;
    public static int mainMenuScroll;
    public static int slotMenuCursor;
    public static Sprite musicPanel;
    public static Sprite toggleSprites;
    public static Sprite optionBoxes;
    public static boolean flipped;
    public static boolean isFunctionPressed;
    public static boolean firstRunSetup;
    public static boolean isPlayingTrack;
    public static boolean resetConfirmed;
    public static int confirmChoice;
    public static Sprite characterSprite;
    public static Sprite characterShadow;
    public static int characterId;
    public static int characterSheetId;
    public static int characterFrameEnd;
    public static int characterFrameStart;
    public static boolean dialogClosed;
    public static int dialogTitleId;
    public static int dialogMessageId;
    public static int dialogTargetState;
    public static int dialogType;
    public static boolean dialogAnswered;
    public static Sprite bonusSprite;
    public static boolean continueChosen;
    public static short[] iconIds;
    public static int[] iconSlots;
    public static int[] iconValues;
    public static byte[] rowFlags;
    public static byte[] valueText;
    public static byte[] slotText;
    public static int delayTimer;

    private static void handleGame(int state, int evt) {
        if (evt == 2) { // EVENT_UPDATE
            frameCount++;
            // bonusLevel and heartbeat each count frames since key 9 or key 10 was last seen. A
            // hit resets the counter to 0.
            if (checkAndClearKeyDownUp(9)) {
                bonusLevel = 0;
            } else {
                bonusLevel++;
            }
            if (checkAndClearKeyDownUp(10)) {
                heartbeat = 0;
            } else {
                heartbeat++;
            }
            updateEffects();
            updateGameState();
            updateTouchInput();

            // Key 51 is tested before key 50, so only one pause request is taken per frame. The
            // sound is skipped in screen mode 4 for key 50 only.
            if (checkAndClearKeyDownUp(51)) {
                playSoundEffect(325, false);
                pauseAlternate = false;
                setState(7);
            } else if (checkAndClearKeyDownUp(50)) {
                if (screenMode != 4) playSoundEffect(324, false);
                pauseAlternate = true;
                setState(7);
            }

            if (checkUpDownKeyState(131072)) {
                pushState(19);
            }
            // Key 55 adds a fixed one-million score and leaves the update at once.
            if (checkAndClearKeyDownUp(55)) {
                addScore(1000000);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            if (delayTimer > 0) {
                drawDataFrame();
                delayTimer--;
            }
            renderGameState();

            // The top bit of the state's flag word picks the overlay path, which draws the overlay
            // and ends the frame.
            if ((stateFlags[state] & 0x80000000) != 0) {
                setAppropriateScissorRect();
                overlaySprite.drawFrame(graphics, 9, 0, 260);
                return;
            }
        }
        else if (evt == 7) {
            pushState(19);
        }
    }


    private static void handleMainMenu(int evt) {
        if (evt == 0) {
            helpPanel = null;
            int next;
            if (continueChosen) {
                next = 35;
            } else if (screenMode == 2) {
                if (hasSavedGame()) {
                    // The dialog fields must all be set before entering state 30, which reads
                    // them.
                    setState(resumeLevel == level ? 35 : 34);
                    return;
                }
                dialogTitleId = 1612;
                dialogMessageId = 1611;
                dialogTargetState = 34;
                dialogType = 17;
                leftSoftKeyText = 1590;
                rightSoftKeyText = 1604;
                dialogAnswered = false;
                dialogClosed = false;
                next = 30;
            } else {
                next = 5;
            }
            setState(next);
        }
    }


    private static void handleIntro(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            long time = 0L;

            // one loading step per frame
            switch (loadingStep) {
            case 0:
                break;
            case 1:
                loadGroupFrames();
                break;
            case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                // Steps 2 to 8 load resource groups 0 to 6. A gc after each keeps peak memory down
                // between groups.
                loadResourceGroup(loadingStep - 2);
                System.gc();
                break;
            case 9:
                loadTexts();
                break;
            case 10:
                initTileFrame();
                loadSprites();
                break;
            case 11:
                loadProfile();
                // The character is loaded only when one is chosen, it is not already loaded, and
                // levelStep is not 10. Otherwise the character sprites are dropped.
                if (characterId >= 0 && !isCharacterLoaded(characterId) && levelStep != 10) {
                    loadTile();
                    break;
                }
                characterSprite = null;
                characterShadow = null;
                break;
            default:
                if (anyKeyDown() || checkKeyDownInRange(65, 200, 100, 40)) {
                    promptVisible = false;
                    setState(6);
                }
                break;
            }
            // The step stops at 13, so the default branch then runs every frame and waits for a
            // key or a tap inside the prompt area.
            if (loadingStep < 13) loadingStep++;
        }
        else if (evt == 3) { // EVENT_DRAW
            long time = System.currentTimeMillis();

            // Before loading ends, the background is redrawn only on a full redraw, at step 12, or
            // during the visible half of the blink. Other frames skip the costly repaint.
            if (fullRedraw || loadingStep == 12 || time % 2000L < 1000L && promptVisible) {
                drawLoadingBackground();
                loadingSprite.drawFrame(graphics, 0, 120, 130);
                if (loadingRepaint) {
                    loadingSprite.drawFrame(graphics, 0, 120, 130);
                    loadingRepaint = false;
                }
                drawTitle(graphics, 512);

                byte[] tip = getText(loadingTipId);
                Sprite font = panels[0];
                font.setTextMode(0);
                font.setText(tip, 200);
                drawWrappedText(font, graphics, tip, 120, 160, 3);
            }
            // Up to step 11 only the progress bar is drawn. The blinking prompt appears from step
            // 12 on.
            if (loadingStep <= 11) {
                drawProgressBar(loadingStep, 10, fullRedraw, false);
                return;
            }
            int offset = 0;
            boolean visible;
            // the "press any key" prompt blinks once a second
            if (time % 2000L < 1000L) {
                graphics.setClip(0, 213, 240, 15);
                visible = false;
            } else {
                Sprite font = panels[0];
                font.setTextMode(0);
                font.drawBytes(graphics, getText(1596), 120, 220, 3);
                visible = true;
            }
            promptVisible = visible;
        }
        else if (evt == 0) {
            loadingStep = 0;
            loadCount++;

            stopAllSoundsAndMidi();
            clearAllSprites();

            // A random tip is picked on each entry, so loadingTipIds must not be empty.
            loadingTipId = loadingTipIds[randomInt(loadingTipIds.length)];

            loadingSprite = loadSpriteFromSharedByIndex(149, false);
            loadingSprite.isVisible = true;
            loadingSprite.isPlaying = true;
        }
        else if (evt == 1) {
            loadingSprite = null;
        }
        else if (evt == 7) {
            loadingRepaint = true;
        }
    }


    private static void loadTile() {
        loadCharacter(characterId);
        characterSprite = loadSpriteSheet(characterSheetId, characterFrameStart, false);
        characterSprite.setFrameRange(characterFrameStart, characterFrameEnd);
        // The sheet's cache is cleared once the frame range is set.
        characterSprite.cache = null;
        characterShadow = loadSprite(148);
    }

    private static void initMenuLayout() {
        resetInput();
        resetPlayer();
        resetEffects();
        resetActors();
        resetTiles();
        resetBonus();
        resetCamera();
        resetLevel();
        resetHud();
    }

    private static void handleOptions(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateMenu();

            if (checkAndClearKeyDownUp(12)) {
                // The main menu cursor and scroll are saved before leaving, so the next entry
                // restores the same position.
                mainMenuCursor = menuCursor[0];
                mainMenuScroll = menuScroll[0];
                stopAllSoundsAndMidi();

                int selected = getSelectedItem(0);
                switch (selected) {
                case 25:
                    openedFromMenu = true;
                    pushState(selected);
                    return;
                case 30:
                    dialogTitleId = 2099;
                    dialogMessageId = 2056;
                    dialogType = 9;
                    leftSoftKeyText = 1590;
                    rightSoftKeyText = -1;
                    break;
                // Item 102 starts a new game in screen mode 2. Without a save it goes through
                // first-run setup (state 17), and otherwise to state 33.
                case 102:
                    screenMode = 2;
                    if (!hasSavedGame()) {
                        firstRunSetup = true;
                        selected = 17;
                        break;
                    }
                    selected = 33;
                    break;
                case 103:
                    continueChosen = true;
                    helpPanel = null;
                    selected = 35;
                    break;
                default:
                    break;
                }
                setState(selected);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawMenu(false);
            if (fullRedraw) drawSoftKeys(graphics, -1, 1588);

            int index = 0;
            int secondItem = 5;
            // The menu layout depends on which of sound and vibration are present. The second
            // toggle row moves from item 5 to 6 when both exist.
            if (Engine.isSoundAvailable() && Engine.isVibrateAvailable()) secondItem = 6;
            if (!Engine.isLeftLocked() && Engine.isSoundAvailable()) {
                setActorFrame(leftArrow, getFocusedItem(0) == 5 ? 1 : 0);
                int itemY = getItemY(0, 21);
                setActorPosition(leftArrow, 230, itemY - 3);
            }
            if (!Engine.isRightLocked() && Engine.isVibrateAvailable()) {
                setActorFrame(rightArrow, getFocusedItem(0) == secondItem ? 1 : 0);
                int itemY = getItemY(0, 22);
                setActorPosition(rightArrow, 230, itemY - 3);
            }

            // helpPanel is loaded on entry if it is null, so it is expected to be set here.
            helpPanel.drawFrame(graphics, 0, 0, 120);
        }
        else if (evt == 0) {
            screenMode = 0;
            loadCount = 0;
            resumeLevel = -1;
            continueChosen = false;
            int gamepack = 108;
            // The menu pack is chosen from the four sound and vibration combinations: 108 for
            // both, 110 for sound only, 109 for vibration only, 111 for neither.
            if (!(Engine.isSoundAvailable() && Engine.isVibrateAvailable())) {
                if (Engine.isSoundAvailable() && !Engine.isVibrateAvailable()) gamepack = 110;
                if (!Engine.isSoundAvailable() && Engine.isVibrateAvailable()) gamepack = 109;
                if (!Engine.isSoundAvailable() && !Engine.isVibrateAvailable()) gamepack = 111;
            }
            openMenu(gamepack);

            menuCursor[0] = mainMenuCursor;
            menuScroll[0] = mainMenuScroll;
            slotMenuCursor = 0;
            playSoundEffect(323, false);

            if (!Engine.isLeftLocked()) leftArrow = createActor(loadImage(174), 0, 0, 0, 0, 0, 2, true);
            if (!Engine.isRightLocked()) rightArrow = createActor(loadImage(174), 0, 0, 0, 0, 0, 2, true);
            firstRunSetup = false;
            if (helpPanel == null) {
                helpPanel = loadSprite(152);
            }
        }
        else if (evt == 1) {
            leftArrow = null;
            rightArrow = null;
            closeMenu(0);
        }
    }


    private static void handleHelp(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateMenu();
            if (checkUpDownKeyState(65536)) {
                setState(9);
                System.out.println("Back to main menu");
                return;
            }
            if (checkAndClearKeyDownUp(12)) {
                int next = getSelectedItem(0);
                if (next == 3) {
                    setState(11);
                }
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawMenu(true);
        }
        else if (evt == 0) {
            openMenu(112);
            // Item values are 0 for on and 1 for off, for both the sound and vibrate rows.
            setItemValue(0, 0, Connection.isSoundOn ? 0 : 1);
            setItemValue(0, getItemIndex(0, 2), vibrateOn ? 0 : 1);
        }
        else if (evt == 1) {
            closeMenu(0);
        }
    }

    private static void handleControls(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateMenu();

            boolean handled = true;
            if (checkUpDownKeyState(65536)) {
                setState(10);
            } else if (checkAndClearKeyDownUp(12)) {
                int chosen = 0;
                // A later key test can override an earlier one only when the earlier one did not
                // match. The first key that matches sets the language index.
                if (checkAndClearKeyDownUp(15)) chosen = 0;
                else if (checkAndClearKeyDownUp(18)) chosen = 1;
                else if (checkAndClearKeyDownUp(19)) chosen = 3;
                else if (checkAndClearKeyDownUp(16)) chosen = 2;
                else if (checkAndClearKeyDownUp(17)) chosen = 4;
                else if (checkAndClearKeyDownUp(20)) chosen = 5;

                // Texts and all 8 groups are reloaded only when the language really changes,
                // because the reload is costly.
                if (chosen != language) {
                    language = chosen;
                    loadLanguage(language);
                    reloadTexts();
                    for (int i = 0; i < 8; i++) reloadGroup(i);
                }
            } else {
                handled = false;
            }

            // Both back and select return to state 10. Other frames stay here.
            if (handled) setState(10);
            return;
        }
        else if (evt == 3) { // EVENT_DRAW
            drawMenu(true);
            return;
        }
        else if (evt == 0) {
            openMenu(107);
            return;
        }
        else if (evt == 1) {
            closeMenu(0);
        }
    }

    private static void handleCredits(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateMenu();
            if (checkUpDownKeyState(65536)) {
                setState(9);
                return;
            }
            if (checkAndClearKeyDownUp(12)) {
                chosenDifficulty = getFocusedItem(0);
                setState(33);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawMenu(true);
        }
        else if (evt == 0) {
            // Screen mode 4 marks this flow. handleGame uses it to mute the pause sound.
            screenMode = 4;
            openMenu(118);
        }
        else if (evt == 1) {
            closeMenu(0);
        }
    }

    private static void handleTutorial(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            if (checkUpDownKeyState(65536)) {
                setState(16);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            if (fullRedraw) {
                drawScreenBackground();
                drawTileFlwd();
                drawSoftKeys(graphics, 1590, -1);
                return;
            }
        }
        else if (evt == 0 && bonusSprite == null) {
            bonusSprite = loadSpriteFromSharedByIndex(151, false);
            bonusSprite.isVisible = true;
            bonusSprite.isPlaying = true;
        }
    }


    private static void drawTileFlwd() {
        drawTitle(graphics, 2088);

        for (int i = 0; i < 11; i++) {
            iconSlots[i] = -1;
        }

        // row flags: 1 time, 2 highlighted, 4 "n/110", 8 medal counts, 16 percent
        rowFlags[0] = 2;
        rowFlags[1] = 3;
        rowFlags[2] = 16;
        rowFlags[4] = 8;
        rowFlags[6] = 4;
        rowFlags[8] = 0;
        rowFlags[9] = 0;
        rowFlags[10] = 0;

        iconIds[0] = 2561;
        iconIds[1] = 2562;
        iconIds[2] = 2563;
        iconIds[3] = 2560;
        iconIds[4] = 2564;
        iconIds[5] = 2560;
        iconIds[6] = 2564;
        iconIds[7] = 2560;
        iconIds[8] = 2565;
        iconIds[9] = 2566;
        iconIds[10] = 2567;

        // Each call counts how many level slots carry that medal bit. One slot can hold several
        // bits, so it can be counted in more than one of v8, v4 and v2.
        int v8 = countSetBits(8);
        int v4 = countSetBits(4);
        int v2 = countSetBits(2);
        int vGP = v8 + v4 + v2;

        iconValues[0] = bestScore;
        iconValues[1] = totalTime;
        // The percentage is taken against a fixed total of 110, the same as the "n/110" row. For
        // example, vGP = 55 gives 55 * 100 / 110 = 50. Integer division rounds down.
        iconValues[2] = vGP * 100 / 110;
        iconValues[6] = vGP;
        iconValues[8] = gamesPlayed;
        iconValues[9] = gamesWon;
        iconValues[10] = gamesLost;

        int y0 = 70;

        for (int i = 0; i < iconIds.length; i++) {
            // An id of 2560 marks a row with no content. That row is skipped, but y0 still
            // advances, so it leaves a 16-pixel gap.
            if (iconIds[i] != 2560) {
                Sprite font = panels[0];
                font.setTextMode(0);
                if ((rowFlags[i] & 8) != 0) {
                    int column = 0;
                    int x0 = 180;
                    // There are three medal columns, drawn right to left from x = 180 in 60-pixel
                    // steps. Sprite frames 17, 16 and 15 pair with the counts v2, v4 and v8.
                    for (int medal = 0; medal < 3; medal++) {
                        bonusSprite.drawFrame(graphics, 17 - medal, x0 - 16, y0 - 20);
                        int medalCount = medal == 0 ? v2 : medal == 1 ? v4 : v8;
                        writeDecimal(medalCount, valueText, 0);
                        trimLeadingZeros(valueText, 0);
                        font.drawBytes(graphics, valueText, x0, y0 + 14, 3);
                        x0 -= 60;
                    }
                } else {
                    byte[] text = getText(iconIds[i]);
                    writeDecimal(iconSlots[i], slotText, 0);
                    font.drawBytes(graphics, text, 10, y0, 2);
                    if ((rowFlags[i] & 2) != 0) font.setTextMode(1);

                    if ((rowFlags[i] & 1) != 0) {
                        // Time values are divided by 16 before formatting, so the stored value is
                        // in sixteenths of the unit that formatTime shows.
                        formatTime(iconValues[i] / 16, valueText);
                    } else {
                        byte[] s;
                        int st;
                        if ((rowFlags[i] & 16) != 0) {
                            writeDecimal(iconValues[i], valueText, 1);
                            // Index 7 is overwritten with '%' right after the digits. This assumes
                            // the digits that writeDecimal writes from index 1 stop before index
                            // 7.
                            valueText[7] = 37; // '%'
                            s = valueText;
                            st = 1;
                        } else if ((rowFlags[i] & 4) != 0) {
                            // The count is written from index 4, and then indices 4..7 are set to
                            // "/110". This assumes the digits written from index 4 are then
                            // overwritten by the suffix, or end before it. How the two fit
                            // together depends on writeDecimal's layout.
                            writeDecimal(iconValues[i], valueText, 4);
                            valueText[4] = 47; // '/'
                            valueText[5] = 49; // '1'
                            valueText[6] = 49; // '1'
                            valueText[7] = 48; // '0'
                            s = valueText;
                            st = 4;
                        } else {
                            writeDecimal(iconValues[i], valueText, 0);
                            s = valueText;
                            st = 0;
                        }
                        trimLeadingZeros(s, st);
                    }
                    // The value is always drawn from valueText, whatever buffer s pointed to, so
                    // every branch above must leave its result in valueText.
                    font.drawBytes(graphics, valueText, 230, y0, 10);
                }
            }
            y0 += 16;
        }
    }

    // Counts the 4-bit level slots whose medal bits match the mask.
    private static int countSetBits(int mask) {
        int count = 0;
        // Only levels 0..9 are scanned, although levelMedals holds 11 entries.
        for (int lvl = 0; lvl < 10; lvl++) {
            long medals = levelMedals[lvl];
            for (int slot = 0; slot < 11; slot++) {
                // Each level keeps its medal bits in 4-bit groups, one group per slot: slot s sits
                // at bits 4s..4s+3. So slot 2 with value 0x6 is 0x600 in the long, and masks 2 and
                // 4 each count it once.
                if ((medals >> (slot << 2) & mask) > 0L) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void handleScores(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            if (checkUpDownKeyState(65536)) {
                setState(16);
                return;
            }
        }
        else if (evt == 3 && fullRedraw) { // EVENT_DRAW
            drawScreenBackground();
            drawRows();
            drawSoftKeys(graphics, 1590, -1);
        }
    }

    private static void drawRows() {
        drawTitle(graphics, 2088);

        for (int i = 0; i < 11; i++) {
            iconSlots[i] = -1;
        }

        rowFlags[0] = 0;
        rowFlags[1] = 0;
        rowFlags[2] = 1;
        rowFlags[3] = 0;
        rowFlags[4] = 0;

        iconIds[0] = 2568;
        iconIds[1] = 2569;
        iconIds[2] = 2562;
        iconIds[3] = 2560;
        iconIds[4] = 2565;
        iconIds[5] = 2566;
        iconIds[6] = 2560;
        iconIds[7] = 2560;
        iconIds[8] = 2560;
        iconIds[9] = 2560;
        iconIds[10] = 2560;

        iconValues[0] = lastScore;
        // The stored level is zero-based, so 1 is added for display.
        iconValues[1] = lastLevel + 1;
        iconValues[2] = lastTime;
        iconValues[4] = lastCollected;
        iconValues[5] = lastBonus;

        for (int i = 0; i < iconIds.length; i++) {
            if (iconIds[i] != 2560) {
                // Here the row y is worked out from the index, so rows with id 2560 also leave
                // gaps without a running counter.
                int y0 = 70 + i * 16;

                Sprite font = panels[0];
                font.setTextMode(0);
                byte[] text = getText(iconIds[i]);
                writeDecimal(iconSlots[i], slotText, 0);
                font.drawBytes(graphics, text, 10, y0, 2);
                if ((rowFlags[i] & 2) != 0) font.setTextMode(1);

                if ((rowFlags[i] & 1) != 0) {
                    formatTime(iconValues[i] / 16, valueText);
                } else {
                    writeDecimal(iconValues[i], valueText, 0);
                    trimLeadingZeros(valueText, 0);
                }
                font.drawBytes(graphics, valueText, 230, y0, 10);
            }
        }
    }

    private static void handleSlot(int state, int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateMenu();

            // A confirmed reset wipes the save, sets level and step to 0, and writes it at once,
            // then lets one frame pass.
            if (resetConfirmed) {
                clearSaveState();
                levelStep = 0;
                level = 0;
                writeSave();
                resetConfirmed = false;
                return;
            }

            if (checkUpDownKeyState(65536)) {
                setState(9);
                return;
            }
            if (checkAndClearKeyDownUp(12)) {
                slotMenuCursor = menuCursor[0];
                int n = getSelectedItem(0);
                // Item 16 does not switch state. It asks for confirmation, which is shown as a
                // message.
                if (n != 16) {
                    setState(n);
                    return;
                }
                showMessage(2102);
                confirmChoice = 0;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawMenu((stateFlags[state] & 0x80000000) != 0);
        }
        else if (evt == 0) {
            openMenu(115);
            resetConfirmed = false;
            menuCursor[0] = slotMenuCursor;
        }
        else if (evt == 1) {
            closeMenu(0);
        }
    }

    private static void handleSettings(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            pollInput();
            if (!isFunctionPressed) {
                // Each of two key masks toggles the choice, and a tap toggles it only on the box
                // that is not selected.
                if (checkUpDownKeyState(2064)) {
                    flipped = !flipped;
                    fullRedraw = true;
                }
                else if (checkUpDownKeyState(8256)) {
                    flipped = !flipped;
                    fullRedraw = true;
                }
                else if (flipped && checkKeyDownInRange(45, 87, 64, 68)) {
                    System.out.println("???10");
                    flipped = !flipped;
                    fullRedraw = true;
                }
                else if (!flipped && checkKeyDownInRange(130, 87, 64, 68)) {
                    System.out.println("???11");
                    flipped = !flipped;
                    fullRedraw = true;
                }

                // Confirming starts the box animation and locks input until key 2 arrives, which
                // then saves and applies the choice.
                if (checkUpDownKeyState(393248)) {
                    Sprite boxes = optionBoxes;
                    int boxX = flipped ? 130 : 45;
                    if (flipped) {}
                    SpriteActor ss = createActor(boxes, 0, boxX, 87, 2, 0, 1, true);
                    startActorAnimation(ss, 2);
                    playEffect(328);
                    isFunctionPressed = true;
                    isPlayingTrack = true;
                    return;
                }
                if (checkUpDownKeyState(65536)) {
                    // After first-run setup, back returns to state 9 and confirm continues to 33.
                    // Otherwise both go to 16.
                    setState(firstRunSetup ? 9 : 16);
                    return;
                }
            } else if (checkAndClearKeyDownUp(2)) {
                setFlag(4, flipped);
                writeSave();
                applySettings();
                setState(firstRunSetup ? 33 : 16);

                isPlayingTrack = false;
                isFunctionPressed = false;
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            if (fullRedraw) {
                drawScreenBackground();
                drawSoftKeys(graphics, 1590, 1588);
                drawTitle(graphics, 2089);
                drawToggleHighlight();

                musicPanel.drawFrame(graphics, 1, 50, 94);
                toggleSprites.drawFrame(graphics, 1, 134, 92);

                drawToggles();

                fillPanel(graphics, 0, 220, 240, 24);
                Sprite ss = panels[0];
                ss.textColor = 0;
                ss.drawBytes(graphics, getText(2818), 120, 232, 3);

                musicPanel.getBounds(bounds, 1, 0, 0, 0, 0, 0, 0);
                // The text is placed from the frame bounds: half the width (>> 9) and the height
                // (>> 8). This assumes the bounds are fixed-point values with 8 fractional bits.
                int offsetX = bounds[2] >> 9;
                int offsetY = bounds[3] >> 8;

                ss.textColor = !flipped ? 1 : 0;
                ss.drawBytes(graphics, getText(2816), 50 + offsetX, 94 + offsetY + 10, 3);
                ss.textColor = !flipped ? 0 : 1;
                ss.drawBytes(graphics, getText(2817), 134 + offsetX, 92 + offsetY + 12, 3);
            }

            if (isPlayingTrack) {
                // While the animation plays, only the strip at y 245 is reclipped for the actors.
                graphics.setClip(0, 245, 240, 15);
                drawActors();
            }

            refreshAllGroups();
        }
        else if (evt == 0) {
            resetInput();
            clearAllSprites();
            musicPanel = loadSprite(136);
            toggleSprites = loadTintedSprite(137, colorB);
            optionBoxes = loadSprite(153);
            flipped = hasFlag(4);
            isFunctionPressed = false;
            stopAllSoundsAndMidi();
        }
        else if (evt == 1) {
            musicPanel = null;
            toggleSprites = null;
            optionBoxes = null;
        }
    }

    private static void drawToggleHighlight() {
        graphics.setColor(16763194);
        // The highlight is offset by 2 pixels under the selected box. Its x must match the box x
        // values of 45 and 130 used for drawing and tapping.
        graphics.fillRect((flipped ? 130 : 45) + 2, 87 + 2, 64, 68);
    }

    private static void drawToggles() {
        // A box shows frame 1 only while it is selected and no choice has been confirmed.
        optionBoxes.drawFrameTransformed(graphics, !flipped && !isFunctionPressed ? 1 : 0, 0, 45, 87);
        optionBoxes.drawFrameTransformed(graphics, flipped && !isFunctionPressed ? 1 : 0, 0, 130, 87);
    }
}
