import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

    public static boolean running = false;
    public static Graphics graphics;
    public static int[] flags;
    public static Sprite[] panels = new Sprite[3];
    public static int gameState;
    public static int previousState;
    public static int stateTime;
    public static Graphics backBuffer;
    public static boolean needsRedraw;
    public static int frameCount;
    public static int currentTable;
    public static int keyCode;
    public static int gameMode;
    public static int keyStates;
    public static int pointerX;
    public static int pointerY;
    public static int playTime;
    public static Sprite tipSprite;
    public static boolean inGame;
    public static int speed;
    public static int ballsLeft;
    public static int targetsHit;
    public static int bonusHits;
    public static int[] sideValues = new int[4];
    public static int lives;
    public static int multiplier;
    public static int comboCount;
    public static int[] levels = new int[50];
    public static int[] taskOrder = new int[50];
    public static int tileX;
    public static int tileY;
    public static int titleTimer;
    public static int itemTimer;
    public static int creditStep;
    public static SpriteInstance tipEntry;
    public static Sprite rankSprite;
    public static SpriteInstance[] entries = new SpriteInstance[10];
    public static SpriteInstance titleEntry;
    public static int titleFrame;
    public static boolean titleShown;
    public static Sprite titleSprite;
    public static SpriteInstance currentPage;
    public static int pageFrame;
    public static boolean pageShown;
    public static Sprite backdrop;
    public static SpriteInstance bonusEntry;
    public static int score;
    public static int[] downFrames = new int[2];
    public static int[] laneY = new int[2];
    public static int[] counts = new int[2];
    public static boolean timedMode;
    public static int extraBonus;
    public static int bonus;
    public static int bonusTimer;
    public static int bonusLevel;
    public static int bonusTarget;
    public static int bonusX;
    public static int bonusY;
    public static int bonusFrame;
    public static long[] bitBoards = new long[11];
    public static int unlockMask;
    public static short[][] rewardTable = new short[11][15];
    public static int[] thresholds = new int[10];
    public static int bandHigh;
    public static SpriteInstance dialog;
    public static int currentDataId;
    public static int cupSize;
    public static int cupRank;
    public static int itemCount;
    public static int maxItems;
    public static Sprite bonusSprite;
    public static int cursorPos;
    public static int lastCursorPos;
    public static boolean cursorMoved;
    public static boolean isBonusStage;
    public static int activeCount;
    public static int activeStart;
    public static int animStep;
    public static int animTick;
    public static int badgeTotal;
    public static int creditTimer;
    public static boolean finished;
    public static boolean hasNext;
    public static boolean hasContinue;
    public static int newUnlock;
    public static Sprite cupSprite;
    public static int introTimer;
    public static int blinkDelay;
    public static boolean skipIntro;
    public static int scrollRow;
    public static short[] iconIds;
    public static int[] iconSlots;
    public static int[] iconValues;
    public static byte[] iconFlags;
    public static byte[] iconBytesA;
    public static byte[] iconBytesB;
    public static byte[] tableBuffer;
    public static Sprite creditsSprite;
    public static int creditCount;
    public static Sprite bonusPanel;
    public static SpriteInstance confirmEntry;
    public static int countdown;

	private static void drawPanel(Graphics gfx, int panelIndex)
	{		
		// Ten pixels of padding are added to the row width so the frame is wider than the slots it
		// holds.
		int contentWidth = rowWidth(panelIndex) + 10;

		final int GRID_TOP_Y = 80;
		final int ROW_HEIGHT = 62;
		final int HEADROOM = 30;

		// Top of the grid row this panel belongs to
		int gridTop = GRID_TOP_Y + panelIndex * ROW_HEIGHT;

		// The frame starts 5 pixels above the row's shifted top, so it encloses slotY of the same
		// row, which is rowTop - 8.
		int panelTop = gridTop - 5 - HEADROOM;

		// Center panel
		int panelX = (120 - (contentWidth / 2));

		drawPanelFrame(gfx, panelX, panelTop, contentWidth, 54);
	}
    
	private static void drawRowBadge()
	{
		int x = slotX(2);
		int y;
		int frame;

		if (isInRange(10))
		{
			frame = columnCount(2) == 5 ? 26 : 20;
			y = slotY(12);
		}
		else
		{
			y = slotY(2 + (isInRange(5) ? 5 : 0));
			frame = 26;
		}

		bonusSprite.drawFrame(graphics, frame, x, y);
	}

	private static void drawTile(int i)
	{
		int tx = slotX(i);
		int ty = slotY(i);

		if (isInRange(i))
			return;

		if (hasNext && i == itemCount - 1)
			return;

		drawMarker(i, tx, ty);
		short s = rewardTable[currentTable][i];
		bonusSprite.drawFrame(graphics, s, tx, ty);
    }

	private static void drawMarker(int i, int tx, int ty)
	{
		int idx = 20;

		if (i == cursorPos && !isBonusStage && !finished) {
			idx = 1;
		} else if (getNibble(currentTable, i) > 1) {
			idx = 0;
		}

		bonusSprite.drawFrame(graphics, idx, tx, ty);
	}

	private static void drawLevelBadges()
	{
		int x = slotX(2);

		if (activeCount == 0 || isInRange(0))
		{
			int y = slotY(2);
			bonusSprite.drawFrame(graphics, 26, x, y);
			bonusSprite.drawFrame(graphics, 18, x, y);
		}
		if (activeCount <= 5 || isInRange(5))
		{
			int y = slotY(7);
			bonusSprite.drawFrame(graphics, 26, x, y);
			bonusSprite.drawFrame(graphics, 18, x, y);
		}
		if (activeCount <= 10 || isInRange(10) || hasNext)
		{
			int frame = columnCount(2) == 5 ? 26 : 20;
			int y = slotY(12);
			bonusSprite.drawFrame(graphics, frame, x, y);
			bonusSprite.drawFrame(graphics, 18, x, y);
		}
	}

	private static void drawRankBadges()
	{
		int x = slotX(2);
		int y;
		int frame;

		if (activeCount == maxItems)
		{
			int n = columnCount(2);

			y = slotY(2 * 5 + 2);
			frame = n == 5 ? 1 : 2;
		}
		else
		{
			y = slotY(2 + (isInRange(5) ? 5 : 0));
			frame = 1;
		}

		switch (animStep) {
			case 15: {
                SpriteInstance a = createSprite(image(168), 0, x, y, 0, 1, 1, true, false, -1, -1, 0x39);
                applyEffect(a, 0x39);
                animStep++;
				return;
			}
			case 16: {
				SpriteInstance reward = createSprite(bonusSprite, 0, x, y, frame, 1, 1, true, false, -1, -1, 0x39);
                applyEffect(reward, 0x39);
				animStep++;
           		return;
			}
			case 17: { 
				// one badge per step, starting at the cursor slot
				final int total = badgeTotal;
				// Only the last badge in the run gets z 0x39, and only the first one gets the 0x3e
				// effect.
				int zIndex = (animTick == total - 1) ? 0x39 : 0;
				x = slotX(cursorPos + animTick);

				SpriteInstance a = createSprite(bonusSprite, 0, x, y, 0, 1, 1, true, false, -1, -1, zIndex);

				if (animTick == 0) {
                    applyEffect(a, 0x3e);
				}
				
				animTick++;

				// When every badge has been placed, the step moves on to 18. If badgeTotal is 0,
				// this check never matches and animTick keeps growing.
				if (animTick == total)
				{
					animStep++;
					return;
				}

				break;
			}
			case 18: {
				
				isBonusStage = false;
                needsRedraw = true;

				// With a single badge, the sequence skips ahead to step 6 and finishes.
				if (badgeTotal == 1) {
                    animStep = 6;
					finished = true;
				}
				break;
			}
			default:
				break;
    	}
	}

	private static void drawSelector(int i)
	{
		
		int n = getNibble(currentTable, i);

		if (n <= 1)
			return;

		int frame = 17;
		int x = slotX(i);
		int y = slotY(i);

		switch (n)
		{
			case 2:
                frame = 14;
				break;
			case 4:
                frame = 13;
                break;
			case 8:
                frame = 12;
				break;
			default:
				break;
		}

		bonusSprite.drawFrame(graphics, frame, x, y);
    }

	private static int rowOf(int itemIndex)
	{
		return itemIndex / 5;
	}

	private static int columnOf(int itemIndex)
	{
		return itemIndex % 5;
	}
	
	private static int slotX(int itemIndex)
	{
		// The row is centered on x 120, and slots are 42 wide with a gap of 2, offset by half a
		// slot to reach the center. For a full row the width is 5*42 + 4*2 = 218, so column 0 sits
		// at 120 - 109 + 21 = 32.
		return ((120 - (rowWidth(rowOf(itemIndex)) / 2))) + (columnOf(itemIndex) * (42 + 2)) + 21;
	}
	
	private static int slotY(int itemIndex)
	{
		// This uses the same row pitch as drawPanel. For row 0 it gives 80 + 22 - 30 = 72.
		return rowTop(rowOf(itemIndex)) + 22 - 30;
	}
	
	private static int rowTop(int row)
	{
		return 80 + row * 62;
	}
	
	private static int rowWidth(int row)
	{
		// Width covers n slots of 42 plus n-1 gaps of 2. Five columns give 218 and one column
		// gives 42.
		return columnCount(row) * 42 + 2 * (columnCount(row) - 1);
	}
	
	// Rows hold five items; the last row holds whatever remains.
	private static int columnCount(int row)
	{
		// Items fill rows of five. With itemCount 12, rows 0 and 1 have 5 columns and row 2 has 2.
		// A row past the end gives zero or a negative count, so callers must pass rows that hold
		// items.
		return (((row + 1) * 5 < itemCount) ? 5 : (itemCount - row * 5));
	}
	
	private static void moveCursor(int horizontal, int vertical)
	{
		int prevCursorPos;		

		prevCursorPos = cursorPos;		
		
		if (horizontal > 0)
		{
			cursorPos++;
		}
		else if (horizontal < 0)
		{
			cursorPos--;
		}
		if (vertical > 0)
		{
			cursorPos += 5;
		}
		else if (vertical < 0)
		{
			// Moving up from the last item returns to the slot it was entered from, rather than
			// jumping a full row back.
			if ((cursorPos == (itemCount - 1)) && !hasContinue && cursorPos != lastCursorPos){
				cursorPos = lastCursorPos;
			} else{

				cursorPos -= 5;
            }
            
		}
		// A move is accepted only inside the unlocked prefix, or anywhere once every item is
		// active. Otherwise the cursor returns to where it was.
		if ((cursorPos < activeCount || activeCount == itemCount) && cursorPos >= 0)
		{
			// When moving down runs past the last item, the cursor lands on the last item unless
			// hasContinue is set. With hasContinue set, the move is undone.
			if(cursorPos >= itemCount)
			{
				if(!hasContinue)
				{
					cursorPos = itemCount - 1;
				}
				else
				{
					cursorPos = prevCursorPos;
				}
			}
		}
		else
		{
			cursorPos = prevCursorPos;
		}
		
		// lastCursorPos is only recorded on a real move, so a blocked move keeps the earlier
		// return slot.
		if (cursorPos != prevCursorPos)
		{
            lastCursorPos = prevCursorPos;
            cursorMoved = true;
		}
		
	}

	private static boolean isPastEnd(int itemIndex)
	{
		return itemIndex >= activeCount;
    }

    private static void updateRange()
    {
     // Each table owns a pair of bits in unlockMask, with base index currentTable*2. The first bit
     // marks the second row as unlocked and the next bit marks the third row.
     int shift = currentTable << 1;

     // In hasContinue mode a pending newUnlock picks the range that was just unlocked. It is
     // consumed here, so it applies only once.
     if (hasContinue)
     {
          if (newUnlock != 0) {
               if (newUnlock == 1) {
                    activeStart = 0;
                    activeCount = 5;
               } else if (newUnlock == 2) {
                    activeStart = 5;
                    activeCount = 10;
               } else {
                    activeStart = 10;
                    activeCount = maxItems;
               }
               newUnlock = 0;
               return;
          }
          // With no pending unlock, activeCount is taken from the table's unlock bits and
          // activeStart is set equal to it. That leaves the range empty, so isInRange is false for
          // every item.
          activeCount = (unlockMask & 1 << shift) == 0 ? 0
                  : (unlockMask & 1 << shift + 1) == 0 ? 5
                  : (unlockMask & 1 << shift + 2) == 0 ? 10 : maxItems;
          activeStart = activeCount;
          return;
     }

     // Each slot of a board is one nibble; bits 0xE mark a finished slot.
     long board = bitBoards[currentTable];
     // Row 0 is complete only when every one of its five nibbles has some bit of 0xE set.
     if (((board >> 0 ) & 0xeL) != 0
      && ((board >> 4 ) & 0xeL) != 0
      && ((board >> 8 ) & 0xeL) != 0
      && ((board >> 12) & 0xeL) != 0
      && ((board >> 16) & 0xeL) != 0) {

        // Second row untouched and not yet unlocked
        if ((((board >> 20) & 0xfL) == 0) && (((board >> 24) & 0xfL) == 0) && 
			   (((board >> 28) & 0xfL) == 0) &&  (((board >> 32) & 0xfL) == 0) && 
			    (((board >> 36) & 0xfL) == 0) && ((unlockMask & 1 << shift) == 0)) {
			activeStart = 5;
			activeCount = 10; 
			unlockMask |= 1 << shift;
			return;
        }
        if (((board >> 20) & 0xeL) != 0 && ((board >> 24) & 0xeL) != 0 &&
			   ((board >> 28) & 0xeL) != 0 && ((board >> 32) & 0xeL) != 0 &&
			   ((board >> 36) & 0xeL) != 0) {
              // The third row follows the same rule as the second, using the next bit of the
              // table's pair.
              if (((board >> 40) & 0xfL) == 0 && ((board >> 44) & 0xfL) == 0 && 
			   ((board >> 48) & 0xfL) == 0 && ((board >> 52) & 0xfL) == 0 && 
			    ((board >> 56) & 0xfL) == 0 && ((unlockMask & 1 << shift + 1) == 0))
			   {
                    activeStart = 10;
				    activeCount = maxItems;
					unlockMask |= 1 << shift + 1;
					return;
               }
               // Once both unlocks have been used, the range is left empty at maxItems.
               activeStart = maxItems;
               activeCount = maxItems;
        } else {
               activeStart = 10;
               activeCount = 10;
        }
     } else {
          activeStart = 5;
          activeCount = 5;
     }
}

	private static boolean isInRange(int itemIndex)
	{
		// This is true only during the bonus stage and only for items in [activeStart,
		// activeCount).
		if(itemIndex >= activeStart && itemIndex < activeCount && isBonusStage)
			return true;
		else
			return false;
    }

	private static void drawGrid()
	{
		// The square size grows by 2 each animStep and stays centered on a 12 pixel grid. At step
		// 3 the squares are 6 pixels wide, starting at 3.
		int s = animStep * 2;
		int start = 6 - (s >> 1);
		int x = start;

		for(int col = 0; col <= 20; col++)
		{
			int y = start;

			for(int row = 0; row <= 21; row++)
			{
				graphics.fillRect(x, y, s, s);
				y += 12;
			}

			x += 12;
		}
     }
    
	private static void updateTitle(int deltaTime)
	{
		if (deltaTime == 2)
		{
			if(hasKeyDown(393248))
			{
				// The first press during the intro only skips the remaining rows. A press after
				// all 11 rows are shown restores the backdrop and leaves the state.
				if(introTimer < 11)
				{
					skipIntro = true;
					needsRedraw = true;					
				}
				else
				{
					drawCachedSprite(149, backBuffer, 0, 0, 120, 130);
					popState();
				}
			}
			updateAllSprites();
		}
		else if (deltaTime == 3)
		{
			if(needsRedraw)
			{
				setFullClipAndHud();
				drawLabelAt(graphics, 1597);
				drawLives(graphics, -1, !skipIntro && introTimer < 11 ? 1601 : 1604);
			}
			
			if(skipIntro)
			{
				// When skipping, every remaining row is drawn in a single frame.
				while(introTimer < 11)
					drawItem(introTimer++);
			}
			else if (introTimer < 11)
			{
				// Without a skip, one row is drawn every fourth frame: blinkDelay counts 3, 2, 1,
				// 0.
				if (blinkDelay == 0)
				{
					blinkDelay = 3;
					drawItem(introTimer++);

					if(introTimer == 11)
					{
						if(cupSize > cupRank)
						{
							int frame = 0;

							System.out.println("!!!!CUP Anim " + cupSize);

							switch (cupSize)
							{
								case 2:
									frame = 0;
									break;
								case 4:
									frame = 1;
									break;
								case 8:
									frame = 2;
									break;
								default:
									break;
							}

							// This mirrors drawItem's row y, minus 2. It places the cup on row 5
							// after adjusting for scrolled-away hidden rows.
							int y = 70 + (5 - scrollRow) * 16 - 2;

							createSprite(cupSprite, 0, 128, y, frame, 1, 1, true, false, -1, -1, 0);
						}
                        graphics.setClip(0, 245, 240, 15);
                        flushBackBuffer();

						drawLives(graphics, -1, 1604);
					}
				}
				else
					blinkDelay--;
			}

			renderAllSprites();
			refreshAllGroups();
		}
		else if (deltaTime == 0) 
		{ 
			clearSprites();
			skipIntro = false;
			introTimer = 0;
			scrollRow = 0;
			blinkDelay = 3;
			resetGame();

			bonusEntry = createSprite(backdrop, score, 92, 245, 9, 1, 2, true, false, -1, -1, 0);

			if (bonusSprite == null)
				bonusSprite = loadSpriteFlat(151);

			drawCachedSprite(149, backBuffer, 0, 0, 120, 130);

			if (cupSprite == null)
			{
				cupSprite = loadSpriteWithMode(157, false);
				cupSprite.keepLoaded = true;
			}
		}
     }

	private static void initItems()
	{
		for(int i = 0; i < 11; i++)
		{
			// A slot of -1 means the row shows no count next to its label.
			iconSlots[i] = -1;
        }
        
		iconFlags[0] = 0;
		iconFlags[1] = 0;
		iconFlags[2] = 0;
		iconFlags[4] = 1;
		iconFlags[5] = 0;
		iconFlags[7] = 2;
		iconFlags[8] = 2;

		if (gameMode == 4)
		{			
			iconIds[0] = 1800;
			iconIds[1] = 1792;
			iconIds[2] = 1792;

			iconSlots[0] = bonusHits;
			iconValues[0] = bonusHits * 500;
		}
		else
		{
			iconIds[0] = 1798;
			iconIds[1] = 1799;

			if (gameMode != 3)
				iconIds[2] = 1801;
			else
				iconIds[2] = 1792;

			int bonusA = bonusHits;

			if (bonusA == 0)
				bonusA = ballsLeft;

			iconSlots[0] = targetsHit;
			iconSlots[1] = speed;
			iconSlots[2] = bonusA;

			iconValues[0] = targetsHit * 100;
			iconValues[1] = speed * 200;
			iconValues[2] = bonusA * 200;
		}

		iconIds[3] = 1792;

		iconIds[4] = timedMode ? (short) 1795 : (short) 1794;
		iconIds[5] = cupRank >= cupSize ? (short) 1797 : (short) 1796;
		iconIds[6] = 1792;
		iconIds[7] = 1802;
		iconIds[8] = hasContinue ? (short) 1792 : (short) 1803;
		iconIds[9] = 1792;
		iconIds[10] = 1792;

		// In timed mode, time is shown as what remains of thresholds[6]. Otherwise it is the
		// elapsed playTime.
		iconValues[4] = timedMode ? thresholds[6] - playTime : playTime;
		iconValues[5] = cupSize == 8 ? bandHigh : 0;

		iconValues[7] = bonus;
		iconValues[8] = extraBonus;
	}

	private static void drawItem(int itemIndex)
	{
		// Id 1792 marks a hidden row. Each hidden row among indexes 1 to 8 that follows another
		// hidden row lifts later rows up by one line of 16 pixels.
		if(iconIds[itemIndex] != 1792)
		{
			int y = 70 + (itemIndex - scrollRow) * 16;

			Sprite sprite = panels[0];
			sprite.setStyle(0);

			byte[] bullet = getFrame(iconIds[itemIndex]);
			writeDecimal(iconSlots[itemIndex], tableBuffer, 0);

			// Everything is drawn to both backBuffer and the screen, so a later flushBackBuffer
			// keeps what was drawn.
			sprite.drawText(backBuffer, bullet, 10, y, Graphics.VCENTER);
			sprite.drawText(graphics, bullet, 10, y, Graphics.VCENTER);

			final int valueX = 230;

			if (iconSlots[itemIndex] >= 0)
			{
				writeDecimal(iconSlots[itemIndex], tableBuffer, 0);
				trimLeadingZerosBounded(tableBuffer, 0, 2);

				// Place the count right after the label
				int offset = panels[0].textWidth(bullet, 0, bullet.length - 1);
				sprite.drawText(backBuffer, tableBuffer, 10 + offset, y, Graphics.VCENTER);
				sprite.drawText(graphics, tableBuffer, 10 + offset, y, Graphics.VCENTER);
			}
			if ((iconIds[itemIndex] == 1796) && cupSize > cupRank)
			{
				int frame = 39;

				switch (cupSize)
				{
					case 2:
						frame = 39;
						break;
					case 4:
						frame = 40;
						break;
					case 8:
						frame = 41;
						break;
					default:
						break;
				}

				cupSprite.drawFrame(backBuffer, frame, 128, y - 2);
				cupSprite.drawFrame(graphics, frame, 128, y - 2);
			}

			if ((iconFlags[itemIndex] & 2) != 0)
				sprite.setStyle(1);

			if ((iconFlags[itemIndex] & 1) != 0)
			{
				// Values with flag bit 1 are divided by 16 before formatting. 320 becomes 20.
				formatTime(iconValues[itemIndex] / 16, iconBytesA);
				sprite.drawText(backBuffer, iconBytesA, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
				sprite.drawText(graphics, iconBytesA, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
			}
			else if(iconIds[itemIndex] != 1797)
			{
				writeDecimal(iconValues[itemIndex], iconBytesB, 0);
				trimLeadingZeros(iconBytesB, 0);

				sprite.drawText(backBuffer, iconBytesB, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
				sprite.drawText(graphics, iconBytesB, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
			}

			if(!skipIntro && iconIds[itemIndex] != 1797)
			{
				createSprite(SpriteStore.rowMarker, 0, 219, y, 0, 1, 1, true, false, -1, -1, 0);
			}
			return;
		}
		if(itemIndex > 0 && itemIndex < 9 && iconIds[itemIndex - 1] == 1792)
			scrollRow++;
	}

	private static void updateCredits(int delta)
	{
		if (delta == 2)
		{
			updateAllSprites();

			if(hasKeyDown(393248))
				popState();

			// When the timer hits zero it is pushed to -1, so this branch runs only once.
			if (creditTimer == 0)
			{
				creditTimer--;

				if (creditCount == 10)
				{
					createSprite(creditsSprite, 0, 120, 120, 0, 3, 2, true, false, -1, -1, 0);
					return;
				}
			}
		}
		else if (delta == 3)
		{
			if (needsRedraw)
			{
				setScrollOffset(1);
				redrawScreen();
			}
			else if (creditTimer > 0)
			{
				// Every 5 frames the newest credit frame flickers: on multiples of 10 the
				// backbuffer is restored, otherwise the frame is drawn. With the timer at 40 this
				// gives four cycles.
				if(creditTimer % 5 == 0)
				{
					if(creditTimer % 10 == 0)
					{
						graphics.setClip(0, 21, 240, 164);
						flushBackBuffer();
					}
					else
						creditsSprite.drawFrame(graphics, creditCount - 1, 120, 120);
				}

				// At the end the frame is committed to backBuffer so it persists.
				if (--creditTimer == 0)
				{
					creditsSprite.drawFrame(backBuffer, creditCount - 1, 120, 120);
				}
			}

			renderAllSprites();
			refreshAllGroups();
		}
		else if (delta == 0)
		{
			int fileId = findFreeRow();
			// The count is the larger of the free row and currentTable+1, and creditCount is one
			// more than that.
			int count = fileId > currentTable + 1 ? fileId : currentTable + 1;

			creditCount = count + 1;

			creditsSprite = loadSpriteFlat(125);
			fillPanel(backBuffer, 0, 21, 240, 164);
				
			Sprite a = panels[0];
			byte[] text = getFrame(1620);
			a.setStyle(1);
			a.drawText(backBuffer, text, 120, 21 + 8, Graphics.TOP | Graphics.HCENTER);

			creditsSprite.drawFrame(backBuffer, 0x10, 120, 120);

			// Earlier frames are drawn with an upper bound of 11. The newest frame, creditCount-1,
			// is drawn by the flicker.
			for(int i = 0; i < creditCount - 1 && i < 11; i++)
				creditsSprite.drawFrame(backBuffer, i, 120, 120);
			
			drawLives(backBuffer, -1, 1604);

			creditTimer = 40;
		}
		else if (delta == 1)
		{
			creditsSprite = null;
			dialog = null;
		}
    } 

	private static void updateDialog(int state, int delta)
	{
		if (delta == 2)
		{
			updateAllSprites();
			update();

			if (wasKeyPressed(0x3b))
			{
				activateEntry(confirmEntry);
				animStep++;
			}
			else if (wasKeyPressed(0x3c))
			{
                popState();
			}
		}
		else if (delta == 3)
		{
			if (inGame) {
				shiftGraphics();
			}

			setScrollOffset(currentDataId == -1 ? 1 : 2);
			redrawScreen();
			refreshAllGroups();

            // The lives row is drawn only for states whose flag has the top bit set.
            if ((flags[state] & 0x80000000) != 0)
                {
                    drawLives(graphics, -1, 1604);
                }

		}
		else if (delta == 0)
		{
			animStep = 0;
			inGame = true;
			countdown = 15;

			setEntryFrame(titleEntry, titleFrame, 2, true, -1, -1, 0);
            setEntryFrame(currentPage, pageFrame, 2, true, -1, -1, 0);
			setEntryFrame(bonusEntry, 0, 2, true, -1, -1, 0);
			
			bonusPanel = loadSpriteFlat(126);
        }
	}

}
