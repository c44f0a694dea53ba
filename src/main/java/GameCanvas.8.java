import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = false;
    public static GameCanvas instance;
    public static int gameState;
    public static byte[][][] levelData;
    public static Sprite[] panels = new Sprite[3];
    public static int tickCount;
    public static int viewX;
    public static int viewY;
    public static boolean repaintPending;
    public static Sprite menuSprite;
    public static Image offscreenImage;
    public static Graphics backBuffer2;
    public static int count;
    public static int menuIndex2;
    public static int level;
    public static int level2;
    public static int difficulty2;
    public static int speed;
    public static int currentTile;
    public static int loadCursor;
    public static int loadStep;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int touchX;
    public static int elapsed;
    public static int countdown2;
    public static Sprite fontSheet;
    public static int screenMode;
    public static int ballsMax;
    public static int ballsLeft;
    public static int ballsDropped;
    public static int checkpoint;
    public static int stageTimer;
    public static int stageScore;
    public static int stageGoal;
    public static String titleText;
    public static int messageTimer = 0;
    public static String statusText = "";
    public static ActorSprite[] spritePool = new ActorSprite[60];
    public static int[] softKeys = new int[4];
    public static int nextState;
    public static Sprite hudSprite;
    public static int markerY;
    public static ActorEffect[] effectSlots = new ActorEffect[5];
    public static int selectedItem;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static Sprite cursorSprite;
    public static int cursorFrame;
    public static ActorSprite cursorInstance;
    public static int hintTimer;
    public static int hintIndex;
    public static int axisShift;
    public static int cameraMinY;
    public static int cameraY3;
    public static byte[] frequencyTable = new byte[21];
    public static byte[] keyBuffer = new byte[21];
    public static int menuTop;
    public static int menuCount;
    public static int menuOffset;
    public static int transitionTimer;
    public static int facing;
    public static ActorSprite[] overlayInstances = new ActorSprite[10];
    public static ActorSprite selectedInstance;
    public static short[][][] pathTables = new short[2][15][];
    public static boolean bonusMode;
    public static int bonusB;
    public static int bestScore2;
    public static byte baseCost;
    public static byte colorB;
    public static byte saveFlagD;
    public static long bitMask;
    public static byte flagBits;
    public static long[] bitBoards = new long[11];
    public static byte[] identityTable = new byte[256];
    public static byte[] scratchBytes = new byte[256];
    public static short[] itemIds = new short[11];
    public static short[] itemCosts = new short[11];
    public static short[][] tileMapA = new short[11][15];
    public static short[][] costTable = new short[11][15];
    public static short[][] rewardTable = new short[11][15];
    public static int lastRow;
    public static int lastCol;
    public static byte[] asciiBuffer = new byte[20];
    public static int bestScore;
    public static int baseScore;
    public static int bitsRepeat;
    public static int[] thresholds = new int[10];
    public static int bandLow;
    public static int bandMid;
    public static int bandHigh;
    public static int bandTop;
    public static int stayCount;
    public static int exitX;
    public static int exitY;
    public static int exitZ;
    public static byte gameModeA;
    public static byte gameModeB;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int cellW;
    public static int cellV;
    public static int cellU;
    public static int prevCellX;
    public static int prevCellY;
    public static int prevCellZ;
    public static int prevCellW;
    public static int prevCellV;
    public static int prevCellU;
    public static int marginLeft;
    public static int marginRight;
    public static short[] iconIds;
    public static Image buffer;
    public static int[] iconPixels;
    public static boolean iconsLoaded;
    public static Image[] icons = new Image[18];
    public static Sprite cachedWidget;
    public static ActorSprite leader;
    public static ActorSprite follower;
    public static int cutsceneState;
    public static int duration;
    public static int stepX;
    public static int startX;
    public static int startY;
    public static int endPos;
    public static int endPos2;
    public static Actor focusActor;
    public static int focusIndex;
    public static int focusType;
    public static boolean flipped2;
    public static int deferredCount;
    public static int dropFlag;
    public static Sprite backdropA;
    public static Sprite backdropB;
    public static ActorSprite pendingUnit;
    public static int cameraY;
    public static int dragOffset;
    public static short[] pathY;
    public static int bankNumber;
    public static int entryCount;
    public static int[] entryX;
    public static int[] entryY;
    public static int[] entryKind;
    public static byte[] entryA;
    public static byte[] entryB;
    public static byte[] entryC;
    public static int edgeCount;
    public static short[] edgeFrom;
    public static short[] edgeTo;
    public static byte[] edgeKindA;
    public static byte[] edgeKindB;
    public static byte[] edgeKindC;
    public static int altCount;
    public static short[] altX;
    public static short[] altY;
    public static byte[] altA;
    public static byte[] altB;
    public static byte[] altC;
    public static int bonusLevel;

    private static void resetTurnState() {
        chooseSlot();

        lockState();

        boolean v = hasFlag(4);
        setSpriteVariants(v, !v);
        applySettings(baseCost, colorB, saveFlagD);
    }

    // 每个 long 以 4 位一组存放多个值
    private static int getNibble(int index, int n) {
        // Each long in bitBoards packs sixteen 4-bit values; slot n sits at bit n*4, so n=10 reads
        // bits 40..43. The int cast happens before the mask, which is safe because only the low
        // four bits are kept.
        return (int)(bitBoards[index] >> (n << 2)) & 0xF;
    }

    // 仅当新值更大时才写入
    private static void setNibble(int index, int n, int v) {
        // The stored value only ever grows: a write that is not larger than the current nibble is
        // dropped, so calling this again with the same or a smaller value leaves it unchanged. v
        // must lie in 0..15, or the extra bits spill into the next nibble.
        if (v > getNibble(index, n)) {
            int shift = n << 2;
            // The long literal 15L matters: with an int mask, shifts of 32 or more would wrap and
            // clear the wrong bits. Example: n=3, v=5 clears bits 12..15 and then ORs in 0x5000.
            bitBoards[index] = bitBoards[index] & ~(15L << shift) | (long)v << shift;
        }
    }

    private static void chooseSlot() {
        // Nibble 10 of board 9 acts as a gate. Above 1, any row and column may be picked at
        // random; otherwise the first row whose nibble 10 is at most 1 is used, together with the
        // first of its columns 0..9 whose value is at most 1.
        if (getNibble(9, 10) > 1) {
            // 选择一个随机索引
            level = randomInt(10);
            // level2 may be 10 here, but the fallback loop below only ever picks a column from 0
            // to 9. If no column qualifies in that loop, level2 keeps its previous value.
            level2 = randomInt(11);
        } else {
            level = findFreeRow();
            for (int i = 0; i < 10; i++) {
                if (getNibble(level, i) <= 1) {
                    level2 = i;
                    break;
                }
            }
        }
    }

    private static int findFreeRow() {
        for (int i = 0; i < 10; i++) {
            if (getNibble(i, 10) <= 1) {
                return i;
            }
        }
        // When every row already has nibble 10 above 1, row 9 is returned as the default.
        return 9;
    }

    // 若 flagBits 中含有指定标志位，则返回 true，否则返回 false
    private static boolean hasFlag(int g) {
        if ((flagBits & g) != 0) {
            return true;
        }
        return false;
    }

    private static int getFlagBits(int g, int j) {
        // Masks with g and then shifts right by j, so g must cover the field that starts at bit j.
        return (flagBits & g) >> j;
    }

    private static void setFlag(int g, boolean i) {
        flagBits = (byte)(i ? flagBits | g : flagBits & ~g);
    }

    private static void setFlagBits(int g, int j, int c) {
        // Clears the whole field before writing, so c is placed fresh and not ORed over old bits.
        // c must fit inside the mask g, or it will set bits outside the field.
        flagBits &= ~g;
        flagBits |= c << j;
    }

    private static void setBit64(int n) {
        // Bit indexes 0..63 are valid; shifts of 64 or more wrap, because Java masks long shift
        // counts to six bits.
        bitMask |= 1L << n;
    }

    public static final boolean isBit64Set(int n) {
        if ((bitMask & (1L << n)) != 0L) {
            return true;
        }
        return false;
    }

    private static boolean isModeTwo() {
        if (screenMode == 2) {
            return true;
        }
        return false;
    }

    private static void setFlag8() {
        flagBits |= 8;
    }

    private static boolean isFlag8Set() {
        if ((flagBits & 8) != 0) {
            return true;
        }
        return false;
    }

    private static void initByteTable() {
        int i = 0;
        while (i < 256) {
            // Sets each entry to its own index, so this table maps every colour index back to
            // itself.
            identityTable[i] = (byte)i;
            i++;
        }
    }

    private static Sprite loadSprite(int i, byte[] b) {
        Sprite p;
        (p = new Sprite()).loadData(readResourceBytes(i), 0);
        p.colorMap = b;
        return p;
    }

    private static void loadBaseSprites() {
        initByteTable();

        // Both base panels share the identity table, so they draw with their own colours
        // unchanged. initByteTable must run first, or the table is still all zeros.
        panels[0] = loadSprite(133, identityTable);
        panels[1] = loadSprite(134, identityTable);
    }

    private static void writeDecimal(int value, byte[] buffer, int digits) {
        for (int i = 0; i < buffer.length - digits; i++) {
            // Writes digits right-to-left so the units digit lands just before the last `digits`
            // bytes, filling every position up to index 0. Example: buffer of length 5, digits=1,
            // value=42 gives "0042" followed by one untouched byte. Higher digits past the buffer
            // size are silently dropped.
            buffer[buffer.length - 1 - digits - i] = (byte)(48 + value % 10);
            value /= 10;
        }
    }

    private static void trimLeadingZeros(byte[] arr, int pad) {
        trimLeadingZeros(arr, pad, 1);
    }

    private static void trimLeadingZeros(byte[] arr, int pad, int min) {
        // Replaces leading '0' bytes with 0 and stops at the first other byte. It always keeps at
        // least `min` characters before the final `pad` bytes, so the value zero still shows one
        // digit.
        for (int i = 0; i < arr.length - pad - min; i++) {
            if (arr[i] != 48) {
                break;
            }
            arr[i] = 0;
        }
    }

    private static byte[] concatArrays(byte[][] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            n += a[i].length;
        }
        byte[] result = new byte[n];
        n = 0;
        for (int i = 0; i < a.length; i++) {
            int len = a[i].length;
            System.arraycopy(a[i], 0, result, n, len);
            n += len;
        }
        return result;
    }

    private static byte[] formatTemplate(byte[] template, int arg1, int arg2) {
        int n = 0;
        for (int i = 0; i < template.length; i++) {
            byte b;
            // In the template, byte 37 ('%') starts an escape: "%i" inserts arg1, "%j" inserts
            // arg2, and "%%" writes a single '%'. Any other letter after '%' is dropped. A '%' as
            // the very last byte reads past the end of the template and throws.
            if ((b = template[i]) == 37) {
                if ((b = template[++i]) != 37) {
                    switch(b) {
                        case 105:
                            n += writeIntAt(arg1, scratchBytes, n);
                            break;
                        case 106:
                            n += writeIntAt(arg2, scratchBytes, n);
                            break;
                    }
                    continue;
                }
            }
            // The output goes through the shared scratchBytes buffer (256 bytes), so the result
            // must fit in it. The buffer is reused on every call.
            scratchBytes[n++] = b;
        }
        byte[] result = new byte[n];
        System.arraycopy(scratchBytes, 0, result, 0, result.length);
        return result;
    }

    /** 将整数写入缓冲区，返回写入的字节数 */
    private static int writeIntAt(int value, byte[] buffer, int pos) {
        int len = 0, temp = value;
        // Counts the decimal digits. The value zero counts as 0 digits, so nothing is written for
        // 0. A negative value makes % return negative remainders, which produces bytes below '0'.
        while (temp % 10 != 0 || temp / 10 != 0) {
            len++;
            temp /= 10;
        }

        temp = value;
        for (int i = pos + len - 1; i >= pos; i--) {
            buffer[i] = (byte)(48 + temp % 10);
            temp /= 10;
        }

        return len;
    }

    private static void loadShortTables() {
        try {
            DataInputStream s;
            int n = (s = openResource(188)).readInt();
            int maxJ = 11;
            int i, j;
            for (i = 0; i < n; i++) {
                s.readInt();
                itemIds[i] = s.readShort();
                itemCosts[i] = s.readShort();
                // The last record carries 15 entries per table and all earlier records carry 11,
                // matching the row width of 15 in tileMapA, costTable and rewardTable. n must not
                // exceed 11.
                if (i == n-1) maxJ = 15;
                for (j = 0; j < maxJ; j++) {
                    tileMapA[i][j] = s.readShort();
                    costTable[i][j] = s.readShort();
                    rewardTable[i][j] = s.readShort();
                }
            }
        } catch (Exception ignore) {
        }
        // Clearing the last row and column means the next resetRoundState never treats the first
        // round as a repeat of the same stage.
        lastCol = lastRow = -1;
        bestScore = 0;
    }

    private static void loadStageData() {
        int n;
        checkpoint = 0;
        if (screenMode == 4) {
            n = pathY[cameraY];
            loadLevelTable(cameraY);
        } else {
            // Mode 3 always uses resource 308. Otherwise the resource comes from the level/level2
            // cell of tileMapA, which chooseSlot fills in.
            n = screenMode == 3 ? 308 : (int)tileMapA[level][level2];
        }
        currentTile = n;
        loadStage(n);
    }

    private static void resetRoundState() {
        ballsLeft = ballsMax = ballsDropped = 0;

        if (screenMode == 4) {
            stayCount = 1;
            dragOffset = 0;
        } else if (screenMode == 3) {
            stayCount = 1;
            facing = 0;
        } else {
            // Replaying the same row and column raises stayCount and advances facing. Any other
            // slot resets both.
            if (lastRow == level && lastCol == level2) {
                facing = facing == 2 ? 0 : paused && !soundEnabled ? 1 : facing;
                stayCount++;
            } else {
                stayCount = 1;
                facing = 0;
            }
            lastRow = level;
            lastCol = level2;
        }

        touchX = 0;
        elapsed = 0;
        countdown2 = 0;
        paused = false;
        bonusB = screenMode == 2 ? bestScore2 : 0;
        pendingUnit = null;
        dropFlag = 0;
    }

    private static void loadStage(int n) {
        try {
            DataInputStream s = openResource(n);
            loadCursor = 0;
            loadStep = 1;

            readHeader(s);
            Actor.resetAll();
            menuIndex2 = 0;

            switch(difficulty2) {
                case 0:
                    Actor.load(s);
                    break;
                case 3:
                    loadState(s);
                    break;
                case 1:
                    readLevelHeader(s);
                    break;
                case 2:
                    readModelTable(s);
                    break;
                case 4:
                    loadAssets(s);
                    break;
                case 5:
                    loadTrackData(s);
                    break;
                case 6:
                    loadItemData(s);
                    break;
            }
  
            if ((speed & 1) != 0) {
                Actor.setFlags(true, true);
            }

            // The same count is stored in bestScore and baseScore and also gives the number of
            // bytes to read. The bytes are filled back to front, so the value must be at most 20,
            // the size of asciiBuffer.
            int e = bestScore = baseScore = s.readInt();
            while (e-- > 0) {
                asciiBuffer[e] = s.readByte();
            }
  
            Actor.finishLoading();
            loadTasks(s);

            // loadLevel runs only after the tasks have been read, and only for stage type 1.
            if (difficulty2 == 1) {
                loadLevel();
            }

            computeThresholds();
        } catch(Exception ignore) {
        }
    }

    private static void scaleBonusValues() {
        thresholds[2] = scale(thresholds[2]);
        thresholds[3] = scale(thresholds[3]);
        thresholds[4] = thresholds[4] * 240 / 1000;
        thresholds[5] = thresholds[5] * 240 / 1000;
        thresholds[6] = scale(thresholds[6]);
        thresholds[7] = scale(thresholds[7]);
    }

    public final static void reloadCurrentStage() {
        // Layer 32 is paused around the reload and resumed afterwards. resumeLayers still runs if
        // the read throws, because the exception is caught inside.
        pauseLayers(32);
    
        try {
            DataInputStream s;
            readHeader(s = openResource(currentTile));
            if (difficulty2 == 0) {
                Actor.load(s);
            } else if (difficulty2 == 3) {
                loadState(s);
            }
        } catch (Exception ignore) {
        }
    
        resumeLayers(32);
    }

    private static void readHeader(DataInputStream s) {
        try {
            difficulty2 = s.readByte();
            speed = s.readByte();
            cellX = s.readShort();
            cellY = s.readByte();
            cellZ = s.readByte();
            cellW = s.readShort();
            cellV = s.readByte();
            cellU = s.readByte();
            bankNumber = s.readShort();
            bitsRepeat = s.readByte();
            bonusMode = s.readByte() != 0;
            // This byte and the other skipped reads below are padding in the stream format. They
            // must still be consumed to keep the stream aligned with the next field.
            s.readByte();
            bonusLevel = s.readByte();
            bandLow = s.readInt();
            bandMid = scale(s.readInt());
            bandHigh = s.readInt();
            // bandTop is an offset scaled and added to the scaled bandMid, so it is stored as an
            // absolute value, not a width.
            bandTop = bandMid + scale(s.readInt());
            axisShift = s.readByte();
            cameraMinY = s.readByte();
            cameraY3 = s.readByte();
            for (int i = 0; i < 21; i++) {
                byte b = s.readByte();
                keyBuffer[i] = b;
                frequencyTable[i] = b;
            }
            int j = s.readInt();
            for (int i = 0; i < 10; i++) {
                // Missing thresholds beyond the stored count are zeroed so values from a previous
                // stage never carry over. scaleBonusValues then rescales them; entries 4 and 5 use
                // 240/1000 (for example 500 becomes 120) as margins in screen pixels.
                thresholds[i] = i < j ? s.readInt() : 0;
            }
            scaleBonusValues();
            markerY = thresholds[9];
            entryCount = s.readInt();
            // entryX and the other per-record arrays must already be allocated and large enough
            // for the count. Any exception is swallowed, which leaves a partly read header.
            for (int a = 0; a < entryCount; a++) {
                entryX[a] = s.readShort();
                entryY[a] = s.readShort();
                entryKind[a] = s.readByte();
                entryA[a] = s.readByte();
                entryB[a] = s.readByte();
                entryC[a] = s.readByte();
                s.readByte();
            }
            exitX = s.readShort();
            exitY = s.readShort();
            exitZ = s.readByte();
            gameModeA = s.readByte();
            s.readByte();
            s.readByte();
            gameModeB = s.readByte();
            edgeCount = s.readInt();
            for (int b = 0; b < edgeCount; b++) {
                edgeFrom[b] = s.readShort();
                edgeTo[b] = s.readShort();
                edgeKindA[b] = s.readByte();
                edgeKindB[b] = s.readByte();
                s.readByte();
                s.readByte();
                edgeKindC[b] = s.readByte();
            }
            altCount = s.readInt();
            for (int c = 0; c < altCount; c++) {
                altX[c] = s.readShort();
                altY[c] = s.readShort();
                altA[c] = s.readByte();
                altB[c] = s.readByte();
                s.readByte();
                s.readByte();
                altC[c] = s.readByte();
            }
        } catch(Exception ignore) {
            // 捕获所有异常以防止透传
        }
    }

    private static void updateOverlay(int step) {
        // State 6 together with unchanged cells and margins means the backdrop already drawn in
        // backBuffer2 is still valid, so every step is skipped.
        if (count == 6 && cellX == prevCellX && cellY == prevCellY &&
            cellZ == prevCellZ && cellW == prevCellW && cellV == prevCellV &&
            cellU == prevCellU && marginLeft == thresholds[4] &&
            marginRight == thresholds[5]) {
            fontSheet = null;
            return;
        }

        switch(step) {
            case 0:
                break;
            case 1:
                if (cellX < 0) break;
                (fontSheet = loadSpriteWithMode(cellX, false)).retainFrames = fontSheet.retainImages = true;
                break;
            case 2:
                if (fontSheet != null) {
                    fontSheet.setPalette(cellZ);
                    // Sprites are drawn at the fixed point 120,130, which the margin drawing in
                    // step 6 also uses as its vertical anchor.
                    fontSheet.drawFrame(backBuffer2, cellY, 120, 130);
                    fontSheet.release();
                }
                fontSheet = null;
                break;
            case 3:
                if (cellW < 0) break;
                (fontSheet = loadSpriteWithMode(cellW, false)).retainFrames = fontSheet.retainImages = true;
                break;
            case 4:
                if (fontSheet != null) {
                    fontSheet.setPalette(cellU);
                    fontSheet.drawFrame(backBuffer2, cellV, 120, 130);
                    fontSheet.release();
                }
                fontSheet = null;
                break;
            case 5:
                if (difficulty2 == 3) break;
                (fontSheet = loadSpriteFlat(159)).drawFrame(backBuffer2, 0, 120, 0xD0);
                fontSheet = null;
                break;
            case 6:
                int value1 = thresholds[4];
                int value2 = thresholds[5];
                if (value1 > 0 || value2 > 0) {
                    int resourceId = (difficulty2 == 3) ? 183 : 182;
                    fontSheet = loadSpriteWithMode(resourceId, false);
                    fontSheet.retainFrames = fontSheet.retainImages = true;

                    fontSheet.drawFrame(backBuffer2, 0, value1, 130);
                    // The left piece sits marginLeft pixels from x=0 and the right piece
                    // marginRight pixels from the 240-pixel right edge.
                    fontSheet.drawFrame(backBuffer2, 1, 240 - value2, 130);

                    fontSheet = null;
                } 
                prevCellX = cellX;
                prevCellY = cellY;
                prevCellZ = cellZ;
                prevCellW = cellW;
                prevCellV = cellV;
                prevCellU = cellU;
                marginLeft = thresholds[4];
                marginRight = thresholds[5];
                // Recording the drawn inputs and setting count to 6 lets the check at the top skip
                // the next redraw.
                count = 6;
                if (difficulty2 == 3) {
                    backdropB = getSprite(159);
                    backdropA = getSprite(178);
                }
        }
    }

    private static void loadImagesStep(int step) {
        if (!iconsLoaded) {
            switch(step) {
                case 0:
                    buffer = Image.createImage(240, 18);
                    // 4320 = 240*18, the full pixel area of the scratch buffer. createIconImage
                    // refuses any frame larger than that.
                    iconPixels = new int[4320];
                    break;
                case 1:
                    icons[0] = createIconImage(3850, 1, 0);
                    icons[1] = createIconImage(3851, 1, 0);
                    break;
                case 2:
                    icons[2] = createIconImage(3841, 0, 0);
                    break;
                case 3:
                    break;
                case 4:
                    icons[4] = createIconImage(3840, 1, 0);
                    break;
                case 5:
                    icons[3] = createIconImage(3843, 1, 0);
                    break;
                case 6:
                    // Icons from the table start at slot 6. icons has 18 slots, so iconIds may
                    // hold at most 12 entries.
                    for (int n = 0; n < iconIds.length; n++) {
                        icons[6 + n] = createIconImage(iconIds[n], 0, 0);
                    }
                    break;
                case 7:
                    // The scratch buffers are dropped once all icons exist. After this,
                    // createIconImage returns null until step 0 runs again.
                    buffer = null;
                    iconPixels = null;
                    iconsLoaded = true;
            }
        }
    }

    private static void clearImageCache() {
        for (int i = 0; i < 18; i++) {
            icons[i] = null;
        }
        iconsLoaded = false;
    }

    private static Image createIconImage(int i, int k, int l) {
        if (buffer == null || iconPixels == null) {
            return null;
        } else {
            byte[] b = getFrame(i);
  
            Sprite sprite;
            (sprite = panels[k]).decodeFrame(b, false);
            int w = Sprite.frameWidth;
            int h = Sprite.frameHeight;

            if ((w * h) > 4320) {
                return null;
            } else {
                Graphics g = buffer.getGraphics();
                // Magenta is used as the colour key. Reading back the device's displayed form of
                // it, as the next lines do, catches the case where the display quantizes the
                // colour, so a plain comparison with 0xFFFF00FF would miss.
                g.setColor(0xFFFF00FF);
                g.fillRect(0, 0, w, h);
  
                sprite.setPalette(l);
                sprite.drawData(g, b, 0, 0, 0);
                buffer.getRGB(iconPixels, 0, w, 0, 0, w, h);
                int trans = buffer.getGraphics().getDisplayColor(0xFFFF00FF) | 0xFF000000;

                for (int n = 0; n < w * h; n++) {
                    int v = iconPixels[n];
                    // Pixels matching the key become fully transparent (0); every other pixel is
                    // forced to full opacity.
                    iconPixels[n] = v == trans ? 0 : v | 0xFF000000;
                }
                if (w != 0 && h != 0) {
                    return Image.createRGBImage(iconPixels, w, h, true);
                } else {
                    // A zero-size frame still yields a 1x1 image, because createRGBImage rejects
                    // zero dimensions.
                    return Image.createImage(1, 1);
                }
            }
        }
    }

    private static void ensureCursorSprite() {
        if (cachedWidget == null) {
            cachedWidget = getSprite(167);
        }
    }

    private static void initPanels() {
        cutsceneState = deferredCount = 0;
        leader = createSpriteSimple(cachedWidget, 0, 0, 0, 0, 0, 2, true);
        setSpriteFlag(leader, false);
        follower = createSpriteSimple(getSprite(164), 0, 0, 0, 0, 1, 2, true);
        setSpriteFlag(follower, false);
    }

    private static boolean canAddUnit(Actor actor, int index) {
        if (actor.kind != -1 && actor.slots[index] == null && actor.canAttach(index, false)) {
            return true;
        }
        return false;
    }

    // 在可添加单位的角色中随机选择一个作为目标
    private static void pickTarget() {
        if (cutsceneState != 0) {
            // While a cutscene is running, the request is only counted so it can run later; it
            // does not interrupt the current one.
            deferredCount++;
            return;
        }

        focusActor = null;

        Actor[] candidates = new Actor[Actor.activeCount];
        int n = 0;

        for (int i = 0; i < Actor.activeCount; i++) {
            Actor actor = Actor.actors[i];

            if (canAddUnit(actor, 1) || canAddUnit(actor, 2)) {
                candidates[n++] = actor;
            }
        }

        if (n > 0) {
            focusActor = candidates[randomInt(n)];

            focusIndex = canAddUnit(focusActor, 1) ? 1 : 2;
            focusType = Actor.pendingType < 0 ? pickRandomIndex() : Actor.pendingType;
            flipped2 = Actor.direction == 3;

            endPos = flipped2 ? -25 : 265;
            endPos2 = 130;

            int worldX = focusActor.posX +
                       Actor.slotColumn(focusIndex) * 0x130000 +
                       Actor.slotRow(focusIndex) * 0xA0000;

            int startX = worldX >> 16;

            // The distance to the off-screen end point, divided by 6, gives both the frame count
            // and the step. Example: start 85, end 265 gives 180/6 = 30.
            duration = stepX = (endPos - startX > 0 ? endPos - startX : -(endPos - startX)) / 6;

            if (stepX == 0) {
                // A distance under 6 would give a zero step, which would stall the animation and
                // risk dividing by zero, so it is raised to 1.
                stepX = duration = 1;
            }

            cutsceneState = 1;

            setSpriteFrame(leader, flipped2 ? 1 : 0, 2);
            setSpritePosition(leader, endPos, endPos2);
            setSpriteFlag(leader, true);

            setSpriteFrame(follower, focusType, 2);
            setSpriteFlag(follower, true);
        }
    }

    private static void startPhase(int p, boolean f) {
        if (cutsceneState != 0) {
            return;
        }

        cutsceneState = 4;
        flipped2 = f;
        duration = stepX = scale(3000);
        // The exit side is the opposite of the entry side: when flipped, the move starts at 265
        // and ends at -25.
        endPos = !flipped2 ? -25 : 265;
        startX = flipped2 ? -25 : 265;
        startY = endPos2 = p;
        setSpriteFrame(leader, flipped2 ? 1 : 0, 2);
        setSpritePosition(leader, endPos, endPos2);
        setSpriteFlag(leader, true);
    }
}
