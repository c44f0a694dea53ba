import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = false;
    public static Graphics graphics;
    public static int frameCount;
    public static int scrollBase;
    public static byte[][][] tileMaps;
    public static byte[][][] tileMasks;
    public static byte[] resourceBuffer;
    public static Sprite[] panels = new Sprite[3];
    public static int gameState;
    public static int menuCursor;
    public static boolean soundOn;
    public static byte difficulty;
    public static byte[] saveBuffer;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean needsRedraw2;
    public static int screenState;
    public static int menuIndex2;
    public static int pendingState;
    public static int heartbeat;
    public static int subState;
    public static int tickCount;
    public static int levelIndex;
    public static int stageIndex;
    public static boolean paused2;
    public static int score;
    public static int highScore;
    public static Sprite fontSprite;
    public static int screenMode;
    public static boolean fireHeld;
    public static int lives;
    public static int bonus;
    public static int level;
    public static Sprite hudSheet;
    public static int count;
    public static int clearCount = 0;
    public static int totalEntities;
    public static byte[] textBuffer = new byte[2048];
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellSize;
    public static int columns;
    public static int rows;
    public static int spawnX;
    public static int spawnY;
    public static int targetX;
    public static int targetY;
    public static int shotCount;
    public static short[] tileData_alt;
    public static int hudX;
    public static int hudY;
    public static int altY2;
    public static int aiState;
    public static int animOffset2;
    public static int apState;
    public static int activeCount2;
    public static int animOffset3;
    public static int animTimer;
    public static int animFrame2;
    public static Animation currentEntry;
    public static Animation bossSprite;
    public static Animation buttonB;
    public static int avatarIndex;
    public static int elapsedTicks;
    public static int axisShift;
    public static int cameraMinY;
    public static int dragOffset;
    public static byte[] difficultyBias = new byte[21];
    public static int animOffset;
    public static int hudWidth;
    public static int hintTimer;
    public static short[] tileOrder;
    public static int aimAngle;
    public static Sprite tipSprite;
    public static int frameDelay;
    public static boolean busy;
    public static int facing;
    public static int animFrame;
    public static Animation[] entries = new Animation[10];
    public static Sprite cursorSprite;
    public static Animation frameActor;
    public static int bodyOffset;
    public static int rowSpacing;
    public static boolean altCursor;
    public static int actorX;
    public static int actorY;
    public static Sprite currentItem;
    public static Animation currentPage;
    public static int gaugeStep;
    public static int bannerId;
    public static boolean altItem;
    public static int pageX;
    public static int pageY;
    public static Sprite backdrop;
    public static Animation bannerSprite;
    public static int barId;
    public static int bannerX;
    public static int bannerY;
    public static Sprite frameSheet;
    public static Animation frameSprite;
    public static int frameId;
    public static int frameX;
    public static int frameY;
    public static final int ELAPSED_LIMIT = msToTicks(6000);
    public static Sprite[] spriteCache = new Sprite[100];
    public static int[] spriteCacheIds = new int[100];
    public static short[] dataTable2 = new short[170];
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int progressFill;
    public static Image[] backgrounds = new Image[2];
    public static int blinkTimer2;
    public static byte[] rngSequence = new byte[20];
    public static int bestScore;
    public static int baseScore;
    public static int bitsRepeat;
    public static int marginLeft;
    public static int marginRight;
    public static byte[] tileValues;
    public static byte[] bitDivisors;
    public static int[] levelDropPool;
    public static int rngIndex;
    public static int dropFlag;
    public static int mode9;
    public static int dataLength2;

    // Picks the next tile: from the scripted sequence or at random among the allowed ones,
    // and now and then from the weighted table once axisShift runs out.
    private static int nextTile() {
        int usedFlags;
        // In mode 3 the allowed set is the low tileValues[rngIndex] bits; an empty mask, or
        // heartbeat 4, allows all eight tiles so the retry loop below can always succeed.
        if ((usedFlags = screenMode == 3 ? (1 << tileValues[rngIndex]) - 1 : Actor.colorMask()) == 0 || heartbeat == 4)
            usedFlags = 0xFF;

        int tileIndex;
        // The scripted sequence is used while bestScore is nonzero; otherwise a random pick runs
        // unless random(100) falls below axisShift, which switches to the weighted table.
        if (bestScore != 0 || axisShift <= random(100)) {
            int attemptGuard = 0;
            do {
                if (bestScore > 0) {
                    // The scripted sequence is consumed from the end backwards, so
                    // rngSequence[baseScore-1] comes out first.
                    tileIndex = rngSequence[--bestScore];
                    // When the sequence empties it restarts from baseScore; bitsRepeat -1 repeats
                    // forever, otherwise it counts down the remaining restarts.
                    if (bestScore == 0 && (bitsRepeat == -1 || bitsRepeat-- > 0)) {
                        bestScore = baseScore;
                    }
                } else {
                    tileIndex = random(8);
                }
                attemptGuard++;
            } while (tileIndex < 8 && ((1 << tileIndex) & usedFlags) == 0 && attemptGuard < 20);
        } else {
            int value;
            if (screenMode == 3) {
                int mask = levelDropPool[rngIndex];
                // Picks a 1-based rank among the set bits, e.g. mask 0b1011 has 3 set bits, random
                // gives 0..2, so rank is 1..3.
                int randomRank = random(bitCount(mask)) + 1;
                int bitPos = nthSetBitIndex(mask, randomRank);
                value = tileData_alt[bitPos];
            } else {
                int total = 0;
                // Sums the 21 weights; with all weights zero the weighted draw is skipped below.
                for (int i = 0; i < 21; i++)
                    total += difficultyBias[i];
                if (total > 0) {
                    int r = random(total);
                    int sum = 0;
                    int index = 0;
                    // Cumulative walk: with weights {2,0,3} and r = 2, sum reaches 2 at index 1
                    // and stops since r is not above sum, choosing entry 0.
                    do {
                        sum += difficultyBias[index];
                        index++;
                    } while (r > sum && index <= 21);
                    value = tileData_alt[index - 1];
                } else {
                    value = pickRandomIndex();
                }
            }
            tileIndex = value;
            // After a weighted pick the chance resets to cameraMinY and then grows again by
            // dragOffset per call.
            axisShift = cameraMinY;
        }
        // The chance only grows while no scripted sequence is pending.
        if (bestScore == 0)
            axisShift += dragOffset;
        return tileIndex;
    }

    private static void resetSpawns() {
        animOffset2 = 3;
        apState = 3;
        animTimer = animFrame2;
        // The queued tile becomes current (animTimer) and a new one is queued, so the two shown
        // tiles always advance together.
        animFrame2 = nextTile();
        setSpriteFrame(bossSprite, animTimer, 2);
        setSpriteFlag(bossSprite, true);
        setSpritePosition(bossSprite, hudX + 30, hudY + 2 - 26);
        setSpriteFrame(buttonB, animFrame2, 2);
        setSpriteFlag(buttonB, true);
        // The queued sprite starts off-screen at y -100 until it is positioned.
        setSpritePosition(buttonB, 0, -100);
        avatarIndex = 4;
    }

    private static void showPanelLeft(int value) {
        activeCount2 = value;
        Animation frame = createSprite(Actor.sparkSheet, 0, hudX, hudY - 26, 0, 1, 1, true, false, -1, -1, 49);
        setSpriteOffset(frame, 48);
        animOffset2 = 4;
        animOffset = 16;
    }

    private static void showPanelRight(int value) {
        animOffset3 = value;
        Animation frame = createSprite(Actor.sparkSheet, 0, hudX + 30, hudY + 2 - 26, 0, 1, 1, true, false, -1, -1, 49);
        setSpriteOffset(frame, 48);
        animOffset2 = 4;
        animOffset = 16;
    }

    private static void clearSprites() {
        if (bossSprite != null) {
            short x = bossSprite.x;
            short y = bossSprite.x;
            hideSprite(bossSprite);
            createSprite(Actor.burstSheet, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
        }
        if (buttonB != null) {
            short x = buttonB.x;
            short y = buttonB.x;
            hideSprite(buttonB);
            createSprite(Actor.burstSheet, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
        }
        hideSprite(currentEntry);
        animOffset2 = 6;
    }

    private static void loadBackground() {
        if (tipSprite == null) {
            tipSprite = loadCachedSprite(162, false);
            for (int i = 0; i < 9; i++)
                tipSprite.prepareFrames(i, 0, -1, -1);
            tipSprite.rawData = null;
        }
    }

    private static void initBubbles() {
        for (int i = 0; i < 10; i++) {
            entries[i] = createSprite(tipSprite, 0, 0, 0, 1, 1, 2, true, false, -1, -1, 0);
            setSpriteFlag(entries[i], false);
            // later bubbles start fewer animation steps ahead
            for (int j = 10 - i; j > 0; j--)
                updateSpriteAnimation(entries[i]);
        }
        animFrame = 0;
        busy = false;
    }

    private static void updateBubbles() {
        int vx;
        int vy;
        if (consumeKey(42)) {
            facing = 0;
            needsRedraw2 = true;
        }
        if (consumeKey(43)) {
            facing = 1;
            needsRedraw2 = true;
        }
        // aiState holds the angle in 16.16 fixed point; the 512 offset turns it into the angle
        // space used by cos and sin.
        aimAngle = (aiState >> 16) + 512;
        if (frameDelay != animTimer) {
            // The guide frame follows the current tile but is capped at 8.
            frameDelay = (animTimer < 8) ? animTimer : 8;
        }
        int dirX = cos(aimAngle);
        int dirY = sin(aimAngle);
        // The guide shows 10 dots when facing is 1 and 5 otherwise.
        int waterCount = (facing == 1) ? 10 : 5;
        // The first dot slides 0, 3, 6, 9, 12 pixels over a 5-frame cycle so the guide appears to
        // move.
        int ripple = 15 * (animFrame % 5) / 5;
        animFrame++;
        int y = (dropFlag > 0) ? altY2 : hudY;
        // Positions are 16.16 fixed point; the start is 30 pixels plus ripple along the aim from
        // the launcher.
        int posX = (hudX << 16) + (30 + ripple) * dirX;
        int posY = ((y - 26) << 16) + (30 + ripple) * dirY;
        vx = dirX * 15;
        vy = dirY * 15;
        boolean waterActive = false;
        for (int i = 0; i < 10; i++) {
            // Once a dot hits something or the count is reached, every later dot is hidden by
            // falling through.
            if (!waterActive && busy) {
                // bounce the guide off the side walls (16.16 fixed point)
                if (posX < Actor.leftBound) {
                    // Mirrors the overshoot back inside the wall, e.g. 3 units past the left bound
                    // ends 3 units inside it.
                    posX += 2 * (Actor.leftBound - posX);
                    vx *= -1;
                } else if (posX > Actor.rightBound) {
                    posX -= 2 * (posX - Actor.rightBound);
                    vx *= -1;
                }
                if (Actor.collides(posX, posY) || hitsEntity(posX, posY) || i >= waterCount) {
                    waterActive = true;
                } else {
                    setSpritePosition(entries[i], posX >> 16, posY >> 16);
                    setSpriteState(entries[i], frameDelay);
                    setSpriteFlag(entries[i], true);
                    posX += vx;
                    posY += vy;
                    continue;
                }
            }
            setSpriteFlag(entries[i], false);
        }
    }

    private static void loadSprites() {
        if (cursorSprite == null) {
            cursorSprite = loadSpriteAt(altCursor ? 173 : 170, rowSpacing);
        }
        if (currentItem == null) {
            currentItem = loadSpriteAt(altItem ? 171 : 172, bannerId);
        }
        if (backdrop == null) {
            if (screenMode == 3) {
                backdrop = loadSpriteAt(175, barId);
            } else {
                backdrop = loadSprite(175, barId, false);
                backdrop.prepareFrames(barId, 0, 11, -1);
            }
        }
        if (frameSheet == null) {
            frameSheet = loadSpriteAt(176, frameId);
        }
        actorX = 120;
        actorY = 260;
        pageX = 120;
        pageY = 260;
        bannerX = 120;
        bannerY = 260;
        frameX = 120;
        frameY = 260;
    }

    private static void createSpriteSet() {
        frameActor = createSprite(cursorSprite, rowSpacing, 0, 0, bodyOffset, 1, 2, true, false, -1, -1, 0);
        // The sprite is created with the old bodyOffset, then reset to frame 0; the same pattern
        // sets gaugeStep to 2 below.
        bodyOffset = 0;
        setSpriteFrame(frameActor, bodyOffset, 2);
        setSpriteOffset(frameActor, 25);
        currentPage = createSprite(currentItem, bannerId, 0, 0, gaugeStep, 1, 2, true, false, -1, -1, 0);
        gaugeStep = 2;
        setSpriteFrame(currentPage, gaugeStep, 2);
        bannerSprite = createSprite(backdrop, barId, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
        setSpriteOffset(bannerSprite, 46);
        frameSprite = createSprite(frameSheet, frameId, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
        hintTimer = 0;
    }

    private static void releaseSprites() {
        cursorSprite = null;
        currentItem = null;
        frameActor = null;
        currentPage = null;
        // In mode 9 the backdrop and its banner are kept across releases.
        if (mode9 != 9) {
            backdrop = null;
            bannerSprite = null;
        }
        frameSheet = null;
        frameSprite = null;
    }

    private static void setSpriteVariants(boolean complete, boolean complete2) {
        // Changing a variant drops the loaded sprite so loadSprites reloads the matching resource.
        if (altCursor != complete) {
            cursorSprite = null;
            altCursor = complete;
        }
        if (altItem != complete2) {
            currentItem = null;
            altItem = complete2;
        }
    }

    private static void drawGaugeSetup(int resId, int resId2, int frameResId) {
        int rowSprite = altCursor ? resId2 : resId;
        if (rowSpacing != rowSprite) {
            cursorSprite = null;
            rowSpacing = rowSprite;
        }
        int rowSprite2 = altItem ? resId2 : resId;
        if (bannerId != rowSprite2) {
            currentItem = null;
            bannerId = rowSprite2;
        }
        // A different bar resource forces the backdrop to reload on the next loadSprites.
        if (barId != frameResId) {
            backdrop = null;
        }
        barId = frameResId;
    }

    private static void drawHud() {
        playSound(329);
        setSpriteAll(frameActor, 1, 1, true, bodyOffset, 2, 0);
        setSpriteAll(currentPage, 0, 1, true, gaugeStep, 2, 0);
        int frame = 0;
        if (screenMode == 3)
            frame = Actor.clearedCount * 4 / bitDivisors[rngIndex];
        setSpriteAll(bannerSprite, 4 + frame, 1, true, frame, 2, 0);
    }

    private static void updateHud() {
        if (paused2) return;
        if (hintTimer > 0 && hasBonus()) {
            setSpriteAll(frameActor, 8, 2, true, bodyOffset, 2, 0);
        }
        if (Actor.comboActive) {
            int chain = Actor.chainCount;
            int drops = Actor.dropCount;
            if (chain >= 2) {
                int frame = 8;
                if (chain >= 4) frame = 10;
                else if (chain >= 3) frame = 9;
                setSpriteAll(currentPage, frame, 1, true, gaugeStep, 2, 0);
            } else if (Actor.dangerLevel == 0 && drops >= 4) {
                int frame = 4;
                if (drops >= 6) frame = 6;
                else if (drops >= 5) frame = 5;
                setSpriteAll(currentPage, frame, 1, true, gaugeStep, 2, 0);
            }
        }
        // Gauge face priority: danger first, then elapsed beyond six seconds of ticks, otherwise
        // the normal face.
        int step = Actor.dangerLevel > 0 ? 3 : (elapsedTicks > ELAPSED_LIMIT) ? 1 : 2;
        if (step != gaugeStep) {
            gaugeStep = step;
            currentPage.loops = 1;
            setSpriteIds(currentPage, gaugeStep, 2);
        }
        setSpritePosition(frameActor, actorX, actorY);
        setSpritePosition(currentPage, pageX, pageY);
        setSpritePosition(bannerSprite, bannerX, bannerY);
        setSpritePosition(frameSprite, frameX, frameY);
    }

    private static void drawHudFlash(boolean flag) {
        setSpriteAll(currentPage, flag ? 11 : 7, 2, true, gaugeStep, 2, 0);
        setSpriteAll(frameActor, flag ? 6 : 4, 2, true, bodyOffset, 2, 0);
        if (flag) setSpriteAll(bannerSprite, 9, 2, true, 0, 2, 0);
    }

    private static boolean hasBonus() {
        // True only while the actor is showing its base animation 0.
        return frameActor != null && frameActor.currentAnim == 0;
    }

    private static boolean isIdle() {
        return currentPage != null && currentPage.currentAnim == gaugeStep;
    }

    private static void clearCache() {
        for (int i = 0; i < 100; i++) {
            spriteCache[i] = null;
            spriteCacheIds[i] = -1;
        }
        System.gc();
    }

    private static Sprite loadCachedSprite(int resId, boolean load) {
        return getOrLoadSprite(resId, load, 0);
    }

    public static final Sprite getSprite(int resId) {
        return getOrLoadSprite(resId, true, 0);
    }

    private static Sprite getOrLoadSprite(int resId, boolean load, int colorToFilter) {
        Sprite s;
        if ((s = findCached(resId)) != null) {
            return s;
        }
        Sprite newSprite = loadSprite(resId, colorToFilter, load);
        // Only slots 98 down to 0 are searched for a free entry; when none is free the sprite is
        // returned uncached and loaded again on the next request.
        int i = 99;
        while (i-- > 0) {
            if (spriteCacheIds[i] == -1) {
                spriteCacheIds[i] = resId;
                spriteCache[i] = newSprite;
                return newSprite;
            }
        }
        return newSprite;
    }

    private static void evictSprite(int resId) {
        for (int i = 0; i < 100; i++) {
            if (spriteCacheIds[i] == resId) {
                spriteCache[i] = null;
                spriteCacheIds[i] = -1;
            }
        }
        System.gc();
    }

    private static Sprite findCached(int resId) {
        for (int i = 0; i < 100; i++) {
            if (spriteCacheIds[i] == resId)
                return spriteCache[i];
        }
        return null;
    }

    private static Sprite loadSpriteFlat(int resId) {
        return loadSprite(resId, 0, true);
    }

    private static Sprite loadSpriteAt(int resId, int center) {
        return loadSprite(resId, center, true);
    }

    /**
     * Returns null when the stream cannot be read or parsing throws, so callers get null rather
     * than an exception.
     */
    private static Sprite loadSprite(int id, int y, boolean loadColors) {
        Sprite sprite = new Sprite();
        try {
            InputStream is = openBlockStream(id);
            sprite.load(is, 0, dataLength2);
            is.close();
            System.gc();

            if (loadColors) {
                sprite.prepareFrames(y, 0, -1, -1);
                // After frames are prepared the raw data is released to save memory.
                sprite.rawData = null;
            }

            sprite.setPalette(y);
        } catch (Exception e) {
            sprite = null;
        }
        System.gc();
        return sprite;
    }

    private static Sprite loadSpriteWithMode(int block, boolean modal) {
        return loadSprite(block, 0, modal);
    }

    private static void drawCachedSprite(int resId, Graphics g, int frameWidth, int framesPerRow, int frameIndex, int anchor) {
        Sprite sprite;
        // A nonzero frameWidth always forces a fresh uncached load, since the palette is changed
        // on the loaded sprite.
        if ((sprite = findCached(resId)) == null || frameWidth != 0) {
            sprite = loadSpriteWithMode(resId, false);
            sprite.keepPixels = sprite.useAlpha = true;
            sprite.setPalette(frameWidth);
        }
        sprite.drawFrame(g, framesPerRow, frameIndex, anchor);
        System.gc();
    }

    private static void setScrollOffset(int pad) {
        invokeStateHandler(scrollBase - pad, 3);
    }

    private static void drawLives(Graphics g, int lives1, int lives2) {
        Sprite tray;
        (tray = panels[0]).style = 0;
        if (lives1 >= 0)
            tray.drawString(g, getText((short) lives1), 238, 258, Graphics.RIGHT | Graphics.BOTTOM);
        if (lives2 >= 0)
            tray.drawString(g, getText((short) lives2), 2, 258, Graphics.LEFT | Graphics.BOTTOM);
    }

    private static void showMessage(int message, int style) {
        clearSprites2();
        handleSlotEvent(0, message);
        drawBackdrop(style);
        backgrounds[0] = backBuffer;
        needsRedraw2 = true;
    }

    private static void showMessageDefault(int message) {
        showMessage(message, 4);
    }

    private static void updateInput() {
        handleInput(0);
        updateAllSprites();
    }

    private static void drawFrame(boolean needsHud) {
        if (needsRedraw2) {
            setFullClipAndHud();
            if (needsHud)
                drawLives(graphics, 1590, 1588);
        }
        renderAllSprites();
        refreshAllGroups();
        resetClip();
        renderItems(0, needsRedraw2);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        Sprite tray = getSprite(160);
        fillPanel(g, x + 8, y, w - 16, h);
        int ex = x + w - 8;
        int ey = y + h - 8;
        int eh = h - 16;
        tray.drawFrame(g, 0, x, y);
        tray.drawFrame(g, 2, ex, y);
        tray.drawFrame(g, 5, x, ey);
        tray.drawFrame(g, 7, ex, y + h - 8);
        tray.drawFrame(g, 3, x, y + 8);
        tray.drawFrame(g, 4, ex, y + 8);
        // Side edges are tiled in 8-pixel steps; the leftover eh % 8 is skipped at the top so the
        // last tile meets the bottom corner.
        int my = eh / 8;
        if (my > 0) {
            int ty = y + 8 + (eh % 8);
            while (my-- > 0) {
                tray.drawFrame(g, 3, x, ty);
                tray.drawFrame(g, 4, ex, ty);
                ty += 8;
            }
        }
    }

    private static void fillPanel(Graphics g, int x, int y, int w, int h) {
        Sprite tray = getSprite(160);
        int ey = y + h - 8;
        tray.drawFrame(g, 1, x, y);
        tray.drawFrame(g, 6, x, ey);
        int mx = w / 8;
        if (mx > 0) {
            // The row begins offset by w % 8 so the last 8-pixel tile ends exactly at the right
            // edge.
            for (int tx = x + w % 8; mx-- > 0; tx += 8) {
                tray.drawFrame(g, 1, tx, y);
                tray.drawFrame(g, 6, tx, ey);
            }
        }
        g.setColor(16763194);
        g.fillRect(x, y + 8, w, h - 16);
    }

    private static void drawRuleLine(int y, int color) {
        graphics.setColor(color);
        graphics.drawLine(0, y, 240, y);
    }

    private static int drawTextLines(Sprite font, Graphics graphics, byte[] text,
                                     int anchor, int y, int align, int startLine, int maxLines) {
        int i = 0;
        short textLength = (short) text.length;
        short pos = 0;

        // record the position of every line break, then the end of the text
        while (pos < textLength) {
            // dataTable2 holds 170 entries, so text may contain at most 169 line breaks.
            if (text[pos] == '\n') dataTable2[i++] = pos;
            pos++;
        }

        dataTable2[i++] = textLength;

        int visibleLines = i < maxLines ? i : maxLines;
        int lineSize = font.lineSpacing + (font.metrics[0] & 255);

        // Bottom or centre alignment lifts the first line so the block as a whole lines up, e.g. 3
        // lines of 12 pixels centred start 12 pixels higher.
        if ((align & Graphics.BOTTOM) != 0) y -= lineSize * (visibleLines - 1);
        else if ((align & Graphics.VCENTER) != 0) y -= lineSize * (visibleLines - 1) >> 1;

        int lastLine;
        if ((lastLine = startLine + maxLines) > i) lastLine = i;

        // Lines more than one line height outside the clip are skipped but still advance y.
        int minY = graphics.getClipY() - lineSize;
        int maxY = minY + graphics.getClipHeight() + (lineSize << 1);

        for (int lineIndex = startLine; lineIndex < lastLine; lineIndex++) {
            Sprite.textStart = (lineIndex > 0) ? dataTable2[lineIndex - 1] + 1 : 0;
            Sprite.textEnd = dataTable2[lineIndex];
            if (y > minY && y < maxY) font.drawString(graphics, text, anchor, y, align);
            y += lineSize;
        }

        // Resets the shared range so later drawString calls draw whole strings again.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;

        return i;
    }

    private static int drawText(Sprite font, Graphics graphics, byte[] text, int anchor, int y, int align) {
        // 99 lines acts as no practical limit.
        return drawTextLines(font, graphics, text, anchor, y, align, 0, 99);
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 240, 260);
    }

    public static final void setClipToPlayfield() {
        graphics.setClip(0, 25, 240, 260);
    }

    private static void saveClip() {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    private static void restoreClip() {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void setFullClipAndHud() {
        graphics.setClip(0, 0, 240, 260);
        flushBackBuffer();
    }

    public static final void clipAndHud(int x, int y, int w, int h) {
        graphics.setClip(0, 25, 240, 260);
        graphics.clipRect(x, y, w, h);
        flushBackBuffer();
    }

    private static void drawLabel(Graphics g, int labelRes, int y) {
        g.setClip(0, 0, 240, 260);
        Sprite tray;
        (tray = panels[1]).style = 1;
        tray.drawString(g, getText(labelRes), 120, y, 3);
    }

    private static void drawLabelAt(Graphics g, int labelRes) {
        drawLabel(g, labelRes, 22);
    }

    private static void drawProgress(Graphics g, int x, int y, int width, int value, boolean reset) {
        Sprite tray = getSprite(161);
        // The fill is clamped to the bar width.
        if (value > width) value = width;
        int left = x - (width >> 1);
        if (reset) {
            tray.drawFrame(g, 0, left, y);
            tray.drawFrame(g, 1, left + width, y);
            for (int ii = 0; ii < width; ii++)
                tray.drawFrame(g, 4, left + ii, y);
            progressFill = 0;
        }
        // only the part added since the last call is drawn
        for (int j = progressFill; j < value; j++)
            tray.drawFrame(g, 3, left + j, y);
        tray.drawFrame(g, 2, left + value, y);
        progressFill = value;
    }

    private static void drawGauge(int value, int max, boolean reset, boolean enemy) {
        int gaugeY = enemy ? 210 : 246;
        // Scales to the 216-pixel bar, minus 2 for the end cap, e.g. 50 of 100 gives 106; max must
        // not be zero.
        int width = 216 * value / max - 2;
        drawProgress(graphics, 120, gaugeY, 216, width, reset);
    }

    private static void renderAll() {
        if (!needsRedraw2 && screenState != 0) {
            Actor.drawBoard();
            renderAllSprites();
            eraseSlots();
            drawOverlayAnimated();
        } else {
            setClipToPlayfield();
            flushBackBuffer();
        }

        if (fireHeld && !paused2) {
            setClipToPlayfield();
            // The aim line blinks green and white on alternate frames.
            graphics.setColor((frameCount & 1) == 0 ? 0x00FF00 : 0xFFFFFF);
            graphics.drawLine(marginLeft + 1, hudWidth, 240 - marginRight - 1, hudWidth);
        }

        renderMenu();
        drawPopups();
        Actor.drawEffects();

        byte layer = 4;
        // Refreshes sprite groups from layer 3 down to 0.
        while (layer > 0) {
            cos(--layer);
            refreshSpriteGroup(layer);
        }

        drawOverlay();
        drawHudIfDirty();

        screenState = menuIndex2;

        // An open popup or a running blink forces a full redraw next frame, except in state 3 for
        // popups.
        if (Actor.popupTimer > 0 && screenState != 3)
            screenState = 0;
        if (blinkTimer2 > 0)
            screenState = 0;
    }

    private static void formatTime(int value, byte[] buf) {
        // Writes mm:ss into the first five bytes; minutes past 99 wrap, e.g. 125 seconds gives
        // 02:05.
        if (buf.length >= 5) {
            int numMin = value / 60;
            int numSec = value % 60;
            buf[0] = (byte) ('0' + numMin / 10 % 10);
            buf[1] = (byte) ('0' + numMin % 10);
            buf[2] = ':';
            buf[3] = (byte) ('0' + numSec / 10 % 10);
            buf[4] = (byte) ('0' + numSec % 10);
        }
    }
}
