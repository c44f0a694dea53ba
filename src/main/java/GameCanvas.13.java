import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static boolean running = false;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int frameCount;
    public static long lastFrameTime;
    public static int level;
    public static int[] flags;
    public static int inputMode;
    public static byte[] blockIds;
    public static Sprite[] panels = new Sprite[3];
    public static int speed;
    public static int elapsed;
    public static int aiTimer;
    public static boolean paused;
    public static byte[] tileData;
    public static int language;
    public static Image backBuffer;
    public static Graphics backBuffer2;
    public static boolean needsRedraw;
    public static int count;
    public static int hudX;
    public static int hudY;
    public static int level2;
    public static boolean soundEnabled;
    public static int cursorX;
    public static int cursorY;
    public static int screenMode;
    public static boolean needsRedraw2;
    public static boolean paused2;
    public static int bonus;
    public static int buttonY;
    public static String statusText = "";
    public static int[] levelValues;
    public static boolean cursorVisible;
    public static int fillColor;
    public static int[] bounds = new int[4];
    public static int aiState;
    public static int cameraX;
    public static int cameraY;
    public static int cameraX4;
    public static int cameraY4;
    public static int cameraY2;
    public static int itemWidth;
    public static int itemHeight;
    public static int acceptCount;
    public static int countdown2;
    public static int cursorCol;
    public static int altY2;
    public static Actor currentActor;
    public static int facing;
    public static Actor[] entries = new Actor[10];
    public static Sprite bossSprite;
    public static short[][] frameDurations = new short[2][15];
    public static short[][] frameIndices = new short[2][15];
    public static int[] backgroundColors = new int[2];
    public static int[] counts = new int[2];
    public static short[] cursorYs = new short[2];
    public static int[] menuOffset = new int[2];
    public static int lastCode = -1;
    public static boolean hideSelection;
    public static int bonus2;
    public static boolean vibrateOn = true;
    public static int codeRecordCount;
    public static short[] codeKeys = new short[30];
    public static short[] codeValues = new short[30];
    public static byte baseCost;
    public static byte colorB;
    public static byte saveFlagD;
    public static short[][] costTable = new short[11][15];
    public static int[] thresholds = new int[10];
    public static Sprite iconSprite;
    public static int selectedSlot;
    public static int slotCount;
    public static byte[][] slotLabels = new byte[3][6];
    public static int[] slotLevels = new int[3];
    public static Sprite[] slotSprites = new Sprite[3];
    public static boolean[] slotUnlocked = new boolean[3];
    public static int[] slotXs = {50, 120, 190};
    public static byte[] slotHeights = {30, 46, 38};
    public static int menuChoice;
    public static Sprite previewSprite;
    public static int scrollOffset;
    public static int scrollStep;
    public static int scrollMax;
    public static int currentDataId;
    public static int lastAmount;
    public static int lastCount;
    public static byte activeSlot2;
    public static byte dirB;
    public static byte conversionType;
    public static byte dataStep;
    public static boolean dataDirty;
    public static boolean canGoBack;
    public static boolean vid;
    public static boolean textDirty;
    public static int[] scrollBounds = {0, 0, 0, 0};
    public static int[] scrollBounds2 = {0, 0, 0, 0};
    public static byte[] avatarData;
    public static boolean exitRequested;
    public static boolean isResetPending;
    public static int pendingChoice;
    public static int cursorPos;
    public static int cameraX3;
    public static int cameraY5;
    public static int aimX;
    public static int aimY;
    public static boolean cameraLocked;

    // Slot selection screen; events: 0 enter, 1 leave, 2 input, 3 paint.
    private static void handleSlotScreen(int eventType)
    {
        int[] hitEntry;
        if (eventType == 0)
        {
            clearKeyQueue();
            clearSprites2();
            // Sprites 154 to 156 are loaded in the order 0, 2, 1 for ids, so slot 1 uses 156 and
            // slot 2 uses 155.
            slotSprites[0] = loadSprite(154, 0, false);
            slotSprites[1] = loadSprite(156, 0, false);
            slotSprites[2] = loadSprite(155, 0, false);
            // Marked persistent so a later clearSprites2 does not drop them while this screen is
            // open.
            slotSprites[0].persistent = slotSprites[1].persistent = slotSprites[2].persistent = true;
            iconSprite = getSprite(158);
            // Slot levels start from the saved values; slot 1 takes saveFlagD and slot 2 takes
            // colorB.
            slotLevels[0] = baseCost;
            slotLevels[1] = saveFlagD;
            slotLevels[2] = colorB;
            // Labels are built after slotLevels is filled, because loadSlotData writes the level
            // digit from it.
            loadSlotData((short) 2097, 0);
            loadSlotData((short) 2097, 2);
            loadSlotData((short) 2096, 1);
            // slotCount must match the slot selected on entry before the first input or paint.
            updateItemCount();

        }
        else if(eventType == 1)
        {
            iconSprite = null;

        }
        else
        {
            if (eventType == 3)
            {
                if (needsRedraw)
                {


                    setFullClipAndHud();
                    drawLabelAt(graphics, 2094);
                    fillPanel(graphics, 0, 220, 240, 24);
                    Sprite sprite = panels[0];
                    sprite.charSpacing = 0;
                    sprite.drawString(graphics, getFrame(2095), 120, 232, 3);

                    // Arrows are drawn only around the selected slot; the level passed decides
                    // which up and down arrows appear.
                    drawSlotArrows(slotXs[selectedSlot], 177, selectedSlot, slotLevels[selectedSlot]);
                    for (int i = 0; i < 3; i++)
                    {
                        panels[0].drawString(graphics, slotLabels[i], slotXs[i], 177, 3);
                        if (!slotUnlocked[i])
                        {
                            panels[0].drawString(graphics, getFrame(2098), slotXs[i], 204, 3);
                        }
                        slotSprites[i].setPalette(slotLevels[i]);
                        // Frame 0 is the unlocked look and frame 1 the locked look.
                        slotSprites[i].paintFrame(graphics, slotUnlocked[i] ? 0 : 1, slotXs[i], 152);
                    }
                    drawLives(graphics, 1590, buttonY);

                }

            }
            else
            {
                if (eventType != 2)
                {
                    return;
                }
                // Touch areas of the four arrows around the selected slot
                iconSprite.getFrameBounds(bounds, 8, 0, (slotXs[selectedSlot] - 25 - 2) << 8, 50432, 0, 0, 0);
                // Bounds come back in 8.8 fixed point, so each is shifted right by 8 to get
                // pixels; width and height are the differences of the right/bottom and left/top
                // edges before the shift.
                hitEntry = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Right arrow: x is 26 pixels right of the slot centre, again on row 197, matching
                // frame 9 in drawSlotArrows.
                iconSprite.getFrameBounds(bounds, 9, 0, (slotXs[selectedSlot] + 25 + 1) << 8, 50432, 0, 0, 0);
                int[] prevInfo = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Up arrow: 46336 is 181 << 8; frame 1 is used for the level-up touch area.
                iconSprite.getFrameBounds(bounds, 1, 0, slotXs[selectedSlot] << 8, 46336, 0, 0, 0);
                int[] info = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Down arrow: 54272 is 212 << 8; frame 4 is used for the level-down touch area.
                iconSprite.getFrameBounds(bounds, 4, 0, slotXs[selectedSlot] << 8, 54272, 0, 0, 0);
                int[] downInfo = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Hit boxes are widened beyond the sprite bounds so small arrows are easier to
                // touch; the left box grows 10 pixels leftward and 25 upward.
                if (hasKeyDown(2064) || isPressedInBox(hitEntry[0] - 10, hitEntry[1] - 25, hitEntry[2] + 10, hitEntry[3] + 10))
                {
                    System.out.println("???6");
                    if (selectedSlot - 1 >= 0)
                    {
                        selectedSlot--;
                        // The arrow range for the up/down level depends on the slot, so slotCount
                        // must be refreshed whenever the selection moves.
                        updateItemCount();
                        needsRedraw = true;
                    }
                }
                else if (hasKeyDown(8256) || isPressedInBox(prevInfo[0], prevInfo[1] - 25, prevInfo[2] + 10, prevInfo[3] + 10))
                {
                    System.out.println("???7");
                    if (selectedSlot + 1 < 3)
                    {
                        selectedSlot++;
                        updateItemCount();
                        needsRedraw = true;
                    }
                }
                else if (hasKeyDown(1028) || isPressedInBox(info[0] - 5, info[1] - 30, info[2] + 10, info[3] + 10))
                {
                    System.out.println("???8");
                    // The level stays below slotCount, so it runs from 0 to slotCount - 1;
                    // slotCount is set per slot by updateItemCount.
                    if (slotLevels[selectedSlot] + 1 < slotCount)
                    {
                        int[] array2;
                        int itemId2;
                        (array2 = slotLevels)[itemId2 = selectedSlot] = array2[itemId2] + 1;
                        needsRedraw = true;
                    }
                }
                else if (hasKeyDown(4352) || isPressedInBox(downInfo[0] - 5, downInfo[1] - 20, downInfo[2] + 10, downInfo[3] + 10))
                {
                    System.out.println("???9");
                    // The level never drops below 0, which keeps the digit written into the label
                    // at '1' or higher.
                    if (slotLevels[selectedSlot] - 1 >= 0)
                    {
                        int[] array2;
                        int itemId2;
                        (array2 = slotLevels)[itemId2 = selectedSlot] = array2[itemId2] - 1;
                        needsRedraw = true;
                    }
                }

                // The confirm label is hidden while any slot holds a locked level
                buttonY = 1589;
                for (int n = 0; n < 3; n++)
                {
                    // Level 0 is always available; level n is unlocked when the bit for n - 1 plus
                    // the slot's height offset is set, so slot 1 level 2 checks bit 1 + 46 = 47.
                    boolean unlocked = slotLevels[n] == 0 || isBit64Set(slotLevels[n] - 1 + slotHeights[n]);
                    slotUnlocked[n] = unlocked;
                    if (!unlocked)
                    {
                        // buttonY set to -1 hides the confirm label drawn by drawLives and also
                        // blocks the confirm key below.
                        buttonY = -1;
                    }
                }
                if (hasKeyDown(65536))
                {
                    changeState(16);

                }
                // Confirm only applies when every slot is unlocked, because any locked slot
                // already set buttonY to -1.
                if (hasKeyDown(393248) && buttonY != -1)
                {
                    if (slotUnlocked[0])
                    {
                        // Slot 0 maps to baseCost, slot 2 to colorB and slot 1 to saveFlagD, the
                        // reverse of the load order at entry for the last two.
                        baseCost = (byte) slotLevels[0];
                    }
                    if (slotUnlocked[0])
                    {
                        colorB = (byte) slotLevels[2];
                    }
                    if (slotUnlocked[0])
                    {
                        saveFlagD = (byte) slotLevels[1];
                    }
                    // Sprite ids are applied before writeSave so the saved values and the shown
                    // sprites agree.
                    setSpriteIds(baseCost, colorB, saveFlagD);
                    writeSave();
                    changeState(16);

                }
                // Position 5 holds the level digit: level 0 shows as '1'; only single digits fit,
                // which holds since slotCount is at most 9.
                slotLabels[selectedSlot][5] = (byte) (slotLevels[selectedSlot] + 1 + '0');
            }
        }
    }


    // Builds a slot label: the name, a space and the slot level as a digit
    private static void loadSlotData(short dataId, int slot)
    {
        byte[] data = getFrame(dataId);
        int length = data.length;
        // Label layout is six bytes; the name is copied over from index 0, so a name of three
        // bytes or more overwrites this space.
        slotLabels[slot][3] = 32;
        for (int i = 0; i < length; i++)
        {
            // A name longer than 6 bytes would overrun the row; names up to 4 bytes keep the space
            // and digit at indexes 4 and 5.
            slotLabels[slot][i] = data[i];
        }
        slotLabels[slot][4] = 32;
        slotLabels[slot][5] = (byte) (slotLevels[slot] + 1 + '0');
    }


    private static void drawSlotArrows(int cx, int cy, int prevAvailable, int nextAvailable)
    {
        drawPanel(graphics, cx - 25, cy - 10 - 1, 50, 21);
        // prevAvailable is the slot index: the left arrow shows for slots 1 and 2, the right arrow
        // for slots 0 and 1.
        if (prevAvailable > 0)
        {
            iconSprite.drawFrameEx(graphics, 8, 0, cx - 25 - 2, cy, 0, 0, 0);
        }
        if (prevAvailable < 2)
        {
            iconSprite.drawFrameEx(graphics, 9, 0, cx + 25 + 1, cy, 0, 0, 0);
        }
        // nextAvailable is the slot level: the up arrow shows while a higher level exists, the
        // down arrow while above 0.
        if (nextAvailable < slotCount - 1)
        {
            iconSprite.drawFrameEx(graphics, 1, 0, cx, cy - 10 - 6, 0, 0, 0);
        }
        if (nextAvailable > 0)
        {
            iconSprite.drawFrameEx(graphics, 4, 0, cx, cy + 10 + 5, 0, 0, 0);
        }
    }


    private static void updateItemCount()
    {
        switch (selectedSlot)
        {
            case 0:
            {
                // Slots 0 and 2 offer 9 levels, slot 1 offers 8; any other selectedSlot leaves
                // slotCount as it was.
                slotCount = 9;
                break;
            }
            case 1:
            {
                slotCount = 8;
                break;
            }
            case 2:
            {
                slotCount = 9;
                break;
            }
        }
    }

    private static void handleMainMenu(int menuIndex, int eventType)
    {
        if (eventType == 0)
        {
            stopSound();
            // Coming from screen modes 1, 3 or 4 preselects the entry with code 2106.
            if (screenMode == 4 || screenMode == 3 || screenMode == 1)
            {
                lastCode = 2106;
            }
            loadItem(0, 106);
            backgroundColors[0] = 16763194;
            // Frame index 0 means on and 1 means off for the sound and vibration toggles.
            setFrameIndex(0, indexOfKey(0, 0), Connection.soundOn ? 0 : 1);
            setFrameIndex(0, indexOfKey(0, 2), vibrateOn ? 0 : 1);
            // Cleared on entry so a message box answer from an earlier visit is not acted on.
            isResetPending = false;

        }
        else
        {
            if (eventType == 1)
            {
                clearItems(0);
                return;
            }
            if (eventType == 7)
            {
                menuOffset[0] = 0;

            }
            else
            {
                if (eventType == 2)
                {
                    handleInput(0);
                    int selectedKey = getSelectedKey(0);
                    // A confirmed message box carries out the pending choice
                    if (isResetPending)
                    {
                        int nextScreen;
                        if (menuChoice == 0)
                        {
                            exitRequested = true;
                            // Facing 0 becomes 2; any other value becomes 1.
                            facing = (facing == 0) ? 2 : 1;
                            soundEnabled = false;
                            nextScreen = 7;
                            setState(nextScreen, true);
                        }
                        else if (menuChoice == 1)
                        {
                            // The save is written before resetGame so progress survives the reset.
                            writeSave();
                            resetGame();
                            nextScreen = 9;
                            setState(nextScreen, true);
                        }
                        else if (menuChoice == 2)
                        {
                            writeSave();
                            resetGame();
                            nextScreen = 35;
                            setState(nextScreen, true);
                        }

                    }
                    if (hasKeyDown(65536))
                    {
                        popState();

                    }
                    else
                    {
                        if (consumeKey(13))
                        {
                            if (selectedKey == 1)
                            {
                                // The selected frame index is scaled by 10 to give the volume, so
                                // index 5 gives 50.
                                Connection.setVolume(getSelectedFrameIndex(0) * 10);
                            }

                        }
                        else if (hasKeyDown(393248))
                        {
                            if (selectedKey == 3)
                            {
                                popState();
                            }

                            else if (selectedKey == 4)
                            {
                                showMessage(2104);
                                // The choice is stored now and run only once the message box
                                // confirms it.
                                pendingChoice = 0;
                                menuChoice = 0;
                            }

                            else if (selectedKey == 5)
                            {
                                showMessage(2103);
                                pendingChoice = 0;
                                menuChoice = 1;
                            }

                            else if (selectedKey == 7)
                            {
                                showMessage(1607);
                                pendingChoice = 0;
                                menuChoice = 2;
                            }

                            else if (selectedKey == 6)
                            {
                                pushState(25);
                            }

                            else if (selectedKey == 29)
                            {
                                pushState(29);
                            }

                        }
                    }
                }

                else
                {
                    if (eventType == 3)
                    {
                        if (needsRedraw)
                        {
                            renderAll();
                        }
                        if ((flags[menuIndex] & Integer.MIN_VALUE) != 0)
                        {
                            // Two extra rows cover the title and name above the items; with 4
                            // items the panel is 6 * 18 + 40 = 148 pixels high and starts at 130 -
                            // 74 - 30 = 26.
                            int panelHeight = counts[0] + 2;
                            int panelHeight2 = panelHeight * 18 + 40;
                            int topYStart = 130 - (panelHeight2 >> 1) - 30;
                            if (needsRedraw)
                            {
                                drawBackground();
                                fillPanel(graphics, 0, topYStart, 240, panelHeight2);
                                drawLabel(graphics, 1594, topYStart + 20);
                                Sprite sprite4;
                                (sprite4 = panels[0]).charSpacing = 0;
                                sprite4.drawString(graphics, avatarData, 120, topYStart + 41, 3);
                                drawLives(graphics, 2072, 1588);
                            }
                            // Items start 70 pixels below the panel top, under the title and the
                            // name line.
                            cursorYs[0] = (short) (topYStart + 70);
                            renderItems(0, needsRedraw);

                        }
                    }
                }
            }
        }
    }


    private static void handleScrollMenu(int eventType)
    {
        if (eventType == 0)
        {
            // A missing text id or stale data closes this screen at once, but the rest of entry
            // setup still runs.
            if (currentDataId < 0 || dataDirty)
            {
                dataDirty = false;
                popState();


            }
            if (lastAmount >= 0)
            {
                // Ids 137 and 138 use the palette from colorB and saveFlagD; other ids keep the
                // last activeSlot2.
                if (lastAmount == 137)
                {
                    activeSlot2 = colorB;
                }

                else if (lastAmount == 138)
                {
                    activeSlot2 = saveFlagD;
                }
                previewSprite = findCached(lastAmount);
                if (previewSprite == null)
                {
                    previewSprite = getOrLoadSprite(lastAmount, true, activeSlot2);
                }
            }
            else
            {
                previewSprite = null;
            }
            scrollOffset = 0;
            scrollStep = 3;
            scrollMax = 0;
            // Adds a random offset below dataStep so one of several consecutive texts is picked;
            // dataStep 1 keeps the id as it is.
            currentDataId += randomInt(dataStep - 1);
        }
        else
        {
            if (eventType == 1)
            {
                previewSprite = null;
                int i2;
                // Resetting to -1 and dataStep to 1 makes the next entry close at once unless a
                // caller sets new values.
                currentDataId = i2 = -1;
                lastAmount = i2;
                int n10;
                lastCount = n10 = 0;
                dirB = (byte) n10;
                conversionType = (byte) n10;
                dataStep = (byte) 1;
            }
            else
            {
                if (eventType == 2)
                {
                    if (inputMode == 1)
                    {
                        if (consumeKey(65))
                        {
                            writeSave();
                        }
                        if (consumeKey(66))
                        {
                            openPendingPanel();
                        }
                    }
                    // Confirm pages forward while text remains and closes the screen on the last
                    // page; the down key and down arrow only act while more text remains.
                    if (hasKeyDown(393248) || (scrollOffset + scrollStep < scrollMax && (hasKeyDown(4352) || isPressedInBox(scrollBounds2[0] - 5, scrollBounds2[1], scrollBounds2[2] + 10, scrollBounds2[3] + 20))))
                    {
                        System.out.println("???1");
                        if (scrollOffset + scrollStep < scrollMax)
                        {
                            // Pages move by scrollStep lines; the box shows scrollStep + 1 lines,
                            // so one line carries over between pages.
                            scrollOffset += scrollStep;
                            textDirty = true;

                        }
                        else
                        {
                            vid = false;
                            popState();
                        }
                    }

                    else
                    {
                        if (hasKeyDown(66564) || isPressedInBox(scrollBounds[0] - 5, scrollBounds[1] - 20, scrollBounds[2] + 10, scrollBounds[3] + 20))
                        {
                            System.out.println("???2");
                            if (scrollOffset > 0)
                            {
                                scrollOffset -= scrollStep;
                                textDirty = true;

                            }
                            else
                            {
                                // At the top, the back key leaves only when canGoBack is set; vid
                                // records that the screen was left by going back.
                                if (!canGoBack)
                                {
                                    return;
                                }
                                if (hasKeyDown(65536))
                                {
                                    vid = true;
                                    popState();
                                }
                            }
                        }
                    }
                }

                else
                {
                    if (eventType == 3)
                    {
                        if (needsRedraw)
                        {
                            setScrollOffset(1);
                            textDirty = true;
                        }
                        if (textDirty)
                        {
                            drawBackground();
                            drawLives(graphics, canGoBack || scrollOffset != 0 ? 1590 : -1, 1604);
                            if (currentDataId < 0)
                            {
                                scrollMax = 0;

                            }
                            else
                            {
                                Sprite sprite = panels[0];
                                sprite.setPalette(0);
                                int lineHeight = sprite.getLineHeight();
                                byte[] data = getFrame(currentDataId);
                                byte[] textData = decodeLevelData(data);
                                scrollMax = sprite.countLines(textData, 208, false);
                                int panelHeight;
                                int panelHeight2;
                                int panelY;
                                if (dirB == 0)
                                {
                                    // Scrolling text box at the bottom of the screen
                                    panelHeight = lineHeight * (scrollStep + 1);
                                    // The box ends 16 pixels above y 260; with a 12 pixel line
                                    // height and step 3 it is 48 high and starts at 196.
                                    panelHeight2 = 260 - panelHeight - 16;
                                    panelY = panelHeight2;
                                    fillPanel(graphics, 0, panelY, 240, panelHeight);
                                    // drawTextLines returns the line count, which replaces the
                                    // estimate from countLines.
                                    scrollMax = drawTextLines(sprite, graphics, textData, 8, panelY + (lineHeight >> 1), 20, scrollOffset, scrollStep);

                                }
                                else
                                {
                                    // Centred box that shows the whole text under a title bar
                                    panelHeight = (scrollMax + 1) * lineHeight + 2;
                                    // All lines plus one for the title fit in one box, centred on
                                    // y 130.
                                    panelHeight2 = 130 - (panelHeight >> 1);
                                    panelY = panelHeight2;
                                    fillPanel(graphics, 0, panelY, 240, panelHeight);
                                    graphics.setColor(16770926);
                                    graphics.fillRect(0, panelY + 3, 240, (lineHeight << 1) - 3);
                                    drawRuleLine(panelY + (lineHeight << 1), 5583633);
                                    drawText(sprite, graphics, textData, 120, panelY + (lineHeight >> 1) + 2, 17);
                                    // Setting scrollStep to the line count makes one page hold
                                    // everything, so confirm closes the screen at once.
                                    scrollStep = scrollMax;
                                }
                                Sprite spriteQui = getSprite(158);
                                if (scrollOffset > 0)
                                {
                                    spriteQui.drawFrame(graphics, 1, 0, 231, panelY + 10);
                                }
                                if (scrollOffset + scrollStep < scrollMax)
                                {
                                    spriteQui.drawFrame(graphics, 4, 0, 231, panelY + panelHeight - 10);
                                }

                                // 59136 is 231 << 8, the x of the arrows drawn above; the touch
                                // boxes are stored for the input step.
                                spriteQui.getFrameBounds(bounds, 1, 0, 59136, panelY + 10 << 8, 0, 0, 0);
                                System.arraycopy(new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8}, 0, scrollBounds, 0, 4);

                                spriteQui.getFrameBounds(bounds, 4, 0, 59136, panelY + panelHeight - 10 << 8, 0, 0, 0);
                                System.arraycopy(new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8}, 0, scrollBounds2, 0, 4);
                                if (previewSprite != null)
                                {
                                    // The preview is drawn after the text so it sits on top of the
                                    // panel.
                                    previewSprite.paintFrame(graphics, lastCount, 120, panelY);
                                }

                            }
                            textDirty = false;

                        }
                    }
                }
            }
        }
    }


    // Fills the text's placeholders with the values that the conversion type asks for
    private static byte[] decodeLevelData(byte[] rawData)
    {
        switch (conversionType)
        {
            case 0:
            {
                return rawData;
            }

            case 1:
            {
                // Text ids 1562 to 1569 take the bonus and/or a sixteenth of thresholds[6]; the
                // order of the two values differs between 1566 and 1569.
                switch (costTable[count][cursorPos])
                {
                    case 1562:
                    case 1563:
                    case 1564:
                    case 1565:
                    case 1567:
                    {
                        return formatTemplate(rawData, bonus, 0);
                    }

                    case 1566:
                    {
                        return formatTemplate(rawData, thresholds[6] / 16, bonus);
                    }

                    case 1569:
                    {
                        return formatTemplate(rawData, bonus, thresholds[6] / 16);
                    }

                    default:
                    {
                        return formatTemplate(rawData, 0, 0);
                    }
                }
            }

            default:
            {
                return formatTemplate(rawData, 0, 0);
            }
        }
    }

    private static void showLiveLoading(int eventType)
    {
        // Does nothing when the service is not available, so input on this screen is then ignored.
        if (Engine.isGLiveAvailable())
        {
            // running keeps the service from being started again on every event.
            if (!running)
            {
                System.out.println("GLive enter");
                // The number passed with each text differs from the language index; any language
                // above 5 starts nothing but still sets running.
                switch (language)
                {
                    case 0:
                    {
                        Engine.startGLive("loading...", 0);
                        break;
                    }

                    case 1:
                    {
                        Engine.startGLive("Chargement...", 5);
                        break;
                    }

                    case 2:
                    {
                        Engine.startGLive("Cargando...", 3);
                        break;
                    }

                    case 3:
                    {
                        Engine.startGLive("Ladt...", 4);
                        break;
                    }

                    case 4:
                    {
                        Engine.startGLive("Caricamento...", 2);
                        break;
                    }
                    case 5:
                    {
                        Engine.startGLive("Carregando...", 1);
                        break;
                    }
                }
                running = true;

            }
            if (eventType == 2)
            {
                changeState(23);
            }
        }
    }


    private static void showIgpLoading(int eventType)
    {
        if (Engine.isIgpAvailable())
        {
            if (!running)
            {
                System.out.println("IGP enter");
                switch (language)
                {
                    case 0:
                    {
                        Engine.startIgp("loading...", 0);
                        break;
                    }

                    case 1:
                    {
                        Engine.startIgp("Chargement...", 5);
                        break;
                    }

                    case 2:
                    {
                        Engine.startIgp("Cargando...", 3);
                        break;
                    }

                    case 3:
                    {
                        Engine.startIgp("Ladt...", 4);
                        break;
                    }

                    case 4:
                    {
                        Engine.startIgp("Caricamento...", 2);
                        break;
                    }

                    case 5:
                    {
                        Engine.startIgp("Carregando...", 1);
                        break;
                    }
                }
                running = true;

            }
            if (eventType == 2)
            {
                changeState(23);
            }
        }
    }


    private static void handleBackToMenu(int eventType)
    {
        if (eventType == 2)
        {
            // The portal is fed the aim point unless the camera is locked, in which case the
            // camera position with x shifted by 1 is used.
            if (!cameraLocked)
            {
                Engine.updatePortal(aimX, aimY, false);
                System.out.println("?aaaa");
            }

            else
            {
                Engine.updatePortal(cameraX3 + 1, cameraY5, true);
            }
            // Later key checks win, so with several keys held the confirm code 25 takes priority.
            int n3 = 0;
            if (hasKeyDown(65536))
            {
                n3 = 26;
            }
            if (hasKeyDown(1028))
            {
                n3 = 21;
            }
            if (hasKeyDown(4352))
            {
                n3 = 32;
            }
            if (hasKeyDown(2064))
            {
                n3 = 23;
            }
            if (hasKeyDown(8256))
            {
                n3 = 24;
            }
            if (hasKeyDown(393248))
            {
                n3 = 25;
            }
            if (Engine.handleKey(n3))
            {
                // running is cleared so the service can start again on the next visit.
                running = false;
                System.out.println("Back to main menu");
                changeState(9);
            }
        }
    }


    private static void handleOptionsScreen(int eventType)
    {
        if (eventType == 2)
        {
            handleInput(1);
            if (consumeKey(12) || hasKeyDown(65536))
            {
                popState();


            }
        }
        else
        {
            if (eventType == 3)
            {
                if (needsRedraw)
                {
                    drawBackground();
                    drawPanel(graphics, 20, 53, 200, 184);
                }
                renderItems(1, needsRedraw);
                return;
            }
            if (eventType == 0)
            {
                loadItem(1, 104);
                // Record 0 is skipped, so the list shows codeRecordCount - 1 entries; at most 15
                // fit the frame arrays.
                counts[1] = codeRecordCount - 1;
                for (int i = 0; i < codeRecordCount - 1; i++)
                {
                    frameIndices[1][i] = codeKeys[i + 1];
                    frameDurations[1][i] = codeValues[i + 1];
                }
                cursorVisible = true;
                fillColor = 16763194;

            }
            else
            {
                if (eventType == 1)
                {
                    clearItems(1);
                    cursorVisible = false;
                }
            }
        }
    }

    private static void handleExitScreen(int eventType)
    {
        if (eventType == 2)
        {
            if (isResetPending)
            {
                writeSave();
                // Clearing gameThread is the signal for the game loop to stop after the save.
                gameThread = null;

            }
            else
            {
                hideSelection = false;
                popState();
            }
        }
        else
        {
            if (eventType == 3)
            {
                setScrollOffset(2);
                return;
            }
            if (eventType == 0)
            {
                // The message box answer sets isResetPending, which the input step then checks.
                showMessage(1592);
                pendingChoice = 0;
            }
        }
    }
}
