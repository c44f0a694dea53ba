import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
        implements Runnable
{
    public static boolean running = false;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int cameraX2;
    public static int cameraY4;
    public static int[] colorBuffer;
    public static SpriteSheet[] panels = new SpriteSheet[3];
    public static int difficulty2;
    public static byte difficulty;
	public static int menuIndex2;
    public static int bonus2;
    public static boolean paused2;
    public static int fillColor;
    public static int keyCount;
    public static int spriteCount;
    public static Sprite[] sprites = new Sprite[60];
    public static GroupSlot[] clusters = new GroupSlot[5];
    public static int clickStreak;
    public static int hintTimer;
    public static int scrollTarget;
    public static int comboCount;
    public static int frameDelay;
	public static int facing;
    public static int animFrame;
    public static int bodyOffset;
	public static int dropLine;
    public static boolean isTransitioning;
    public static Image buffer;
	public static int[] iconPixels;
	public static Image[] icons = new Image[18];
	
    public static Sprite leader;
    public static Sprite follower;
    public static int cutsceneState;
    public static int stepX;
    public static int duration;
    public static int panX;
    public static int panY;
    public static int startX;
    public static int startY;
    public static int endPos;
    public static int endPos2;
    public static Actor focusActor;
    public static int focusIndex;   // attach slot on the focused entity
    public static int focusType;
    public static boolean flipped2;
    public static int deferredCount;
    public static SpriteSheet levelData;
    public static Sprite nextEntryRef;
    public static int pointCount;
	private static final int SCALE_NUM = 240;
    private static final int SCALE_DEN = 1000;

    public static int gameState;
    public static int prevState;
    public static int cursorX;
    public static int cursorY2, hitboxSize;
    public static int stageMode;
    public static int targetLane;
    public static int difficultyLevel;
    public static int stageType;
	public static int bonusBarValue;
	public static int bonusTier;
    public static int pathCursor;
    public static int delayTicks, progressTicks, durationTicks;
    public static int fromPoint, toPoint;
    public static boolean hasTarget;
    public static int creditCount;
	public static int pauseTicks;
	public static int waitTicks;
	public static int returnState;  // gameState to resume after a hit-pause
	public static int savedState;   // gameState to return to after a modal state
	public static int prevGameState;
    public static int[] pointXs = new int[16];
    public static int[] pointYs = new int[16];
    public static int[] stageCounts = new int[3];
    public static byte[][] pointIndices = new byte[3][12];
    public static short[][] delayTable = new short[3][12];
    public static short[][] durationTable = new short[3][12];
    public static byte[][] stageModes = new byte[3][12];
    public static byte[][] stageTypeTable = new byte[3][12];
    public static byte[][] difficultyTable = new byte[3][12];
	public static int[] pauseTicksByTier = new int[3];
	public static int[] tierThresholds = new int[3];
	public static int retreatCost;
	public static int costPerTick;
	public static int spawnDelay;
	public static int laneCount;
	public static int[] laneX = new int[3];
	public static int[] laneY = new int[3];
	public static int[] laneCooldown = new int[3];
	public static int nextSpawnIndex;   // autospawn pattern round-robin cursor
	public static int spawnTypeCount;
	public static int[] spawnGroupSize = new int[7];
	public static byte[][] spawnOffsetX = new byte[7][20];
	public static byte[][] spawnOffsetY = new byte[7][20];
	public static byte[][] spawnLane = new byte[7][20];
	public static short[][] spawnFlags = new short[7][20];
	public static int laneMask;         // actor lanes the pattern ever spawns
	public static int laneIndex;
	public static int bonusPower;
	public static int bonusRange;
	public static int bonusMode;
	public static int levelId;
	public static int startVariant;
	public static boolean isFast;
	public static boolean wasFast;      // isFast value saved across a hit-pause
	public static boolean isCollecting;
	public static Sprite[] blockers = new Sprite[3];
	public static int hitRangeX;
	public static int hitRangeY;
    public static int levelCount;
	
	public static byte[] bitWidths;
	public static byte[] bitDivisors;
	public static byte[] modelFrame; public static byte[] modelAngle;
    public static byte[] levelBlob;
	public static byte[] modelOffsetY; public static int[] bitTable;
    public static byte[] modelFlags; public static byte[] boardBytes;
	public static byte[] modelWeight; public static byte[] modelHealth;
	public static byte[] dropBytes;
	public static byte[] bonusBytes; public static byte[][] levelTiles;
    public static byte[][] levelFrames; public static byte[][] levelNotes;
	public static int frameParity;
	public static int lastIndex;
	public static int pendingRows;
	public static int bitIndex;
	public static int levelIdx;
	public static int[] rowPattern;
	public static Sprite[] blockSprites;
    public static int baseRow;
	public static int cursorDelay;
	public static int activeRows;
	public static byte[] rowStates;

	/** Drives the pan cutscene of the leader and follower sprites. */
	private static void updateCamera() {
		if (consumeKey(28)) pickTarget();
		if (cutsceneState == 0 && deferredCount > 0) {
			deferredCount--;
			pickTarget();
		}
		if (cutsceneState != 0) {
			int param = 0;
			if (cutsceneState == 1) {
				// While the focused actor's mode is negative and its slot is still empty, the
				// start point follows the slot each tick. Otherwise the pan is cut short and the
				// sprites leave the screen.
				if (focusActor.mode < 0 && focusActor.attachments[focusIndex] == null) {
					// 16.16 fixed-point position of the attach slot
					startX = focusActor.x + Actor.slotCos(focusIndex) * 1245184 + Actor.slotSin(focusIndex) * 655360 >> 16;
					startY = focusActor.y + Actor.slotCos(focusIndex) * 0 + Actor.slotSin(focusIndex) * -1114112 >> 16;
					param = stepX;
				} else beginPan();
			}
			// In states 3 and 4 param counts up from 0 as stepX falls, so the easing runs in the
			// opposite direction to state 1. Duration must be non-zero here or the division
			// throws.
			if (cutsceneState == 3 || cutsceneState == 4) param = duration - stepX;
			// Eases with a sine curve: sin(256 - param*256/duration) is taken as a 16.16 value
			// whose full scale is 65536, so i runs from 0 when param equals duration up to 65536
			// when param reaches 0. The pan then goes from start to end as param counts down.
			// Example: with param at half of duration, the argument is 128.
			int i = 65536 - sin(256 - ((param << 8) / duration));
			panX = startX - (((startX - endPos) * i) >> 16);
			panY = startY - (((startY - endPos2) * i) >> 16);
			setSpritePosition(leader, panX, panY);
			setSpritePosition(follower, panX, panY);
			stepX--;
			if (stepX <= 0) {
				switch (cutsceneState) {
					case 2:
					{
						cutsceneState = 3;
						endPos = (!flipped2) ? (-25) : (240 + 25);
						endPos2 = 130;
						// Duration is the horizontal distance to the off-screen end divided by 6.
						// Example: panX 120 with endPos -25 gives 145/6 = 24 ticks. A distance
						// under 6 gives 0, and the division by duration in the easing step then
						// throws.
						stepX = duration = ((panX - endPos < 0) ? -(panX - endPos) : panX - endPos) / 6;
						Actor act = Actor.obtainActor();
						act.kind = focusType;
						attachToEntity(act, focusActor, focusIndex);
						setSpriteFlag(follower, false);
						break;
					}
					case 3:
					case 4:
					{
						setSpriteFlag(leader, false);
						cutsceneState = 0;
						focusActor = null;
						pushKey(29);
						pushKey(41);
						break;
					}
					case 1:
					{
						cutsceneState = 2;
						stepX = duration = 3;
						break;
					}
					default:
						break;
				}
			}
		}
	}

	private static void beginPan() {
		if (cutsceneState == 1) {
			cutsceneState = 3;
			startX = panX; startY = panY;
			endPos = (!flipped2) ? (-25) : (240 + 25);
			endPos2 = 130;
			stepX = duration = ((panX - endPos < 0) ? -(panX - endPos) : panX - endPos) / 6;
			Actor act = Actor.obtainActor();
			act.kind = focusType;
			act.lane = -2;
			act.setEntityPos(panX, panY);
			act.flags |= 0x100000;
			setSpriteFlag(follower, false);
		}
	}

	/** Cuts the pan short when the actor overlaps the panned sprites. */
	public static final void onPlayerTapped(Actor act) {
		// The tap box is 40 by 20 and centred on the pan position.
		if (cutsceneState != 0 && act.overlaps(panX - 20, panY - 10, 40, 20)) {
			setSpriteFrame(leader, flipped2? 3 : 2, 1);
			setSpriteOffset(leader, flipped2? 1 : 0, 2);
			beginPan();
			Actor.releaseActor(act, 0, false);
			addScore(0);
		}
	}

	/** 
	 * Reads the level header, the path tables, the lanes and the spawn table.
	 */	
	private static void readLevelHeader(DataInputStream inputStream) {
		try {
			levelId = inputStream.readInt();
			startVariant = inputStream.readByte();
			// Tier 0 is always entered at the full bar value of 100. The other two thresholds come
			// from the file.
			tierThresholds[0] = 100;
			tierThresholds[1] = inputStream.readByte();
			tierThresholds[2] = inputStream.readByte();
			hitboxSize = inputStream.readByte();
			for (int i = 0; i < 3; ++i)
				pauseTicksByTier[i] = scale(inputStream.readInt());
			inputStream.readByte(); // skipped
			retreatCost = inputStream.readByte();
			costPerTick = inputStream.readByte();
			spawnDelay  = scale(inputStream.readInt());
			bonusPower = inputStream.readByte();
			bonusRange = inputStream.readByte();
			bonusMode = inputStream.readByte();
			pointCount = inputStream.readInt();
			for (int i = 0; i < pointCount; ++i) {
				// Source coordinates are scaled by 240/1000 horizontally and 260/1000 vertically.
				// Example: 500 becomes 120 and 130.
				pointXs[i] = (inputStream.readShort() * SCALE_NUM) / SCALE_DEN;
				pointYs[i] = (inputStream.readShort() * 260) / SCALE_DEN;
			}
			for (int i = 0; i < 3; ++i) {
				stageCounts[i] = inputStream.readInt();
				// Each tier holds at most 12 entries and each spawn group at most 20, matching the
				// array sizes. Larger counts throw, and the exception is swallowed, leaving the
				// header partly read.
				for (int j = 0; j < stageCounts[i]; ++j) {
					pointIndices[i][j]     = inputStream.readByte();
					delayTable[i][j]       = inputStream.readShort();
					durationTable[i][j]    = inputStream.readShort();
					stageModes[i][j]       = inputStream.readByte();
					stageTypeTable[i][j]   = inputStream.readByte();
					difficultyTable[i][j]  = inputStream.readByte();
				}
			}
			laneCount = inputStream.readInt();
			for (int i = 0; i < laneCount; ++i) {
				laneX[i] = (inputStream.readShort() * SCALE_NUM) / SCALE_DEN;
				laneY[i] = (inputStream.readShort() * 260) / SCALE_DEN;
			}
			readSpawnTable(inputStream);
			stageMode    = 0;
			bonusBarValue     = 100;
			creditCount = 100;
			bonusTier   = 0;
			pathCursor  = -1;
			advanceStage();
			// extra delay before the first stage starts
			delayTicks += scale(3500);
			nextSpawnIndex = -1;
			// All lanes start with a cooldown of 8, so the first groups spawn 8 ticks in.
			for (int i = 0; i < laneCount; ++i)
				laneCooldown[i] = 8;
			isCollecting = false;
			// hit range around the cursor depends on the level
			if (levelId == 179) {
				hitRangeX = 20;
				hitRangeY = 18;
			}
			else if (levelId == 180) {
				hitRangeX = 27;
				hitRangeY = 19;
			}
			else {
				hitRangeX = 15; hitRangeY = 21;
			}
		}
		catch (Exception localException) {}
	}

	private static void readSpawnTable(DataInputStream inputStream) {
		try {
			spawnTypeCount = inputStream.readByte();
			laneMask = 0;
			for (int i = 0; i < spawnTypeCount; ++i) {
				int groupSize = inputStream.readInt();
				spawnGroupSize[i] = groupSize;
				for (int j = 0; j < groupSize; ++j) {
					spawnOffsetX[i][j] = inputStream.readByte();
					spawnOffsetY[i][j] = inputStream.readByte();
					spawnLane[i][j]    = inputStream.readByte();
					spawnFlags[i][j]   = inputStream.readShort();
					// This collects a bit for every actor kind used in any pattern, and laneIndex
					// counts those kinds. Kind changes in states 5 and 6 pick only from this set.
					laneMask   |= (1 << spawnLane[i][j]);
				}
			}
			// A laneMask of 0 makes laneIndex 0, and randomInt(0) is then reached in states 5 and
			// 6.
			laneIndex = bitCount(laneMask);
		}
		catch (Exception localException) { }
	}

	/** Spawns one group of actors into a lane; the first actor is placed at (px,py). */
	private static void spawnGroup(int groupIndex, int lane, int px, int py) {
		int groupSize = spawnGroupSize[groupIndex];
		for (int i = 0; i < groupSize; ++i) {
			Actor actor = Actor.obtainActor();
			if (i == 0) {
				actor.flags |= 0x8000;
				actor.x = px; actor.y = py;
			}
			int unitX = spawnOffsetX[groupIndex][i];
			int unitY = spawnOffsetY[groupIndex][i];
			actor.kind = spawnLane[groupIndex][i];
			actor.flags |= spawnFlags[groupIndex][i];
			addEntityToSlot(actor, lane, unitX, unitY);
			actor.flags |= 0x800000;
			actor.reset();
			actor.activate();
			// Each successive member is delayed 2 more ticks. Only the first member gets flag
			// 0x8000 and the absolute position; the others are placed by slot offsets.
			actor.prevKind = 42; actor.setDelay(i << 1);
		}
		GroupSlot slot = clusters[lane];
		// After a spawn the slot counts itself full and restarts its index.
		slot.count = slot.size;
		slot.index = slot.pending = 0;
	}

	private static void loadLevel() {
		if (levelData == null) levelData = loadSpriteAt(levelId, startVariant);
		nextEntryRef = createSpriteSimple(levelData, startVariant, 120, 130, 0, 3, 2, false);
	}

	private static void unloadLevel() {
		levelData = null; nextEntryRef = null;
	}

	private static void updateGameState() {
		if (bonus2 != 1) return;
		// When both the bonus bar and the credits are empty, state 9 takes priority because it is
		// checked first.
		if (!paused2 && bonusBarValue <= 0) { pushKey(50); gameState = 9; }
		else if (!paused2 && creditCount <= 0) { pushKey(51); gameState = 10; }
		// This is true only on the first tick spent in a new state. The one-shot actions in states
		// 3 to 7 depend on it.
		boolean stateValueTransition = prevState != gameState; prevState = gameState;
		switch (gameState) {
			case 9:       setSpriteFrameIfChanged(nextEntryRef, 10);  break;
			case 10:      setSpriteFrameIfChanged(nextEntryRef, 9);   break;
			case 0: { // wait on the start point
				int bodyFrame = isFast ? 11 : 0;
				setSpriteFrameIfChanged(nextEntryRef, bodyFrame);
				cursorX  = pointXs[fromPoint];
				cursorY2 = pointYs[fromPoint];
				if (delayTicks-- <= 0) gameState = 1;
			} break;
			case 1: { // travel
				int bodyFrame = isFast ? 12 : 1;
				setSpriteFrameIfChanged(nextEntryRef, bodyFrame);
				if (!hasTarget && !Actor.isBusy) {
					Actor picked = null; int best = 0;
					for (int i = 0; i < laneCount; ++i) {
						Actor actor;
						if ((actor = clusters[i].head) != null &&
							(actor.unitX >= cursorX - 3 && actor.unitX <= cursorX + 3)) {
							picked = actor; targetLane = actor.lane; }
					}
					if (picked != null) {
						hasTarget = true;
						// The chance of the special stage mode is about (difficultyLevel + 1)%,
						// assuming randomInt(n) returns 0..n-1. A difficulty of 100 or more always
						// enters it.
						if (difficultyLevel >= randomInt(100)) {
							savedState = gameState;
							waitTicks = 12;
							gameState = stageMode;
						}
					}
				}
				if (progressTicks >= durationTicks) advanceStage();
				else {
					// linear cursor interpolation between the two points
					cursorX  = (((pointXs[toPoint] - pointXs[fromPoint]) * progressTicks) / durationTicks) + pointXs[fromPoint];
					cursorY2 = (((pointYs[toPoint] - pointYs[fromPoint]) * progressTicks) / durationTicks) + pointYs[fromPoint];
					++progressTicks; }
			} break;
			case 2: { // hit-pause
				if (!isCollecting) setSpriteFrameIfChanged(nextEntryRef, 7);
				// The post-decrement lets the pause last pauseTicks + 2 ticks, since the exit
				// happens only after the counter drops below zero. The same holds for the
				// waitTicks checks.
				if (pauseTicks-- < 0) { isFast = wasFast; gameState = returnState; isCollecting = false; }
			} break;
			case 8: { // pause after touching a blocker or a wrong hit
				setSpriteFrameIfChanged(nextEntryRef, 13);
				if (pauseTicks-- < 0) { isFast = wasFast; gameState = prevGameState; }
			} break;
			case 3: { // marks the target lane as released
				setSpriteFrameIfChanged(nextEntryRef, 2);
				if (stateValueTransition) clusters[targetLane].released = true;
				if (waitTicks-- < 0) gameState = savedState;
			} break;
			case 4: {
				setSpriteFrameIfChanged(nextEntryRef, 3);
				if (stateValueTransition) pushKey(28);
				else if (consumeKey(29)) gameState = savedState;
			} break;
			case 5: { // random actors from the pool change kind
				setSpriteFrameIfChanged(nextEntryRef, 4);
				if (stateValueTransition) {
					int count = randomRange(bonusPower, bonusRange);
					for (int i = count; i --> 0;) {
						Actor actor; if ((actor = Actor.actorPool[randomInt(Actor.poolCursor)]) == null) continue;
						actor.prevKind = actor.kind;
						actor.kind = nthSetBitIndex(laneMask, randomInt(laneIndex) + 1);
						actor.setDelay(i << 2);
					}
				}
				if (waitTicks-- < 0) gameState = savedState;
			} break;
			case 6: { // actors of the target lane change kind
				setSpriteFrameIfChanged(nextEntryRef, 4);
				if (stateValueTransition) {
					int lane = targetLane;
					GroupSlot slot = clusters[lane];
					int count = randomRange(2, slot.size);
					for (int i = 0; i < count; ++i) {
						Actor actor; if ((actor = slot.members[i]) == null) continue;
						actor.prevKind = actor.kind;
						actor.kind = nthSetBitIndex(laneMask, randomInt(laneIndex) + 1);
						actor.setDelay(i << 2);
					}
				}
				if (waitTicks-- < 0) gameState = savedState;
			} break;
			case 7: {
				setSpriteFrameIfChanged(nextEntryRef, 5);
				if (stateValueTransition)
					pushKey(44);
				if (waitTicks-- < 0) gameState = savedState;
			} break;
		}
		setSpritePosition(nextEntryRef, cursorX, cursorY2);

        // lane spawning and blocker collisions
        if (!paused2 && gameState != 9) {

            for (int i = 0; i < laneCount; ++i) {

                // A cooldown of 0 means the lane is waiting. It is rearmed to spawnDelay only once
                // the lane's cluster is inactive, and the spawn fires when the count reaches 0
                // again.
                if (laneCooldown[i] == 0) {
                    if (!clusters[i].active)
                        laneCooldown[i] = spawnDelay;
                }
                else if (laneCooldown[i] > 0) {
                    --laneCooldown[i];
                    if (laneCooldown[i] == 0)
                        spawnFromTable(i);
                }

                if (blockers[i] != null && blockers[i].spriteType == 5
                        && (blockers[i].spriteFlags & 8) == 0 && gameState != 8) {

                    short blockerTop = blockers[i].top;
                    int blockerBottom = blockerTop + blockers[i].height;

                    int cursorTop    = cursorY2 - hitRangeY;
                    int cursorBottom = cursorY2 + hitRangeY;

                    // Only a blocker edge lying strictly inside the cursor box counts. A blocker
                    // that fully encloses the box on an axis does not collide on that axis.
                    if ((blockerTop > cursorTop && blockerTop < cursorBottom)
                        || (blockerBottom > cursorTop && blockerBottom < cursorBottom)) {

                        short blockerLeft = blockers[i].left;
                        int blockerRight = blockerLeft + blockers[i].width;

                        int cursorLeft  = cursorX - hitRangeX;
                        int cursorRight = cursorX + hitRangeX;

                        if ((blockerLeft > cursorLeft && blockerLeft < cursorRight)
                            || (blockerRight > cursorLeft && blockerRight < cursorRight)) {

                            blockers[i] = null;

                            pauseTicks = pauseTicksByTier[bonusTier];

                            prevGameState = gameState;
                            gameState = 8;
                        }
                    }
                }
            }
        }

    }

    private static void applyDamage(int pushY) {
		bonusBarValue -= pushY;
		// Thresholds are tested in ascending index order and the last match wins. Example: with
		// tierThresholds {100, 60, 30}, a bar at 50 matches indexes 0 and 1, so the tier becomes
		// 1.
		for (int i = 0; i < 3; ++i) if (bonusBarValue <= tierThresholds[i]) bonusTier = i;
		pauseTicks = pauseTicksByTier[bonusTier];
		// A hit taken during a blocker pause that itself interrupted a hit-pause keeps the earlier
		// returnState, so the chain unwinds to the state that was active before either pause.
		if (gameState != 8 || prevGameState != 2) returnState = (gameState == 8 ? prevGameState : gameState);
		gameState = 2;
		wasFast = isFast; isFast = false; isTransitioning = true;
	}

    /** Handles an actor that overlaps the cursor's hit box. */
	public static final void tryCapture(Actor unit) {
		if (gameState == 9)
			return;
		int hitSize = hitboxSize;
		int hitHalf = hitSize >> 1;
		// A capture also requires the cursor's lower hit edge to be below y 25.
		if (unit.overlaps(cursorX - hitHalf, cursorY2 - hitHalf, hitSize, hitSize)
			&& cursorY2 + hitRangeY > 25) {
			// A capture counts while the stage is not fast and no blocker pause is running, and
			// always during a hit-pause. Any other overlap costs retreatCost from the bonus bar,
			// or triggers a blocker pause when that cost is 0.
			boolean correctHit = (!isFast && gameState != 8) || gameState == 2;
			if (correctHit) {
				byte effectType = nextEntryRef.spriteType;
				if (effectType == 7) {
					effectType = 0; isCollecting = true;
					pauseTicks = pauseTicksByTier[bonusTier];
				}
				setSpriteFrame(nextEntryRef, 6, 1);
				setSpriteOffset(nextEntryRef, effectType, 2);
				unit.lane = -2;
				unit.speedX >>= 1;
	            unit.speedY = 0;
	            unit.flags |= 0x100000;
			} else {
				if (retreatCost > 0) applyDamage(retreatCost);
				else {
					pauseTicks = pauseTicksByTier[bonusTier];
					prevGameState = gameState;
					gameState = 8;
				}
				Actor.releaseActor(unit, 0, false);
			}
		}
	}

    /** Frees the actor's lane slot and charges costPerTick from the credits. */
    public static final void onUnitKilled(Actor actor) {
    	dropSlot(actor.lane);
    	creditCount -= costPerTick;
    }

	/** Autospawns the next spawn-pattern group onto a lane of the level table. */
	private static void spawnFromTable(int lane) {
		// This cycles through the spawn patterns. It starts from -1 after loading, so the first
		// spawn uses pattern 0. A spawnTypeCount of 0 throws ArithmeticException.
		nextSpawnIndex = (nextSpawnIndex + 1) % spawnTypeCount;
		int x = laneX[lane];
		int y = laneY[lane];
		// Lane coordinates are shifted into 16.16 fixed point for the group leader.
		spawnGroup(nextSpawnIndex, lane, x << 16, y << 16);
	}

	private static void advanceStage() {
		int pt = bonusTier;
		// The first call starts from point 0. Later calls begin at the previous target, so the
		// path chains point to point and wraps through stageCounts[bonusTier] entries, which must
		// be non-zero.
		fromPoint = (pathCursor == -1) ? 0 : toPoint;
		pathCursor++;
		pathCursor %= stageCounts[pt];
		toPoint = pointIndices[pt][pathCursor];
		gameState = 0;
		stageMode = stageModes[pt][pathCursor];
		stageType = stageTypeTable[pt][pathCursor];
		difficultyLevel = difficultyTable[pt][pathCursor];
        delayTicks = scale(delayTable[pt][pathCursor]);
        progressTicks = 0;
		durationTicks = scale(durationTable[pt][pathCursor]);
		hasTarget = false;
		// Only stage type 0 is a fast stage.
		isFast = stageType == 0;
	}

	/** 
	 * Reads the per-model tables and sets up the block row sprites.
	 */	
	private static void readModelTable(DataInputStream inputStream) {
		try {
			byte activeLines = inputStream.readByte();
			levelCount = inputStream.readInt();

			bitWidths = new byte[20];
			bitDivisors = new byte[20];
			modelFrame = new byte[20];
			modelAngle = new byte[20];
			levelBlob = new byte[20];
			modelOffsetY = new byte[20];
			bitTable = new int[20];
			modelFlags = new byte[20];
			boardBytes = new byte[20];
			modelWeight = new byte[20];
			modelHealth = new byte[20];
			dropBytes = new byte[20];
			bonusBytes = new byte[20];
			levelTiles = new byte[20][]; // count-prefixed
			levelNotes = new byte[20][6];
			levelFrames = new byte[20][4];

			for (int i = 0; i < levelCount; ++i) {
				bitWidths[i]  = inputStream.readByte();
				bitDivisors[i]  = inputStream.readByte();
				modelFrame[i] = inputStream.readByte();
				modelAngle[i] = inputStream.readByte();
				// The scaled value is cast to byte, so results outside -128..127 wrap around.
				levelBlob[i] = (byte)scale(inputStream.readInt());
				modelOffsetY[i] = (byte)scale(inputStream.readInt());
				bitTable[i] = inputStream.readInt();
				modelFlags[i] = inputStream.readByte();
				boardBytes[i] = inputStream.readByte();
				modelWeight[i] = inputStream.readByte();
				modelHealth[i]  = inputStream.readByte();
				dropBytes[i]  = inputStream.readByte();
				bonusBytes[i]  = inputStream.readByte();
				int listCount = inputStream.readInt();
				levelTiles[i] = new byte[listCount];
				for (int i2 = 0; i2 < listCount; ++i2) levelTiles[i][i2] = inputStream.readByte();
				levelFrames[i][0] = inputStream.readByte();
				levelFrames[i][1] = inputStream.readByte();
				levelFrames[i][2] = inputStream.readByte();
				levelFrames[i][3] = inputStream.readByte();
				levelNotes[i][0] = inputStream.readByte();
				levelNotes[i][1] = inputStream.readByte();
				levelNotes[i][2] = inputStream.readByte();
				levelNotes[i][3] = inputStream.readByte();
				levelNotes[i][4] = inputStream.readByte();
				levelNotes[i][5] = inputStream.readByte();
			}

			levelIdx = bitIndex = pendingRows = lastIndex = 0;
			
			createActor(42, 0, 0, 0, 8388864, 111, 17);
			for (int i = 1; i <= 5; ++i) {
				createActor(42, 0, i, 0, 8388864, 0, 0);
				createActor(42, 0, -i, 0, 8388864, 0, 0);
			}
			frameParity = 0;
			selectModel(0);
			for(int i=0;i<activeLines;++i)
				advanceBlocks();
			
			SpriteSheet template = getSprite(164);
			rowPattern = new int[11];
			generatePattern();

			blockSprites = new Sprite[11];
			rowStates = new byte[11];
			for (int i = 10; i >= 0; --i) { 
				blockSprites[i] = createSpriteSimple(template, 0, 150, 236, rowPattern[i], 2, 2, true);
				setSpriteFlag(blockSprites[i], false);
				rowStates[i] = (byte) 0;
			}
			baseRow = 13;
			// Integer division: with a divisor of 3, the delay is 11/3 + 1 = 4. A divisor of 0
			// throws, and the exception is swallowed.
			cursorDelay = (11 / bitDivisors[bitIndex]) + 1;
			activeRows = -cursorDelay;

			// temporary buffers used while building the icon image
			menuIndex2 = 3;
			buffer     = Image.createImage(240, 6 * 3);
			iconPixels = new int[4320];
			icons[5] = createIconImage(0xf0c, 1, 0);

			buffer = null; iconPixels = null;
		}
		catch (Exception localException) {}
	}

	private static int findThresholdIndex(int dim, int value) {
		byte[] profile = (dim == 0) ? levelFrames[bitIndex] : levelNotes[bitIndex];
		int length = profile.length;
		int i = length >> 1;
		// This walks from the middle of the sorted profile toward the value. It returns i when the
		// value lies strictly between profile[i-1] and profile[i] or equals profile[i]. A value at
		// or below profile[0], or past the end, returns 0.
		while (i != 0 && i != length) {
			if (value < profile[i]) {
				if (value > profile[i - 1]) return i;
				--i;
			}
			else if (value == profile[i]) return i;
			else ++i;
		}
		return 0;
    }
}
