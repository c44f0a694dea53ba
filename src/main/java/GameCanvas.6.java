import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean running = false;
	public static GameCanvas instance;
	public static Thread gameThread;
	public static Graphics graphics;
	public static int cameraY4;
	public static Sprite[] panels = new Sprite[3];
	public static int bonus2;
	public static int frameCounter;
	public static int cursorX2;
	public static int cursorY3;
	public static boolean needsRedraw2;
	public static boolean soundEnabled;
	public static int touchX;
	public static int elapsed;
	public static int countdown2;
	public static boolean fireHeld;
	public static boolean muted;
	public static boolean inGame;
	public static int[] levelValues;
	public static int goalCount;
	public static int cameraX;
	public static int bottomEdge;
	public static int linkSerial;
	public static int[] keyBuffer2 = new int[50];
	public static SpriteInstance[] entries = new SpriteInstance[10];
	public static Sprite currentItem;
	public static short[] dataTable2 = new short[170];
	public static long lastMoveTime = 0L;
	public static short[][] frameDurations = new short[2][15];
	public static short[][] frameIndices = new short[2][15];
	public static short[][] frames = new short[2][15];
	public static boolean[][] enabledSlots = new boolean[2][15];
	public static short[][] itemTypes2 = new short[2][15];
	public static short[][] frameIndex = new short[2][15];
	public static byte[][] frameCounts = new byte[2][15];
	public static short[][][] frameSequences = new short[2][15][];
	public static short[][][] frameTexts = new short[2][15][];
	public static Image[] backgrounds = new Image[2];
	public static int[] backgroundColors = new int[2];
	public static byte[] keyFlags = new byte[2];
	public static short[] textX = new short[2];
	public static int[] counts = new int[2];
	public static boolean[] loaded = new boolean[2];
	public static short[] originX = new short[2];
	public static short[] cursorYs = new short[2];
	public static byte[] visibleCount = new byte[2];
	public static byte[] rowStep = new byte[2];
	public static byte[] textOffset = new byte[2];
	public static Sprite[] arrowSprites = new Sprite[2];
	public static SpriteInstance[] upArrows = new SpriteInstance[2];
	public static SpriteInstance[] downArrows = new SpriteInstance[2];
	public static int[] laneY2 = new int[2];
	public static int[] downFrames = new int[2];
	public static int[] fontIndexes = new int[2];
	public static byte[] normalFrames = new byte[2];
	public static byte[] selectedFrames = new byte[2];
	public static byte[] normalAltFrames = new byte[2];
	public static byte[] selectedAltFrames = new byte[2];
	public static int[] itemDrawX = new int[2];
	public static int[] itemDrawY = new int[2];
	public static int[] itemWidths = new int[2];
	public static short[] indexX = new short[2];
	public static short[] indexY = new short[2];
	public static byte[] flags2 = new byte[2];
	public static int[] menuOffset = new int[2];
	public static int[] savedY = new int[2];
	public static int[] scrollRows = new int[2];
	public static Sprite[] selectArrows = new Sprite[2];
	public static byte[] selectFrameA = new byte[2];
	public static byte[] selectFrameB = new byte[2];
	// Row id that loadItem skips while reading rows; -1 for none.
	public static int lastCode = -1;
	public static boolean hideSelection;
	public static boolean[] scrolled = new boolean[2];
	public static int bankIndex;
	public static int gridHeight;
	public static int downArrowX;
	public static int downArrowY;
	public static int gridStep;
	public static int hudX2;
	public static int[] arrowBounds = new int[4];
	public static int blinkTimer2;
	public static short[] slotIds = new short[9];
	public static Image[] slotImages = new Image[9];
	public static int countdown;
	public static boolean confirmPending;

	// Writes the value as HH:MM:SS digits into buffer.
	private static void formatTime2(int frameCount, byte[] buffer) {
		// The value is taken as whole seconds; for example 3725 gives 01:02:05. Hours above 99
		// keep only their last two digits.
		int hours = frameCount / 3600;
		int minutes = (frameCount - hours * 3600) / 60;
		int seconds = frameCount % 60;
		// 48 is the character code of '0', so adding a digit gives its ASCII character.
		buffer[0] = (byte) (48 + (hours / 10) % 10);
		buffer[1] = (byte) (48 + hours % 10);
		buffer[2] = (byte) ':';
		buffer[3] = (byte) (48 + (minutes / 10) % 10);
		buffer[4] = (byte) (48 + minutes % 10);
		buffer[5] = (byte) ':';
		buffer[6] = (byte) (48 + (seconds / 10) % 10);
		buffer[7] = (byte) (48 + seconds % 10);
	}

	// Parity-toggled draw offset: shifts the origin by (-2, -2) on even counts.
	private static void shiftGraphics() {
		if ((countdown & 1) == 0) {
			graphics.translate(-2, -2);
		} else {
			graphics.translate(0, 0);
		}
		needsRedraw2 = true;
	}

	/**
	 * Moves an image's center X so the image lies fully within a 240-pixel-wide screen, at least
	 * edgePadding from either side. For example width 40, x 10, padding 4 gives left -10, so the
	 * result is 24.
	 */
	private static int clampToScreen(Image image, int x, int edgePadding) {
		int width = image.getWidth();
		int imageDrawX = x - (width >> 1);
		int position = imageDrawX + width;
		if (imageDrawX < edgePadding) {
			return x + (edgePadding - imageDrawX);
		} else if (position > 240 - edgePadding) {
			return x - (position - (240 - edgePadding));
		} else {
			return x;
		}
	}

	// Reads the layout and rows of one list from a resource.
	private static void loadItem(int item, int itemInfo) {
		try {
			DataInputStream is = openResource(itemInfo);
			originX[item] = is.readShort();
			short originY = is.readShort();
			byte likeItemsOnScreen = is.readByte();
			byte hideItemsOnScreen = is.readByte();
			rowStep[item] = is.readByte();
			textOffset[item] = is.readByte();
			textX[item] = is.readShort();
			keyFlags[item] = is.readByte();
			int arrowUpImageID = is.readInt();
			short arrowUpimageOffsetX = is.readShort();
			short arrowUpimageOffsetY = is.readShort();
			short arrowDownimageOffsetX = is.readShort();
			short arrowDownimageOffsetY = is.readShort();
			fontIndexes[item] = is.readInt();
			normalFrames[item] = is.readByte();
			selectedFrames[item] = is.readByte();
			normalAltFrames[item] = is.readByte();
			selectedAltFrames[item] = is.readByte();
			itemDrawX[item] = is.readInt();
			itemDrawY[item] = is.readInt();
			itemWidths[item] = is.readInt();
			indexX[item] = is.readShort();
			indexY[item] = is.readShort();
			flags2[item] = is.readByte();
			short arrowImageID = is.readShort();
			selectFrameA[item] = is.readByte();
			selectFrameB[item] = is.readByte();
			loaded[item] = (is.readByte() == 1);
			counts[item] = is.readInt();
			for (int i = 0; i < counts[item]; i++) {
				frameDurations[item][i] = is.readShort();
				frameIndices[item][i] = is.readShort();
				frames[item][i] = is.readShort();
				itemTypes2[item][i] = is.readByte();
				// The option count is stored as an int but kept as a byte, so values above 127
				// wrap negative and the row then gets no option arrays.
				frameCounts[item][i] = (byte) is.readInt();
				if (frameCounts[item][i] > 0) {
					frameTexts[item][i] = new short[frameCounts[item][i]];
					frameSequences[item][i] = new short[frameCounts[item][i]];
					for (int j = 0; j < frameCounts[item][i]; j++) {
						frameTexts[item][i][j] = is.readShort();
					}
					frameIndex[item][i] = 0;
				}
				// Sequence entries beyond sequenceCount are filled with 0, and entries beyond the
				// option count are neither read nor allocated, so sequenceCount never grows the
				// arrays.
				byte sequenceCount = (byte) is.readInt();
				for (int j = 0; j < frameCounts[item][i]; j++) {
					frameSequences[item][i][j] = (short) ((j < sequenceCount) ? is.readShort() : 0);
				}
				// A row whose id equals lastCode is read fully but then overwritten by the next
				// row, so it never stays in the list; its slot is reused because i steps back
				// before the loop increments it.
				if (frameDurations[item][i] == lastCode) {
					i--;
					continue;
				}
			}
			// Visible rows are those above the cursor, those below it, and the cursor row itself;
			// for example 2 above and 3 below give 6.
			visibleCount[item] = (byte) (1 + likeItemsOnScreen + hideItemsOnScreen);
			// cursorYs holds the Y of the first visible row: originY is the cursor row, moved up
			// by likeItemsOnScreen row steps. For example 160 - 2 * 20 = 120.
			cursorYs[item] = (short) (originY - (likeItemsOnScreen * rowStep[item]));
			// The skipped row still counted toward the stored row count, so one is taken off here;
			// this assumes exactly one row matched lastCode.
			if (lastCode != -1) {
				counts[item]--;
			}
			menuOffset[item] = 0x0;
			savedY[item] = 0x0;
			scrollRows[item] = 0x0;
			// This must run after counts and menuOffset are set, since the arrow frames depend on
			// both.
			updateArrowFrames(item);
			upArrows[item] = null;
			downArrows[item] = null;
			if (arrowUpImageID >= 0) {
				arrowSprites[item] = getSprite(arrowUpImageID);
				upArrows[item] = createSprite(arrowSprites[item], 0, originX[item] + arrowUpimageOffsetX, originY - ((likeItemsOnScreen + 1) * rowStep[item]) + arrowUpimageOffsetY, laneY2[item], 0, 2, true, false, -1, -1, 0);
				downArrows[item] = createSprite(arrowSprites[item], 0, originX[item] + arrowDownimageOffsetX, originY + ((hideItemsOnScreen + 1) * rowStep[item]) + arrowDownimageOffsetY, downFrames[item], 0, 2, true, false, -1, -1, 0);
				arrowSprites[item].getFrameBounds(arrowBounds, laneY2[item], 0, 0, 0, 0, 0, 0);
				// Frame bounds are in 8.8 fixed point, so shifting right by 8 gives pixels; these
				// give the arrow's touch box width and height.
				gridStep = (arrowBounds[2] - arrowBounds[0]) >> 8;
				hudX2 = (arrowBounds[3] - arrowBounds[1]) >> 8;
				bankIndex = originX[item] + arrowUpimageOffsetX + (arrowBounds[0] >> 8);
				gridHeight = originY - ((likeItemsOnScreen + 1) * rowStep[item]) + arrowUpimageOffsetY + (arrowBounds[0] >> 8);
				downArrowX = originX[item] + arrowDownimageOffsetX + (arrowBounds[0] >> 8);
				downArrowY = originY + ((hideItemsOnScreen + 1) * rowStep[item]) + arrowDownimageOffsetY + (arrowBounds[0] >> 8);
				System.out.println("m_arrowUpX =" + bankIndex);
				System.out.println("m_arrowUpY =" + gridHeight);
				System.out.println("m_arrowDownX =" + downArrowX);
				System.out.println("m_arrowDownY =" + downArrowY);
			}
			if (arrowImageID >= 0) {
				selectArrows[item] = getSprite(arrowImageID);
			}

			backgrounds[item] = null;
			backgroundColors[item] = 0;
			drainKey(12);
			hideSelection = false;
		} catch (Exception e) {
			counts[item] = 0x0;
			arrowSprites[item] = null;
			upArrows[item] = null;
			downArrows[item] = null;
			selectArrows[item] = null;
		}
	}

	private static int getSelected(int item) {
		return menuOffset[item];
	}

	private static int getSelectedKey(int item) {
		return frames[item][menuOffset[item]];
	}

	private static int getSelectedCount(int item) {
		return frameIndices[item][menuOffset[item]];
	}

	private static int getSelectedFrameIndex(int item) {
		return frameIndex[item][menuOffset[item]];
	}

	// Sets a row's option index, wrapped to the row's option count.
	private static void setFrameIndex(int item, int index, int newFrameIndex) {
		if (frameCounts[item][index] > 0) {
			// The result is cast through byte, so it is only correct while the option count and
			// index stay below 128.
			frameIndex[item][index] = (short) ((byte) (newFrameIndex % frameCounts[item][index]));
		}
	}

	// Linear scan of the rows for the given key; -1 when no row has it.
	private static int indexOfKey(int item, int key) {
		for (int i = 0; i < counts[item]; i++) {
			if (frames[item][i] == key) {
				return i;
			}
		}
		return -1;
	}

	// Screen Y of the row holding the key; -1 when that row is not visible.
	private static int screenXForKey(int item, int key) {
		int relativeItemIndex = indexOfKey(item, key) - savedY[item];
		if (relativeItemIndex < 0 || relativeItemIndex >= visibleCount[item]) {
			return -1;
		}
		return cursorYs[item] + (relativeItemIndex * rowStep[item]);
	}

	private static void updateArrowFrames(int item) {
		// When wrapping (loaded) is off, the arrows use their end-of-list frames at the first and
		// last row; otherwise they always show as active.
		laneY2[item] = (menuOffset[item] <= 0x0 && !loaded[item]) ? 0x0 : 1;
		downFrames[item] = (menuOffset[item] >= counts[item] - 1 && !loaded[item]) ? 3 : 4;
	}

	private static void clearItems(int item) {
		counts[item] = 0x0;
		arrowSprites[item] = null;
		if (upArrows[item] != null) {
			hideSprite(upArrows[item]);
		}
		if (downArrows[item] != null) {
			hideSprite(downArrows[item]);
		}
		selectArrows[item] = null;
		lastCode = -1;
	}

	private static void handleInput(int item) {
		long nowTime = System.currentTimeMillis();
		// Cycles the selected row's option forward with wraparound, then queues that option's
		// sequence value followed by key 13.
		if ((hasKeyDown(8256) || hasKeyDown(393248)) && frameCounts[item][menuOffset[item]] > 0) {
			frameIndex[item][menuOffset[item]]++;
			if (frameIndex[item][menuOffset[item]] >= frameCounts[item][menuOffset[item]]) {
				frameIndex[item][menuOffset[item]] = 0;
			}
			short option = frameIndex[item][menuOffset[item]];
			pushKey(frameSequences[item][menuOffset[item]][option]);
			pushKey(13);
			enabledSlots[item][menuOffset[item]] = true;
			return;
		}
		if (hasKeyDown(393248)) {
			// A row with count 0 and key -1 has no action, so confirming it does nothing.
			if (getSelectedCount(item) == 0 && getSelectedKey(item) == -1) {
				return;
			}
			pushKey(12);
			pushKey(getSelectedCount(item));
			return;
		}
		// Touch repeats are limited to one step every 200 ms and need confirmPending; the hit box
		// is the arrow grown by 10 pixels on each side.
		if (hasKeyDown(1028) || ((nowTime - lastMoveTime) > 200 && confirmPending && isDraggedInBox(bankIndex - 10, gridHeight - 10, gridStep + (10 << 1), hudX2 + (10 << 1)))) {
			lastMoveTime = nowTime;
			confirmPending = false;
			boolean b = false;
			System.out.println("???12");
			if (menuOffset[item] > 0x0) {
				menuOffset[item]--;
				// When the cursor moves above the window, the window follows it and the whole list
				// is redrawn; otherwise only the old and new rows are marked.
				if (menuOffset[item] < savedY[item]) {
					System.out.println("???A");
					savedY[item] = menuOffset[item];
					scrolled[item] = true;
				} else {
					System.out.println("???B");
					enabledSlots[item][menuOffset[item] + 1] = true;
					enabledSlots[item][menuOffset[item]] = true;
				}
				b = true;
			} else if (loaded[item]) {
				menuOffset[item] = counts[item] - 1;
				if (visibleCount[item] < counts[item]) {
					savedY[item] = menuOffset[item] - visibleCount[item] + 1;
				}
				scrolled[item] = true;
				b = true;
			}
			if (b) {
				updateArrowFrames(item);
				setSpriteFrame(upArrows[item], 2, 1);
				setSpriteOffset(upArrows[item], laneY2[item], 0x2);
				setSpriteFrame(downArrows[item], downFrames[item], 0x2);
			}
			return;
		}
		if (hasKeyDown(4352) || ((nowTime - lastMoveTime) > 200 && confirmPending && isDraggedInBox(downArrowX - 10, downArrowY - 10, gridStep + (10 << 1), hudX2 + (10 << 1)))) {
			lastMoveTime = nowTime;
			confirmPending = false;
			boolean b = false;
			System.out.println("???13");
			if (menuOffset[item] < counts[item] - 1) {
				menuOffset[item]++;
				// The window scrolls when the cursor passes the last visible row; for example with
				// 6 visible, offset 6 and top 0 makes the top 1.
				if (menuOffset[item] - savedY[item] >= visibleCount[item]) {
					System.out.println("???C");
					savedY[item] = menuOffset[item] - visibleCount[item] + 1;
					scrolled[item] = true;
				} else {
					System.out.println("???D");
					enabledSlots[item][menuOffset[item] - 1] = true;
					enabledSlots[item][menuOffset[item]] = true;
				}
				b = true;
			} else if (loaded[item]) {
				menuOffset[item] = 0x0;
				if (visibleCount[item] < counts[item]) {
					savedY[item] = 0x0;
				}
				scrolled[item] = true;
				b = true;
			}
			if (b) {
				updateArrowFrames(item);
				setSpriteFrame(downArrows[item], 5, 1);
				setSpriteOffset(downArrows[item], downFrames[item], 0x2);
				setSpriteFrame(upArrows[item], laneY2[item], 0x2);
			}
			return;
		}
		if (hasKeyDown(2064) && frameCounts[item][menuOffset[item]] > 0) {
			frameIndex[item][menuOffset[item]]--;
			if (frameIndex[item][menuOffset[item]] < 0) {
				frameIndex[item][menuOffset[item]] = (short) (frameCounts[item][menuOffset[item]] - 1);
			}
			short option = frameIndex[item][menuOffset[item]];
			pushKey(frameSequences[item][menuOffset[item]][option]);
			pushKey(13);
			enabledSlots[item][menuOffset[item]] = true;
			return;
		}
		if (consumePressed()) {
			for (int i = 0; i < visibleCount[item]; i++) {
				// Each row's hit box spans half a step above and half below its Y and runs from 8
				// to 232 across the screen.
				if (isPressInBox(8, cursorYs[item] + i * rowStep[item] - (rowStep[item] >> 1), 240 - (8 << 1), rowStep[item])) {
					// Tapping the row already selected confirms it; tapping another row only moves
					// the selection there.
					if (savedY[item] + i == menuOffset[item]) {
						if (getSelectedCount(item) == 0 && getSelectedKey(item) == -1) {
							return;
						}
						pushKey(12);
						pushKey(getSelectedCount(item));
						cursorX2 |= 0x20000;
						frameCounter |= 0x20000;
						return;
					} else {
						enabledSlots[item][menuOffset[item]] = true;
						menuOffset[item] = savedY[item] + i;
						enabledSlots[item][menuOffset[item]] = true;
					}
				}
			}
			return;
		}
		if (consumeDragged()) {
			for (int i = 0; i < visibleCount[item]; i++) {
				// This compares the window-relative i with the absolute menuOffset, so after
				// scrolling it can pick the wrong row.
				if (isDraggedInBox(8, cursorYs[item] + i * rowStep[item] - (rowStep[item] >> 1), 240 - (8 << 1), rowStep[item]) && i != menuOffset[item]) {
					enabledSlots[item][menuOffset[item]] = true;
					menuOffset[item] = savedY[item] + i;
					enabledSlots[item][menuOffset[item]] = true;
				}
			}
		}
	}

	private static void renderItems(int item, boolean forceRedraw) {
		if (forceRedraw) {
			// 1560 means no label is drawn.
			if (itemDrawX[item] != 1560) {
				drawLabelAt(graphics, itemDrawX[item]);
			}
			scrolled[item] = true;
		}
		saveClip();
		boolean scroll = scrolled[item];
		for (int i = 0; i < visibleCount[item]; i++) {
			int index = savedY[item] + i;
			// Unless the list scrolled or a full redraw was asked for, only rows marked in
			// enabledSlots are drawn; every drawn row is then unmarked.
			if (index >= counts[item] || (!enabledSlots[item][index] && !scroll)) {
				continue;
			}
			// x here is the top of the row's band, a Y coordinate that is half a step above the
			// text baseline y.
			int x = cursorYs[item] + i * rowStep[item] - (rowStep[item] >> 1);
			int y = cursorYs[item] + i * rowStep[item];
			boolean isselected = (index == menuOffset[item]);
			boolean hasItem = (frameIndices[item][index] != 0 || frames[item][index] != -1);
			if (backgrounds[item] != null) {
				graphics.setClip(0, x, 240, rowStep[item]);
				graphics.drawImage(backgrounds[item], 0, 0, 0);
				restoreClip();
			} else if (backgroundColors[item] != 0) {
				graphics.setColor(backgroundColors[item]);
				graphics.fillRect(0, x - 1, 240, rowStep[item] + 1);
			}
			byte spriteFrame;
			byte spriteAnim;
			if (isselected && !hideSelection) {
				spriteFrame = hasItem ? selectedFrames[item] : selectedAltFrames[item];
				spriteAnim = selectFrameA[item];
			} else {
				spriteFrame = hasItem ? normalFrames[item] : normalAltFrames[item];
				spriteAnim = selectFrameB[item];
			}
			if (selectArrows[item] != null) {
				selectArrows[item].drawFrame(graphics, spriteAnim, originX[item], y);
			}
			byte[] stringBuffer = getFrame(frameDurations[item][index]);
			panels[fontIndexes[item]].palette = spriteFrame;
			panels[fontIndexes[item]].drawText(graphics, stringBuffer, originX[item], y, textOffset[item]);
			if (frameCounts[item][index] > 0) {
				panels[fontIndexes[item]].textWidth(stringBuffer, 0, stringBuffer.length - 1);
				drawItem(item, index, textX[item], y + 3, keyFlags[item], index == menuOffset[item]);
				needsRedraw2 = true;
			}
			enabledSlots[item][index] = false;
		}
		scrolled[item] = false;
		restoreClip();
	}

	// Draws a row's current option value and, for the selected row, the arrows beside it.
	private static void drawItem(int item, int index, int x, int y, int flag, boolean isselected) {
		byte[] buffer;
		if (itemTypes2[item][index] == 0x1) {
			buffer = getFrame(frameTexts[item][index][frameIndex[item][index]]);
		} else if (itemTypes2[item][index] == 0x2) {
			int stringlen = 1;
			int buf = frameTexts[item][index][frameIndex[item][index]];
			// Counts decimal digits for a buffer sized to fit; negative values still get length 1.
			while (buf >= 0xa) {
				buf /= 10;
				stringlen++;
			}
			buffer = new byte[stringlen];
			writeDecimal(frameTexts[item][index][frameIndex[item][index]], buffer, 0x0);
		} else {
			return;
		}
		panels[fontIndexes[item]].drawText(graphics, buffer, x, y - 1, flag);
		if (isselected) {
			int w = panels[fontIndexes[item]].textWidth(buffer, 0x0, buffer.length - 1);
			int textX = x - 9;
			if ((flag & 0x1) != 0) {
				// For centered text, the left arrow moves by half the width, rounded up.
				textX -= (w >> 1) + ((w & 0x1) == 0 ? 0 : 1);
			} else if ((flag & 0x8) != 0) {
				textX -= w;
			}
			// The right arrow sits past the text: 9 pixels back from x to the left arrow, plus the
			// width, plus 3 more.
			int textX2 = textX + 7 + 4 + w + 1;
			int textY = y;
			int lineHeight = rowStep[item];
			if ((flag & 0x2) != 0) {
				textY -= 0x3 << 1;
			} else if ((flag & 0x20) != 0) {
				textY -= lineHeight;
			}
			arrowSprites[item].drawAnimated(graphics, 6, 0x0, textX, textY, 0x0, 0x0, 0x0);
			arrowSprites[item].drawAnimated(graphics, 7, 0x0, textX2, textY, 0x0, 0x0, 0x0);
		}
	}

	// Resets the slot ids to identity mapping and clears the slot images.
	private static void resetSlots() {
		blinkTimer2 = 0;
		for (short i = 0; i < 9; i++) {
			slotIds[i] = i;
			slotImages[i] = null;
		}
	}
}
