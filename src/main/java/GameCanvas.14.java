import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static boolean running = false;

	public static GameCanvas instance;

	public static Thread gameThread;

	public static Graphics graphics;

	public static int frameCount;

	public static int cameraX2;

	public static long lastFrameTime;

	public static int cameraY4;

	public static int[] flags;

	public static Sprite[] panels = new Sprite[3];

	public static int cameraX4;

	public static int bonus2;

	public static int cursorX2;

	public static int cursorY3;

	public static int language;

	public static Sprite activePanel;

	public static int cachedImageKey;

	public static boolean needsRedraw2;

	public static int count;

	public static int level;

	public static int difficulty2;

	public static int speed;

	public static int currentTile;

	public static int level2;

	public static boolean paused2;

	public static boolean soundEnabled;

	public static int touchX;

	public static int countdown2;

	public static int screenMode;

	public static int bonus;

	public static int activeCount;

	public static int buttonX;

	public static int buttonY;

	public static Sprite focusSprite;

	public static String message2 = "";

	public static SpriteInstance[] sprites = new SpriteInstance[60];

	public static int[] bounds = new int[4];

	public static int rowCursor;

	public static int cameraY2;

	public static int cursorY;

	public static byte[][] linkMatrix = new byte[5][5];

	public static int acceptCount;

	public static int cursorRow;

	public static int cursorCol;

	public static int lockState;

	public static int activeSlot;

	public static int anchorX;

	public static int animTimer;

	public static SpriteInstance currentEntry;

	public static SpriteInstance bossSprite;

	public static int frameDelay;

	public static int facing;

	public static SpriteInstance[] entries = new SpriteInstance[10];

	public static SpriteInstance activePanel2;

	public static Sprite currentItem;

	public static int bannerTimer;

	public static int bannerCount;

	public static boolean[][] enabledSlots = new boolean[2][15];

	public static int lastCode = -1;

	public static int bankIndex;

	public static int blinkTimer2;

	public static int bitmask;

	public static int bonusC;

	public static int buttonMask;

	public static byte attempts;

	public static long bitMask;

	public static int lastKeyCode;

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

	public static Image buffer;

	public static int[] iconPixels;

	public static Image[] itemFrames = new Image[18];

	public static SpriteInstance client2;

	public static SpriteInstance[] REFS;

	public static int animSeqNum;

	public static Sprite focus2;

	public static int overlayTimer;

	public static boolean firstRound;

	public static SpriteInstance bonusBase;

	public static int processedCount;

	public static int totalWords;

	public static int iconIndex;

	public static boolean dataReady;

	public static short[] imageIds;

	public static short[] spriteIds;

	public static short[] xPositions;

	public static short[] yPositions;

	public static byte[] priorities;

	public static byte[] comboFlags;

	public static Sprite helpPanel;

	public static int currentDataId;

	public static int lastAmount;

	public static int lastCount;

	public static byte activeSlot2;

	public static byte dirB;

	public static byte conversionType;

	public static byte dataStep;

	public static boolean dataDirty;

	public static int stepState;

	public static int bankNumber;

	public static byte[] avatarData;

	public static int waitTimer;

	public static int countB;

	public static int[] entryX;

	public static int[] entryY;

	public static int[] entryKind;

	public static byte[] entryA;

	public static byte[] entryB;

	public static byte[] entryC;

	public static int entryIndex;

	public static boolean inputLocked;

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

	public static int seqPos;

	public static int mode9;

	public static int cupSize;

	public static int cupRank;

	public static short[] animTable;

	public static boolean animating;

	public static int animBase;

	public static int animPos;

	public static int animEnd;

	public static boolean exitRequested;

	public static boolean winFlag;

	public static boolean sawPick;

	public static boolean loseFlag;

	public static int baseScore2;

	public static byte[] dialogText;

	public static boolean isResetPending;

	public static boolean pendingOptions;

	public static int optionRows;

	public static int yesTarget;

	public static int noTarget;

	public static int pendingChoice;

	public static Sprite fxPanelA;

	public static Sprite fxPanelB;

	public static int bonusLevel;

	public static int iconIdA;

	public static int iconIdB;

	public static int iconStep;

	public static int iconFrame;

	public static int iconFlag;

	public static int animTick;

	public static boolean isGameOver;

	public static boolean isMoving;

	public static boolean isSelecting;

	public static boolean hasContinue;

	public static int newUnlock;

	public static Sprite bonusPanel;

	public static SpriteInstance bonusEntry;

	public static boolean confirmPending;

	private static void handleEvent(int slot, int event) {
		if (event == 2) {
			initAll();
			updateGameFrame();
			// Once stepState reaches 4, this key mask skips the rest of the sequence by pushing
			// state 19, the same state that event 7 pushes.
			if (hasKeyDown(0x20000) && stepState >= 4) {
				pushState(19);
				return;
			}
			int trackId;
			switch (stepState) {
			case 0:
				stepState = 2;
				playTrack(count);
				return;
			case 1:
				// One entry is handled per frame, and only entries whose entryB is 1 produce a
				// data state, unless stayCount is 1, in which case every entry does.
				if (inputLocked && entryIndex < countB) {
					if (entryB[entryIndex] == 1 || stayCount == 1) {
						currentDataId = entryX[entryIndex];
						lastAmount = entryY[entryIndex];
						lastCount = entryKind[entryIndex];
						activeSlot2 = entryA[entryIndex];
						dirB = entryB[entryIndex];
						conversionType = entryC[entryIndex];
						pushState(20);
					}
					entryIndex++;
					return;
				}
				setSpriteFlag(currentEntry, true);
				stepState = screenMode == 4 ? 6 : 4;
				return;
			case 2:
				// The exit record is queued only when stayCount is 3, 5, 7 and so on, and only
				// when exitX is non-negative.
				if (exitX >= 0 && stayCount > 2 && (stayCount - 3) % 2 == 0) {
					currentDataId = exitX;
					lastAmount = exitY;
					lastCount = exitZ;
					activeSlot2 = gameModeA;
					dataStep = gameModeB;
					pushState(20);
				}
				stepState = 1;
				return;
			case 4:
				// waitTimer counts down once per update; scale(500) sets its length, so each of
				// states 4 and 5 waits for that many frames.
				if (waitTimer-- > 0) {
					return;
				}
				waitTimer = scale(500);
				stepState = 5;
				pushKey(41);
				trackId = 38;
				break;
			case 5:
				if (waitTimer-- > 0) {
					return;
				}
				addSlot(itemFrames[1], 0, 120, 130, 500, 1);
				stepState = 6;
				return;
			case 6:
				cameraX2 = 0;
				changeState(8);
				trackId = 39;
				break;
			default:
				return;
			}
			// Cases 4 and 6 fall through to here to queue their track id; every other case returns
			// before reaching this line.
			pushKey(trackId);
		} else if (event == 3) {
			renderAll();
			if (stepState == 4 || stepState == 5) {
				int offsetY = 0;
				if (screenMode != 3 && screenMode != 4) {
					panels[1].paletteIndex = 0;
					drawText(panels[1], graphics, avatarData, 120, 115, 3);
					offsetY = 15;
				}
				graphics.drawImage(itemFrames[0], 120, 130 + offsetY, 0x3);
			}
			// The top bit of flags[slot] seems to mark this state as the frontmost one, and only
			// then are the playfield clip and the overlay frame drawn.
			if ((flags[slot] & Integer.MIN_VALUE) != 0) {
				setClipToPlayfield();
				if (stepState >= 4) {
					activePanel.drawFrame(graphics, 9, 0, 260);
				}
			}
		} else if (event == 0) {
			initMenuLayout();
			setSpriteFlag(currentEntry, false);
			stepState = screenMode == 4 ? 1 : 0;
			pushKey(40);
			entryIndex = 0;
			waitTimer = scale(500);
			copyPadded(getFrame(bankNumber), avatarData);
			inputLocked = true;
			// Replace the "%W" and "%L" placeholders with two-digit numbers
			for (int idx = 0; idx < avatarData.length - 1; idx++) {
				byte cur = avatarData[idx];
				byte nxt = avatarData[idx + 1];
				if (cur == 37 && nxt == 87) {
					// count is zero-based, so count 4 shows " 5" with a leading space and count 11
					// shows "12".
					int num = count + 1;
					avatarData[idx] = num < 10 ? (byte) 32 : (byte) (num / 10 + 48);
					avatarData[idx + 1] = (byte) (num % 10 + 48);
				}
				if (cur == 37 && nxt == 76) {
					// level is zero-based too; level 3 gives "4 " with the digit first and a
					// trailing space, and level 9 and above give two digits, so level 9 shows
					// "10".
					if (level < 9) {
						avatarData[idx] = ((byte) ((level + 1) % 10 + 48));
						avatarData[idx + 1] = 32;
					} else {
						avatarData[idx] = ((byte) ((level + 1) / 10 + 48));
						avatarData[idx + 1] = ((byte) ((level + 1) % 10 + 48));
					}
				}
			}
			requestRedraw();
			bonusC = 0;
			activePanel = getSprite(158);
			if (screenMode == 2) {
				setFlag8();
			}
			exitRequested = false;
		} else if (event == 1) {
		} else if (event == 7) {
			pushState(19);
		}
	}

	private static void runPhase(int event) {
		if (event == 2) {
			// A reset chosen in the options dialog is turned into exitRequested here, before the
			// mode switch reads it.
			if (isResetPending) {
				exitRequested = true;
				isResetPending = false;
			}
			initAll();
			updateGameFrame();
			switch (mode9) {
			case 0:
				paused2 = true;
				dropAllSlots();
				pushKey(40);
				clearSprites();
				if (screenMode != 4 && !exitRequested) {
					// cupRank is the stored result before this round and is read before setNibble
					// overwrites it, so the rank checks in cases 0 and 10 compare the new cupSize
					// against the old value.
					cupRank = getNibble(count, level);
					cupSize = 1;
					if (soundEnabled) {
						facing = 2;
						cupSize = 2;
						// A smaller touchX gives a bigger cup: below bandMid gives 8, below
						// bandTop gives 4, and anything else gives 2.
						if (touchX < bandMid) {
							cupSize = 8;
						} else if (touchX < bandTop) {
							cupSize = 4;
						}
						addScore(bandLow);
						if (cupSize == 8 && cupRank != 8) {
							addScore(bandHigh);
						}
					} else if (screenMode == 3) {
						for (int idx = 0; idx < 11; idx++) {
							removeEntity(REFS[idx]);
						}
					}
					baseScore2 = findFreeRow();
					setNibble(count, level, cupSize);
					int cupCheck;
					// isGameOver is set only when storing the new result raises findFreeRow and
					// the result is not 10.
					if ((cupCheck = findFreeRow()) > baseScore2 && cupCheck != 10) {
						isGameOver = true;
					}
					drawHudFlash(soundEnabled);
					if (soundEnabled) {
						showPanel(3);
						animating = true;
						animBase = frameCount;
						markSpritesDirty();
						// Select the slice of the animation table for this cup size
						switch (cupSize) {
						case 2:
							animPos = 150;
							animEnd = animPos + 30;
							break;
						case 4:
							animPos = 108;
							animEnd = animPos + 42;
							break;
						case 8:
							animPos = 0;
							animEnd = animPos + 108;
							break;
						}
					} else {
						showPanel(4);
					}
					mode9 = 1;
					return;
				}
				mode9 = 10;
				return;
			case 1:
				// The phase waits here until the flourish animation has finished and key 52 has
				// been consumed.
				if (animating || !consumeKey(52)) {
					break;
				}
				if (level == 10) {
					if (count == 9 && soundEnabled) {
						winFlag = true;
						loseFlag = false;
					}
					mode9 = 5;
					removeEntity(client2);
					unloadLevel();
				} else {
					mode9 = 3;
				}
				return;
			case 2:
				if (soundEnabled && level == 10 && !hasContinue) {
					inputLocked = true;
					loseFlag = true;
					pushState(38);
				}
				mode9 = 4;
				return;
			case 3:
				if (soundEnabled && focus2 != null) {
					bonusBase = createSprite(Actor.rewardSprite, 0, 120, 260, 2, 0, 1, true, false, -1, -1, 0);
					moveOverlay(120, 260, true);
				}
				mode9 = 4;
				return;
			case 4:
				if (!firstRound) {
					if (soundEnabled && !hasContinue) {
						pushState(28);
					}
					mode9 = isGameOver ? 6 : 5;
					return;
				}
				if (hasKeyDown(393248)) {
					firstRound = false;
					removeEntity(bonusBase);
					needsRedraw2 = true;
					return;
				}
				break;
			case 5:
				if (seqPos == -1) {
					initItems();
					if (soundEnabled) {
						if (isBit64Set(bonusLevel)) {
							sawPick = true;
						} else if (!isGameOver && !winFlag) {
							sawPick = false;
							setBit64(bonusLevel);
						}
						pushKey(65);
						if (bonusLevel >= 0 && !isBit64Set(bonusLevel) && level == 10) {
							pushKey(66);
						}
					} else if (screenMode == 3) {
						pushKey(65);
					}
					seqPos = 0;
				}
				// Each update emits at most one scripted entry via pushState(20) and then advances
				// seqPos; in some branches seqPos is bumped first to skip an entry.
				if (inputLocked && soundEnabled && seqPos < edgeCount) {
					if (winFlag) {
						if (seqPos == 1 && !loseFlag) {
							inputLocked = false;
							// Bit 37 guards a one-time unlock, so bits 37, 45 and 52 are set only
							// the first time this branch runs.
							if (isBit64Set(37)) {
								loseFlag = true;
							} else {
								setBit64(37);
								setBit64(45);
								setBit64(52);
							}
						}
					} else if (difficulty2 == 1) {
						if (count == baseScore2 && seqPos == 2) {
							dataDirty = true;
						} else if (count < baseScore2 && seqPos == 1) {
							seqPos++;
						}
					} else if (bonusLevel >= 0 && edgeCount > 1) {
						if (sawPick) {
							seqPos++;
						} else if (seqPos == 1) {
							dataDirty = true;
						}
					}
					currentDataId = edgeFrom[seqPos];
					lastAmount = edgeTo[seqPos];
					lastCount = edgeKindA[seqPos];
					activeSlot2 = edgeKindB[seqPos];
					dataStep = edgeKindC[seqPos];
					pushState(20);
					seqPos++;
				} else if (inputLocked && !soundEnabled && seqPos < altCount) {
					currentDataId = altX[seqPos];
					lastAmount = altY[seqPos];
					lastCount = altA[seqPos];
					activeSlot2 = altB[seqPos];
					dataStep = altC[seqPos];
					pushState(20);
					seqPos++;
				} else if (winFlag) {
					mode9 = loseFlag ? 7 : 2;
				} else if (isGameOver) {
					focus2 = fxPanelA;
					overlayTimer = iconFrame;
					mode9 = 3;
				} else {
					mode9 = 6;
				}
				return;
			case 6:
				if (isGameOver) {
					pushState(37);
				}
				mode9 = 7;
				if (!soundEnabled && !exitRequested) {
					pendingOptions = true;
					showMessage(screenMode == 2 ? 1608 : 1609);
				}
				return;
			case 7:
				if (bonusLevel >= 0) {
					newUnlock = 0;
					boolean unlocked = false;
					long bits = bitMask;
					// Unlock the next reward tier once all bits of its group are set
					if ((lastKeyCode & 0x100000) == 0) {
						if ((bits & 4095L) == 4095L) {
							lastKeyCode |= 0x100000;
							newUnlock = 1;
							unlocked = true;
						}
					} else if ((lastKeyCode & 0x200000) == 0) {
						if ((bits & 2093056L) == 2093056L) {
							lastKeyCode |= 0x200000;
							newUnlock = 2;
							unlocked = true;
						}
					} else if ((lastKeyCode & 0x400000) == 0) {
						if ((bits & 1071644672L) == 1071644672L) {
							lastKeyCode |= 0x400000;
							newUnlock = 3;
							unlocked = true;
						}
					}
					if (unlocked) {
						currentDataId = 1617;
						dirB = 1;
						pushState(20);
					}
				}
				mode9 = 9;
				return;
			case 9:
				if (soundEnabled && (isModeTwo() || hasContinue)) {
					if (bonusEntry != null) {
						bonusPanel = null;
						bonusEntry = null;
					}
					pushState(36);
				}
				mode9 = 10;
				return;
			case 10:
				int next;
				if (soundEnabled && screenMode == 2 && level == 10) {
					next = count == 9 ? 32 : 34;
				} else if (exitRequested) {
					clearSprites2();
					Actor.resetAll();
					loadStage(currentTile);
					next = 6;
				} else if (screenMode == 4) {
					next = 13;
				} else if (screenMode == 3) {
					next = 9;
				} else {
					if (soundEnabled) {
						if (cupRank <= 1) {
							isMoving = true;
						} else if (cupSize > cupRank) {
							isSelecting = true;
						}
					}
					next = 33;
				}
				changeState(next);
				break;
			}
		} else if (event == 3) {
			if (mode9 < 9) {
				renderAll();
				if (firstRound) {
					drawLives(graphics, -1, 1601);
				}
			}
			if (animating) {
				drawScheduledSprite();
			}
		} else if (event == 0) {
			mode9 = 0;
			seqPos = -1;
			animating = false;
			isResetPending = false;
			winFlag = false;
		} else if (event == 1) {
			if (exitRequested) {
				return;
			}
			restoreState();
		}
	}

	// Animation table entries are triples: frame offset, x, y
	private static void drawScheduledSprite() {
		if (animPos >= animEnd) {
			animating = false;
			return;
		}
		// A triple fires only on the exact frame animBase + offset, so offsets must rise in order
		// and frames must not be skipped, or the rest of the slice stalls.
		if (frameCount == animBase + animTable[animPos]) {
			createSprite(Actor.effectSprite, 0, animTable[animPos + 1], animTable[animPos + 2], 0, 1, 1, true, true, -1, -1, 0);
			animPos += 3;
		}
	}

	private static void enterMode(int slot, int mode) {
		screenMode = 3;
		helpPanel = null;
		handleIntro(mode);
	}

	private static void showDialog(int text, int yes, int no) {
		dialogText = getFrame(text);
		yesTarget = yes;
		noTarget = no;
		pendingChoice = -1;
		pushState(27);
	}

	private static void showMessage(int id) {
		showDialog(id, -1, -1);
	}

	private static void handleOptions(int slot, int event) {
		if (event == 2) {
			int yTop;
			// The dialog is centred on y 130 with rows of 25 pixels; the buttons sit after the
			// text rows, with 15 pixels adjusted for hit-testing. For example, with optionRows 2:
			// yTop is 55 and yYes is 183.
			int yYes = (yTop = 130 - ((4 + optionRows) * 25 >> 1)) + (2 + optionRows) * 25 - 12 - 3;
			int yYesGlow = (yYes + 25 + 6);
			// A press on the button not currently highlighted sets bit 0x20000 in both input
			// masks, so it acts like the confirm key below, and the choice is not changed first.
			if (isResetPending && isPressedInBox(8, yYes, 224, 25) || (!isResetPending && isPressedInBox(8, yYesGlow, 224, 25))) {
				System.out.println("???3");
				cameraX4 |= 0x20000;
				bonus2 |= 0x20000;
			} else {
				if (!isResetPending && (hasKeyDown(0x404) || isPressedInBox(8, yYes, 224, 25) || (confirmPending && isDraggedInBox(8, yYes, 224, 25)))) {
					System.out.println("???4");
					isResetPending = true;
					needsRedraw2 = true;
				} else if (isResetPending && (hasKeyDown(0x1100) || isPressedInBox(8, yYesGlow, 224, 25) || (confirmPending && isDraggedInBox(8, yYesGlow, 224, 25)))) {
					System.out.println("???5");
					isResetPending = false;
					needsRedraw2 = true;
				}
			}
			if (hasKeyDown(393248)) {
				// A target of -1 means no state was given, so the dialog just pops back to the
				// previous state.
				if (isResetPending && yesTarget >= 0) {
					changeState(yesTarget);
					return;
				}
				if (!isResetPending && noTarget >= 0) {
					changeState(noTarget);
					return;
				}
				popState();
			}
		} else if (event == 3) {
			if (needsRedraw2) {
				setScrollOffset(1);
				drawBackground();
				int boxH = (4 + optionRows) * 25;
				int boxY = 130 - (boxH >> 1);
				fillPanel(graphics, 0, boxY, 240, boxH);
				Sprite panel;
				(panel = panels[0]).selectPalette(0);
				drawText(panel, graphics, dialogText, 120, boxY + ((1 + optionRows) * 25 >> 1), 0x3);
				int yA;
				int yB = (yA = boxY + (2 + optionRows) * 25) + 25;
				focusSprite.drawFrame(graphics, 0x3, 120, isResetPending ? yA : yB);
				panel.selectPalette(isResetPending ? 1 : 0);
				panel.drawString(graphics, getFrame(2061), 120, yA, 0x3);
				panel.selectPalette(isResetPending ? 0 : 1);
				panel.drawString(graphics, getFrame(2062), 120, yB, 0x3);
				if ((flags[slot] & Integer.MIN_VALUE) != 0) {
					drawLives(graphics, -1, 1588);
				}
			}
		} else if (event == 0) {
			activePanel = getSprite(158);
			optionRows = panels[0].countLines(dialogText, 192);
			isResetPending = pendingOptions;
			needsRedraw2 = true;
		} else if (event == 1) {
			pendingOptions = false;
		} else if (event == 7 && pendingChoice != -1) {
			isResetPending = pendingChoice == 1;
		}
	}

	private static void handleResult(int event) {
		if (event == 2) {
			animTick++;
			if (hasKeyDown(393248)) {
				popState();
			}
		} else if (event == 3) {
			if (needsRedraw2) {
				setScrollOffset(1);
				drawBackground();
				fillPanel(graphics, 0, 20 + 54, 240, 98);
				Sprite panel;
				(panel = panels[0]).paletteIndex = 0;
				panel.drawTextBlock(graphics, getFrame(iconIdA), 120, 20 + 61, 0x11);
				panel.paletteIndex = 0;
				panel.drawString(graphics, getFrame(iconIdB), 120, 20 + 146, 0x21);
				drawLives(graphics, -1, 1604);
			}
			if (fxPanelA != null) {
				graphics.setColor(16763194);
				graphics.fillRect(0, 111, 240, 38);
				fxPanelA.drawFrame(graphics, iconFrame, 120, 130);
				fxPanelB.drawAnimation(graphics, 0, animTick, 120, 130);
			}
		} else if(event == 0) {
			 {
				animTick = 0;
				// An attempt is counted only when the bonus bit is still unset or the game is
				// over; otherwise the result screen closes at once.
				if (bonusLevel >= 0 && (!isBit64Set(bonusLevel) || isGameOver)) {
					attempts++;
					queueSound(326, false);
				} else {
					popState();
				}
				if (bonusEntry != null) {
					removeEntity(bonusEntry);
					createSprite(bonusPanel, 0, 120, 130, 4, 3, 2, true, false, -1, -1, 0);
				}
			}
		} else if(event == 1) {
		 {
				fxPanelA = null;
				fxPanelB = null;
			}
		}
	}

	private static void loadSprites(int count) {
		try {
			DataInputStream stream;
			// The stream starts with a record count; an index at or past it returns before any
			// field is touched, so the icon fields keep their previous values.
			if (count >= (stream = openResource(121)).readInt()) {
				return;
			}

			// Read records up to and including the requested one
			while (true) {
				// The post-decrement loop runs count + 1 times, so the fields keep the record at
				// index count; a negative count reads nothing and leaves them unchanged.
				int before = count;
				count = before - 1;
				if (before < 0) {
					break;
				}
				iconIdA = stream.readShort();
				iconIdB = stream.readShort();
				// Each record is 10 bytes: two shorts, 2 skipped bytes, a short, two bytes and 1
				// skipped byte, so the skips must stay in step with the file layout.
				stream.skip(2);
				iconStep = stream.readShort();
				iconFrame = stream.readByte();
				iconFlag = stream.readByte();
				stream.skip(1);
			}
			// buffer and iconPixels are scratch space for createIconImage, sized 240 by 18 (4320
			// ints), and are cleared right after so only itemFrames[17] keeps the result.
			buffer = Image.createImage(240, 18);
			iconPixels = new int[240 * 18];
			itemFrames[17] = createIconImage(iconIdB, 0, 0);
			buffer = null;
			iconPixels = null;
		} catch (Exception ex) {
		}
	}

	private static void loadLevelData(int event) {
		if (event == 2) {
			cycleDisplayMode();
		} else if (event == 3) {
			drawSelectionPanel();
		} else if (event == 0) {
			try {
				DataInputStream stream;
				// The first int gives the record count, and the loop trusts it; spriteIds and the
				// other arrays from initItemArrays must hold at least that many entries.
				processedCount = (stream = openResource(120)).readInt();
				totalWords = 24;
				iconIndex = 9;
				dataReady = true;
				initItemArrays();
				imageIds[0] = 2055;
				for (int idx = 0; idx < processedCount; idx++) {
					spriteIds[idx] = stream.readShort();
					xPositions[idx] = stream.readShort();
					yPositions[idx] = stream.readShort();
					priorities[idx] = stream.readByte();
					comboFlags[idx] = stream.readByte();
				}
			} catch (Exception ex) {
			}
		} else if (event == 1) {
			clearItemArrays();
		}
	}
}
