import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static GloftBUBA midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics graphics;
    public static Sprite[] panels = new Sprite[3];
    public static int cameraX4;
    public static int keysHeld;
    public static Graphics backBuffer2;
    public static boolean needsRedraw2;
    public static int world;
    public static int count;
    public static int level;
    public static int difficulty2;
    public static boolean paused2;
    public static boolean soundEnabled;
    public static int touchX;
    public static int gameTimer;
    public static int screenMode;
    public static int ballsLeft;
    public static int ballsMax;
    public static int bonus;
    public static int statShots;
    public static int statHits;
    public static byte[] dataBuffer;
    public static byte[] workBuffer = new byte[2048];
    public static int[] tempValues = new int[20];
    public static Sprite mainFont;
    public static int fieldLeft;
    public static int fieldTop;
    public static int fieldRight;
    public static int fieldBottom;
    public static int cellSize;
    public static int rowCount;
    public static int columnCount;
    public static int launcherX;
    public static int launcherY;
    public static int aimAngle;
    public static int aimStep;
    public static int shotSpeed;
    public static int ceilingY;
    public static int ceilingStep;
    public static int dropTimer;
    public static int dropDelay;
    public static int nextColor;
    public static int currentColor;
    public static int colorMask;
    public static ActorInstance[] actors = new ActorInstance[10];
    public static ActorInstance currentActor;
    public static ActorInstance nextActor;
    public static int blinkTimer2;
    public static short[] slotIds = new short[9];
    public static Image[] slotImages = new Image[9];
    public static byte[] slotKind = new byte[9];
    public static short[] slotVelX = new short[9];
    public static short[] slotVelY = new short[9];
    public static short[] slotDuration = new short[9];
    public static byte[] slotPhase = new byte[9];
    public static short[] slotBaseX = new short[9];
    public static short[] slotBaseY = new short[9];
    public static short[] slotDelay = new short[9];
    public static byte[] slotNextState = new byte[9];
    public static short[] slotScaleX = new short[9];
    public static short[] slotScaleY = new short[9];
    public static short[] slotTargetTime = new short[9];
    public static byte[] slotEndState = new byte[9];
    public static short[] slotDrawX = new short[9];
    public static short[] slotDrawY = new short[9];
    public static short[] slotDrawW = new short[9];
    public static short[] slotDrawH = new short[9];
    public static short[] slotPrevX = new short[9];
    public static short[] slotPrevY = new short[9];
    public static short[] slotPrevW = new short[9];
    public static short[] slotPrevH = new short[9];
    public static byte[] slotMode = new byte[9];
    public static byte[] slotSubMode = new byte[9];
    public static short[] slotTimer = new short[9];
    public static short[] slotX = new short[9];
    public static short[] slotY = new short[9];
    public static boolean[] slotSkipFirst = new boolean[9];
    public static boolean[] slotDirty = new boolean[9];
    public static boolean[] slotDone = new boolean[9];
    public static boolean[] slotHold = new boolean[9];
    public static int[] slotValue = new int[9];
    public static boolean hudDirty;
    public static boolean countdown;
    public static byte[] scoreDigits = new byte[8];
    public static byte[] levelDigits = new byte[5];
    public static byte[] stageDigits = new byte[2];
    public static byte[] countDigits = new byte[2];
    public static int hudWidth2;
    public static byte[] infoText = new byte[8]; // two label bytes, a space, then the stage and level digits
    public static int hudHeight;
    public static int hudMargin;
    public static Graphics hudGraphics;
    public static boolean soundPending;
    public static short[] soundIds;
    public static boolean vibrateOn = true;
    public static byte[] secretCode = new byte[6];
    public static int secretLength;
    public static int codeRecordCount;
    public static short[] codeKeys = new short[30];
    public static short[] codeValues = new short[30];
    public static int bitmask;
    public static int codeIndex;
    public static int bonusB;
    public static int bonusC;
    public static short[] comboThresholds;
    public static int bestScore2;
    public static int bonusA2;
    public static int bonusB2;
    public static int bonusG;
    public static int buttonMask;
    public static int highScore;
    public static int highLevel;
    public static int scrollY;
    public static int menuIndex;
    public static int statBonusE;
    public static byte attempts;
    public static byte baseCost;
    public static byte colorB;
    public static byte saveFlagD;
    public static long bitMask;
    public static byte flagBits;
    public static short saveCombo;
    public static long[] bitBoards = new long[11];
    public static int lastKeyCode;
    public static int[] thresholds = new int[10];
    public static Image[] icons = new Image[18];
    public static int bonusBarValue;
    public static int bonusTier;
    public static int creditCount;
    public static int modeIcon;
    public static int bitIndex;
    public static int menuBaseY;
    public static boolean firstRun;
    public static boolean firstRunDone;
    public static boolean hasContinue;
    public static int lastStage;

    /**
     * Takes the next free id from the slotIds pool; ids below blinkTimer2 are in use. Returns -1
     * when all 9 are taken, and setSlot ignores -1, but callers that index arrays with it directly
     * (showPanel) would throw. holdTime is passed through scale() like every other duration.
     */
    private static short addSlot(Image image, int layer, int x, int y, int holdTime, int holdState) {
        if (blinkTimer2 >= 9) {
            return -1;
        }
        short idx = slotIds[blinkTimer2];
        ++blinkTimer2;
        slotImages[idx] = image;
        slotKind[idx] = (byte)layer;
        slotVelX[idx] = 0;
        slotVelY[idx] = 0;
        slotDuration[idx] = 0;
        slotPhase[idx] = 0;
        slotBaseX[idx] = (short)x;
        slotBaseY[idx] = (short)y;
        slotDelay[idx] = (short)scale(holdTime);
        slotNextState[idx] = (byte)holdState;
        slotScaleX[idx] = 0;
        slotScaleY[idx] = 0;
        slotTargetTime[idx] = 0;
        slotEndState[idx] = 0;
        slotPrevX[idx] = 0;
        slotPrevY[idx] = 0;
        slotPrevW[idx] = 0;
        slotPrevH[idx] = 0;
        slotMode[idx] = 0;
        slotSubMode[idx] = 0;
        slotTimer[idx] = 0;
        // off-screen until the first update
        slotX[idx] = -1000;
        slotY[idx] = -1000;
        slotDrawX[idx] = -1000;
        slotDrawY[idx] = -1000;
        // The first drawSlots pass after adding only clears this flag, so nothing is drawn until
        // updateSlots has placed the slot once.
        slotSkipFirst[idx] = true;
        slotDirty[idx] = false;
        slotDone[idx] = false;
        slotHold[idx] = false;
        slotValue[idx] = 0;
        return idx;
    }

    /**
     * Sets the slot's three phases: enter (mode 0) starts offset by dx,dy and reaches the base
     * over duration; hold (mode 1) waits slotDelay; leave (mode 2) moves by endDx,endDy over
     * endDuration. The state values become the sub-mode used for visibility in each phase.
     */
    private static void setSlot(short idx, int state, int dx, int dy, int duration, int endState, int endDx, int endDy, int endDuration) {
        if (idx < 0) {
            return;
        }
        slotPhase[idx] = (byte)state;
        slotVelX[idx] = (short)dx;
        slotVelY[idx] = (short)dy;
        slotDuration[idx] = (short)scale(duration);
        slotEndState[idx] = (byte)endState;
        slotScaleX[idx] = (short)endDx;
        slotScaleY[idx] = (short)endDy;
        slotTargetTime[idx] = (short)scale(endDuration);
        slotMode[idx] = 0;
        slotSubMode[idx] = (byte)state;
        slotTimer[idx] = slotDuration[idx];
    }

    /**
     * Swaps the freed id into the last live position so live ids stay packed at the front. This
     * changes which id sits at position slot, so callers must revisit that position; updateSlots
     * does this with i--.
     */
    private static void removeSlot(int slot) {
        --blinkTimer2;
        short temp = slotIds[slot];
        slotIds[slot] = slotIds[blinkTimer2];
        slotIds[blinkTimer2] = temp;
        slotImages[temp] = null;
    }

    private static void showPanel(int iconIndex) {
        resetSlots();
        // The slot index is used for slotValue without a -1 check, so this relies on resetSlots
        // having freed the pool.
        short slot = addSlot(icons[iconIndex], 0, 120, 130, 2000, 2);
        setSlot(slot, 0, 0, 0, 0, 1, 0, 0, 500);
        slotValue[slot] = 52;
    }

    private static void updateSlots() {
        short idx;
        int i;
        if (consumeKey(30)) {
            int spawnY = difficulty2 != 3 ? 192 : menuBaseY - 260 + 192;
            short slot = addSlot(icons[2], 0, 50, spawnY, 2000, 2);
            setSlot(slot, 0, 0, 0, 0, 1, 0, 0, 500);
        }
        for (i = 0; i < blinkTimer2; ++i) {
            idx = slotIds[i];
            if (!slotDone[idx]) continue;
            // A finished slot pushes its slotValue as a key event. showPanel's panel pushes 52
            // when it ends; other slots push 0.
            pushKey(slotValue[idx]);
            removeSlot(i--);
        }
        for (i = 0; i < blinkTimer2; ++i) {
            idx = slotIds[i];
            byte mode = slotMode[idx];
            short curX = slotBaseX[idx];
            short curY = slotBaseY[idx];
            short timer = slotTimer[idx];
            // mode 0 moves in to the base position, mode 1 holds, mode 2 moves away from it
            if (mode == 0) {
                short duration = slotDuration[idx];
                short vx = slotVelX[idx];
                if (vx != 0) {
                    // The offset shrinks as the timer counts down from duration to 0. For example,
                    // vx 40 and duration 100 give +40 at the start, +20 at timer 50, and 0 at the
                    // end. A duration of 0 is safe only because a zero velocity skips the
                    // division.
                    curX += vx * timer / duration;
                }
                short vy = slotVelY[idx];
                if (vy != 0) {
                    curY += vy * timer / duration;
                }
            } else if (mode == 2) {
                short duration = slotTargetTime[idx];
                short vx = slotScaleX[idx];
                if (vx != 0) {
                    // This is the mirror of entry: the offset grows from 0 as the timer falls from
                    // slotTargetTime. With vy -20 and 500, the slot rises 20 pixels by the end.
                    curX += vx * (slotTargetTime[idx] - timer) / duration;
                }
                short vy = slotScaleY[idx];
                if (vy != 0) {
                    curY += vy * (slotTargetTime[idx] - timer) / duration;
                }
            }
            slotX[idx] = curX;
            slotY[idx] = curY;
            // The done flag is set one update after leave ends, so the slot is still positioned
            // that frame; it is removed at the start of the next update.
            if (slotHold[idx]) {
                slotDone[idx] = true;
            }
            if (slotTimer[idx] == 0) {
                switch (mode) {
                    case 0: {
                        slotMode[idx] = 1;
                        slotSubMode[idx] = slotNextState[idx];
                        slotTimer[idx] = slotDelay[idx];
                        break;
                    }
                    case 1: {
                        slotMode[idx] = 2;
                        slotSubMode[idx] = slotEndState[idx];
                        slotTimer[idx] = slotTargetTime[idx];
                        break;
                    }
                    case 2: {
                        slotHold[idx] = true;
                        break;
                    }
                }
            } else {
                slotTimer[idx]--;
            }
            Image img = slotImages[idx];
            int w = img.getWidth();
            int h2 = img.getHeight();
            int dx = slotX[idx] - (w >> 1);
            int dy = slotY[idx] - (h2 >> 1);
            // sub-mode 0 hides the image, 2 and 3 make it blink
            switch (slotSubMode[idx]) {
                case 0: {
                    w = 0;
                    break;
                }
                case 2: {
                    // Bit 2 blinks every 4 ticks and bit 1 every 2 ticks. A zero width is what
                    // drawSlots treats as invisible.
                    if ((slotTimer[idx] & 4) != 0) {
                        w = 0;
                    }
                    break;
                }
                case 3: {
                    if ((slotTimer[idx] & 2) != 0) {
                        w = 0;
                    }
                    break;
                }
            }
            slotDrawX[idx] = (short)dx;
            slotDrawY[idx] = (short)dy;
            slotDrawW[idx] = (short)w;
            slotDrawH[idx] = (short)h2;
            // OR-ed in so a pending erase isn't lost before eraseSlots runs.
            slotDirty[idx] |= w != slotPrevW[idx] || h2 != slotPrevH[idx] || dx != slotPrevX[idx] || dy != slotPrevY[idx];
        }
    }

    /**
     * Restores the area last drawn for each moved slot. It must run before drawSlots, which
     * overwrites the slotPrev rectangle.
     */
    private static void eraseSlots() {
        if (blinkTimer2 == 0) {
            return;
        }
        int i = 0;
        while (i < blinkTimer2) {
            short idx = slotIds[i];
            if (slotDirty[idx]) {
                short prevW = slotPrevW[idx];
                short prevH = slotPrevH[idx];
                if (prevW != 0 && prevH != 0) {
                    clipAndHud(slotPrevX[idx], slotPrevY[idx], prevW, prevH);
                }
                slotDirty[idx] = false;
            }
            ++i;
        }
    }

    private static void drawSlots(byte kind) {
        if (blinkTimer2 == 0) {
            return;
        }
        setClipToPlayfield();
        int i = 0;
        while (i < blinkTimer2) {
            short idx = slotIds[i];
            if (slotSkipFirst[idx]) {
                slotSkipFirst[idx] = false;
            } else if (!slotHold[idx] && slotKind[idx] == kind) {
                int dx = slotDrawX[idx];
                int dy = slotDrawY[idx];
                int dw = slotDrawW[idx];
                int dh = slotDrawH[idx];
                if (dw != 0 && dh != 0) {
                    graphics.drawImage(slotImages[idx], dx, dy, 0);
                }
                slotPrevX[idx] = (short)dx;
                slotPrevY[idx] = (short)dy;
                slotPrevW[idx] = (short)dw;
                slotPrevH[idx] = (short)dh;
            }
            ++i;
        }
    }

    private static void drawHeader() {
        backBuffer2.setClip(0, 0, 240, 260);
        int icon = 0;
        if (screenMode == 4) {
            icon = difficulty2 != 3 ? 18 : 19;
        } else {
            icon = isModeTwo() ? 0 : 1;
            if (difficulty2 == 3) {
                icon = isModeTwo() || hasContinue ? 2 : 3;
            } else if (screenMode == 3) {
                icon = 4;
            } else if (difficulty2 == 1) {
                icon = modeIcon;
            } else if (difficulty2 == 4) {
                icon = 15;
            } else if (difficulty2 == 5) {
                icon = 16;
            } else if (difficulty2 == 6) {
                icon = 17;
            }
            panels[0].remapModule(6, 27, 36, -1);
            panels[0].remapModule(6, 47, 47, -1);
        }
        drawCachedSprite(177, backBuffer2, 0, icon, 120, 0);
        updateInfoText();
    }

    private static void resetHud() {
        if (screenMode != 4) {
            hudHeight = -1;
            setShownScore(bonusB);
            hudMargin = -1;
            setShownLevel(0);
        }
        setLoadingProgress(100);
        drawHud2();
    }

    private static void requestRedraw() {
        hudDirty = true;
    }

    private static void setShownScore(int score) {
        if (score != hudHeight) {
            writeDecimal(score, scoreDigits, 0);
            hudHeight = score;
        }
    }

    private static void setShownLevel(int value) {
        if (value != hudMargin) {
            formatTime(value, levelDigits);
            hudMargin = value;
            hudDirty = true;
        }
    }

    private static void setStageDigits(int timeSec) {
        writeDecimal(timeSec + 1, stageDigits, 0);
        infoText[3] = stageDigits[0];
        infoText[4] = stageDigits[1];
    }

    private static void updateInfoText() {
        if (screenMode == 4) {
            return;
        }
        byte[] skStr = getFrame(1536);
        infoText[0] = skStr[0];
        infoText[1] = skStr[1];
        infoText[2] = 32;
        if (screenMode == 3) {
            infoText[3] = stageDigits[0];
            infoText[4] = stageDigits[1];
            infoText[5] = 0;
            infoText[6] = 0;
            infoText[7] = 0;
        } else {
            int stage = count + 1;
            int lvl = level + 1;
            // Shows the stage as two characters, with a leading space below 10. The level is one
            // or two digits followed by a 0 terminator. Values of 100 or more would produce
            // characters that are not digits.
            infoText[3] = stage < 10 ? 32 : (byte)(stage / 10 + 48);
            infoText[4] = (byte)(stage % 10 + 48);
            infoText[5] = 45;
            if (lvl < 10) {
                infoText[6] = (byte)(lvl % 10 + 48);
                infoText[7] = 0;
            } else {
                infoText[6] = (byte)(lvl / 10 + 48);
                infoText[7] = (byte)(lvl % 10 + 48);
            }
        }
    }

    public static final void setLoadingProgress(int progress) {
        hudWidth2 = progress;
    }

    private static void setCountDigits(int count) {
        writeDecimal(count, countDigits, 0);
    }

    private static void updateScoreDisplay() {
        if (paused2) {
            return;
        }
        setShownScore(bonusB);
        // In countdown mode the remaining time is shown, thresholds[6] minus elapsed. Dividing by
        // 16 converts ticks to displayed units.
        int time = countdown ? thresholds[6] - touchX : touchX;
        setShownLevel(time / 16);
    }

    private static void drawHud2() {
        if (graphics == null) {
            return;
        }
        hudGraphics = graphics;
        graphics.setClip(0, 0, 240, 25);
        flushBackBuffer();
        if (screenMode != 4) {
            panels[0].setPalette(6);
            if (difficulty2 != 1) {
                panels[0].drawString(hudGraphics, scoreDigits, 224, 9, 10);
            }
            panels[0].drawString(hudGraphics, levelDigits, 119, 9, 3);
            if (difficulty2 == 1) {
                int[] apss = new int[]{9167709, -4557, -65536};
                hudGraphics.setColor(apss[bonusTier]);
                // Bar widths are percentages of 33 pixels, for example 50 gives 16. bonusTier must
                // be 0-2 to index the colour table.
                hudGraphics.fillRect(190, 8, 33 * bonusBarValue / 100, 4);
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(96, -10, 33 * creditCount / 100, 4);
            } else if (difficulty2 == 6) {
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(125, -10, 33 * creditCount / 100, 4);
            }
            if (difficulty2 == 4 || difficulty2 == 5 || difficulty2 == 6) {
                panels[0].drawString(hudGraphics, countDigits, 87, 9, 3);
            }
            if (screenMode == 3) {
                hudGraphics.setColor(15258011);
                hudGraphics.fillRect(58, 7, 34 * hudWidth2 / 100, 4);
            }
            if (screenMode != 4) {
                panels[0].drawString(hudGraphics, infoText, 7, 9, 6);
            }
        }
        hudDirty = false;
    }

    private static void drawHudIfDirty() {
        if (needsRedraw2 || hudDirty) {
            drawHud2();
        }
    }

    private static void handleKeys() {
        if (consumeKey(3)) {
            if (!Connection.enabled) {
                Connection.enabled = true;
                Connection.start();
                // This short pause lets the sound system start before the confirmation sound
                // plays.
                try {
                    Thread.sleep(100L);
                }
                catch (Exception aeg3) {
                    // ignored
                }
                playSound(328);
            }
        } else if (consumeKey(4)) {
            stopSound();
            if (Connection.enabled) {
                Connection.stop();
                Connection.enabled = false;
            }
        }
        if (consumeKey(5)) {
            vibrateOn = true;
            vibrate2();
        } else if (consumeKey(6)) {
            vibrateOn = false;
        }
    }

    public static final void playSound(int id) {
        // A queued sound is not cut off while it is still playing. Negative ids are ignored.
        if (id >= 0 && (!soundPending || !Connection.isPlaying())) {
            soundPending = false;
            Connection.play(id);
        }
    }

    private static void queueSound(int id, boolean flag) {
        if (!Connection.enabled || id < 0) {
            return;
        }
        if (!flag) {
            Connection.play(id);
        }
        soundPending = true;
    }

    private static void stopSound() {
        Connection.stop();
        soundPending = false;
    }

    private static void playTrack(int idx) {
        stopSound();
        // The modulo wraps any non-negative index onto the track list.
        short id = soundIds[idx % soundIds.length];
        queueSound(id, false);
    }

    public static final void vibrate2() {
        if (vibrateOn) {
            try {
                Display.getDisplay(midlet).vibrate(400);
            }
            catch (Exception var0) {
                // ignored
            }
        }
    }

    // --- Secret digit code ---

    private static void loadCodes() {
        DataInputStream dis = openResource(119);
        try {
            int i;
            secretLength = dis.readInt();
            for (i = 0; i < secretLength; ++i) {
                secretCode[i] = dis.readByte();
            }
            codeRecordCount = dis.readInt();
            for (i = 0; i < codeRecordCount; ++i) {
                codeKeys[i] = dis.readShort();
                codeValues[i] = dis.readShort();
            }
        }
        catch (Exception _ex) {
            // ignored
        }
    }

    // After the secret sequence, two more digits pick the entry whose key is pushed.
    private static void checkCode() {
        // bitmask counts how far into the sequence the player is. Below secretLength it counts
        // matched secret digits, at secretLength the next digit is the tens of the entry index,
        // and above it the digit after that is the units.
        if (!anyKeyDown()) {
            return;
        }
        int digit = readCodeDigit();
        if (digit >= 0) {
            if (bitmask < secretLength) {
                // A wrong digit restarts matching from zero instead of retrying it as the first
                // digit, so a sequence that repeats its own start can miss a match.
                bitmask = digit == secretCode[bitmask] ? bitmask + 1 : 0;
            } else if (bitmask == secretLength) {
                codeIndex = digit * 10;
                ++bitmask;
            } else {
                codeIndex += digit;
                // Indexes at or above codeRecordCount push nothing, but the sequence still resets.
                // For example, with 12 records, "1" then "5" gives index 15 and is dropped.
                if (codeIndex < codeRecordCount) {
                    pushKey(codeKeys[codeIndex]);
                }
                bitmask = 0;
            }
        } else {
            // A key that is down but is not a digit 0-9 breaks the sequence.
            bitmask = 0;
        }
    }

    private static int readCodeDigit() {
        int digit = -1;
        if (anyKeyDown()) {
            int k = cameraX4;
            int i = 0;
            // Finds the lowest set bit of cameraX4, so bit n maps to digit n. anyKeyDown() is
            // checked first because with k == 0 this loop would never end.
            while ((k & 1) == 0) {
                k >>= 1;
                ++i;
            }
            if (i < 10) { // only accept digits 0-9
                digit = i;
            }
        }
        return digit;
    }

    private static void resetScore() {
        bonusB = 0;
        bonusC = 0;
    }

    private static void spawnBonusPanel() {
        if (consumeKey(36)) {
            bonusB = 0;
        }
        // A panel appears only for combos of 2 or more, or once on the first run. The tier is the
        // count of thresholds reached, so icons start at 6 for tier 1. A combo below
        // comboThresholds[0] would give icon 5.
        if (consumeKey(31) && !paused2 && screenMode != 4 && (Actor.comboCount >= 2 || firstRun && !firstRunDone)) {
            int iconIndex;
            if (firstRun && !firstRunDone) {
                firstRunDone = true;
                iconIndex = 17;
            } else {
                int tier;
                for (tier = 0; tier < comboThresholds.length && Actor.comboCount >= comboThresholds[tier]; ++tier) {
                }
                iconIndex = 6 + tier - 1;
            }
            int centerX = Actor.boundsLeft + Actor.boundsRight >> 1;
            int dx = alignPosition(icons[iconIndex], centerX, 2);
            int dy = Actor.boundsTop + Actor.boundsBottom >> 1;
            short slot = addSlot(icons[iconIndex], 0, dx, dy, 500, 3);
            setSlot(slot, 0, 0, 0, 100, 1, 0, -20, 500);
        }
    }

    public static final void addScore(int points) {
        // Score is frozen while paused unless soundEnabled is set, and never changes on screen
        // mode 4.
        if (paused2 && !soundEnabled || screenMode == 4) {
            return;
        }
        bonusB += points;
        bonusC += points;
    }

    private static void loadSave() {
        clearSaveState();
        Connection.setVolume(100);
        try {
            RecordStore rs = RecordStore.openRecordStore("saves", true);
            // On first run, creates an empty record 1 so that writeSave, which opens the store
            // without creating it and calls setRecord(1), has a record to overwrite.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
                rs.closeRecordStore();
                Connection.setVolume(100);
                writeSave();
            } else {
                // The field order must match writeSave exactly. An old or short record throws part
                // way, leaving the later fields at their cleared values.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                bestScore2 = dis.readInt();
                bonusA2 = dis.readInt();
                bonusB2 = dis.readInt();
                bonusG = dis.readInt();
                buttonMask = dis.readInt();
                highScore = dis.readInt();
                highLevel = dis.readInt();
                scrollY = dis.readInt();
                menuIndex = dis.readInt();
                statBonusE = dis.readInt();
                attempts = dis.readByte();
                baseCost = dis.readByte();
                colorB = dis.readByte();
                saveFlagD = dis.readByte();
                bitMask = dis.readLong();
                flagBits = dis.readByte();
                saveCombo = dis.readShort();
                for (int i = 0; i < 11; ++i) {
                    bitBoards[i] = dis.readLong();
                }
                lastKeyCode = dis.readInt();
                // The volume byte is last. vibrateOn and lastStage are unpacked from the flag bits
                // loaded above.
                Connection.setVolume(dis.readByte());
                vibrateOn = hasFlag(2);
                lastStage = getFlagBits(48, 4);
            }
        }
        catch (Exception _ex) {
            // ignored
        }
    }

    private static void clearSaveState() {
        bonusB = 0;
        bestScore2 = 0;
        bonusA2 = 0;
        bonusB2 = 0;
        bonusG = 0;
        buttonMask = 0;
        highScore = 0;
        scrollY = 0;
        menuIndex = 0;
        statBonusE = 0;
        highLevel = 0;
        attempts = 0;
        baseCost = 0;
        colorB = 0;
        saveFlagD = 0;
        bitMask = 0L;
        flagBits = 0;
        saveCombo = 0;
        for (int i = 0; i < 11; ++i) {
            bitBoards[i] = 0L;
        }
        lastKeyCode = 0;
    }

    /**
     * Folds the current run's statistics into the totals for screen mode 2 or 3, then zeroes the
     * run counters. This happens even if the write fails, so a failed write can lose the run's
     * numbers.
     */
    private static void writeSave() {
        if (screenMode == 2) {
            bestScore2 = bonusB;
            bonusA2 += touchX;
            bonusB2 += bonus;
            bonusG += ballsLeft;
            buttonMask += ballsMax;
        } else if (screenMode == 3) {
            highScore = Math.max(highScore, bonusB);
            highLevel = Math.max(highLevel, bitIndex);
            scrollY += touchX;
            menuIndex += bonus;
            statBonusE += ballsLeft;
        }
        touchX = 0;
        bonus = 0;
        ballsLeft = 0;
        ballsMax = 0;
        try {
            RecordStore rs;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(bestScore2);
            dos.writeInt(bonusA2);
            dos.writeInt(bonusB2);
            dos.writeInt(bonusG);
            dos.writeInt(buttonMask);
            dos.writeInt(highScore);
            dos.writeInt(highLevel);
            dos.writeInt(scrollY);
            dos.writeInt(menuIndex);
            dos.writeInt(statBonusE);
            dos.writeByte(attempts);
            dos.writeByte(baseCost);
            dos.writeByte(colorB);
            dos.writeByte(saveFlagD);
            dos.writeLong(bitMask);
            // Flags are packed before flagBits is written, so they must stay ahead of that
            // writeByte.
            setFlag(2, vibrateOn);
            setFlagBits(48, 4, lastStage);
            dos.writeByte(flagBits);
            dos.writeShort(saveCombo);
            for (int i = 0; i < 11; ++i) {
                dos.writeLong(bitBoards[i]);
            }
            dos.writeInt(lastKeyCode);
            dos.writeByte((byte)Connection.volume);
            byte[] data = baos.toByteArray();
            // The store is opened without create, relying on loadSave having made the store and
            // record 1.
            rs = RecordStore.openRecordStore("saves", false);
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception _ex) {
            // ignored
        }
    }
}
