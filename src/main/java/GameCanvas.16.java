import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static byte[][][] frameCache;
    public static byte[][][] tileData;
    public static byte[] blockIds;
    public static int[] alphaBuffer;

    // input buffers (keys)
    public static int keyDown;
    public static int keyReleased2;
    public static int keyPressed;
    public static int keyPressed2;
    public static int keyReleased;

    public static boolean inGame;
    public static String message = "";
    public static int[] scratchValues = new int[50];
    public static Actor.Sprite sprite;
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static byte[] byteFlags = new byte[21];
    public static short[] shortTable;
    public static Actor.Sprite[] spritePool = new Actor.Sprite[10];
    public static Panel primaryPanel;
    public static Panel secondaryPanel;
    public static Actor.Sprite currentSprite;
    public static short[] shortBuffer = new short[170];
    public static int rangeStart;
    public static int rangeEnd;
    public static short[][] slotValues = new short[2][15];
    public static boolean[][] slotFlags = new boolean[2][15];
    public static short[][][] slotData = new short[2][15][];
    public static Image[] slotImages = new Image[2];
    public static byte[] slotTypes = new byte[2];
    public static boolean[] slotActive = new boolean[2];
    public static Panel[] slotPanels = new Panel[2];
    public static int[] slotIds = new int[2];
    public static int lastLayout = -1;
    public static int pendingLayout;
    public static int boundsX;
    public static int boundsY;
    public static int boundsWidth;
    public static int boundsHeight;
    public static byte baseCost;
    public static byte colorB;
    public static int itemCount;
    public static int maxCount;
    public static int colWidth;
    public static boolean itemTableLoaded;
    public static short[] ids;
    public static short[] frameIds;
    public static short[] descIds;
    public static short[] durations;
    public static byte[] itemCosts2;
    public static byte[] itemCounts;
    public static boolean flipped;
    public static int currentDataId;
    public static int dataIndex2;
    public static int lastCount;
    public static byte activeSlot2;
    public static int animFrame3;
    public static Panel bonusPanel;
    public static Actor.Sprite bonusEntry;
    public static int countdown;

    // pointer state
    public static int cameraY5;
    public static int cameraX3;
    public static int releaseX;
    public static int releaseY;
    public static int touchX;
    public static int touchY;
    public static boolean fadeRequested;
    public static boolean confirmPending;
    public static boolean touched;
    public static long lastTickA;
    public static long lastTickB;
    public static int dataLength2;


    // advances a scripted sequence one step per call, pausing while the countdown runs
    private static void update() {
        if (inGame) {
            // The vibration fires once, on the tick the countdown passes 15, before the decrement
            // below.
            if (countdown == 15 || countdown == 15) {
                vibrate2();
            }
            // The countdown is tested before it is decremented, so starting from 14 the step
            // pauses for 15 calls before inGame clears.
            if (countdown-- > 0) {
                return;
            }
            inGame = false;
        } else {
            switch (animFrame3) {
                case 1:
                    if (flipped) {
                        dataIndex2 = 136;
                        activeSlot2 = baseCost;
                    } else {
                        dataIndex2 = 137;
                        activeSlot2 = colorB;
                    }
                    currentDataId = 1625;
                    lastCount = 0;
                    pushState(20);
                    break;
                case 2:
                    // Returns without advancing animFrame3, so the next step runs only once the
                    // countdown ends.
                    countdown = 14;
                    inGame = true;
                    return;
                case 3:
                    // Frames 4 and 7 and later fall to default, which returns without advancing,
                    // so the sequence stays there until animFrame3 is changed elsewhere.
                    bonusEntry = createSprite(bonusPanel, 0, 120, 130, 0, 3, 1, true, false, 2, 2, 59);
                    break;
                case 6:
                    removeSprite(bonusEntry);
                    bonusEntry = createSprite(bonusPanel, 0, 120, 130, 1, 3, 1, true, false, 3, 2, 60);
                    break;
                case 5:
                    // Advances here and returns, so after case 5 the sequence moves on to the next
                    // frame with no separate increment.
                    animFrame3++;
                    if (flipped) {
                        dataIndex2 = 137;
                        activeSlot2 = colorB;
                    } else {
                        dataIndex2 = 136;
                        activeSlot2 = baseCost;
                    }
                    currentDataId = 1626;
                    lastCount = 0;
                    pushState(20);
                    return;
                default:
                    return;
            }
        }
        animFrame3++;
    }

    // mode 0 loads the item table from its resource; the other modes are handled elsewhere
    private static void loadStage2(int level) {
        int x;
        if (level == 2) {
            cycleDisplayMode();
            return;
        }
        if (level == 3) {
            drawSelectionPanel();
            return;
        }
        switch (level) {
        case 0:
            try {
                DataInputStream dataInputStream;
                // The first int of resource 121 is the item count; each record after it is 10
                // bytes, laid out differently depending on isBit64Set.
                itemCount = (dataInputStream = openDataStream(121)).readInt();
                maxCount = 30;
                colWidth = 16;
                itemTableLoaded = true;
                initItemArrays();
                // Entry 0 of ids is set after initItemArrays so it overrides whatever that method
                // stores.
                ids[0] = 2107;
                for (x = 0; x < itemCount; ++x) {
                    if (isBit64Set(x)) {
                        dataInputStream.skip(2L);
                        frameIds[x] = dataInputStream.readShort();
                        descIds[x] = dataInputStream.readShort();
                        durations[x] = dataInputStream.readShort();
                        itemCosts2[x] = dataInputStream.readByte();
                        itemCounts[x] = dataInputStream.readByte();
                        dataInputStream.skip(1L);
                    } else {
                        dataInputStream.skip(6L);
                        frameIds[x] = 3102;
                        descIds[x] = 3103;
                        durations[x] = dataInputStream.readShort();
                        itemCosts2[x] = dataInputStream.readByte();
                        dataInputStream.skip(1L);
                        itemCounts[x] = dataInputStream.readByte();
                    }
                }
            } catch (Exception ex) {
            }
            return;
        case 1:
            clearItemArrays();
            return;
        }
    }

    public final void keyPressed(int key) {
        int mask = keyToMask(key);
        // keyPressed2 keeps every press since the last reset, while keyPressed is also cleared by
        // keyReleased and so tracks keys still held.
        keyPressed2 |= mask;
        keyPressed |= mask;
    }

    public final void keyReleased(int key) {
        int mask = keyToMask(key);
        keyReleased |= mask;
        keyPressed &= ~mask;
    }

    private static boolean hasKeyHeld(int mask) {
        return (keyReleased2 & mask) != 0;
    }

    private static boolean anyKeyDown() {
        return (keyDown) != 0;
    }

    private static boolean hasKeyDown(int mask) {
        return (keyDown & mask) != 0;
    }

    private static void resetKeys() {
        keyDown = 0;
        keyReleased2 = 0;
        keyPressed = 0;
        keyPressed2 = 0;
        keyReleased = 0;
    }

    private static int keyToMask(int key) {
        // Digit keys '0' to '9' map to bits 0 to 9; the other keys get bits 10 and up so they
        // never collide with the digits.
        if (key >= 48 && key <= 57) {
            return 1 << key - 48;
        } else if (key == -1) {
            return 1024;
        } else if (key == -3) {
            return 2048;
        } else if (key == -2) {
            return 4096;
        } else if (key == -4) {
            return 8192;
        } else if (key == -5) {
            return 262144;
        } else if (key == 42) {
            return 32768;
        } else if (key == 35) {
            return 16384;
        } else if (key == -6) {
            return 131072;
        } else if (key == -7) {
            return 65536;
        } else if (key == 6) {
            return 131072;
        } else if (key == 7) {
            return 65536;
        } else if (key == 1) {
            return 1024;
        } else if (key == 2) {
            return 2048;
        } else if (key == 6) {
            return 4096;
        } else if (key == 5) {
            return 8192;
        } else if (key == 8) {
            return 262144;
        } else if (key == 35) {
            return 16384;
        } else {
            return key == 42 ? 32768 : 0;
        }
    }

    private static boolean consumeReleased() {
        boolean out = touched;
        touched = false;
        return out;
    }

    private static boolean consumePressed() {
        boolean out = fadeRequested;
        fadeRequested = false;
        return out;
    }

    private static boolean consumeDragged() {
        boolean out = confirmPending;
        confirmPending = false;
        return out;
    }

    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        confirmPending = true;
        touched = false;
    }

    public final void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        touched = true;
        lastTickB = System.currentTimeMillis();
        // The release point is copied into cameraY5 and cameraX3, which isPressInBox and
        // isPressedInBox test, so a tap counts where the finger lifts.
        cameraY5 = x;
        cameraX3 = y;
        fadeRequested = true;
        confirmPending = false;
        lastTickA = System.currentTimeMillis();
    }

    public final void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;
        confirmPending = true;
        touched = false;
    }

    private static boolean isDraggedInBox(int x, int y, int w, int h) {
        if ((touchX >= x) && (touchX <= x + w) && (touchY >= y) && (touchY <= y + h)) {
            System.out.println("isPointerDraggedInBox x = " + x + " y = " + y + " width = " + w + " height = " + h);
            confirmPending = false;
            return true;
        }
        return false;
    }

    private static boolean isPressedInBox(int x, int y, int w, int h) {
        // Only reports a hit while a release is pending, and consumes it so one tap triggers at
        // most one box.
        if ((fadeRequested) && (cameraY5 >= x) && (cameraY5 <= x + w) && (cameraX3 >= y) && (cameraX3 <= y + h)) {
            fadeRequested = false;
            System.out.println("isPointerPressedInBox x = " + x + " y = " + y + " width = " + w + " height = " + h);
            return true;
        }
        return false;
    }

    private static boolean isReleasedInBox(int x, int y, int w, int h) {
        if ((releaseX >= x) && (releaseX <= x + w) && (releaseY >= y) && (releaseY <= y + h)) {
            touched = false;
            System.out.println("isPointerReleasededInBox x = " + x + " y = " + y + " width = " + w + " height = " + h);
            return true;
        }
        return false;
    }

    private static boolean isPressInBox(int x, int y, int width, int height) {
        return (cameraY5 >= x) && (cameraY5 <= x + width) && (cameraX3 >= y) && (cameraX3 <= y + height);
    }

    // maps taps on the two soft-key areas to soft-key presses
    private static void handleSoftKeys() {
        // The two soft-key strips sit at y 250 to 260, the left one from x 0 to 60 and the right
        // one from x 180 to 240.
        if (isPressInBox(0, 250, 60, 10)) {
            keyPressed2 |= 131072;
            keyPressed |= 131072;
            // Clears the pending pointer flags so the same tap is not handled again as a box
            // press.
            consumePressed();
            consumeDragged();
        } else if (isPressInBox(180, 250, 60, 10)) {
            keyPressed2 |= 65536;
            keyPressed |= 65536;
            consumePressed();
            consumeDragged();
        }
    }

    // ==== resource loading =========================
    private static DataInputStream openResource(String path) {
        return new DataInputStream("".getClass().getResourceAsStream("/" + path));
    }

    private static void loadBlockTable() {
        try {
            DataInputStream in;
            int count = (in = openResource("info.bar")).readUnsignedByte();

            // One slot per data file; groups stay null until loadGroup reads them.
            tileData = new byte[count][][];
            blockIds = new byte[in.readInt()];
            alphaBuffer = new int[blockIds.length];

            // each entry packs its data file number in the top byte and its position in the low 24 bits
            for (int i = 0; i < blockIds.length; ++i) {
                int encoded = in.readInt();

                // The top byte is masked with 127 so the group number stays non-negative when
                // stored in a byte; the low 24 bits give the entry index within that group, e.g.
                // 0x03000005 is group 3, entry 5.
                blockIds[i] = (byte) (encoded >> 24 & 127);
                alphaBuffer[i] = encoded & 16777215;
            }

            in.close();
        } catch (Exception ex) {
        }
    }

    private static DataInputStream openDataFile(int blockId) {
        // Pads the group number to three digits, e.g. 7 becomes "007" and the file is data007.bar;
        // numbers above 999 keep only their last three digits.
        String tag = "00" + blockId;
        String sub = tag.substring(tag.length() - 3, tag.length());

        return openResource("data" + sub + ".bar");
    }

    private static DataInputStream openFrameStream(int index) {
        return new DataInputStream(new ByteArrayInputStream(getBlockBytes(index)));
    }

    public static byte[] getBlockBytes(int i) {
        int group = blockIds[i];
        int pos = alphaBuffer[i];

        byte[] out = null;
        // A group already held in tileData is served from memory; otherwise the entry is read
        // straight from its data file without caching it.
        if (tileData[group] == null) {
            DataInputStream stream = openDataFile(group);
            try {
                stream.readInt();
                // Each entry is prefixed by its 4-byte length, so skipping that many bytes per
                // preceding entry lands on the length of entry pos; the leading readInt discards
                // the entry count.
                for (; --pos >= 0; ) stream.skip(stream.readInt());
                out = new byte[stream.readInt()];
                stream.readFully(out);
                stream.close();
            } catch (Exception ex) {
            }
        } else {
            out = tileData[group][pos];
        }

        return out;
    }

    private static InputStream openBlockStream(int entry) {
        int size = 0;
        int index = blockIds[entry];
        int pos = alphaBuffer[entry];
        InputStream inputStream;
        if (tileData[index] == null) {
            String str;
            String group =
                    (str = "00" + index).substring(str.length() - 3, str.length());

            inputStream =
                    "".getClass()
                            .getResourceAsStream("/data"
                                    + group
                                    + ".bar");

            try {
                // skips the file header and every preceding entry, then reads this entry's length
                long skipCount = 4L;
                while (true) {
                    inputStream.skip(skipCount);
                    if (--pos < 0) {
                        break;
                    }
                    // Builds a big-endian int from four single-byte reads, matching
                    // DataInputStream.readInt; a -1 from end of stream is not detected here.
                    skipCount = (inputStream.read() << 24) + (inputStream.read() << 16)
                            + (inputStream.read() << 8) + (inputStream.read() << 0);
                }
                size = (inputStream.read() << 24) + (inputStream.read() << 16)
                        + (inputStream.read() << 8) + (inputStream.read() << 0);
            } catch (Exception ex) {
            }
        } else {
            inputStream = new ByteArrayInputStream(tileData[index][pos]);
            size = tileData[index][pos].length;
        }

        // Callers read the entry length from dataLength2 after this call, since only the stream is
        // returned.
        dataLength2 = size;
        return inputStream;
    }

    private static void loadGroup(int i) {
        if (tileData[i] == null) {
            DataInputStream in = openDataFile(i);
            try {
                tileData[i] = new byte[in.readInt()][];
                for (int idx = 0; idx < tileData[i].length; idx++) {
                    tileData[i][idx] = new byte[in.readInt()];
                    in.readFully(tileData[i][idx]);
                }
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void loadGroupFrames(int idx) {
        frameCache = null;
        loadGroup(idx);
        int first;
        // Finds the first global block index whose group is idx, so frame slot i of this group
        // maps to block first + i; this relies on a group's entries being listed consecutively.
        for (first = 0; first < blockIds.length && blockIds[first] != idx; first++) {
        }

        frameCache = new byte[tileData[idx].length][][];

        for (int i = 0; i < tileData[idx].length; ++i) {
            loadFrame(i, first);
        }

        // The raw group bytes are dropped once decoded into frameCache, so later getBlockBytes
        // calls for this group read from the file again.
        unloadGroup(idx);
    }

    private static void unloadGroup(int idx) {
        tileData[idx] = null;
    }

    private static byte[] getFrame(int frameId) {
        // The high bits of a frame id choose the slot and the low 8 bits the frame within it, e.g.
        // 0x0203 is slot 2, frame 3.
        return frameCache[frameId >> 8][frameId & 0xFF];
    }

    private static byte[][] loadFrame(int slot, int first) {
        if (frameCache[slot] == null) {
            try {
                DataInputStream in = openFrameStream(slot + first);
                byte[][] frames = new byte[in.readUnsignedByte()][];

                for (int i = 0; i < frames.length; ++i) {
                    // lengths of 255 and above are stored as an escape byte followed by a short
                    int length = in.readUnsignedByte();
                    // A length byte of 255 means the real length follows as an unsigned short, so
                    // a single frame holds at most 65535 bytes.
                    if (length == 255) {
                        length = in.readUnsignedShort();
                    }

                    frames[i] = new byte[length];
                    in.readFully(frames[i]);
                }

                frameCache[slot] = frames;
                in.close();
            } catch (Exception ex) {
            }
        }

        return frameCache[slot];
    }

}
