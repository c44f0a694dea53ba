import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game, input and rendering state lives in static fields, so there is one game per process and
 * every static field is shared by any instance of this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Starts false at class load. Anything that must run only once per process should check and
     * set this flag.
     */
    public static boolean igpInitialized = false;
    /**
     * Starts false until something sets it. As a static, it is shared with every thread that reads
     * it, including gameThread.
     */
    public static boolean igpActive = false;
    public static GloftBUBA midlet;
    public static GameCanvas instance;
    /**
     * Static, so at most one thread is held here. Starting a second one overwrites the reference
     * to the first.
     */
    public static Thread gameThread;
    public static Graphics graphics;
    /**
     * Starts true, so the first frame is drawn even before any state has asked for a repaint.
     */
    public static boolean suspended = true;
    public static int frameCount;
    public static int frameDelta;
    /**
     * Kept as a long because millisecond clock values do not fit in an int. Differences taken from
     * it can be narrowed into frameDelta.
     */
    public static long lastFrameTime;
    public static int randomSeed;
    public static int stateIndex;
    /**
     * Allocated elsewhere. Until then it is null, so any lookup before setup throws.
     */
    public static int[] stateStack;
    public static int[] savedStateParams;
    public static int stateTimer;
    public static int stateParam;
    /**
     * Not allocated here. It stays null until resource loading assigns it, and each of its three
     * levels may have a different length.
     */
    public static byte[][][] textCache;
    public static byte[][][] resourceCache;
    /**
     * Paired with resourceEntries. Both are null until loading fills them, and any offset taken
     * from the table must stay below this buffer's length.
     */
    public static byte[] resourceFiles;
    public static int[] resourceEntries;
    /**
     * Three slots, all null after construction. Each needs a loaded Sprite before the font that
     * uses that slot is drawn.
     */
    public static Sprite[] fonts = new Sprite[3];
    // input buffers (keys)
    public static int prevKeysPressed;
    public static int prevKeysHeld;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static boolean softKeysDirty;
    /**
     * A byte holds -128 to 127. Anything used as an array index must stay non-negative.
     */
    public static byte softKeyPalette;
    public static byte[] leftSoftKeyLabel;
    public static byte[] rightSoftKeyLabel;
    public static int language;
    public static Sprite overlaySprite;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int cachedImageKey;
    public static boolean needsRedraw;
    public static int frameDrawMode;
    public static int drawMode;
    public static int worldIndex;
    public static int levelIndex;
    public static int stageType;
    public static int stageFlags;
    public static int stageResourceId;
    public static int stepsDone;
    public static int stepsNeeded;
    public static boolean roundOver;
    public static boolean roundWon;
    public static int roundTime;
    public static int framesSincePop;
    public static int framesSinceDrop;
    public static Sprite backdropPartSprite;
    public static int loadCount;
    public static int playMode;
    public static boolean limitLineVisible;
    public static boolean shakeActive;
    public static boolean hideNotified;
    public static int groupsDropped;
    public static int bubblesDropped;
    public static int groupsCleared;
    public static int goalTotal;
    public static int goalCounter;
    public static int leftSoftKeyTextId;
    public static int rightSoftKeyTextId;
    public static Sprite focusSprite;
    public static int extraRedraws;
    public static String message;
    /**
     * A value of 0 means no message is pending. Timed messages count down toward it.
     */
    public static int resumeCount = 0;
    /**
     * Starts as an empty string rather than null, so length checks and drawing work before any
     * message is set.
     */
    public static String visibilityLog = "";
    public static int[] sinTable;
    public static byte[] atanTable;
    public static boolean solidFill;
    public static int fillColor;
    /**
     * Fixed scratch space of 2048 bytes. Text assembled into it must fit, or writing past index
     * 2047 throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] readBuffer = new byte[2048];
    /**
     * Room for 20 break positions, so wrapping is limited to at most 20 recorded breaks per text
     * block.
     */
    public static int[] eventQueue = new int[20];
    public static int eventCount;
    public static int spriteCount;
    /**
     * Fixed pool of 60 slots, so eventCount and spriteCount must never exceed 60. Unused
     * slots stay null.
     */
    public static SpriteInstance[] sprites = new SpriteInstance[60];
    /**
     * Four ints per viewport rectangle, filled in by layout code.
     */
    public static int[] bounds = new int[4];
    public static int bandSpan;
    public static int bandQuarterY;
    public static int bandHalfY;
    public static int bandThreeQuarterY;
    public static int bandHighY;
    public static int topLineY;
    public static Sprite clusterSprite;
    public static int totalMembers;
    public static int clusterPalette;
    public static int linkSerial;
    public static int progressRange;
    public static int progressPos;
    public static int memberBaseline;
    /**
     * Five zone slots. linkMatrix below is 5 by 5, one row and one column per zone, so activeSlot
     * must stay at 5 or less.
     */
    public static GroupSlot[] clusters = new GroupSlot[5];
    /**
     * Entry [a][b] pairs zone a with zone b. It is a byte table, so each entry can hold only -128
     * to 127.
     */
    public static byte[][] linkMatrix = new byte[5][5];
    public static int activeSlot;
    /**
     * The particle arrays from here to triggerOrder are parallel, 50 entries each. Index i
     * describes the same particle in every array, so triggerCount and previousFlags must not
     * exceed 50.
     */
    // Trigger table: action to post, flags (bit 0 = fire once), required set/clear condition bits,
    // required rising/falling condition bits, and the processing order.
    public static int[] triggerActions = new int[50];
    public static int[] triggerFlags = new int[50];
    public static int[] triggerRequireSet = new int[50];
    public static int[] triggerRequireClear = new int[50];
    public static int[] triggerRising = new int[50];
    public static int[] triggerFalling = new int[50];
    public static int[] triggerOrder = new int[50];
    public static int triggerCount;
    public static int conditionFlags;
    public static int risingFlags;
    public static int fallingFlags;
    public static int previousFlags;
    public static short[] bitTileTable;
    public static int launcherX;
    public static int launcherY;
    public static int launcherSteadyY;
    public static int aimAngle;
    public static int drawnAimAngle;
    public static int aimLimit;
    public static int aimSpeed;
    public static int shotSpeed;
    public static int shotCount;
    public static int fireState;
    public static int savedFireState;
    public static int pendingColor;
    public static int pendingNextColor;
    public static int currentColor;
    public static int nextColor;
    public static Sprite launcherSheet;
    public static int aimFrameCount;
    public static SpriteInstance launcher;
    public static SpriteInstance currentBubble;
    public static SpriteInstance nextBubble;
    public static int swapTimer;
    public static int aimTime;
    public static int weightedChance;
    public static int weightedChanceBase;
    public static int weightedChanceStep;
    /**
     * The 21 trajectory points are stored as bytes, so each coordinate must fit in -128 to 127 and
     * is likely an offset rather than an absolute screen position. fireDelay must not
     * exceed 21.
     */
    public static byte[] colorWeights = new byte[21];
    public static byte[] colorWeightsCopy = new byte[21];
    public static int fireDelay;
    public static int limitLineY;
    public static int clickStreak;
    public static int hintTimer;
    public static short[] colorEventKeys;
    public static short[] colorEventValues;
    public static boolean fireBlocked;
    public static int aimTarget;
    public static int guideAngle;
    public static Sprite guideSprite;
    public static int guideFrame;
    public static boolean guideVisible;
    public static int guideMode;
    public static int guideTick;
    /**
     * Ten enemy slots, so aimTarget must stay at 10 or less.
     */
    public static SpriteInstance[] guideDots = new SpriteInstance[10];
    public static Sprite shooterSheet;
    public static SpriteInstance shooter;
    public static int shooterFrame;
    public static int shooterPalette;
    public static boolean shooterAltRes;
    public static int shooterX;
    public static int shooterY;
    public static Sprite helperSheet;
    public static SpriteInstance helper;
    public static int helperMood;
    public static int helperPalette;
    public static boolean helperAltRes;
    public static int helperX;
    public static int helperY;
    public static Sprite gaugeSheet;
    public static SpriteInstance gauge;
    public static int gaugePalette;
    public static int gaugeX;
    public static int gaugeY;
    public static Sprite frameSheet;
    public static SpriteInstance frameSprite;
    public static int framePalette;
    public static int frameX;
    public static int frameY;
    /**
     * Evaluated once, at class initialization, in declaration order. scale() therefore runs before
     * any field declared below this line has its initializer applied, and before the static block.
     */
    public static final int ELAPSED_LIMIT = msToFrames(6000);
    /**
     * spriteCacheIds is parallel to spriteCache, with 100 slots each. textLineEnds has 170
     * entries, so it holds a different count from the sprite table.
     */
    public static Sprite[] spriteCache = new Sprite[100];
    public static int[] spriteCacheIds = new int[100];
    public static short[] textLineEnds = new short[170];
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int drawnProgress;
    public static long lastArrowDragTime = 0L;
    /**
     * Each layer array is indexed [layer][tile] with 2 layers and 15 tiles. listVisibleRows is a
     * byte per layer and must stay within 0 to 15.
     */
    public static short[][] listRowTextIds = new short[2][15];
    public static short[][] listRowParams = new short[2][15];
    public static short[][] listRowKeys = new short[2][15];
    public static boolean[][] listRowDirty = new boolean[2][15];
    public static short[][] listRowOptionTypes = new short[2][15];
    public static short[][] listRowOptionIndex = new short[2][15];
    public static byte[][] listRowOptionCounts = new byte[2][15];
    /**
     * Only the outer two levels are allocated. Every inner path array starts null until it is
     * assigned.
     */
    public static short[][][] listRowOptionKeys = new short[2][15][];
    public static short[][][] listRowOptionTexts = new short[2][15][];
    /**
     * The per-layer arrays from here to listTextAnchors are parallel, two entries each, and indexed by
     * the same layer number as the tile tables above.
     */
    public static Image[] listBackgrounds = new Image[2];
    public static int[] listBackgroundColors = new int[2];
    public static byte[] listOptionAnchors = new byte[2];
    public static short[] listOptionX = new short[2];
    public static int[] listRowCounts = new int[2];
    public static boolean[] listWraps = new boolean[2];
    public static short[] listOriginX = new short[2];
    public static short[] listTopY = new short[2];
    public static byte[] listVisibleRows = new byte[2];
    public static byte[] listRowHeight = new byte[2];
    public static byte[] listTextAnchors = new byte[2];
    /**
     * The side* arrays hold two entries, one per side, and are indexed by side number 0 or 1.
     */
    public static Sprite[] listArrowSprites = new Sprite[2];
    public static SpriteInstance[] listUpArrows = new SpriteInstance[2];
    public static SpriteInstance[] listDownArrows = new SpriteInstance[2];
    public static int[] listUpArrowFrames = new int[2];
    public static int[] listDownArrowFrames = new int[2];
    public static int[] listFontIndexes = new int[2];
    public static byte[] listNormalPalettes = new byte[2];
    public static byte[] listSelectedPalettes = new byte[2];
    public static byte[] listAltNormalPalettes = new byte[2];
    public static byte[] listAltSelectedPalettes = new byte[2];
    public static int[] listTitleTextIds = new int[2];
    public static int[] listItemDrawY = new int[2];
    public static int[] listItemWidths = new int[2];
    public static short[] listIndexX = new short[2];
    public static short[] listIndexY = new short[2];
    public static byte[] listHeaderFlags = new byte[2];
    public static int[] listSelection = new int[2];
    public static int[] listScrollTop = new int[2];
    public static int[] listScrollRows = new int[2];
    public static Sprite[] listMarkerSprites = new Sprite[2];
    public static byte[] listMarkerSelectedFrames = new byte[2];
    public static byte[] listMarkerNormalFrames = new byte[2];
    /**
     * -1 means no side is selected. Using it as an index into the two-entry side arrays throws, so
     * check for it first.
     */
    // Row id that loadList skips while reading rows; -1 for none.
    public static int listSkipRowId = -1;
    public static boolean hideListSelection;
    public static boolean[] listScrolled = new boolean[2];
    public static int listUpArrowX;
    public static int listUpArrowY;
    public static int listDownArrowX;
    public static int listDownArrowY;
    public static int listArrowWidth;
    public static int listArrowHeight;
    /**
     * Holds four results, so at most four rounds are recorded.
     */
    public static int[] listArrowBounds = new int[4];
    public static int activeSlotCount;
    /**
     * The decor* arrays are parallel, nine entries each, so activeSlotCount must not exceed 9.
     */
    public static short[] slotIds = new short[9];
    public static Image[] slotImages = new Image[9];
    public static byte[] slotLayers = new byte[9];
    public static short[] slotEnterDx = new short[9];
    public static short[] slotEnterDy = new short[9];
    public static short[] slotEnterTime = new short[9];
    public static byte[] slotEnterState = new byte[9];
    public static short[] slotBaseX = new short[9];
    public static short[] slotBaseY = new short[9];
    public static short[] slotHoldTime = new short[9];
    public static byte[] slotHoldState = new byte[9];
    public static short[] slotLeaveDx = new short[9];
    public static short[] slotLeaveDy = new short[9];
    public static short[] slotLeaveTime = new short[9];
    public static byte[] slotLeaveState = new byte[9];
    public static short[] slotDrawX = new short[9];
    public static short[] slotDrawY = new short[9];
    public static short[] slotDrawW = new short[9];
    public static short[] slotDrawH = new short[9];
    public static short[] slotPrevX = new short[9];
    public static short[] slotPrevY = new short[9];
    public static short[] slotPrevW = new short[9];
    public static short[] slotPrevH = new short[9];
    public static byte[] slotPhase = new byte[9];
    public static byte[] slotVisibility = new byte[9];
    public static short[] slotTimer = new short[9];
    public static short[] slotCurX = new short[9];
    public static short[] slotCurY = new short[9];
    public static boolean[] slotSkipFirst = new boolean[9];
    public static boolean[] slotDirty = new boolean[9];
    public static boolean[] slotDone = new boolean[9];
    public static boolean[] slotExpired = new boolean[9];
    public static int[] slotDoneKey = new int[9];
    public static boolean hudDirty;
    public static boolean timedMode;
    /**
     * Eight entries, so hudProgress must stay below 8 while a sequence is being matched.
     */
    public static byte[] scoreDigits = new byte[8];
    public static byte[] timeDigits = new byte[5];
    public static byte[] stageDigits = new byte[2];
    public static byte[] countDigits = new byte[2];
    public static int hudProgress;
    public static byte[] infoText = new byte[8]; // two label bytes, a space, then the stage and level digits
    public static int shownScore;
    public static int shownTime;
    public static Graphics hudGraphics;
    public static boolean soundPending;
    public static short[] musicTrackIds;
    /**
     * True only until the first frame is handled. Code that must run on the very first frame
     * should check and then clear it.
     */
    public static boolean vibrateOn = true;
    /**
     * Six entries, so at most six digits can be shown at once.
     */
    public static byte[] secretCode = new byte[6];
    public static int secretLength;
    public static int codeRecordCount;
    /**
     * codeKeys and codeTextIds are parallel, 30 entries each, so codeProgress must not exceed 30.
     */
    public static short[] codeKeys = new short[30];
    public static short[] codeTextIds = new short[30];
    public static int codeProgress;
    public static int codeIndex;
    public static int score;
    public static int levelScore;
    public static short[] comboThresholds;
    public static int campaignScore;
    public static int campaignTime;
    public static int campaignGroupsCleared;
    public static int campaignGroupsDropped;
    public static int campaignBubblesDropped;
    public static int arcadeBestScore;
    public static int arcadeBestLevel;
    public static int arcadeTime;
    public static int arcadeGroupsCleared;
    public static int arcadeGroupsDropped;
    public static byte attempts;
    public static byte paletteChoiceA;
    public static byte paletteChoiceB;
    public static byte paletteChoiceC;
    public static long stageClearBits;
    public static byte saveFlags;
    public static short saveCombo;
    /**
     * Eleven lap slots as longs to hold clock values. unlockMask must stay below 11.
     */
    public static long[] levelMedals = new long[11];
    public static int unlockMask;
    /**
     * 256 entries, so any index formed from an unsigned byte value from 0 to 255 fits. formatBuffer
     * is parallel to it.
     */
    public static byte[] identityMap = new byte[256];
    public static byte[] formatBuffer = new byte[256];
    public static short[] worldItemIds = new short[11];
    public static short[] worldItemCosts = new short[11];
    /**
     * Indexed [path][point], with 11 paths of 15 points each. lastPlayedWorld must stay at 11 or less.
     */
    public static short[][] stageResourceIds = new short[11][15];
    public static short[][] stageGoalTextIds = new short[11][15];
    public static short[][] stageIconFrames = new short[11][15];
    public static int lastPlayedWorld;
    public static int lastPlayedStage;
    public static byte[] scriptedTiles = new byte[20];
    public static int scriptedRemaining;
    public static int scriptedLength;
    public static int scriptedRepeats;
    public static int[] stageParams = new int[10];
    public static int clearBonus;
    public static int goldTimeLimit;
    public static int goldBonus;
    public static int silverTimeLimit;
    public static int retryCount;
    public static int retryHintId;
    public static int retryHintSpriteId;
    public static int retryHintFrame;
    public static byte retryHintPalette;
    public static byte retryHintVariants;
    public static int bgSpriteId;
    public static int bgFrame;
    public static int bgPalette;
    public static int fgSpriteId;
    public static int fgFrame;
    public static int fgPalette;
    public static int drawnBgSpriteId;
    public static int drawnBgFrame;
    public static int drawnBgPalette;
    public static int drawnFgSpriteId;
    public static int drawnFgFrame;
    public static int drawnFgPalette;
    public static int marginLeft;
    public static int marginRight;
    public static short[] iconSourceIds;
    public static Image iconBuffer;
    public static int[] iconPixels;
    public static boolean iconsLoaded;
    public static Image[] icons = new Image[18];
    public static Sprite carrierSprite;
    public static SpriteInstance carrier;
    public static SpriteInstance carrierCargo;
    public static int carrierState;
    public static int carrierStepsLeft;
    public static int carrierDuration;
    public static int carrierX;
    public static int carrierY;
    public static int carrierStartX;
    public static int carrierStartY;
    public static int carrierEndX;
    public static int carrierEndY;
    public static Actor carrierTarget;
    public static int carrierTargetSlot; // attach slot on the focused entity
    public static int carrierUnitKind;
    public static boolean carrierFlipped;
    public static int pendingCarriers;
    public static Sprite walkerSprite;
    public static SpriteInstance walker;
    public static int pathPointCount;
    public static int walkerState;
    public static int walkerPrevState;
    public static int walkerX;
    public static int walkerY;
    public static int walkerHitSize;
    public static int segmentMode;
    public static int targetLane;
    public static int specialChance;
    public static int segmentType;
    public static int walkerHealth;
    public static int healthTier;
    public static int pathCursor;
    public static int segmentDelay;
    public static int segmentProgress;
    public static int segmentDuration;
    public static int fromPoint;
    public static int toPoint;
    public static boolean hasTarget;
    public static int creditPercent;
    public static int hitPauseTicks;
    public static int waitTicks;
    public static int returnState; // walkerState to resume after a hit-pause
    public static int savedState; // walkerState to return to after a modal state
    public static int blockerPauseReturnState;
    public static int[] pathPointX = new int[16];
    public static int[] pathPointY = new int[16];
    public static int[] segmentCounts = new int[3];
    /**
     * The chain arrays are indexed [chain][ball], with 3 chains of 12 entries each.
     */
    public static byte[][] segmentTargets = new byte[3][12];
    public static short[][] segmentDelays = new short[3][12];
    public static short[][] segmentDurations = new short[3][12];
    public static byte[][] segmentModes = new byte[3][12];
    public static byte[][] segmentTypes = new byte[3][12];
    public static byte[][] segmentChances = new byte[3][12];
    public static int[] hitPauseByTier = new int[3];
    public static int[] healthTierThresholds = new int[3];
    public static int retreatCost;
    public static int costPerTick;
    public static int spawnDelay;
    public static int laneCount;
    public static int[] laneX = new int[3];
    public static int[] laneY = new int[3];
    public static int[] laneCooldown = new int[3];
    public static int nextSpawnIndex; // autospawn pattern round-robin cursor
    public static int spawnPatternCount;
    public static int[] patternSizes = new int[7];
    /**
     * The row arrays are indexed [row][cell], with 7 rows of 20 cells. nextSpawnIndex must stay at 7 or
     * less.
     */
    public static byte[][] patternOffsetX = new byte[7][20];
    public static byte[][] patternOffsetY = new byte[7][20];
    public static byte[][] patternKinds = new byte[7][20];
    public static short[][] patternFlags = new short[7][20];
    public static int patternKindMask; // actor lanes the pattern ever spawns
    public static int patternKindCount;
    public static int groupSizeMin;
    public static int groupSizeMax;
    public static int modeHeaderIcon;
    public static int walkerSpriteId;
    public static int walkerVariant;
    public static boolean isFast;
    public static boolean wasFast; // isFast value saved across a hit-pause
    public static boolean isCollecting;
    public static SpriteInstance[] blockers = new SpriteInstance[3];
    public static int hitRangeX;
    public static int hitRangeY;
    public static int arcadeLevelCount;
    public static byte[] arcadeColorCounts;
    public static byte[] arcadeShotsPerRow;
    public static byte[] arcadeKeepMax;
    public static byte[] arcadeRowGoals;
    public static byte[] arcadeLevelBlob;
    public static byte[] arcadeOffsetY;
    public static int[] arcadeSpecialMask;
    public static byte[] arcadeDropStart;
    public static byte[] arcadeDropReset;
    public static byte[] arcadeDropStep;
    public static byte[] arcadeRandomChance;
    public static byte[] arcadeChanceBase;
    public static byte[] arcadeChanceStep;
    public static byte[][] arcadeTileLists;
    public static byte[][] arcadeTripleThresholds;
    public static byte[][] arcadePairThresholds;
    public static int rowParity;
    public static int arcadeRowsDone;
    public static int pendingRows;
    public static int arcadeLevel;
    public static int arcadeLevelCounter;
    public static int specialDropChance;
    public static int[] rowPattern;
    public static SpriteInstance[] rowPreviewSprites;
    public static int rowPreviewBaseX;
    public static int rowPreviewPerShot;
    public static int rowPreviewCount;
    public static short[] rowPreviewPath;
    public static byte[] rowPreviewStep;
    public static boolean rowInsertStarted;
    public static int rowWarnTimer;
    public static int pressY;
    public static int pressStep;
    public static int lastPressY;
    public static int pressClusterIndex;
    public static boolean pressLandPending;
    public static int shakeTimer;
    public static int shakeAmount;
    public static Sprite pressSprite;
    public static Sprite pressBackSprite;
    public static SpriteInstance pressObject;
    /**
     * Computed once at class initialization, like SCALE_LARGE. It is set after every field
     * declared above it.
     */
    public static final int TUTORIAL_STEP_DELAY = msToFrames(500);
    public static int tutorialPhase;
    public static int tutorialLesson;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static boolean tutorialHit;
    public static boolean nudgedLeft;
    public static boolean nudgedRight;
    public static int[] stepStartMsgIds = new int[6];
    public static int[] stepStartMsgSpriteIds = new int[6];
    public static int[] stepStartMsgFrames = new int[6];
    public static byte[] stepStartMsgPalettes = new byte[6];
    public static int[] stepWinMsgIds = new int[6];
    public static int[] stepWinMsgSpriteIds = new int[6];
    public static int[] stepWinMsgFrames = new int[6];
    public static byte[] stepWinMsgPalettes = new byte[6];
    public static int[] stepSkipMsgIds = new int[6];
    public static int[] stepSkipMsgSpriteIds = new int[6];
    public static int[] stepSkipMsgFrames = new int[6];
    public static byte[] stepSkipMsgPalettes = new byte[6];
    public static short[] lessonStageIds;
    public static int savedGroupsDropped;
    public static int overlayX;
    public static int overlayY;
    public static int overlayDrawX;
    public static int overlayDrawY;
    public static Sprite overlay;
    public static int overlayFrame;
    public static boolean overlayRising;
    public static boolean overlaySliding;
    public static boolean overlayBonusShown;
    public static SpriteInstance overlayObject;
    public static SpriteInstance[] flyerSprites = new SpriteInstance[4];
    public static SpriteInstance[] flyerCargoSprites = new SpriteInstance[4];
    public static int[] flyerX = new int[4];
    public static int[] flyerY = new int[4];
    public static byte[] flyerPath = new byte[4];
    public static byte[] flyerPathStep = new byte[4];
    public static int[] flyerStepTick = new int[4];
    public static boolean[] flyerFacingRight = new boolean[4];
    public static byte[] flyerCargo = new byte[4];
    public static byte[] flyerPathLengths = new byte[16];
    /**
     * Indexed [group][member], with 16 groups of 12 members. flyerPathLengths has one byte per group.
     */
    public static byte[][] flyerPathPoints = new byte[16][12];
    public static byte[][] flyerPathTicks = new byte[16][12];
    public static byte[] flyerSchedule = new byte[48];
    public static int flyerCount;
    public static int flyerPathCount;
    public static int flyerScheduleLength;
    public static int flyerScheduleCursor;
    public static int trackScrollSpeed;
    public static int trackSpacing;
    public static int trackHalfSpan;
    public static int panDelayMin;
    public static int panDelayMax;
    public static int panDelayTimer;
    public static int[] trackPositions = new int[7];
    public static int[] trackSpeeds = new int[7];
    public static int itemScheduleCount;
    public static int spawnIndex;
    public static int lastSpawnTime;
    /**
     * The popup* arrays are parallel, 20 entries each. browserCount and browserBackState must not exceed
     * 20.
     */
    public static byte[] spawnTypes = new byte[20];
    public static short[] spawnTimes = new short[20];
    public static short[] spawnX = new short[20];
    public static byte[] spawnSpeeds = new byte[20];
    public static int browserCount;
    public static int browserIndex;
    public static int browserCapacity;
    public static int browserBackState;
    public static boolean browserSingleTitle;
    public static short[] browserTitleIds;
    public static short[] browserNameIds;
    public static short[] browserDescIds;
    public static short[] browserSpriteIds;
    public static byte[] browserFrames;
    public static byte[] browserPalettes;
    public static Sprite browserWidget;
    public static int browserWidgetId;
    /**
     * A one-byte sequence used where a separator is written into byte text.
     */
    public static byte[] slashText = {47};
    /**
     * Two bytes of scratch space for number text. It starts zeroed and is overwritten before use.
     */
    public static byte[] numberText = {0, 0};
    public static boolean bootLoadDone;
    public static int bootLoadStep;
    public static byte[] bannerText;
    public static short[] loadingTipIds;
    public static short loadingTipId;
    public static Sprite loadingSprite;
    public static boolean loadingRepaint;
    public static boolean promptVisible = false;
    public static SpriteInstance igpNewMarker;
    public static SpriteInstance gLiveNewMarker;
    public static Sprite menuPanel;
    public static int mainMenuCursor;
    public static int mainMenuScroll;
    public static int slotMenuCursor;
    public static Sprite avatarSpriteA;
    public static Sprite avatarSpriteB;
    public static Sprite avatarBoxes;
    public static boolean secondAvatar;
    public static boolean avatarConfirmed;
    public static boolean firstRunSetup;
    public static boolean avatarAnimPlaying;
    public static Sprite slotArrowSprite;
    public static int selectedSlot;
    public static int slotColorCount;
    /**
     * The igp arrays are parallel, with 3 entries each, one per listed game.
     */
    public static byte[][] slotLabels = new byte[3][6];
    public static int[] slotColors = new int[3];
    public static Sprite[] slotSprites = new Sprite[3];
    public static boolean[] slotUnlocked = new boolean[3];
    /**
     * The three x positions pair with the three widths in slotUnlockBase at the same index. Changing
     * the item count means changing both arrays and the other igp arrays.
     */
    public static int[] slotXs = {50, 120, 190};
    public static byte[] slotUnlockBase = {30, 46, 38};
    public static int pendingMenuAction;
    public static Sprite msgPreviewSprite;
    public static int msgScrollOffset;
    public static int msgScrollStep;
    public static int msgScrollLines;
    public static int msgTextId;
    public static int msgSpriteId;
    public static int msgSpriteFrame;
    public static byte msgSpritePalette;
    public static byte msgLayout;
    public static byte msgFormat;
    public static byte msgVariants;
    public static boolean msgSkip;
    public static boolean msgCanGoBack;
    public static boolean msgLeftByBack;
    public static boolean msgDirty;
    /**
     * Four touch areas, all zero until layout code sets them.
     */
    public static int[] msgUpArrowBox = {0, 0, 0, 0};
    public static int[] msgDownArrowBox = {0, 0, 0, 0};
    public static int stageIntroStep;
    public static int levelTitleTextId;
    public static byte[] levelTitleText;
    public static int introWaitTimer;
    public static int introMsgCount;
    public static int[] introMsgTextIds;
    public static int[] introMsgSpriteIds;
    public static int[] introMsgFrames;
    public static byte[] introMsgPalettes;
    public static byte[] introMsgLayouts;
    public static byte[] introMsgFormats;
    public static int introMsgIndex;
    public static boolean stageMsgsEnabled;
    public static int winMsgCount;
    public static short[] winMsgTextIds;
    public static short[] winMsgSpriteIds;
    public static byte[] winMsgFrames;
    public static byte[] winMsgPalettes;
    public static byte[] winMsgVariants;
    public static int loseMsgCount;
    public static short[] loseMsgTextIds;
    public static short[] loseMsgSpriteIds;
    public static byte[] loseMsgFrames;
    public static byte[] loseMsgPalettes;
    public static byte[] loseMsgVariants;
    public static int endMsgIndex;
    public static int endPhase;
    public static int earnedCup;
    public static int previousCup;
    public static short[] cupAnimTable;
    public static boolean cupAnimPlaying;
    public static int cupAnimStartFrame;
    public static int cupAnimPos;
    public static int cupAnimEnd;
    public static boolean exitRequested;
    public static boolean gameCompleted;
    public static boolean unlockAlreadyOwned;
    public static boolean finaleShown;
    public static int openTableBefore;
    public static byte[] dialogText;
    public static boolean dialogYes;
    public static boolean dialogDefaultYes;
    public static int dialogTextRows;
    public static int dialogYesState;
    public static int dialogNoState;
    public static int dialogPresetChoice;
    public static Sprite characterSprite;
    public static Sprite characterShadow;
    public static int characterId;
    public static int characterDescId;
    public static int characterNameId;
    public static int characterSheetId;
    public static int characterFrame;
    public static int characterPalette;
    public static int boardItemCount;
    public static int boardMaxItems;
    public static int iconFrame;
    public static byte[] assetBlob;
    public static boolean noticeClosed;
    public static int noticeTitleId;
    public static int noticeMessageId;
    public static int noticeTargetState;
    public static int noticeBackState;
    public static boolean noticeAnswered;
    public static int bottomDelta;
    public static Sprite boardSprite;
    public static SpriteInstance portal;
    public static int boardCursor;
    public static int boardReturnCursor;
    public static boolean boardCursorMoved;
    public static boolean boardRangeActive;
    public static byte[] portalLinks;
    public static Sprite warpSprite;
    public static int[] warpX;
    public static int[] warpY;
    public static int[] warpTargetX;
    public static int[] warpTargetY;
    public static int boardUnlockedEnd;
    public static int boardUnlockedStart;
    public static int animStep;
    public static Sprite fishSprite;
    public static int animTick;
    public static int badgeTotal;
    public static boolean newTableUnlocked;
    public static boolean firstCupEarned;
    public static int trophyFlashTimer;
    public static int cameraX3;
    public static int cameraY;
    public static int fishDirection;
    public static boolean badgesFinished;
    public static int timeBonus;
    public static boolean hasNext;
    public static boolean cupImproved;
    public static boolean hasContinue;
    public static int newUnlockTier;
    public static boolean continueChosen;
    public static int lastStage;
    public static boolean gameOver;
    public static boolean gameFinished;
    public static int endTimer;
    public static int endState;
    public static Sprite cupSprite;
    public static int resultRowsShown;
    public static int resultRowDelay;
    public static boolean resultSkip;
    public static int resultRowShift;
    public static short[] resultLabelIds;
    public static int[] resultCounts;
    public static int[] resultValues;
    public static byte[] resultRowFlags;
    public static byte[] resultTimeText;
    public static byte[] resultValueText;
    public static byte[] resultCountText;
    public static Sprite trophySprite;
    public static int trophyCount;
    public static Sprite sequenceSprite;
    public static SpriteInstance sequenceEntry;
    public static int countdown;
    // pointer state
    public static int tapX;
    public static int tapY;
    public static int releaseX;
    public static int releaseY;
    public static int dragX;
    public static int dragY;
    public static boolean tapPending;
    public static boolean dragPending;
    public static boolean releasePending;
    public static long pressTime;
    public static long releaseTime;
    public static int streamLength;

    private static final int SCALE_NUM = 240;
    private static final int SCALE_DEN = 1000;

    public GameCanvas()
    {
        setFullScreenMode(true);
        instance = this;
        stateStack = new int[16];
        savedStateParams = new int[16];
        stateIndex = -1;
        stateParam = 0;
        language = 0;
        try
        {
            String locale = System.getProperty("microedition.locale").toLowerCase();
            if(locale.startsWith("en"))
                language = 0;
            else
            if(locale.startsWith("fr"))
                language = 1;
            else
            if(locale.startsWith("de"))
                language = 3;
            else
            if(locale.startsWith("es"))
                language = 2;
            else
            if(locale.startsWith("it"))
                language = 4;
            else
            if(locale.startsWith("pt"))
                language = 5;
        }
        catch(Exception exception) { }
        // The locale detection above is overridden; language is always 0 here.
        language = 0;
        loadBlockTable();
        changeState(0);
    }

    public final synchronized void showNotify()
    {
        visibilityLog = visibilityLog + "s";
        midlet.startApp();
    }

    public final void hideNotify()
    {
        visibilityLog = visibilityLog + "h";
        midlet.pauseApp();
    }

    public final void run()
    {
        if(!igpInitialized)
        {
            Portal.init(midlet, instance, 240, 260);
            System.out.println("IGP init");
            igpInitialized = true;
        }
        if(Portal.isEnabled())
            System.out.println("Hello");
        else
            System.out.println("Goodbye");
        lastFrameTime = System.currentTimeMillis();
        while(gameThread != null)
        {
            Thread.yield();
            // Frames are throttled to at least 62 ms apart, about 16 per second, which matches the
            // 16 frames per second in msToFrames.
            if(suspended || System.currentTimeMillis() - lastFrameTime < 62L)
                continue;
            repaint();
            serviceRepaints();
        }
        // The loop ends once gameThread is cleared, and the application is then destroyed.
        midlet.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
        if(igpActive)
            Portal.paint(g);
        long now = System.currentTimeMillis();
        frameDelta = (int)(now - lastFrameTime);
        lastFrameTime = now;
        // Previous key masks are saved before the per-frame pressed and released bits are cleared.
        prevKeysPressed = keysPressed;
        prevKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
        // a very long frame means the application was interrupted
        if(frameDelta > 500)
        {
            midlet.pauseApp();
            midlet.startApp();
            resumeCount++;
        }
        // Graphics is cleared during update so that only the draw pass, which follows, has a
        // context.
        graphics = null;
        handleStateEvent(stateIndex, 2);
        graphics = g;
        handleStateEvent(stateIndex, 3);
        if(softKeysDirty)
            drawSoftKeys();
        frameCount++;
    }

    private static void drawSoftKeys()
    {
        // Soft keys are drawn in the bottom 10-pixel strip, y 250..259, of the 260-pixel-high
        // screen.
        graphics.setClip(0, 250, 240, 10);
        if(leftSoftKeyLabel != null)
        {
            fonts[0].palette = softKeyPalette;
            fonts[0].drawString(graphics, leftSoftKeyLabel, 0, 260, 36);
        }
        if(rightSoftKeyLabel != null)
        {
            fonts[0].palette = softKeyPalette;
            fonts[0].drawString(graphics, rightSoftKeyLabel, 240, 260, 40);
        }
        softKeysDirty = false;
    }

    // The high bit of a state entry marks a state that has already started updating.
    private static void changeState(int stateId)
    {
        if(stateIndex >= 0 && (stateStack[stateIndex] & 0x80000000) != 0)
        {
            stateStack[stateIndex] &= 0x7fffffff;
            handleStateEvent(stateIndex, 4);
        }
        // No bound check: the stack holds 16 entries, and pushing past that throws.
        stateStack[++stateIndex] = stateId;
        // The caller's stateParam is kept in the new entry's slot so popState can restore it.
        savedStateParams[stateIndex] = stateParam;
        handleStateEvent(stateIndex, 0);
    }

    private static void popState()
    {
        if((stateStack[stateIndex] & 0x80000000) != 0)
        {
            stateStack[stateIndex] &= 0x7fffffff;
            handleStateEvent(stateIndex, 4);
        }
        // Event 1 is sent while the entry is still on the stack, so the handler still sees its own
        // state.
        handleStateEvent(stateIndex, 1);
        stateStack[stateIndex--] = -1;
        // Restores the stateParam saved when this entry was pushed.
        stateParam = savedStateParams[stateIndex + 1];
    }

    /**
     * Pops the current state and, when flag is set, every state beneath it, then pushes the new
     * one.
     */
    private static void switchState(int stateId, boolean popAll)
    {
        if(stateIndex >= 0)
            popState();
        if(popAll)
            while(stateIndex >= 0)
                popState();
        changeState(stateId);
    }

    private static void replaceState(int stateId)
    {
        switchState(stateId, false);
    }

    public static final void handleStateEvent(int stackIndex, int event)
    {
        if(event == 0)
            needsRedraw = true;
        else
        if(event == 1)
            needsRedraw = true;
        else
        {
            // Drawing (event 3) is skipped until the state has run at least one update, so nothing
            // is painted before its first update.
            if(event == 3 && (stateStack[stateIndex] & 0x80000000) == 0)
                return;
            if(event == 5)
            {
                // Key state is kept when the first update is for state 8.
                if((0x7fffffff & stateStack[stateIndex]) != 8)
                    resetKeys();
            } else
            if(event == 2)
            {
                if(tapPending)
                    handleSoftKeys();
                // The first update of a state sets its started bit, resets stateTimer and sends
                // event 5 before the normal update.
                if((stateStack[stateIndex] & 0x80000000) == 0)
                {
                    stateStack[stateIndex] |= 0x80000000;
                    stateTimer = 0;
                    // Event 5 goes through this same method before the update continues below.
                    handleStateEvent(stackIndex, 5);
                }
                processFlags();
            }
        }
        invokeStateHandler(stackIndex, event);
        if(event == 2)
            stateTimer++;
        // Event 7 clears keys and forces two redraws: the current one plus one from extraRedraws.
        if(event == 7)
        {
            resetKeys();
            needsRedraw = true;
            extraRedraws = 1;
        }
        if(event == 3)
        {
            drawMessage();
            // A redraw request survives extraRedraws further frames before being cleared.
            if(extraRedraws == 0)
                needsRedraw = false;
            else
                extraRedraws--;
        }
        if(event == 1)
            System.gc();
    }

    private static void invokeStateHandler(int stackIndex, int event)
    {
        // A negative index, which is an empty stack, is treated as the bottom entry.
        if(stackIndex < 0)
            stackIndex = 0;
        // The high started bit is masked off so the state id selects the handler.
        switch(0x7fffffff & stateStack[stackIndex])
        {
        case 0:
            onMenuAction(event);
            return;

        case 1:
            onEnterState(event);
            return;

        case 2:
            onSplashEvent(event);
            return;

        case 3:
            onPromptEvent(event);
            return;

        case 4:
            onListEvent(event);
            return;

        case 5:
            handleLoading(event);
            return;

        case 6:
            handleStageIntro(stackIndex, event);
            return;

        case 7:
            handleRoundEnd(event);
            return;

        case 8:
            handleGame(stackIndex, event);
            return;

        case 9:
            handleMainMenu(event);
            return;

        case 10:
            handleOptionsMenu(event);
            return;

        case 11:
            handleLanguageMenu(event);
            return;

        case 13:
            handleTrainingMenu(event);
            return;

        case 14:
            handleStatistics(event);
            return;

        case 15:
            handleScores(event);
            return;

        case 16:
            handleExtrasMenu(stackIndex, event);
            return;

        case 17:
            handleCharacterChoice(event);
            return;

        case 18:
            handleSlotScreen(event);
            return;

        case 19:
            handlePauseMenu(stackIndex, event);
            return;

        case 20:
            handleScrollMenu(event);
            return;

        case 21:
            showIgpLoading(event);
            return;

        case 22:
            showLiveLoading(event);
            return;

        case 23:
            handleBackToMenu(event);
            return;

        case 24:
            handleCheatList(event);
            return;

        case 25:
            handleExitScreen(event);
            return;

        case 26:
            enterMode(stackIndex, event);
            return;

        case 27:
            handleConfirmDialog(stackIndex, event);
            return;

        case 28:
            handleResult(event);
            return;

        case 29:
            handleItemBrowser(event);
            return;

        case 30:
            handleNotice(stackIndex, event);
            return;

        case 32:
            handleEnding(event);
            return;

        case 33:
            handleStartGame(event);
            return;

        case 34:
            handleNextWorldBoard(stackIndex, event);
            return;

        case 35:
            handleCurrentWorldBoard(event);
            return;

        case 36:
            handleScoreTally(event);
            return;

        case 37:
            handleTableUnlock(event);
            return;

        case 38:
            handleFinale(stackIndex, event);
            return;

        case 39:
            handleCharacterBrowser(event);
            break;

        default:
            break;
        }
    }

    private static void loadTables()
    {
        DataInputStream in = openResource(102);
        sinTable = readIntArray(in);
        atanTable = readByteArray(in);
    }

    public static final int sin(int angle)
    {
        // Angles use 1024 units per full turn; the table holds one quarter wave of 256 entries and
        // the other three quarters are mirrored or negated from it.
        int j = angle & 0x3ff;
        if(j < 256)
            return sinTable[j];
        // Second quarter mirrors the first: j = 300 reads sinTable[255 - 44] = sinTable[211].
        if(j < 512)
            return sinTable[255 - (j & 0xff)];
        if(j < 768)
            return -sinTable[j & 0xff];
        else
            return -sinTable[255 - (j & 0xff)];
    }

    public static final int cos(int angle)
    {
        // A quarter turn is 256 units, so cos(a) equals sin(a + 256).
        return sin(angle + 256);
    }

    public static final int atan2(int y, int x)
    {
        // A zero x gives straight up or down: 256 for y >= 0, 768 for y < 0, in the same 1024-unit
        // circle as sin.
        if(x == 0)
            return y < 0 ? 768 : 256;
        if(x > 0)
        {
            if(y >= 0)
            {
                // The table is indexed by the smaller component over the larger, scaled to 0..255,
                // so the index never exceeds 255; y = 3, x = 6 reads atanTable[127].
                if(x >= y)
                {
                    return atanTable[255 * y / x];
                } else
                {
                    // When y exceeds x the ratio is inverted and the angle is taken from 256, the
                    // quarter-turn mark.
                    return 256 - atanTable[255 * x / y];
                }
            }
            // Negative y lies in the fourth quadrant, so results fall between 768 and 1024.
            int negY = -y;
            if(x >= negY)
            {
                return 1024 - atanTable[255 * negY / x];
            } else
            {
                return 768 + atanTable[255 * x / negY];
            }
        }
        // Negative x places the angle in the second or third quadrant, measured around 512.
        int negX = -x;
        if(y >= 0)
        {
            if(negX >= y)
            {
                return 512 - atanTable[255 * y / negX];
            } else
            {
                return 256 + atanTable[255 * negX / y];
            }
        }
        int negY = -y;
        if(negX >= negY)
        {
            return 512 + atanTable[255 * negY / negX];
        } else
        {
            return 768 - atanTable[255 * negX / negY];
        }
    }

    private static void processFlags()
    {
        if(consumeKey(14))
            changeState(24);
        checkCode();
        if(consumeKey(7))
            clearSaveState();
        if(consumeKey(8))
        {
            // Sets every stage to state 2: 11 stages for groups 0-9 and 15 for group 10.
            for(int i = 0; i < 11; i++)
            {
                int stageCount = 11;
                if(i == 10)
                    stageCount = 15;
                for(int j1 = 0; j1 < stageCount; j1++)
                    setNibble(i, j1, 2);

            }

            writeSave();
        }
        if(consumeKey(58))
        {
            for(int j = 0; j < 11; j++)
            {
                int stageCount = 11;
                if(j == 10)
                    stageCount = 15;
                for(int k1 = 0; k1 < stageCount; k1++)
                    setNibble(j, k1, 2);

            }

            stageClearBits = -1L;
            unlockMask = -1;
        }
        handleKeys();
    }

    private static void initAllManagers()
    {
        initHud();
        initMenus();
        initPlayer();
        initEnemies();
        initItems();
        initGuideDots();
        initLevel();
        Actor.initActors();
        Actor.initEffects();
        initScores();
        ensureCarrierSprite();
        initSound();
        initTexts();
        initInput();
        initTimers();
        initBonuses();
    }

    // Module inits called only by initAllManagers, which nothing in the game calls; all empty.
    private static void initMenus() { }
    private static void initPlayer() { }
    private static void initEnemies() { }
    private static void initScores() { }
    private static void initSound() { }
    private static void initTexts() { }
    private static void initInput() { }
    private static void initTimers() { }
    private static void initBonuses() { }

    private static void drawMessage()
    {
        resetClip();
        if(message != null)
        {
            resetClip();
            graphics.setColor(0x00ffffff);
            graphics.fillRect(0, 0, 240, 30);
            graphics.setColor(0x00000000);
            graphics.drawString(message, 10, 5, 0x14);
        }
    }

    private static void fillRectMaybeSolid(int x, int y, int width, int height, boolean invalidateActors)
    {
        if(solidFill)
        {
            resetClip();
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        } else
        {
            restoreBackgroundRect(x, y, width, height);
        }
        if(invalidateActors)
            Actor.invalidateArea(x, y, width, height);
    }

    private static void queueEvent(int event)
    {
        pushKey(event);
    }

    /**
     * Looks up the file and entry index for a resource id. An uncached file is read by skipping
     * earlier length-prefixed entries after a leading int header.
     */
    private static DataInputStream openResource(int resourceId)
    {
        byte fileIndex = resourceFiles[resourceId];
        int entryIndex = resourceEntries[resourceId];
        byte bytes[] = readBuffer;
        int entryLength = 0;
        if(resourceCache[fileIndex] == null)
        {
            DataInputStream in = openDataFile(fileIndex);
            try
            {
                in.readInt();
                while(--entryIndex >= 0)
                    in.skipBytes(in.readInt());
                // Entries up to 2048 bytes reuse the shared readBuffer, so the returned stream is
                // overwritten by the next such read. Larger entries get their own array.
                if((entryLength = in.readInt()) > 2048)
                    bytes = new byte[entryLength];
                in.readFully(bytes, 0, entryLength);
                in.close();
            }
            catch(Exception exception) { }
        } else
        {
            bytes = resourceCache[fileIndex][entryIndex];
            // A cached entry is wrapped directly, without copying.
            entryLength = bytes.length;
        }
        streamLength = entryLength;
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    // Linear congruential generator.
    public static int randomInt(int bound)
    {
        // A zero bound returns 0 without advancing the seed, which avoids division by zero.
        if(bound == 0)
        {
            return 0;
        } else
        {
            // Seed update wraps modulo 2^32 through int overflow; only the upper 16 bits are used
            // because the low bits of this generator repeat with short periods.
            randomSeed = 0x19660d * randomSeed + 0x3c6ef35f;
            // The unsigned shift keeps the value non-negative, so a positive bound gives 0..bound-1;
            // a negative bound can yield a negative remainder.
            return (randomSeed >>> 16) % bound;
        }
    }

    public static int randomRange(int min, int max)
    {
        // Result lies in [min, max); equal bounds return min without consuming a random value.
        return randomInt(max - min) + min;
    }

    private static void drawBackdrop(int style)
    {
        if(backBuffer == null)
        {
            backBuffer = Image.createImage(240, 260);
            backBufferGraphics = backBuffer.getGraphics();
            cachedImageKey = -1;
        }
        // The back buffer is redrawn only when the key changes; cachedImageKey = -1 after creation
        // forces the first draw.
        if(cachedImageKey != style)
        {
            backBufferGraphics.setClip(0, 0, 240, 260);
            switch(style)
            {
            case -1: 
                backBufferGraphics.setColor(0x00ffffff);
                backBufferGraphics.fillRect(0, 0, 240, 260);
                break;

            case 0:
                // The alpha byte is ignored by setColor, so cases 0 and 1 both fill black.
                backBufferGraphics.setColor(0xff000000);
                backBufferGraphics.fillRect(0, 0, 240, 260);
                break;

            case 1:
                backBufferGraphics.setColor(0x00000000);
                backBufferGraphics.fillRect(0, 0, 240, 260);
                break;

            case 3:
                drawCachedSprite(124, backBufferGraphics, 0, 0, 120, 130);
                break;

            case 4:
                drawCachedSprite(149, backBufferGraphics, 0, 0, 120, 130);
                break;
            }
            cachedImageKey = style;
        }
    }

    private static void flushBackBuffer()
    {
        if(backBuffer != null)
            graphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static int bitCount(int value)
    {
        int count = 0;
        // Walks all 32 bit positions; the loop ends when the mask shifts out past bit 31.
        for(int k = 1; k != 0; k <<= 1)
            if((value & k) != 0)
                count++;

        return count;
    }

    private static int nthSetBitIndex(int i, int j)
    {
        // Returns the bit position of the j-th set bit, counting from 1. There must be at least j
        // set bits, otherwise the loop runs forever.
        if(i == 0 || j < 1)
            return -1;
        int k;
        for(k = 0; (i & 1 << k) == 0 || --j != 0; k %= 32)
            k++;

        return k;
    }

    /**
     * Converts at 16 frames per second: 6000 ms gives 96 frames.
     */
    private static int msToFrames(int ms)
    {
        return ms * 16 / 1000;
    }

    /**
     * Copies source into target, truncating or padding with zeros to the target length.
     */
    private static void copyPadded(byte source[], byte target[])
    {
        for(int i = 0; i < target.length; i++)
            target[i] = i >= source.length ? 0 : source[i];

    }

    public static final void setLimitLineVisible(boolean visible)
    {
        // Requests a redraw only when the limit line goes from shown to hidden.
        needsRedraw |= limitLineVisible && !visible;
        limitLineVisible = visible;
    }

    private static void releaseLevel()
    {
        Actor.releaseActors();
        evictSprite(169);
        clusterSprite = null;
        releaseSprites();
        unloadWalkerSprite();
        releaseTables();
        releasePress();
        clearOverlay();
        if(playMode == 3)
            icons[5] = null;
        bottomDelta = 0;
    }

    private static void clearKeyQueue()
    {
        eventCount = 0;
    }

    // 0x100 allows the same key to be queued twice; 0x200 keeps it queued after it is consumed.
    public static final void pushKey(int key)
    {
        if(eventCount >= 20)
            return;
        if((key & 0xff) == 0)
            return;
        if((key & 0x100) == 0 && hasKey(key))
            return;
        eventQueue[eventCount] = key;
        eventCount++;
    }

    private static boolean hasKey(int key)
    {
        if(indexOfKey(key) >= 0)
            return true;
        else
            return false;
    }

    public static final boolean consumeKey(int key)
    {
        int index;
        if((index = indexOfKey(key)) == -1)
            return false;
        // A key with the 0x200 bit set stays in the queue and keeps matching until it is removed
        // some other way.
        if((eventQueue[index] & 0x200) == 0)
            removeKeyAt(index);
        return true;
    }

    /**
     * Returns the index in the list of the first key consumed, or -1. It consumes at most one key.
     */
    private static int findKey(short keys[], int count)
    {
        for(int j = 0; j < count; j++)
            if(consumeKey(keys[j]))
                return j;

        return -1;
    }

    private static void drainKey(int key)
    {
        while(consumeKey(key)) ;
    }

    private static int indexOfKey(int key)
    {
        int code = key & 0xff;
        for(int k = 0; k < eventCount; k++)
            if((eventQueue[k] & 0xff) == code)
                return k;

        return -1;
    }

    /**
     * Shifts later entries down to keep the queue in order.
     */
    private static void removeKeyAt(int i)
    {
        eventCount--;
        for(; i < eventCount; i++)
            eventQueue[i] = eventQueue[i + 1];

    }

    private static void initSprites()
    {
        for(int i = 0; i < 60; i++)
            sprites[i] = new SpriteInstance();

        spriteCount = 0;
    }

    private static void clearSprites()
    {
        for(int i = 0; i < 60; i++)
            sprites[i].data = null;

        spriteCount = 0;
    }

    /**
     * Sets bit 8 on every sprite without bit 0x40, the bit set by setSpriteData and setSpriteEnabled.
     */
    private static void finishDisabledSprites()
    {
        for(int i = 0; i < 60; i++)
            if((sprites[i].flags & 0x40) == 0)
                sprites[i].flags |= 8;

    }

    public static final SpriteInstance createSprite(Sprite data, int palette, int x, int y, int anim, int depth, int mode, boolean visible, 
            boolean restoreBackground, int nextAnim, int nextMode, int endEvent)
    {
        // The pool is fixed at 60 entries; when it is full, the call returns null, and the setters
        // below accept null.
        if(spriteCount >= 60)
            return null;
        // Sprites are handed out in order and are not returned singly; clearSprites resets the
        // whole pool.
        SpriteInstance s = sprites[spriteCount++];
        s.left = 0;
        s.top = 0;
        s.width = 0;
        s.height = 0;
        s.lastX = 0;
        s.lastY = 0;
        s.eventIdA = 0;
        s.eventIdB = 0;
        s.flags = 0;
        setSpriteData(s, data, palette, x, y, anim, depth, mode, visible, restoreBackground, nextAnim, nextMode, endEvent);
        return s;
    }

    public static final SpriteInstance createSpriteSimple(Sprite data, int palette, int x, int y, int anim, int depth, int mode, 
            boolean visible)
    {
        return createSprite(data, palette, x, y, anim, depth, mode, visible, false, -1, -1, 0);
    }

    private static void setSpriteData(SpriteInstance s, Sprite data, int palette, int x, int y, int anim, int depth, int mode, 
            boolean visible, boolean restoreBackground, int nextAnim, int nextMode, int endEvent)
    {
        if(s == null)
            return;
        s.data = data;
        s.paletteIndex = (byte)palette;
        s.x = (short)x;
        s.y = (short)y;
        setSpriteAnim(s, anim, 0);
        s.group = (byte)depth;
        s.state = (byte)mode;
        // Flags are ORed in, so createSprite clears them first; setSpriteAll never clears the
        // visible bit once it is set.
        s.flags |= visible ? 1 : 0;
        s.flags |= restoreBackground ? 2 : 0;
        s.flags |= 0x40;
        s.nextAnim = (byte)nextAnim;
        s.nextState = (byte)nextMode;
        s.eventId = (short)endEvent;
    }

    private static void setSpriteFrame(SpriteInstance s, int anim, int mode)
    {
        setSpriteFrameReset(s, anim, mode, true);
    }

    private static void setSpriteFrameReset(SpriteInstance s, int anim, int mode, boolean reset)
    {
        if(s == null)
            return;
        if(reset || s.currentAnim != anim)
            setSpriteAnim(s, anim, 0);
        s.state = (byte)mode;
        s.nextAnim = -1;
        s.nextState = 0;
        s.eventId = 0;
    }

    private static boolean setSpriteFrameIfChanged(SpriteInstance s, int anim)
    {
        if(s == null)
            return false;
        // Only a sprite in play mode 2 (loop) changes animation here; it returns true when the
        // animation was reset.
        if(s.currentAnim != anim && s.state == 2)
        {
            setSpriteAnim(s, anim, 0);
            s.nextAnim = -1;
            s.nextState = 0;
            s.eventId = 0;
            return true;
        } else
        {
            return false;
        }
    }

    private static void setSpriteEnabled(SpriteInstance s, boolean enabled)
    {
        if(s == null)
            return;
        if(enabled)
            s.flags |= 0x40;
        else
            s.flags &= -65;
        s.flags |= 0x20;
    }

    private static void setSpriteEndEvent(SpriteInstance s, int event)
    {
        if(s == null)
            return;
        s.eventId = (short)event;
    }

    private static void setSpriteNextAnim(SpriteInstance s, int nextAnim, int nextMode)
    {
        if(s == null)
            return;
        s.nextAnim = (byte)nextAnim;
        s.nextState = (byte)nextMode;
    }

    private static void setSpriteFrameEvent(SpriteInstance s, int event)
    {
        if(s == null)
            return;
        s.eventIdA = (short)event;
    }

    private static void setSpriteAll(SpriteInstance s, int anim, int mode, boolean visible, int nextAnim, int nextMode, int endEvent)
    {
        if(s == null)
            return;
        setSpriteAnim(s, anim, 0);
        s.state = (byte)mode;
        s.flags |= visible ? 1 : 0;
        s.nextAnim = (byte)nextAnim;
        s.nextState = (byte)nextMode;
        s.eventId = (short)endEvent;
        // Clears bit 4, the bit that freezeSprite sets.
        s.flags &= -5;
    }

    private static void setSpriteAnim(SpriteInstance s, int anim, int frame)
    {
        if(s == null)
            return;
        s.currentAnim = (byte)anim;
        s.frameIndex = (byte)frame;
        s.frameTicks = 0;
        if(s.data != null)
            s.frameTicks = (byte)s.data.getFrameDuration(anim, frame);
        // Bit 0x20 is set whenever the animation, direction or flag changes.
        s.flags |= 0x20;
    }

    private static void hideSprite(SpriteInstance s)
    {
        if(s == null)
            return;
        s.flags |= 8;
    }

    private static void freezeSprite(SpriteInstance s)
    {
        if(s == null)
            return;
        s.flags |= 4;
    }

    private static void setSpritePosition(SpriteInstance sprite, int x, int y) {
        if (sprite == null) {
            return;
        }
        sprite.x = (short)x;
        sprite.y = (short)y;
    }

    private static void moveSprite(SpriteInstance sprite, int dx, int dy) {
        if (sprite == null) {
            return;
        }
        sprite.x = (short)(sprite.x + dx);
        sprite.y = (short)(sprite.y + dy);
    }

    private static void setSpritePalette(SpriteInstance sprite, int palette) {
        if (sprite == null) {
            return;
        }
        sprite.paletteIndex = (byte)palette;
    }

    /**
     * Swaps with the last live entry rather than shifting, so order is not preserved. The SpriteInstance
     * object stays in the array for reuse. Callers iterating forward must not advance the index
     * after a removal.
     */
    private static void removeSprite(int index) {
        if (GameCanvas.spriteCount > 0) {
            --GameCanvas.spriteCount;
            SpriteInstance sprite = sprites[index];
            sprites[index] = sprites[GameCanvas.spriteCount];
            sprites[GameCanvas.spriteCount] = sprite;
            sprite.data = null;
        }
    }

    private static void updateSpriteAnimation(SpriteInstance s) {
        // Flag 4 means the animation is frozen on its last frame. Flag 8 means it has finished.
        // Flag 16 marks the sprite for removal on the next group update.
        if (s == null || (s.flags & 4) != 0) {
            return;
        }
        boolean finished = (s.flags & 8) != 0;
        if (finished) {
            s.flags |= 16;
        }
        Sprite sheet = s.data;
        if (sheet == null || finished) {
            return;
        }
        int steps = 1;
        while (steps > 0) {
            byte ticks = (byte)(s.frameTicks - 1);
            s.frameTicks = ticks;
            if (ticks <= 0) {
                byte anim = s.currentAnim;
                int next = s.frameIndex + 1;
                int count = sheet.getFrameCount(anim);
                // Flag 32 means the frame changed and forces a redraw in eraseSpriteGroup, which
                // clears it again.
                s.flags |= 32;
                if (next >= count) {
                    // State 1 plays once, then switches to the queued animation or finishes. State
                    // 2 loops. State 3 holds on its last frame.
                    switch (s.state) {
                        case 1: {
                            if (s.nextAnim != -1) {
                                byte queued = s.nextAnim;
                                s.currentAnim = queued;
                                s.state = s.nextState;
                                s.nextAnim = -1;
                                next = 0;
                                s.frameTicks = (byte)sheet.getFrameDuration(queued, 0);
                                break;
                            }
                            s.flags = (byte)(s.flags | 8);
                            GameCanvas.queueEvent(s.eventId);
                            break;
                        }
                        case 2: {
                            next = 0;
                            s.frameTicks = (byte)sheet.getFrameDuration(anim, 0);
                            GameCanvas.queueEvent(s.eventId);
                            break;
                        }
                        case 3: {
                            next = count - 1;
                            s.frameTicks = (byte)sheet.getFrameDuration(anim, next);
                            s.flags = (byte)(s.flags | 4);
                            GameCanvas.queueEvent(s.eventId);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    s.frameIndex = (byte)next;
                } else {
                    // per-frame flags trigger the sprite's two extra events
                    byte frameFlags = sheet.animFrameData[(sheet.animFrameOffsets[anim] + next) * 5 + 4];
                    if ((frameFlags & 0x10) != 0) {
                        GameCanvas.queueEvent(s.eventIdA);
                    }
                    if ((frameFlags & 0x20) != 0) {
                        GameCanvas.queueEvent(s.eventIdB);
                    }
                    s.frameIndex = (byte)next;
                    s.frameTicks = (byte)sheet.getFrameDuration(anim, next);
                }
            }
            // steps starts at 1, so the loop body always runs exactly once.
            if (--steps > 0 && (s.flags & 0xC) != 0) {
                break;
            }
        }
    }

    private static void updateAllSprites() {
        GameCanvas.updateSpriteGroup(-1);
    }

    private static void updateSpriteGroup(int group) {
        int index = 0;
        // The sweep of finished sprites runs before the updates so that removed slots are not
        // animated. The index stays put after a removal because a new sprite has been swapped into
        // it.
        while (index < GameCanvas.spriteCount) {
            if ((sprites[index].flags & 0x10) != 0) {
                GameCanvas.removeSprite(index);
                continue;
            }
            ++index;
        }
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            SpriteInstance sprite = sprites[i];
            if (group != -1 && group != sprite.group) continue;
            GameCanvas.updateSpriteAnimation(sprite);
        }
    }

    private static void eraseAllSprites() {
        GameCanvas.eraseSpriteGroup(-1);
    }

    private static void eraseSpriteGroup(int group) {
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            SpriteInstance sprite = sprites[i];
            if (group != -1 && group != sprite.group) continue;
            if ((sprite.flags & 1) != 0 && sprite.width > 0) {
                short drawX = sprite.left;
                short drawY = sprite.top;
                // Redraws only when the frame changed, the sprite moved since the last refresh, or
                // the sprite has finished.
                if ((sprite.flags & 0x20) != 0 || sprite.y != sprite.lastY || sprite.x != sprite.lastX || (sprite.flags & 8) != 0) {
                    GameCanvas.fillRectMaybeSolid(drawX, drawY, sprite.width, sprite.height, (sprite.flags & 2) != 0);
                }
            }
            sprite.flags = (byte)(sprite.flags & 0xFFFFFFDF);
        }
    }

    private static void refreshSpriteGroup(int group) {
        GameCanvas.refreshGroup(group, true);
    }

    private static void refreshGroup(int targetGroup, boolean clipToPlayfield) {
        if (clipToPlayfield) {
            GameCanvas.setClipToPlayfield();
        }
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            SpriteInstance sprite = sprites[i];
            if (sprite.group != targetGroup) continue;
            Sprite sheet = sprite.data;
            // Sprites that are finished, hidden (flag 0x40 clear), or have no sheet get a zero
            // extent, so eraseSpriteGroup skips them.
            if (sheet == null || (sprite.flags & 8) != 0 || (sprite.flags & 0x40) == 0) {
                sprite.left = 0;
                sprite.top = 0;
                sprite.width = 0;
                sprite.height = 0;
                continue;
            }
            byte palette = sprite.paletteIndex;
            int previousPalette = sheet.palette;
            // Temporarily applies the sprite's palette to the shared sheet and restores it
            // afterwards, because other sprites draw from the same sheet.
            sheet.palette = palette;
            sheet.drawAnimFrame(graphics, sprite.currentAnim, sprite.frameIndex, sprite.x, sprite.y, 0, 0, 0);
            if (palette != previousPalette) {
                sheet.palette = previousPalette;
            }
            sprite.lastX = sprite.x;
            sprite.lastY = sprite.y;
            sheet.getAnimFrameRect(bounds, sprite.currentAnim, sprite.frameIndex, 0, 0, 0, 0, 0);
            // bounds come back in 24.8 fixed point, so >>8 converts them to pixels.
            sprite.left = (short)(sprite.x + (bounds[0] >> 8));
            sprite.top = (short)(sprite.y + (bounds[1] >> 8));
            sprite.width = (short)(bounds[2] - bounds[0] >> 8);
            sprite.height = (short)(bounds[3] - bounds[1] >> 8);
        }
    }

    private static void refreshAllGroups() {
        int group = 4;
        // Draws groups 3 down to 0, so group 0 ends up on top.
        while (group > 0) {
            GameCanvas.refreshSpriteGroup(--group);
        }
    }

    public static final void initSlots() {
        for (int i = 0; i < 5; ++i) {
            if (clusters[i] != null) continue;
            clusters[i] = new GroupSlot();
            // Each slot holds at most 180 members. addEntityToSlot does not check this limit.
            clusters[i].members = new Actor[180];
        }
        GameCanvas.resetClusterSlots();
        if (stageType != 3 && playMode != 3) {
            clusterSprite = GameCanvas.loadSpriteAt(169, clusterPalette);
        }
    }

    private static void computeThresholds() {
        // The values are 16.16 fixed point. The span runs from thresholds[0] to pixel 208.
        // bandQuarterY, bandHalfY, bandThreeQuarterY and bandHighY are the 25/50/75/90% marks of that
        // span. For example, thresholds[0]=48 gives a span of 160 pixels, so the 25% mark is 88
        // pixels.
        bandSpan = 208 - stageParams[0] << 16;
        bandQuarterY = (stageParams[0] << 16) + bandSpan * 25 / 100;
        bandHalfY = (stageParams[0] << 16) + bandSpan * 50 / 100;
        bandThreeQuarterY = (stageParams[0] << 16) + bandSpan * 75 / 100;
        bandHighY = (stageParams[0] << 16) + bandSpan * 90 / 100;
        topLineY = stageParams[0] << 16;
    }

    public static final void resetClusterSlots() {
        int i;
        for (i = 0; i < 5; ++i) {
            GameCanvas.releaseSlot(i, true);
        }
        for (i = 0; i < 3; ++i) {
            blockers[i] = null;
        }
        totalMembers = 0;
    }

    private static int findFreeSlot() {
        for (int i = 0; i < 5; ++i) {
            if (clusters[i].memberCount != 0) continue;
            return i;
        }
        return -1;
    }

    private static void releaseSlot(int slot, boolean quietly) {
        GroupSlot cluster = clusters[slot];
        // totalMembers tracks the total member count across all slots, so this subtracts this slot's
        // members.
        totalMembers -= cluster.memberCount;
        if (cluster.active) {
            ++groupsCleared;
            // quietly=true only hides the sprite. Otherwise the sprite plays frame 5, and in
            // stageType 1 it is kept as a blocker.
            if (quietly) {
                GameCanvas.hideSprite(cluster.sprite);
            } else {
                GameCanvas.setSpriteFrame(cluster.sprite, 5, 1);
                if (stageType == 1) {
                    blockers[slot] = cluster.sprite;
                }
            }
        }
        cluster.active = false;
        for (int i = 0; i < 180; ++i) {
            cluster.members[i] = null;
        }
        cluster.memberCount = 0;
        cluster.prevMemberCount = 0;
        cluster.anchor = null;
        cluster.bigCount = 0;
        cluster.addCount = 0;
        cluster.addedCount = 0;
        cluster.prevAddedCount = 0;
        cluster.targetX = 0;
        cluster.targetY = 0;
        cluster.velocityX = 0;
        cluster.velocityY = 0;
        cluster.sprite = null;
        cluster.idleAnim = 0;
        cluster.pushDown = false;
        cluster.pushUp = false;
        cluster.fixedSpeedY = 0;
        cluster.minX = 0;
        cluster.maxX = 0;
        cluster.minY = 0;
        cluster.maxY = 0;
        cluster.rectX = 0;
        cluster.rectY = 0;
        cluster.rectWidth = 0;
        cluster.rectHeight = 0;
    }

    public static final void updateClusterSlots() {
        for (int i = 0; i < 5; ++i) {
            GroupSlot cluster = clusters[i];
            if (cluster.memberCount <= 0) continue;
            Actor actor = cluster.anchor;
            if (actor != null) {
                cluster.rectX = (actor.x + cluster.minX >> 16) - 9;
                cluster.rectY = (actor.y + cluster.minY >> 16) - 9;
                cluster.rectWidth = (cluster.maxX - cluster.minX >> 16) + 19 + 1;
                cluster.rectHeight = (cluster.maxY - cluster.minY >> 16) + 19 + 1;
                // push speeds depend on how far down the cluster reaches
                int fallSpeed;
                int fallImpulse;
                // 589824 is 9<<16, half a cell in fixed point. The bottom edge of the cluster is
                // compared against the 25/50/75% bands set up in computeThresholds.
                int bottom = cluster.maxY + cluster.anchor.y + 589824;
                if (bottom < bandQuarterY) {
                    fallSpeed = 327680;
                    fallImpulse = 1966080;
                } else if (bottom < bandHalfY) {
                    fallSpeed = 262144;
                    fallImpulse = 1310720;
                } else if (bottom < bandThreeQuarterY) {
                    fallSpeed = 196608;
                    fallImpulse = 983040;
                } else {
                    fallSpeed = 131072;
                    fallImpulse = 327680;
                }
                int riseSpeed;
                int riseImpulse;
                // Uses only the anchor's top minus half a cell, not minY. Clusters higher up rise
                // with small impulses, and lower ones with larger impulses.
                int top = cluster.anchor.y - 589824;
                if (top < bandQuarterY) {
                    riseSpeed = 131072;
                    riseImpulse = 327680;
                } else if (top < bandHalfY) {
                    riseSpeed = 131072;
                    riseImpulse = 983040;
                } else if (top < bandThreeQuarterY) {
                    riseSpeed = 196608;
                    riseImpulse = 1310720;
                } else {
                    riseSpeed = 262144;
                    riseImpulse = 1966080;
                }
                int delta = cluster.memberCount - cluster.prevMemberCount;
                if (delta > 0) {
                    cluster.targetY += delta * fallSpeed;
                } else {
                    cluster.targetY += delta * fallSpeed >> 1;
                }
                // Adds a second step on top of the one applied just above, so a growing cluster
                // moves delta*fallSpeed twice per frame, and a shrinking one moves half a
                // fallSpeed step plus a riseSpeed step. Both adjustments feed the clamp below.
                cluster.targetY += delta * (delta > 0 ? fallSpeed : riseSpeed);
                // Clamps the target so the cluster never aims above topLineY, which is the top
                // line (thresholds[0]<<16).
                if (cluster.targetY < topLineY) {
                    cluster.targetY = topLineY;
                }
                // damped spring towards the target position
                int velX = cluster.velocityX + (cluster.targetX - actor.x) * 5 / 100;
                velX = velX * 80 / 100;
                if (velX > 32768) {
                    velX = 32768;
                } else if (velX < -32768) {
                    velX = -32768;
                }
                cluster.velocityX = velX;
                int velY = cluster.velocityY + (cluster.targetY - actor.y) * 5 / 100;
                velY = velY * 90 / 100;
                if (velY > 32768) {
                    velY = 32768;
                } else if (velY < -32768) {
                    velY = -32768;
                }
                cluster.velocityY = velY;
                if (stageType != 2 && stageType != 3) {
                    actor.x += velX;
                    // A nonzero offsetY overrides the spring on Y with a fixed step.
                    actor.y += cluster.fixedSpeedY == 0 ? velY : cluster.fixedSpeedY;
                }
                // Stops the target from pushing the cluster further past a side bound. Only the
                // target moves here; the actor follows through the spring.
                if (actor.x + cluster.maxX > Actor.rightBound && cluster.targetX > actor.x) {
                    cluster.targetX = Actor.rightBound - cluster.maxX;
                }
                if (actor.x + cluster.minX < Actor.leftBound && cluster.targetX < actor.x) {
                    cluster.targetX = Actor.leftBound - cluster.minX;
                }
                GameCanvas.setSpritePosition(cluster.sprite, actor.x >> 16, actor.y >> 16);
                short added = cluster.addedCount;
                if (cluster.fixedSpeedY == 0 && cluster.addedCount != cluster.prevAddedCount) {
                    int period = stageParams[1];
                    // Every thresholds[1]-th added member triggers the fall push (hasLeft). The
                    // three additions before that set a warning level of 1, 2, then 3 on the
                    // sprite. A thresholds[1] of 0 would divide by zero here.
                    if (added % period == 0) {
                        cluster.pushDown = true;
                    } else if (cluster.sprite != null) {
                        int warning = 0;
                        if ((added + 1) % period == 0) {
                            warning = 3;
                        } else if ((added + 2) % period == 0) {
                            warning = 2;
                        } else if ((added + 3) % period == 0) {
                            warning = 1;
                        }
                        cluster.idleAnim = warning;
                        if (cluster.sprite.currentAnim != warning) {
                            cluster.sprite.state = 1;
                        }
                        GameCanvas.setSpriteNextAnim(cluster.sprite, warning, 2);
                    }
                }
                if (cluster.pushDown) {
                    if (cluster.fixedSpeedY == 0) {
                        GameCanvas.adjustSlotPosition(i, 0, fallImpulse);
                        GameCanvas.setSpriteFrame(cluster.sprite, 4, 1);
                        cluster.idleAnim = 0;
                        GameCanvas.setSpriteNextAnim(cluster.sprite, cluster.idleAnim, 2);
                    }
                    cluster.pushDown = false;
                }
                if (cluster.pushUp) {
                    if (cluster.fixedSpeedY == 0) {
                        GameCanvas.adjustSlotPosition(i, 0, -riseImpulse);
                        GameCanvas.setSpriteFrame(cluster.sprite, 8, 1);
                        cluster.idleAnim = 0;
                        GameCanvas.setSpriteNextAnim(cluster.sprite, cluster.idleAnim, 2);
                    }
                    cluster.pushUp = false;
                }
                // When every remaining member is big, the whole cluster falls off.
                if (cluster.memberCount == cluster.bigCount) {
                    GameCanvas.dropSlot(i);
                }
            }
            // Runs for empty slots too, so the deltas on the next frame start from the current
            // counts.
            cluster.prevMemberCount = cluster.memberCount;
            cluster.prevAddedCount = cluster.addedCount;
        }
    }

    public static final void addEntityToSlot(Actor actor, Actor neighbor, int direction) {
        int gx = neighbor.gridX + Actor.slotColumn(direction);
        int gy = neighbor.gridY + Actor.slotRow(direction);
        GameCanvas.addEntityToSlot(actor, neighbor.clusterIndex, gx, gy);
    }

    public static final void addEntityToSlot(Actor actor, int slotId, int gx, int gy) {
        if (actor == null || slotId < 0) {
            return;
        }
        // The global member counter is raised before any anchor or bounds handling. removeEntity
        // lowers it only for non-anchor members.
        ++totalMembers;
        GroupSlot cluster = clusters[slotId];
        ++cluster.addCount;
        ++cluster.addedCount;
        if (!cluster.active) {
            cluster.active = true;
            if (stageType != 3) {
                cluster.sprite = GameCanvas.createSprite(clusterSprite, clusterPalette, 0, 0, cluster.idleAnim, 2, 2, true, false, -1, -1, 0);
            }
        }
        cluster.members[cluster.memberCount] = actor;
        ++cluster.memberCount;
        if (actor.isBig()) {
            ++cluster.bigCount;
        }
        // The first member at grid (0,0), or an actor already flagged 0x8000, becomes the anchor
        // and resets the bounds to zero.
        if ((actor.flags & 0x8000) == 0 && (gx != 0 || gy != 0)) {
            // Grid to fixed point, 16.16 format: 1245184 is 19<<16, so px = (2*gx+gy)*19/2 pixels.
            // For example gx=1, gy=0 gives 19 pixels.
            int px = ((gx << 1) + gy) * 1245184 / 2;
            // Row height is 19 times 56755/65536 pixels (about 0.866, the hex-row spacing), so
            // gy=1 gives roughly -16.5 pixels.
            int py = -gy * 19 * 56755;
            if (px < cluster.minX) {
                cluster.minX = px;
            } else if (px > cluster.maxX) {
                cluster.maxX = px;
            }
            if (py < cluster.minY) {
                cluster.minY = py;
            } else if (py > cluster.maxY) {
                cluster.maxY = py;
            }
        } else {
            cluster.anchor = actor;
            actor.flags |= 0x8000;
            cluster.targetX = actor.x;
            cluster.targetY = actor.y;
            cluster.minX = 0;
            cluster.maxX = 0;
            cluster.minY = 0;
            cluster.maxY = 0;
        }
        actor.clusterIndex = (byte)slotId;
        actor.gridX = (byte)gx;
        actor.gridY = (byte)gy;
        int count = cluster.memberCount;
        // Links the new member with its adjacent cells in both directions. Actor.gridIndexTable
        // gives the opposite direction.
        for (int i = 0; i < count; ++i) {
            Actor other = cluster.members[i];
            int dx = other.gridX - gx;
            int dy = other.gridY - gy;
            if (dx < -1 || dx > 1 || dy < -1 || dy > 1) continue;
            int index = Actor.gridIndex(dx, dy);
            if (index == -1) continue;
            actor.neighbors[index] = other;
            other.neighbors[Actor.oppositeSide[index]] = actor;
        }
        actor.vx = 0;
        actor.vy = 0;
        actor.settle();
    }

    public static final void dropSlot(int slot) {
        GroupSlot cluster = clusters[slot];
        Actor actor = cluster.anchor;
        if (actor == null) {
            return;
        }
        if (stageType != 3) {
            GameCanvas.addScore(200);
        }
        int anchorX = actor.x;
        int anchorY = actor.y;
        int count = cluster.memberCount;
        for (int i = 0; i < count; ++i) {
            Actor member = cluster.members[i];
            if (member == null) continue;
            member.clusterIndex = -2;
            member.clearLinks();
            // Stores the offset from the anchor in 1/4096 pixel, then flags the member (0x100000)
            // as detached before it drops.
            member.vx = member.x - anchorX >> 4;
            member.vy = member.y - anchorY >> 4;
            member.flags |= 0x100000;
            Actor.drop(member, GameCanvas.randomRange(2, 8), false);
        }
        GameCanvas.releaseSlot(slot, false);
        GameCanvas.tickCountdown();
    }

    private static void dropAllSlots() {
        for (int i = 0; i < 5; ++i) {
            GameCanvas.dropSlot(i);
        }
    }

    public static final void removeEntity(Actor actor) {
        int slot = actor.clusterIndex;
        if (slot < 0) {
            return;
        }
        GroupSlot cluster = clusters[slot];
        if (actor.isBig()) {
            --cluster.bigCount;
        }
        // A non-anchor member is swapped out and the cluster bounds are rebuilt from the remaining
        // members. Removing the anchor drops the whole slot.
        if ((actor.flags & 0x8000) == 0) {
            --totalMembers;
            Actor anchor = cluster.anchor;
            int dx = actor.x - anchor.x >> 4;
            int dy = actor.y - anchor.y >> 4;
            actor.vx += dx;
            actor.vy += dy;
            actor.flags |= 0x100000;
            int count = cluster.memberCount;
            for (int i = 0; i < count; ++i) {
                if (cluster.members[i] != actor) continue;
                cluster.members[i] = cluster.members[count - 1];
                cluster.members[count - 1] = null;
                --cluster.memberCount;
                break;
            }
            int minX = 0;
            int maxX = 0;
            int minY = 0;
            int maxY = 0;
            int remaining = cluster.memberCount;
            for (int i = 0; i < remaining; ++i) {
                Actor member = cluster.members[i];
                int px = (member.gridX << 1) + member.gridY;
                int py = -member.gridY;
                if (px < minX) {
                    minX = px;
                } else if (px > maxX) {
                    maxX = px;
                }
                if (py < minY) {
                    minY = py;
                } else if (py > maxY) {
                    maxY = py;
                }
            }
            // This must use the same scaling as addEntityToSlot so that minX..maxY stay comparable
            // with the anchor-relative extents. The bounds start at 0 because the anchor sits at
            // grid (0,0).
            cluster.minX = minX * 1245184 / 2;
            cluster.maxX = maxX * 1245184 / 2;
            cluster.minY = minY * 19 * 56755;
            cluster.maxY = maxY * 19 * 56755;
        } else {
            GameCanvas.dropSlot(slot);
        }
        actor.clusterIndex = -2;
        actor.clearLinks();
        Actor.drop(actor, GameCanvas.randomRange(2, 8), false);
    }

    public static final void clearSlot(int slot) {
        GroupSlot cluster = clusters[slot];
        // Marks are cleared first so that countChainStart can flag (0x10000) the members still
        // reachable from the anchor. Every unflagged member is removed.
        Actor.clearMarks();
        Actor actor = cluster.anchor;
        if (actor == null) {
            return;
        }
        GameCanvas.countChainStart(actor, 0);
        int i = 0;
        // The index is not advanced after a removal, because removeEntity swaps the last member
        // into position i.
        while (i < cluster.memberCount) {
            Actor member = cluster.members[i];
            if (member.clusterIndex == slot && (member.flags & 0x10000) == 0) {
                if (member.mode < 0) {
                    GameCanvas.addScore(200);
                    ++bubblesDropped;
                }
                GameCanvas.removeEntity(member);
                continue;
            }
            ++i;
        }
    }

    public static final int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (clusters[i].memberCount <= 0) continue;
            ++count;
        }
        return count;
    }

    public static final void adjustSlot(int slot, int deltaX, int deltaY, int deltaVelX, int deltaVelY) {
        // States 2 and 3 freeze clusters. States 1 and 5 allow only vertical nudges.
        if (stageType == 2 || stageType == 3) {
            return;
        }
        // nudgedLeft and nudgedRight record the sign of deltaX: negative sets nudgedLeft, positive sets
        // nudgedRight.
        nudgedLeft = deltaX < 0;
        nudgedRight = deltaX > 0;
        GroupSlot cluster = clusters[slot];
        cluster.targetY += deltaY;
        cluster.velocityY += deltaVelY;
        if (stageType == 1 || stageType == 5) {
            return;
        }
        cluster.targetX += deltaX;
        cluster.velocityX += deltaVelX;
        if (deltaX > 0) {
            GameCanvas.setSpriteFrame(cluster.sprite, 6, 1);
            GameCanvas.setSpriteNextAnim(cluster.sprite, cluster.idleAnim, 2);
        } else if (deltaX < 0) {
            GameCanvas.setSpriteFrame(cluster.sprite, 7, 1);
            GameCanvas.setSpriteNextAnim(cluster.sprite, cluster.idleAnim, 2);
        }
    }

    private static void adjustSlotPosition(int slot, int deltaX, int deltaY) {
        GameCanvas.adjustSlot(slot, deltaX, deltaY, 0, 0);
    }

    // Flood-fills from le, marking each visited actor; mode 1 only follows same-colored, unblocked links.
    private static int countChainLinks(Actor actor, int mode, int depth) {
        // Marking before recursing keeps the walk from looping, because the neighbor test skips
        // any actor with 0x10000 or 0x20000 set; these marks are not cleared here, so a later walk
        // over the same actors skips them unless they are cleared first.
        actor.flags |= 0x10000;
        actor.visitIndex = linkSerial++;
        int count = 1;
        // Each actor has six neighbor slots, one per hex side.
        for (int idx = 0; idx < 6; idx++) {
            Actor neighbor = actor.neighbors[idx];
            if (neighbor == null || (neighbor.flags & 0x30000) != 0) continue;
            switch (mode) {
                case 0:
                    // Mode 0 ignores color and follows every neighbor without 0x20000.
                    if ((neighbor.flags & 0x20000) == 0) count += countChainLinks(neighbor, 0, depth + 1);
                    break;

                case 1:
                    if (neighbor.kind != actor.kind) break;
                    // In mode 1 both sides of the shared edge must be open, checked from each
                    // actor's own side index via oppositeSide, so a block on either bubble breaks
                    // the chain.
                    if (!neighbor.isSideBlocked(Actor.oppositeSide[idx]) && !actor.isSideBlocked(idx)) count += countChainLinks(neighbor, 1, depth + 1);
                    break;
            }
        }
        return count;
    }

    public static final int countChainStart(Actor root, int mode) {
        // linkSerial restarts at zero for every walk, so visitIndex numbers the actors of one
        // chain in visiting order starting from the root.
        linkSerial = 0;
        return countChainLinks(root, mode, 0);
    }

    public static final void restoreClusterAreas() {
        for (int idx = 0; idx < 5; idx++) {
            GroupSlot slot = clusters[idx];
            if (slot.memberCount > 0) restoreBackgroundRect(slot.rectX, slot.rectY, slot.rectWidth, slot.rectHeight);

        }
    }

    /**
     * Two passes: the first finds which clusters are near each other and records it in linkMatrix,
     * the second tests the member actors only for pairs the first pass flagged, and pushes apart
     * the first colliding pair found for each.
     */
    public static final boolean resolveCollisions() {
        int active = countActiveSlots();
        // With fewer than two occupied slots there is nothing to collide.
        if (active < 2) return false;
        for (int a = 0; a < 5; a++)
            for (int b = 0; b < 5; b++) linkMatrix[a][b] = 0;
        int count = 0;
        // Bounding boxes are padded by 0x90000 on every side, which is 9 in the 16.16 fixed point
        // used for positions.
        int padding = 0x90000;
        // Slot 0 is never the outer index; it is still compared as the inner index j, so every
        // unordered pair is visited once.
        for (int i = 5; --i > 0;) {
            GroupSlot slot1 = clusters[i];
            if (slot1.memberCount <= 0) continue;
            Actor anchor1 = slot1.anchor;
            int s1_x1 = slot1.minX + anchor1.x - padding;
            int s1_x2 = slot1.maxX + anchor1.x + padding;
            int s1_y1 = slot1.minY + anchor1.y - padding;
            int s1_y2 = slot1.maxY + anchor1.y + padding;
            for (int j = i; --j >= 0;) {
                GroupSlot slot2 = clusters[j];
                if (slot2.memberCount <= 0 || linkMatrix[i][j] != 0) continue;
                Actor anchor2 = slot2.anchor;
                int s2_x1 = slot2.minX + anchor2.x - padding;
                int s2_x2 = slot2.maxX + anchor2.x + padding;
                int s2_y1 = slot2.minY + anchor2.y - padding;
                int s2_y2 = slot2.maxY + anchor2.y + padding;
                if (rectsOverlap(s1_x1, s1_x2, s1_y1, s1_y2, s2_x1, s2_x2, s2_y1, s2_y2)) {
                    // Bit 1 marks overlapping cluster boxes; the diagonal entry records that the
                    // slot takes part in any contact at all.
                    linkMatrix[i][j] |= 1;
                    linkMatrix[i][i] |= 1;
                    linkMatrix[j][i] |= 1;
                    linkMatrix[j][j] |= 1;
                    count++;
                }
                // This box spans 12 units either side of the anchor and 40 units above it, the
                // anchor's own body area; bit 4 on row i and bit 2 on row j mean cluster j reaches
                // into cluster i's anchor area.
                if (rectsOverlap(anchor1.x - 786432, anchor1.x + 786432, anchor1.y - 2621440, anchor1.y, s2_x1, s2_x2, s2_y1, s2_y2)) {
                    linkMatrix[i][j] |= 4;
                    linkMatrix[i][i] |= 4;
                    linkMatrix[j][i] |= 2;
                    linkMatrix[j][j] |= 2;
                    count++;
                }
                if (rectsOverlap(anchor2.x - 786432, anchor2.x + 786432, anchor2.y - 2621440, anchor2.y, s1_x1, s1_x2, s1_y1, s1_y2)) {
                    linkMatrix[i][j] |= 2;
                    linkMatrix[i][i] |= 2;
                    linkMatrix[j][i] |= 4;
                    linkMatrix[j][j] |= 4;
                    count++;
                }
            }

        }

        if (count <= 0) return false;
        int processed = 0;
        for (int y = 5; --y > 0;) {
            GroupSlot slot1 = clusters[y];
            // A zero diagonal means the first pass found no contact for this slot.
            if (slot1.memberCount <= 0 || linkMatrix[y][y] == 0) continue;
            Actor anchor1 = slot1.anchor;
            int s1_x1 = anchor1.x - 786432 - padding;
            int s1_y1 = anchor1.y - 2621440 - padding;
            int s1_x2 = anchor1.x + 786432 + padding;
            int s1_y2 = anchor1.y;
            for (int h = y; --h >= 0;) {
                GroupSlot slot2 = clusters[h];
                byte slot1Links = linkMatrix[y][h];
                byte slot2Links = linkMatrix[h][y];
                if (slot2.memberCount <= 0 || slot1Links == 0) continue;
                // slot1Links bit 4 means slot2 touched slot1's anchor area, so slot2's members are
                // checked against slot1's anchor box; slot2Links bit 4 is the reverse.
                boolean check_s1_in_s2 = (slot1Links & 4) > 0;
                boolean check_s2_in_s1 = (slot2Links & 4) > 0;
                boolean check_center = (slot1Links & 1) > 0;
                boolean didCollide = false;
                Actor s1_grid[] = slot1.members;
                Actor s2_grid[] = slot2.members;
                Actor anchor2 = slot2.anchor;
                int s2_x1 = anchor2.x - 786432 - padding;
                int s2_y1 = anchor2.y - 2621440 - padding;
                int s2_x2 = anchor2.x + 786432 + padding;
                int s2_y2 = anchor2.y;
                for (int m = slot1.memberCount - 1; m >= 0 && !didCollide; m--) {
                    Actor actor1 = s1_grid[m];
                    if (check_s2_in_s1 && actor1.x >= s2_x1 && actor1.x <= s2_x2 && actor1.y >= s2_y1 && actor1.y <= s2_y2) {

                        // 0x400000 marks an actor that took part in a separation this frame.
                        actor1.flags |= 0x400000;
                        processed++;
                        didCollide = true;
                        // After one hit the pair is done for this frame, since didCollide ends
                        // both member loops.
                        separatePair(y, h, anchor2.x - actor1.x, anchor2.y - actor1.y);

                    }
                    for (int n = slot2.memberCount - 1; n >= 0 && !didCollide; n--) {
                        Actor actor2 = s2_grid[n];
                        if (check_s1_in_s2 && actor2.x >= s1_x1 && actor2.x <= s1_x2 && actor2.y >= s1_y1 && actor2.y <= s1_y2) {
                            actor2.flags |= 0x400000;
                            processed++;
                            didCollide = true;
                            separatePair(y, h, actor2.x - anchor1.x, actor2.y - anchor1.y);

                        }
                        // Two members collide only within 25 units (1638400) of each other and
                        // inside a 20-unit box; the box keeps the distance test to nearby pairs.
                        if (check_center && Actor.distance(actor1, actor2) < 1638400 && actor2.x >= actor1.x - 1310720 && actor2.x <= actor1.x + 1310720 && actor2.y >= actor1.y - 1310720 && actor2.y <= actor1.y + 1310720) {
                            actor1.flags |= 0x400000;
                            actor2.flags |= 0x400000;
                            processed++;
                            didCollide = true;
                            separatePair(y, h, actor2.x - actor1.x, actor2.y - actor1.y);

                        }
                    }

                }

            }

        }

        return processed > 0;
    }

    private static boolean rectsOverlap(int s1_x1, int s1_x2, int s1_y1, int s1_y2, int s2_x1, int s2_x2, int s2_y1, int s2_y2) {
        if (s1_x2 >= s2_x1 && s1_x1 <= s2_x2 && s1_y2 >= s2_y1 && s1_y1 <= s2_y2) return true;
        else return false;
    }

    /**
     * Pushes the two clusters apart along the contact direction and stops both anchors.
     */
    private static void separatePair(int a, int b, int dx, int dy) {
        int angle = atan2(dy, dx);
        int off_x = sin(angle);
        int off_y = cos(angle);
        // The push is twice the unit vector along the contact direction.
        int off_nx = off_y << 1;
        int off_ny = off_x << 1;
        GroupSlot slot1;
        (slot1 = clusters[a]).anchor.vx = 0;
        slot1.anchor.vy = 0;
        // adjustSlotPosition takes the slot origin, hence the anchor position minus the slot
        // offset.
        adjustSlotPosition(a, slot1.anchor.x - slot1.targetX - off_nx, slot1.anchor.y - slot1.targetY - off_ny);

        GroupSlot slot2;
        (slot2 = clusters[b]).anchor.vx = 0;
        slot2.anchor.vy = 0;
        adjustSlotPosition(b, slot2.anchor.x - slot2.targetX + off_nx, slot2.anchor.y - slot2.targetY + off_ny);

    }

    public static final boolean hitsEntity(int posX, int posY) {
        for (int itr = 0; itr < 5; itr++) {
            GroupSlot slot;
            if ((slot = clusters[itr]).memberCount <= 0) continue;
            Actor anchor = slot.anchor;
            // The hit point is tested against a circle of radius 20 centered 40 units above the
            // anchor, the same body height used in collision.
            if (Actor.pointDistance(posX, posY, anchor.x, anchor.y - 2621440) < 1310720) {
                activeSlot = itr;
                return true;
            }
        }

        return false;
    }

    private static void resetTriggers() {
        previousFlags = 0;
        // Starting from -1 makes every bit that is clear on the first update count as falling.
        conditionFlags = -1;
        risingFlags = 0;
        fallingFlags = 0;
        // The order table is reset to identity; removeTrigger swaps entries, so this undoes
        // earlier removals.
        for (int i = 0; i < 50; i++) triggerOrder[i] = i;
    }

    private static void loadTriggers(DataInputStream stream) {
        triggerCount = 0;
        try {
            int count = stream.readInt();
            // At most 50 records are read, but repeat can add copies; addTrigger drops any beyond
            // 50.
            if (count >= 50) count = 50;
            while (count-- > 0) {
                int flags = stream.readInt();
                int repeat = stream.readInt();
                int requireSet = stream.readInt();
                int requireClear = stream.readInt();
                int rising = stream.readInt();
                int falling = stream.readInt();
                int action = stream.readInt();
                while (repeat-- > 0) addTrigger(action, flags, requireSet, requireClear, rising, falling);
            }
        } catch (Exception ex) {}
        // This sets previousFlags from the initial state, so the first runTriggers only sees edges
        // that happen after loading.
        updateConditionFlags();
    }

    private static void runTriggers() {
        // Edges are cleared once per frame, then collected again by every update in this pass, so
        // an action posted by one trigger can raise edges for later triggers in the same frame.
        risingFlags = 0;
        fallingFlags = 0;
        updateConditionFlags();
        int i = 0;
        while (i < triggerCount) {
            int slot = triggerOrder[i];
            int flags = triggerFlags[slot];
            int requireSet = triggerRequireSet[slot];
            int requireClear = triggerRequireClear[slot];
            int rising = triggerRising[slot];
            int falling = triggerFalling[slot];
            // A trigger fires when all requireSet bits are set, all requireClear bits are clear,
            // and every required rising and falling edge happened this frame; zero masks are
            // always met.
            if ((conditionFlags & requireSet) == requireSet && (~conditionFlags & requireClear) == requireClear && (risingFlags & rising) == rising && (fallingFlags & falling) == falling) {
                pushKey(triggerActions[slot]);
                // one-shot triggers are swapped out, so the same index is examined again
                if ((flags & 1) != 0) removeTrigger(i);
                else i++;
                updateConditionFlags();
                continue;
            }
            i++;
        }
    }

    private static void addTrigger(int action, int flags, int requireSet, int requireClear, int rising, int falling) {
        if (triggerCount >= 50) return;
        triggerActions[triggerCount] = action;
        triggerFlags[triggerCount] = flags;
        triggerRequireSet[triggerCount] = requireSet;
        triggerRequireClear[triggerCount] = requireClear;
        triggerRising[triggerCount] = rising;
        triggerFalling[triggerCount] = falling;
        triggerCount++;
    }

    /**
     * Removal swaps the order entry with the last active one, so the order changes; the data
     * arrays keep their slots.
     */
    private static void removeTrigger(int index) {
        if (index >= triggerCount) return;
        triggerCount--;
        int tmp = triggerOrder[triggerCount];
        triggerOrder[triggerCount] = triggerOrder[index];
        triggerOrder[index] = tmp;
    }

    private static void updateConditionFlags() {
        previousFlags = conditionFlags;
        conditionFlags = 0;
        if (roundTime == 1) conditionFlags |= 1;
        if (isShooterIdle()) conditionFlags |= 2;
        if (isIdle()) conditionFlags |= 4;
        if (Actor.landed) conditionFlags |= 8;
        int interval = stageParams[1];
        short added;
        // Bit 0x10 is set on each tick that is a whole multiple of stageParams[1], for example
        // added 30, 60 and 90 with an interval of 30; an interval of zero would throw here once
        // added is positive.
        if (Actor.activeShot != null && Actor.activeShot.clusterIndex >= 0 && (added = clusters[Actor.activeShot.clusterIndex].addedCount) > 0 && added % interval == 0) conditionFlags |= 0x10;
        if (Actor.chainCleared) conditionFlags |= 0x20;
        if (Actor.shotResult == 1) conditionFlags |= 0x40;
        if (aimTime > stageParams[2]) conditionFlags |= 0x80;
        if (aimTime > stageParams[3]) conditionFlags |= 0x100;
        if (stageParams[6] > 0) {
            if (framesSincePop > stageParams[6]) conditionFlags |= 0x200;
            // 0x400 holds for every multiple, for example 10, 20 and 30 pops with a step of 10;
            // the zero check keeps the divisor safe.
            if (framesSincePop > 0 && framesSincePop % stageParams[6] == 0) conditionFlags |= 0x400;
        }
        if (stageParams[7] > 0) {
            if (framesSinceDrop > stageParams[7]) conditionFlags |= 0x800;
            if (framesSinceDrop > 0 && framesSinceDrop % stageParams[7] == 0) conditionFlags |= 0x1000;
        }
        // Rising bits are set now and were clear before; falling bits are the opposite. Both
        // accumulate with OR until runTriggers clears them.
        risingFlags |= (previousFlags ^ conditionFlags) & conditionFlags;
        fallingFlags |= (previousFlags ^ conditionFlags) & previousFlags;
    }

    private static void initHud() {
        launcherX = 120;
        aimLimit = 14352384;
        launcherSheet = getSprite(163);
        aimFrameCount = 51;
        loadGuideSprite();
    }

    private static void initLevel() {
        launcherY = 260;
        limitLineY = launcherY - 52;
        aimAngle = 0;
        drawnAimAngle = 0;
        aimSpeed = 0;
        shotSpeed = 25;
        shotCount = 0;
        Sprite bubbleSheet = getSprite(164);

        nextBubble = createSpriteSimple(bubbleSheet, 0, 0, 0, 0, 2, 2, true);
        setSpriteEnabled(nextBubble, true);
        currentBubble = createSpriteSimple(bubbleSheet, 0, 0, 0, 0, 2, 2, true);
        setSpriteEnabled(currentBubble, true);

        launcher = createSpriteSimple(launcherSheet, 0, launcherX, launcherY - 26, 0, 2, 2, true);
        freezeSprite(launcher);
        fireState = -1;
        nextColor = nextTile();
        resetSpawns();
        aimTime = 0;
        clickStreak = 0;
        initGuideDots();

    }

    private static void updateGameFrame() {
        limitLineY = launcherY - 52;
        drawnAimAngle = aimAngle;
        boolean notTutorial;
        if (playMode == 4) notTutorial = false;
        else notTutorial = true;
        int x, y;
        if (consumePressed()) {
            y = tapY - ((shakeTimer <= 0 ? launcherY : launcherSteadyY) - 26);
            x = tapX - launcherX;
            // The angle is taken only when the touch is at or above the launcher; 768 minus the
            // atan2 result is shifted to 16.16 to give the aim angle.
            if (y <= 0) aimTarget = 768 - atan2(y, x) << 16;

        } else if (consumeDragged()) {
            y = dragY - ((shakeTimer <= 0 ? launcherY : launcherSteadyY) - 26);
            x = dragX - launcherX;
            if (y <= 0) aimTarget = 768 - atan2(y, x) << 16;

        }
        if (hasKeyHeld(2064)) {
            if (aimSpeed < 0) aimSpeed = 0;
            else {
                // aimSpeed is the aim speed: each held frame adds 0x48000, which is 4.5, up to a
                // limit of 150 either way, and reversing direction first resets it to zero.
                aimSpeed += 0x48000;
                if (aimSpeed > 0x960000) aimSpeed = 0x960000;
            }
            aimTarget = aimAngle + aimSpeed;
        } else if (hasKeyHeld(8256)) {
            if (aimSpeed > 0) aimSpeed = 0;
            else {
                aimSpeed -= 0x48000;
                if (aimSpeed < 0xff6a0000) aimSpeed = 0xff6a0000;
            }
            aimTarget = aimAngle + aimSpeed;
        } else {
            if (aimTarget < aimAngle) {
                if (aimSpeed <= 0) {
                    aimSpeed -= 0x48000;
                    if (aimSpeed < 0xff6a0000) aimSpeed = 0xff6a0000;
                } else aimSpeed = 0;
            } else if (aimTarget > aimAngle) {
                if (aimSpeed < 0) aimSpeed = 0;
                else {
                    aimSpeed += 0x48000;
                    if (aimSpeed > 0x960000) aimSpeed = 0x960000;
                }
            } else aimSpeed = 0;
        }
        aimAngle += aimSpeed;
        // The aim is clamped to about plus or minus 219 degrees times 16.16, from aimLimit.
        if (aimAngle > aimLimit) aimTarget = aimAngle = aimLimit;
        if (aimAngle < -aimLimit) aimTarget = aimAngle = -aimLimit;
        // snap to the target once this step has passed it
        if (aimTarget < aimAngle && aimTarget > aimAngle - aimSpeed || aimTarget > aimAngle && aimTarget < aimAngle - aimSpeed)
            aimAngle = aimTarget;
        int m, n, baseX, baseY;
        if (consumeReleased()) {
            m = releaseY - ((shakeTimer <= 0 ? launcherY : launcherSteadyY) - 26);
            n = 768 - atan2(m, releaseX - launcherX) << 16;
            // A quick tap, under 300 ms, near the current aim, within 12 units, fires the shot.
            if (m <= 0 && (releaseTime - pressTime < 300L)) {
                if (n > aimAngle - 0xc0000 && n < aimAngle + 0xc0000) pushKey(37);
            }
            baseY = (shakeTimer <= 0 ? launcherY : launcherSteadyY) - 26;
            baseX = launcherX;
            Actor.shotSprite.getAnimFrameRect(bounds, 0, 0, baseX << 8, baseY << 8, 0, 0, 0);
            int[] box = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
            if (isReleasedInBox(box[0], box[1], box[2], box[3])) pushKey(37);
        }
        // pick the launcher frame that matches the aim angle
        if (drawnAimAngle != aimAngle) {
            // Maps the angle to a frame: negative aims use frames from 0 upward and positive aims
            // start at 26, clamped to the last frame.
            if (aimAngle <= 0) m = -aimAngle * (aimFrameCount >> 1) / 219 >> 16;
            else if ((m = 26 + (aimAngle * (aimFrameCount >> 1) / 219 >> 16)) >= aimFrameCount) m = aimFrameCount - 1;
            setSpriteAnim(launcher, 0, m);

        }

        if (consumeKey(40)) {
            if (fireState != 5) savedFireState = fireState;
            fireState = 5;

        } else if (consumeKey(38)) {
            fireBlocked = true;

        } else if (consumeKey(39)) {
            fireBlocked = false;
            if (fireState == 5) fireState = savedFireState;
        }
        if (fireState != 5) {
            if ((n = findKey(colorEventKeys, colorEventKeys.length)) >= 0) replaceCurrentColor(colorEventValues[n]);
            if (swapTimer > 0) {
                // the next bubble moves into the launcher along an arc
                int progress = (swapTimer << 16) / 4;
                int bubbleX = launcherX + (30 * progress >> 16);
                int bubbleY = launcherY + (2 * progress >> 16);
                int arcY = bubbleY - (sin(progress * 512 >> 16) * 20 >> 16);
                setSpritePosition(currentBubble, bubbleX, arcY - 26);
                int nextX = launcherX + 30;
                int nextY = launcherY + 2 + 6 * swapTimer / 4;
                setSpritePosition(nextBubble, nextX, nextY - 26);
                swapTimer--;
                if (playMode == 3 && swapTimer == 0 && rowPreviewCount < 11) {
                    rowPreviewCount = rowPreviewCount + rowPreviewPerShot;
                    if (rowPreviewCount > 11) rowPreviewCount = 11;
                }
            } else {
                setSpritePosition(currentBubble, launcherX, launcherY - 26);
                setSpritePosition(nextBubble, launcherX + 30, launcherY + 2 - 26);
            }
            setSpritePosition(launcher, launcherX, launcherY - 26);
            hintTimer--;
            if (hintTimer == 0) setSpriteAll(shooter, shooterFrame, 2, true, -1, -1, 0);
        }
        int mask;
        boolean hintActive;
        switch (fireState) {
            case 0:
                setSpriteEnabled(currentBubble, true);
                setSpriteEnabled(nextBubble, true);
                // busy is set only while no hint is shown.
                guideVisible = (hintActive = hintTimer > 0) == false;
                if (!hintActive && !fireBlocked && (hasKeyDown(262176) || consumeKey(37))) {
                    if ((!notTutorial && Actor.isBusy()) || (playMode == 4 && (Actor.isLocked() || tutorialPhase == 2))) break;
                    // Shots fired within 8 frames of the last count toward clickStreak; two in a
                    // row show the hint for 3 seconds.
                    if (aimTime < 8) clickStreak += 1;
                    else clickStreak = 0;
                    playShotAnimations();
                    aimTime = 0;
                    fireState = 1;
                    fireDelay = 8;
                    aimTarget = aimAngle;
                } else {
                    if (stageType == 2 || playMode == 4 || stageType == 4 || (mask = Actor.colorMask()) <= 0) break;
                    pendingColor = currentColor;
                    pendingNextColor = nextColor;
                    // replace colors that are no longer on the board
                    if (currentColor < 8) {
                        // A color not in the board mask is replaced; values of 8 or more are not
                        // board colors and are kept.
                        if ((1 << currentColor & mask) == 0) replaceCurrentColor(nextTile());

                    }
                    if (nextColor < 8) {
                        if ((1 << nextColor & mask) == 0) replaceNextColor(nextTile());

                    }
                }
                break;

            case 1:
                guideVisible = false;
                // The shot leaves on key 25 or after fireDelay runs out, 8 frames after the press.
                if (consumeKey(25) || fireDelay < 0) {
                    shotCount++;
                    Actor shot = Actor.spawnShot();
                    if (shot != null) {
                        int startY = shakeTimer <= 0 ? launcherY : launcherSteadyY;
                        shot.setPosition(launcherX, startY - 26);
                        // The shot direction adds 512 to the integer angle before taking cos and
                        // sin, then scales by shotSpeed.
                        shot.vx = sin((aimAngle >> 16) + 512);
                        shot.vy = cos((aimAngle >> 16) + 512);
                        shot.vx *= shotSpeed;
                        shot.vy *= shotSpeed;
                        shot.kind = currentColor;
                    }
                    fireState = 2;
                    if (clickStreak >= 2) {
                        clickStreak = 0;
                        hintTimer = msToFrames(3000);
                    }
                }
                break;

            case 2:
                guideVisible = false;
                resetSpawns();
                fireState = 3;
                break;

            case 3:
                guideVisible = false;
                if (notTutorial || swapTimer <= 0) fireState = 0;
                break;

            case 4:
                guideVisible = false;
                if (consumeKey(48) || fireDelay < 0) {
                    currentColor = pendingColor;
                    setSpriteFrame(currentBubble, currentColor, 2);
                    nextColor = pendingNextColor;
                    setSpriteFrame(nextBubble, nextColor, 2);
                }
                if (consumeKey(49) || fireDelay < 0) fireState = 0;
                break;

            case 5:
                guideVisible = false;
                if (consumeKey(41)) fireState = savedFireState;
                break;

            case 6:
                guideVisible = false;
                break;
        }
        if (!roundOver) aimTime++;
        fireDelay--;
        updateGuideDots();
    }

    public static final int pickRandomIndex() {
        int mask = Actor.colorMask();
        // Picks one board color uniformly among those present; an empty board falls back to any of
        // 8 colors.
        if (mask > 0) return nthSetBitIndex(mask, randomInt(bitCount(mask)) + 1);
        else return randomInt(8);

    }

    // Picks the next tile: from the scripted sequence or at random among the allowed ones,
    // and now and then from the weighted table once weightedChance runs out.
    private static int nextTile() {
        int usedFlags;
        // In mode 3 the allowed set is the low arcadeColorCounts[arcadeLevel] bits; an empty mask, or
        // heartbeat 4, allows all eight tiles so the retry loop below can always succeed.
        if ((usedFlags = playMode == 3 ? (1 << arcadeColorCounts[arcadeLevel]) - 1 : Actor.colorMask()) == 0 || stageType == 4)
            usedFlags = 0xFF;

        int tileIndex;
        // The scripted sequence is used while scriptedRemaining is nonzero; otherwise a random pick runs
        // unless random(100) falls below weightedChance, which switches to the weighted table.
        if (scriptedRemaining != 0 || weightedChance <= randomInt(100)) {
            int attemptGuard = 0;
            do {
                if (scriptedRemaining > 0) {
                    // The scripted sequence is consumed from the end backwards, so
                    // scriptedTiles[scriptedLength-1] comes out first.
                    tileIndex = scriptedTiles[--scriptedRemaining];
                    // When the sequence empties it restarts from scriptedLength; scriptedRepeats -1 repeats
                    // forever, otherwise it counts down the remaining restarts.
                    if (scriptedRemaining == 0 && (scriptedRepeats == -1 || scriptedRepeats-- > 0)) {
                        scriptedRemaining = scriptedLength;
                    }
                } else {
                    tileIndex = randomInt(8);
                }
                attemptGuard++;
            } while (tileIndex < 8 && ((1 << tileIndex) & usedFlags) == 0 && attemptGuard < 20);
        } else {
            int value;
            if (playMode == 3) {
                int mask = arcadeSpecialMask[arcadeLevel];
                // Picks a 1-based rank among the set bits, e.g. mask 0b1011 has 3 set bits, random
                // gives 0..2, so rank is 1..3.
                int randomRank = randomInt(bitCount(mask)) + 1;
                int bitPos = nthSetBitIndex(mask, randomRank);
                value = bitTileTable[bitPos];
            } else {
                int total = 0;
                // Sums the 21 weights; with all weights zero the weighted draw is skipped below.
                for (int i = 0; i < 21; i++)
                    total += colorWeights[i];
                if (total > 0) {
                    int r = randomInt(total);
                    int sum = 0;
                    int index = 0;
                    // Cumulative walk: with weights {2,0,3} and r = 2, sum reaches 2 at index 1
                    // and stops since r is not above sum, choosing entry 0.
                    do {
                        sum += colorWeights[index];
                        index++;
                    } while (r > sum && index <= 21);
                    value = bitTileTable[index - 1];
                } else {
                    value = pickRandomIndex();
                }
            }
            tileIndex = value;
            // After a weighted pick the chance resets to weightedChanceBase and then grows again by
            // weightedChanceStep per call.
            weightedChance = weightedChanceBase;
        }
        // The chance only grows while no scripted sequence is pending.
        if (scriptedRemaining == 0)
            weightedChance += weightedChanceStep;
        return tileIndex;
    }

    private static void resetSpawns() {
        fireState = 3;
        savedFireState = 3;
        currentColor = nextColor;
        // The queued tile becomes current (currentColor) and a new one is queued, so the two shown
        // tiles always advance together.
        nextColor = nextTile();
        setSpriteFrame(currentBubble, currentColor, 2);
        setSpriteEnabled(currentBubble, true);
        setSpritePosition(currentBubble, launcherX + 30, launcherY + 2 - 26);
        setSpriteFrame(nextBubble, nextColor, 2);
        setSpriteEnabled(nextBubble, true);
        // The queued sprite starts off-screen at y -100 until it is positioned.
        setSpritePosition(nextBubble, 0, -100);
        swapTimer = 4;
    }

    private static void replaceCurrentColor(int color) {
        pendingColor = color;
        SpriteInstance spark = createSprite(Actor.sparkSheet, 0, launcherX, launcherY - 26, 0, 1, 1, true, false, -1, -1, 49);
        setSpriteFrameEvent(spark, 48);
        fireState = 4;
        fireDelay = 16;
    }

    private static void replaceNextColor(int color) {
        pendingNextColor = color;
        SpriteInstance spark = createSprite(Actor.sparkSheet, 0, launcherX + 30, launcherY + 2 - 26, 0, 1, 1, true, false, -1, -1, 49);
        setSpriteFrameEvent(spark, 48);
        fireState = 4;
        fireDelay = 16;
    }

    private static void burstMarkers() {
        if (currentBubble != null) {
            short x = currentBubble.x;
            short y = currentBubble.y;
            hideSprite(currentBubble);
            createSprite(Actor.burstSheet, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
        }
        if (nextBubble != null) {
            short x = nextBubble.x;
            short y = nextBubble.y;
            hideSprite(nextBubble);
            createSprite(Actor.burstSheet, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
        }
        hideSprite(launcher);
        fireState = 6;
    }

    private static void loadGuideSprite() {
        if (guideSprite == null) {
            guideSprite = loadCachedSprite(162, false);
            for (int i = 0; i < 9; i++)
                guideSprite.prepareModules(i, 0, -1, -1);
            guideSprite.rawData = null;
        }
    }

    private static void initGuideDots() {
        for (int i = 0; i < 10; i++) {
            guideDots[i] = createSprite(guideSprite, 0, 0, 0, 1, 1, 2, true, false, -1, -1, 0);
            setSpriteEnabled(guideDots[i], false);
            // later bubbles start fewer animation steps ahead
            for (int j = 10 - i; j > 0; j--)
                updateSpriteAnimation(guideDots[i]);
        }
        guideTick = 0;
        guideVisible = false;
    }

    private static void updateGuideDots() {
        int vx;
        int vy;
        if (consumeKey(42)) {
            guideMode = 0;
            needsRedraw = true;
        }
        if (consumeKey(43)) {
            guideMode = 1;
            needsRedraw = true;
        }
        // aimAngle holds the angle in 16.16 fixed point; the 512 offset turns it into the angle
        // space used by cos and sin.
        guideAngle = (aimAngle >> 16) + 512;
        if (guideFrame != currentColor) {
            // The guide frame follows the current tile but is capped at 8.
            guideFrame = (currentColor < 8) ? currentColor : 8;
        }
        int dirX = sin(guideAngle);
        int dirY = cos(guideAngle);
        // The guide shows 10 dots when facing is 1 and 5 otherwise.
        int dotCount = (guideMode == 1) ? 10 : 5;
        // The first dot slides 0, 3, 6, 9, 12 pixels over a 5-frame cycle so the guide appears to
        // move.
        int ripple = 15 * (guideTick % 5) / 5;
        guideTick++;
        int y = (shakeTimer > 0) ? launcherSteadyY : launcherY;
        // Positions are 16.16 fixed point; the start is 30 pixels plus ripple along the aim from
        // the launcher.
        int posX = (launcherX << 16) + (30 + ripple) * dirX;
        int posY = ((y - 26) << 16) + (30 + ripple) * dirY;
        vx = dirX * 15;
        vy = dirY * 15;
        boolean guideStopped = false;
        for (int i = 0; i < 10; i++) {
            // Once a dot hits something or the count is reached, every later dot is hidden by
            // falling through.
            if (!guideStopped && guideVisible) {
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
                if (Actor.collides(posX, posY) || hitsEntity(posX, posY) || i >= dotCount) {
                    guideStopped = true;
                } else {
                    setSpritePosition(guideDots[i], posX >> 16, posY >> 16);
                    setSpritePalette(guideDots[i], guideFrame);
                    setSpriteEnabled(guideDots[i], true);
                    posX += vx;
                    posY += vy;
                    continue;
                }
            }
            setSpriteEnabled(guideDots[i], false);
        }
    }

    private static void loadSprites() {
        if (shooterSheet == null) {
            shooterSheet = loadSpriteAt(shooterAltRes ? 173 : 170, shooterPalette);
        }
        if (helperSheet == null) {
            helperSheet = loadSpriteAt(helperAltRes ? 171 : 172, helperPalette);
        }
        if (gaugeSheet == null) {
            if (playMode == 3) {
                gaugeSheet = loadSpriteAt(175, gaugePalette);
            } else {
                gaugeSheet = loadSprite(175, gaugePalette, false);
                gaugeSheet.prepareModules(gaugePalette, 0, 11, -1);
            }
        }
        if (frameSheet == null) {
            frameSheet = loadSpriteAt(176, framePalette);
        }
        shooterX = 120;
        shooterY = 260;
        helperX = 120;
        helperY = 260;
        gaugeX = 120;
        gaugeY = 260;
        frameX = 120;
        frameY = 260;
    }

    private static void createSpriteSet() {
        shooter = createSprite(shooterSheet, shooterPalette, 0, 0, shooterFrame, 1, 2, true, false, -1, -1, 0);
        // The sprite is created with the old shooterFrame, then reset to frame 0; the same pattern
        // sets helperMood to 2 below.
        shooterFrame = 0;
        setSpriteFrame(shooter, shooterFrame, 2);
        setSpriteFrameEvent(shooter, 25);
        helper = createSprite(helperSheet, helperPalette, 0, 0, helperMood, 1, 2, true, false, -1, -1, 0);
        helperMood = 2;
        setSpriteFrame(helper, helperMood, 2);
        gauge = createSprite(gaugeSheet, gaugePalette, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
        setSpriteFrameEvent(gauge, 46);
        frameSprite = createSprite(frameSheet, framePalette, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
        hintTimer = 0;
    }

    private static void releaseSprites() {
        shooterSheet = null;
        helperSheet = null;
        shooter = null;
        helper = null;
        // In mode 9 the backdrop and its banner are kept across releases.
        if (endPhase != 9) {
            gaugeSheet = null;
            gauge = null;
        }
        frameSheet = null;
        frameSprite = null;
    }

    private static void setSpriteVariants(boolean shooterAlt, boolean helperAlt) {
        // Changing a variant drops the loaded sprite so loadSprites reloads the matching resource.
        if (shooterAltRes != shooterAlt) {
            shooterSheet = null;
            shooterAltRes = shooterAlt;
        }
        if (helperAltRes != helperAlt) {
            helperSheet = null;
            helperAltRes = helperAlt;
        }
    }

    private static void applyPaletteChoices(int palette, int altPalette, int newGaugePalette) {
        int newShooterPalette = shooterAltRes ? altPalette : palette;
        if (shooterPalette != newShooterPalette) {
            shooterSheet = null;
            shooterPalette = newShooterPalette;
        }
        int newHelperPalette = helperAltRes ? altPalette : palette;
        if (helperPalette != newHelperPalette) {
            helperSheet = null;
            helperPalette = newHelperPalette;
        }
        // A different bar resource forces the backdrop to reload on the next loadSprites.
        if (gaugePalette != newGaugePalette) {
            gaugeSheet = null;
        }
        gaugePalette = newGaugePalette;
    }

    private static void playShotAnimations() {
        playSound(329);
        setSpriteAll(shooter, 1, 1, true, shooterFrame, 2, 0);
        setSpriteAll(helper, 0, 1, true, helperMood, 2, 0);
        int frame = 0;
        if (playMode == 3)
            frame = Actor.shotCounter * 4 / arcadeShotsPerRow[arcadeLevel];
        setSpriteAll(gauge, 4 + frame, 1, true, frame, 2, 0);
    }

    private static void updateHud() {
        if (roundOver) return;
        if (hintTimer > 0 && isShooterIdle()) {
            setSpriteAll(shooter, 8, 2, true, shooterFrame, 2, 0);
        }
        if (Actor.comboActive) {
            int chain = Actor.comboCount;
            int drops = Actor.dropCount;
            if (chain >= 2) {
                int frame = 8;
                if (chain >= 4) frame = 10;
                else if (chain >= 3) frame = 9;
                setSpriteAll(helper, frame, 1, true, helperMood, 2, 0);
            } else if (Actor.dangerLevel == 0 && drops >= 4) {
                int frame = 4;
                if (drops >= 6) frame = 6;
                else if (drops >= 5) frame = 5;
                setSpriteAll(helper, frame, 1, true, helperMood, 2, 0);
            }
        }
        // Gauge face priority: danger first, then elapsed beyond six seconds of ticks, otherwise
        // the normal face.
        int step = Actor.dangerLevel > 0 ? 3 : (aimTime > ELAPSED_LIMIT) ? 1 : 2;
        if (step != helperMood) {
            helperMood = step;
            helper.state = 1;
            setSpriteNextAnim(helper, helperMood, 2);
        }
        setSpritePosition(shooter, shooterX, shooterY);
        setSpritePosition(helper, helperX, helperY);
        setSpritePosition(gauge, gaugeX, gaugeY);
        setSpritePosition(frameSprite, frameX, frameY);
    }

    private static void playRoundEndAnimations(boolean won) {
        setSpriteAll(helper, won ? 11 : 7, 2, true, helperMood, 2, 0);
        setSpriteAll(shooter, won ? 6 : 4, 2, true, shooterFrame, 2, 0);
        if (won) setSpriteAll(gauge, 9, 2, true, 0, 2, 0);
    }

    private static boolean isShooterIdle() {
        // True only while the actor is showing its base animation 0.
        return shooter != null && shooter.currentAnim == 0;
    }

    private static boolean isIdle() {
        return helper != null && helper.currentAnim == helperMood;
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

    private static Sprite getOrLoadSprite(int resId, boolean load, int palette) {
        Sprite s;
        if ((s = findCached(resId)) != null) {
            return s;
        }
        Sprite newSprite = loadSprite(resId, palette, load);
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

    private static Sprite loadSpriteAt(int resId, int palette) {
        return loadSprite(resId, palette, true);
    }

    /**
     * Returns null when the stream cannot be read or parsing throws, so callers get null rather
     * than an exception.
     */
    private static Sprite loadSprite(int id, int palette, boolean loadColors) {
        Sprite sprite = new Sprite();
        try {
            InputStream is = openBlockStream(id);
            sprite.load(is, 0, streamLength);
            is.close();
            System.gc();

            if (loadColors) {
                sprite.prepareModules(palette, 0, -1, -1);
                // After frames are prepared the raw data is released to save memory.
                sprite.rawData = null;
            }

            sprite.setPalette(palette);
        } catch (Exception e) {
            sprite = null;
        }
        System.gc();
        return sprite;
    }

    private static Sprite loadSpriteWithMode(int block, boolean loadColors) {
        return loadSprite(block, 0, loadColors);
    }

    private static void drawCachedSprite(int resId, Graphics g, int palette, int frame, int x, int y) {
        Sprite sprite;
        // A nonzero palette always forces a fresh uncached load, since the palette is changed
        // on the loaded sprite.
        if ((sprite = findCached(resId)) == null || palette != 0) {
            sprite = loadSpriteWithMode(resId, false);
            sprite.retainFrames = sprite.retainImages = true;
            sprite.setPalette(palette);
        }
        sprite.drawFrame(g, frame, x, y);
        System.gc();
    }

    private static void paintStateBelow(int depth) {
        invokeStateHandler(stateIndex - depth, 3);
    }

    private static void drawSoftKeyLabels(Graphics g, int rightTextId, int leftTextId) {
        Sprite font;
        (font = fonts[0]).palette = 0;
        if (rightTextId >= 0)
            font.drawString(g, getFrame((short) rightTextId), 238, 258, Graphics.RIGHT | Graphics.BOTTOM);
        if (leftTextId >= 0)
            font.drawString(g, getFrame((short) leftTextId), 2, 258, Graphics.LEFT | Graphics.BOTTOM);
    }

    private static void showMessage(int message, int style) {
        clearSprites();
        loadList(0, message);
        drawBackdrop(style);
        listBackgrounds[0] = backBuffer;
        needsRedraw = true;
    }

    private static void showMessageDefault(int message) {
        showMessage(message, 4);
    }

    private static void updateInput() {
        handleInput(0);
        updateAllSprites();
    }

    private static void drawFrame(boolean showSoftKeys) {
        if (needsRedraw) {
            restoreFullBackground();
            if (showSoftKeys)
                drawSoftKeyLabels(graphics, 1590, 1588);
        }
        eraseAllSprites();
        refreshAllGroups();
        resetClip();
        renderItems(0, needsRedraw);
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
                                     int x, int y, int align, int startLine, int maxLines) {
        int i = 0;
        short textLength = (short) text.length;
        short pos = 0;

        // record the position of every line break, then the end of the text
        while (pos < textLength) {
            // textLineEnds holds 170 entries, so text may contain at most 169 line breaks.
            if (text[pos] == '\n') textLineEnds[i++] = pos;
            pos++;
        }

        textLineEnds[i++] = textLength;

        int visibleLines = i < maxLines ? i : maxLines;
        int lineSize = font.lineSpacing + (font.moduleHeights[0] & 255);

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
            Sprite.textStart = (lineIndex > 0) ? textLineEnds[lineIndex - 1] + 1 : 0;
            Sprite.textEnd = textLineEnds[lineIndex];
            if (y > minY && y < maxY) font.drawString(graphics, text, x, y, align);
            y += lineSize;
        }

        // Resets the shared range so later drawString calls draw whole strings again.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;

        return i;
    }

    private static int drawText(Sprite font, Graphics graphics, byte[] text, int x, int y, int align) {
        // 99 lines acts as no practical limit.
        return drawTextLines(font, graphics, text, x, y, align, 0, 99);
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

    private static void restoreFullBackground() {
        graphics.setClip(0, 0, 240, 260);
        flushBackBuffer();
    }

    public static final void restoreBackgroundRect(int x, int y, int w, int h) {
        graphics.setClip(0, 25, 240, 260);
        graphics.clipRect(x, y, w, h);
        flushBackBuffer();
    }

    private static void drawLabel(Graphics g, int labelRes, int y) {
        g.setClip(0, 0, 240, 260);
        Sprite font;
        (font = fonts[1]).palette = 1;
        font.drawString(g, getFrame(labelRes), 120, y, 3);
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
            drawnProgress = 0;
        }
        // only the part added since the last call is drawn
        for (int j = drawnProgress; j < value; j++)
            tray.drawFrame(g, 3, left + j, y);
        tray.drawFrame(g, 2, left + value, y);
        drawnProgress = value;
    }

    private static void drawLoadingBar(int value, int max, boolean reset, boolean upper) {
        int barY = upper ? 210 : 246;
        // Scales to the 216-pixel bar, minus 2 for the end cap, e.g. 50 of 100 gives 106; max must
        // not be zero.
        int fillWidth = 216 * value / max - 2;
        drawProgress(graphics, 120, barY, 216, fillWidth, reset);
    }

    private static void renderAll() {
        if (!needsRedraw && frameDrawMode != 0) {
            Actor.eraseBubbles();
            eraseAllSprites();
            eraseSlots();
            drawOverlayAnimated();
        } else {
            setClipToPlayfield();
            flushBackBuffer();
        }

        if (limitLineVisible && !roundOver) {
            setClipToPlayfield();
            // The aim line blinks green and white on alternate frames.
            graphics.setColor((frameCount & 1) == 0 ? 0x00FF00 : 0xFFFFFF);
            graphics.drawLine(marginLeft + 1, limitLineY, 240 - marginRight - 1, limitLineY);
        }

        drawPressBackdrop();
        drawSlots((byte) 0);
        Actor.drawBubbles();

        byte layer = 4;
        // Refreshes sprite groups from layer 3 down to 0.
        while (layer > 0) {
            cos(--layer);
            refreshSpriteGroup(layer);
        }

        drawOverlay();
        drawHudIfDirty();

        frameDrawMode = drawMode;

        // An open popup or a running blink forces a full redraw next frame, except in state 3 for
        // popups.
        if (Actor.popupTimer > 0 && frameDrawMode != 3)
            frameDrawMode = 0;
        if (activeSlotCount > 0)
            frameDrawMode = 0;
    }

    private static void formatTime(int value, byte[] buf) {
        // Writes mm:ss into the first five bytes and blanks the rest; minutes past 99 wrap, e.g.
        // 125 seconds gives 02:05.
        for (int i = 5; i < buf.length; i++) {
            buf[i] = 0;
        }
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

	// Writes the value as HH:MM:SS digits into buffer.
	private static void formatTimeHms(int totalSeconds, byte[] buffer) {
		// The value is taken as whole seconds; for example 3725 gives 01:02:05. Hours above 99
		// keep only their last two digits.
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds - hours * 3600) / 60;
		int seconds = totalSeconds % 60;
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
		needsRedraw = true;
	}

	/**
	 * Moves an image's center X so the image lies fully within a 240-pixel-wide screen, at least
	 * edgePadding from either side. For example width 40, x 10, padding 4 gives left -10, so the
	 * result is 24.
	 */
	private static int clampToScreen(Image image, int x, int edgePadding) {
		int width = image.getWidth();
		int imageDrawX = x - (width >> 1);
		int rightEdgeX = imageDrawX + width;
		if (imageDrawX < edgePadding) {
			return x + (edgePadding - imageDrawX);
		} else if (rightEdgeX > 240 - edgePadding) {
			return x - (rightEdgeX - (240 - edgePadding));
		} else {
			return x;
		}
	}

	// Reads the layout and rows of one list from a resource.
	private static void loadList(int item, int resourceId) {
		try {
			DataInputStream is = openResource(resourceId);
			listOriginX[item] = is.readShort();
			short originY = is.readShort();
			byte rowsAbove = is.readByte();
			byte rowsBelow = is.readByte();
			listRowHeight[item] = is.readByte();
			listTextAnchors[item] = is.readByte();
			listOptionX[item] = is.readShort();
			listOptionAnchors[item] = is.readByte();
			int arrowUpImageID = is.readInt();
			short arrowUpimageOffsetX = is.readShort();
			short arrowUpimageOffsetY = is.readShort();
			short arrowDownimageOffsetX = is.readShort();
			short arrowDownimageOffsetY = is.readShort();
			listFontIndexes[item] = is.readInt();
			listNormalPalettes[item] = is.readByte();
			listSelectedPalettes[item] = is.readByte();
			listAltNormalPalettes[item] = is.readByte();
			listAltSelectedPalettes[item] = is.readByte();
			listTitleTextIds[item] = is.readInt();
			listItemDrawY[item] = is.readInt();
			listItemWidths[item] = is.readInt();
			listIndexX[item] = is.readShort();
			listIndexY[item] = is.readShort();
			listHeaderFlags[item] = is.readByte();
			short markerSpriteId = is.readShort();
			listMarkerSelectedFrames[item] = is.readByte();
			listMarkerNormalFrames[item] = is.readByte();
			listWraps[item] = (is.readByte() == 1);
			listRowCounts[item] = is.readInt();
			for (int i = 0; i < listRowCounts[item]; i++) {
				listRowTextIds[item][i] = is.readShort();
				listRowParams[item][i] = is.readShort();
				listRowKeys[item][i] = is.readShort();
				listRowOptionTypes[item][i] = is.readByte();
				// The option count is stored as an int but kept as a byte, so values above 127
				// wrap negative and the row then gets no option arrays.
				listRowOptionCounts[item][i] = (byte) is.readInt();
				if (listRowOptionCounts[item][i] > 0) {
					listRowOptionTexts[item][i] = new short[listRowOptionCounts[item][i]];
					listRowOptionKeys[item][i] = new short[listRowOptionCounts[item][i]];
					for (int j = 0; j < listRowOptionCounts[item][i]; j++) {
						listRowOptionTexts[item][i][j] = is.readShort();
					}
					listRowOptionIndex[item][i] = 0;
				}
				// Sequence entries beyond sequenceCount are filled with 0, and entries beyond the
				// option count are neither read nor allocated, so sequenceCount never grows the
				// arrays.
				byte sequenceCount = (byte) is.readInt();
				for (int j = 0; j < listRowOptionCounts[item][i]; j++) {
					listRowOptionKeys[item][i][j] = (j < sequenceCount) ? is.readShort() : 0;
				}
				// A row whose id equals listSkipRowId is read fully but then overwritten by the next
				// row, so it never stays in the list; its slot is reused because i steps back
				// before the loop increments it.
				if (listRowTextIds[item][i] == listSkipRowId) {
					i--;
					continue;
				}
			}
			// Visible rows are those above the cursor, those below it, and the cursor row itself;
			// for example 2 above and 3 below give 6.
			listVisibleRows[item] = (byte) (1 + rowsAbove + rowsBelow);
			// listTopY holds the Y of the first visible row: originY is the cursor row, moved up
			// by rowsAbove row steps. For example 160 - 2 * 20 = 120.
			listTopY[item] = (short) (originY - (rowsAbove * listRowHeight[item]));
			// The skipped row still counted toward the stored row count, so one is taken off here;
			// this assumes exactly one row matched listSkipRowId.
			if (listSkipRowId != -1) {
				listRowCounts[item]--;
			}
			listSelection[item] = 0x0;
			listScrollTop[item] = 0x0;
			listScrollRows[item] = 0x0;
			// This must run after counts and listSelection are set, since the arrow frames depend on
			// both.
			updateArrowFrames(item);
			listUpArrows[item] = null;
			listDownArrows[item] = null;
			if (arrowUpImageID >= 0) {
				listArrowSprites[item] = getSprite(arrowUpImageID);
				listUpArrows[item] = createSprite(listArrowSprites[item], 0, listOriginX[item] + arrowUpimageOffsetX, originY - ((rowsAbove + 1) * listRowHeight[item]) + arrowUpimageOffsetY, listUpArrowFrames[item], 0, 2, true, false, -1, -1, 0);
				listDownArrows[item] = createSprite(listArrowSprites[item], 0, listOriginX[item] + arrowDownimageOffsetX, originY + ((rowsBelow + 1) * listRowHeight[item]) + arrowDownimageOffsetY, listDownArrowFrames[item], 0, 2, true, false, -1, -1, 0);
				listArrowSprites[item].getAnimFrameRect(listArrowBounds, listUpArrowFrames[item], 0, 0, 0, 0, 0, 0);
				// Frame bounds are in 8.8 fixed point, so shifting right by 8 gives pixels; these
				// give the arrow's touch box width and height.
				listArrowWidth = (listArrowBounds[2] - listArrowBounds[0]) >> 8;
				listArrowHeight = (listArrowBounds[3] - listArrowBounds[1]) >> 8;
				listUpArrowX = listOriginX[item] + arrowUpimageOffsetX + (listArrowBounds[0] >> 8);
				listUpArrowY = originY - ((rowsAbove + 1) * listRowHeight[item]) + arrowUpimageOffsetY + (listArrowBounds[0] >> 8);
				listDownArrowX = listOriginX[item] + arrowDownimageOffsetX + (listArrowBounds[0] >> 8);
				listDownArrowY = originY + ((rowsBelow + 1) * listRowHeight[item]) + arrowDownimageOffsetY + (listArrowBounds[0] >> 8);
				System.out.println("m_arrowUpX =" + listUpArrowX);
				System.out.println("m_arrowUpY =" + listUpArrowY);
				System.out.println("m_arrowDownX =" + listDownArrowX);
				System.out.println("m_arrowDownY =" + listDownArrowY);
			}
			if (markerSpriteId >= 0) {
				listMarkerSprites[item] = getSprite(markerSpriteId);
			}

			listBackgrounds[item] = null;
			listBackgroundColors[item] = 0;
			drainKey(12);
			hideListSelection = false;
		} catch (Exception e) {
			listRowCounts[item] = 0x0;
			listArrowSprites[item] = null;
			listUpArrows[item] = null;
			listDownArrows[item] = null;
			listMarkerSprites[item] = null;
		}
	}

	private static int getSelected(int item) {
		return listSelection[item];
	}

	private static int getSelectedKey(int item) {
		return listRowKeys[item][listSelection[item]];
	}

	private static int getSelectedParam(int item) {
		return listRowParams[item][listSelection[item]];
	}

	private static int getSelectedOptionIndex(int item) {
		return listRowOptionIndex[item][listSelection[item]];
	}

	// Sets a row's option index, wrapped to the row's option count.
	private static void setOptionIndex(int item, int index, int optionIndex) {
		if (listRowOptionCounts[item][index] > 0) {
			// The result is cast through byte, so it is only correct while the option count and
			// index stay below 128.
			listRowOptionIndex[item][index] = (short) ((byte) (optionIndex % listRowOptionCounts[item][index]));
		}
	}

	// Linear scan of the rows for the given key; -1 when no row has it.
	private static int indexOfKey(int item, int key) {
		for (int i = 0; i < listRowCounts[item]; i++) {
			if (listRowKeys[item][i] == key) {
				return i;
			}
		}
		return -1;
	}

	// Screen Y of the row holding the key; -1 when that row is not visible.
	private static int screenYForKey(int item, int key) {
		int relativeItemIndex = indexOfKey(item, key) - listScrollTop[item];
		if (relativeItemIndex < 0 || relativeItemIndex >= listVisibleRows[item]) {
			return -1;
		}
		return listTopY[item] + (relativeItemIndex * listRowHeight[item]);
	}

	private static void updateArrowFrames(int item) {
		// When wrapping (loaded) is off, the arrows use their end-of-list frames at the first and
		// last row; otherwise they always show as active.
		listUpArrowFrames[item] = (listSelection[item] <= 0x0 && !listWraps[item]) ? 0x0 : 1;
		listDownArrowFrames[item] = (listSelection[item] >= listRowCounts[item] - 1 && !listWraps[item]) ? 3 : 4;
	}

	private static void clearItems(int item) {
		listRowCounts[item] = 0x0;
		listArrowSprites[item] = null;
		if (listUpArrows[item] != null) {
			hideSprite(listUpArrows[item]);
		}
		if (listDownArrows[item] != null) {
			hideSprite(listDownArrows[item]);
		}
		listMarkerSprites[item] = null;
		listSkipRowId = -1;
	}

	private static void handleInput(int item) {
		long nowTime = System.currentTimeMillis();
		// Cycles the selected row's option forward with wraparound, then queues that option's
		// sequence value followed by key 13.
		if ((hasKeyDown(8256) || hasKeyDown(393248)) && listRowOptionCounts[item][listSelection[item]] > 0) {
			listRowOptionIndex[item][listSelection[item]]++;
			if (listRowOptionIndex[item][listSelection[item]] >= listRowOptionCounts[item][listSelection[item]]) {
				listRowOptionIndex[item][listSelection[item]] = 0;
			}
			short option = listRowOptionIndex[item][listSelection[item]];
			pushKey(listRowOptionKeys[item][listSelection[item]][option]);
			pushKey(13);
			listRowDirty[item][listSelection[item]] = true;
			return;
		}
		if (hasKeyDown(393248)) {
			// A row with count 0 and key -1 has no action, so confirming it does nothing.
			if (getSelectedParam(item) == 0 && getSelectedKey(item) == -1) {
				return;
			}
			pushKey(12);
			pushKey(getSelectedParam(item));
			return;
		}
		// Touch repeats are limited to one step every 200 ms and need dragPending; the hit box
		// is the arrow grown by 10 pixels on each side.
		if (hasKeyDown(1028) || ((nowTime - lastArrowDragTime) > 200 && dragPending && isDraggedInBox(listUpArrowX - 10, listUpArrowY - 10, listArrowWidth + (10 << 1), listArrowHeight + (10 << 1)))) {
			lastArrowDragTime = nowTime;
			dragPending = false;
			boolean moved = false;
			System.out.println("???12");
			if (listSelection[item] > 0x0) {
				listSelection[item]--;
				// When the cursor moves above the window, the window follows it and the whole list
				// is redrawn; otherwise only the old and new rows are marked.
				if (listSelection[item] < listScrollTop[item]) {
					System.out.println("???A");
					listScrollTop[item] = listSelection[item];
					listScrolled[item] = true;
				} else {
					System.out.println("???B");
					listRowDirty[item][listSelection[item] + 1] = true;
					listRowDirty[item][listSelection[item]] = true;
				}
				moved = true;
			} else if (listWraps[item]) {
				listSelection[item] = listRowCounts[item] - 1;
				if (listVisibleRows[item] < listRowCounts[item]) {
					listScrollTop[item] = listSelection[item] - listVisibleRows[item] + 1;
				}
				listScrolled[item] = true;
				moved = true;
			}
			if (moved) {
				updateArrowFrames(item);
				setSpriteFrame(listUpArrows[item], 2, 1);
				setSpriteNextAnim(listUpArrows[item], listUpArrowFrames[item], 0x2);
				setSpriteFrame(listDownArrows[item], listDownArrowFrames[item], 0x2);
			}
			return;
		}
		if (hasKeyDown(4352) || ((nowTime - lastArrowDragTime) > 200 && dragPending && isDraggedInBox(listDownArrowX - 10, listDownArrowY - 10, listArrowWidth + (10 << 1), listArrowHeight + (10 << 1)))) {
			lastArrowDragTime = nowTime;
			dragPending = false;
			boolean moved = false;
			System.out.println("???13");
			if (listSelection[item] < listRowCounts[item] - 1) {
				listSelection[item]++;
				// The window scrolls when the cursor passes the last visible row; for example with
				// 6 visible, offset 6 and top 0 makes the top 1.
				if (listSelection[item] - listScrollTop[item] >= listVisibleRows[item]) {
					System.out.println("???C");
					listScrollTop[item] = listSelection[item] - listVisibleRows[item] + 1;
					listScrolled[item] = true;
				} else {
					System.out.println("???D");
					listRowDirty[item][listSelection[item] - 1] = true;
					listRowDirty[item][listSelection[item]] = true;
				}
				moved = true;
			} else if (listWraps[item]) {
				listSelection[item] = 0x0;
				if (listVisibleRows[item] < listRowCounts[item]) {
					listScrollTop[item] = 0x0;
				}
				listScrolled[item] = true;
				moved = true;
			}
			if (moved) {
				updateArrowFrames(item);
				setSpriteFrame(listDownArrows[item], 5, 1);
				setSpriteNextAnim(listDownArrows[item], listDownArrowFrames[item], 0x2);
				setSpriteFrame(listUpArrows[item], listUpArrowFrames[item], 0x2);
			}
			return;
		}
		if (hasKeyDown(2064) && listRowOptionCounts[item][listSelection[item]] > 0) {
			listRowOptionIndex[item][listSelection[item]]--;
			if (listRowOptionIndex[item][listSelection[item]] < 0) {
				listRowOptionIndex[item][listSelection[item]] = (short) (listRowOptionCounts[item][listSelection[item]] - 1);
			}
			short option = listRowOptionIndex[item][listSelection[item]];
			pushKey(listRowOptionKeys[item][listSelection[item]][option]);
			pushKey(13);
			listRowDirty[item][listSelection[item]] = true;
			return;
		}
		if (consumePressed()) {
			for (int i = 0; i < listVisibleRows[item]; i++) {
				// Each row's hit box spans half a step above and half below its Y and runs from 8
				// to 232 across the screen.
				if (isPressInBox(8, listTopY[item] + i * listRowHeight[item] - (listRowHeight[item] >> 1), 240 - (8 << 1), listRowHeight[item])) {
					// Tapping the row already selected confirms it; tapping another row only moves
					// the selection there.
					if (listScrollTop[item] + i == listSelection[item]) {
						if (getSelectedParam(item) == 0 && getSelectedKey(item) == -1) {
							return;
						}
						pushKey(12);
						pushKey(getSelectedParam(item));
						keysPressed |= 0x20000;
						keysHeld |= 0x20000;
						return;
					} else {
						listRowDirty[item][listSelection[item]] = true;
						listSelection[item] = listScrollTop[item] + i;
						listRowDirty[item][listSelection[item]] = true;
					}
				}
			}
			return;
		}
		if (consumeDragged()) {
			for (int i = 0; i < listVisibleRows[item]; i++) {
				// This compares the window-relative i with the absolute listSelection, so after
				// scrolling it can pick the wrong row.
				if (isDraggedInBox(8, listTopY[item] + i * listRowHeight[item] - (listRowHeight[item] >> 1), 240 - (8 << 1), listRowHeight[item]) && i != listSelection[item]) {
					listRowDirty[item][listSelection[item]] = true;
					listSelection[item] = listScrollTop[item] + i;
					listRowDirty[item][listSelection[item]] = true;
				}
			}
		}
	}

	private static void renderItems(int item, boolean forceRedraw) {
		if (forceRedraw) {
			// 1560 means no label is drawn.
			if (listTitleTextIds[item] != 1560) {
				drawLabelAt(graphics, listTitleTextIds[item]);
			}
			listScrolled[item] = true;
		}
		saveClip();
		boolean scroll = listScrolled[item];
		for (int i = 0; i < listVisibleRows[item]; i++) {
			int index = listScrollTop[item] + i;
			// Unless the list scrolled or a full redraw was asked for, only rows marked in
			// listRowDirty are drawn; every drawn row is then unmarked.
			if (index >= listRowCounts[item] || (!listRowDirty[item][index] && !scroll)) {
				continue;
			}
			// x here is the top of the row's band, a Y coordinate that is half a step above the
			// text baseline y.
			int rowTopY = listTopY[item] + i * listRowHeight[item] - (listRowHeight[item] >> 1);
			int y = listTopY[item] + i * listRowHeight[item];
			boolean isselected = (index == listSelection[item]);
			boolean hasAction = (listRowParams[item][index] != 0 || listRowKeys[item][index] != -1);
			if (listBackgrounds[item] != null) {
				graphics.setClip(0, rowTopY, 240, listRowHeight[item]);
				graphics.drawImage(listBackgrounds[item], 0, 0, 0);
				restoreClip();
			} else if (listBackgroundColors[item] != 0) {
				graphics.setColor(listBackgroundColors[item]);
				graphics.fillRect(0, rowTopY - 1, 240, listRowHeight[item] + 1);
			}
			byte textPalette;
			byte markerFrame;
			if (isselected && !hideListSelection) {
				textPalette = hasAction ? listSelectedPalettes[item] : listAltSelectedPalettes[item];
				markerFrame = listMarkerSelectedFrames[item];
			} else {
				textPalette = hasAction ? listNormalPalettes[item] : listAltNormalPalettes[item];
				markerFrame = listMarkerNormalFrames[item];
			}
			if (listMarkerSprites[item] != null) {
				listMarkerSprites[item].drawFrame(graphics, markerFrame, listOriginX[item], y);
			}
			byte[] stringBuffer = getFrame(listRowTextIds[item][index]);
			fonts[listFontIndexes[item]].palette = textPalette;
			fonts[listFontIndexes[item]].drawString(graphics, stringBuffer, listOriginX[item], y, listTextAnchors[item]);
			if (listRowOptionCounts[item][index] > 0) {
				fonts[listFontIndexes[item]].textWidth(stringBuffer, 0, stringBuffer.length - 1);
				drawOptionValue(item, index, listOptionX[item], y + 3, listOptionAnchors[item], index == listSelection[item]);
				needsRedraw = true;
			}
			listRowDirty[item][index] = false;
		}
		listScrolled[item] = false;
		restoreClip();
	}

	// Draws a row's current option value and, for the selected row, the arrows beside it.
	private static void drawOptionValue(int item, int index, int x, int y, int anchor, boolean isselected) {
		byte[] buffer;
		if (listRowOptionTypes[item][index] == 0x1) {
			buffer = getFrame(listRowOptionTexts[item][index][listRowOptionIndex[item][index]]);
		} else if (listRowOptionTypes[item][index] == 0x2) {
			int stringlen = 1;
			int remaining = listRowOptionTexts[item][index][listRowOptionIndex[item][index]];
			// Counts decimal digits for a buffer sized to fit; negative values still get length 1.
			while (remaining >= 0xa) {
				remaining /= 10;
				stringlen++;
			}
			buffer = new byte[stringlen];
			writeDecimal(listRowOptionTexts[item][index][listRowOptionIndex[item][index]], buffer, 0x0);
		} else {
			return;
		}
		fonts[listFontIndexes[item]].drawString(graphics, buffer, x, y - 1, anchor);
		if (isselected) {
			int w = fonts[listFontIndexes[item]].textWidth(buffer, 0x0, buffer.length - 1);
			int leftArrowX = x - 9;
			if ((anchor & 0x1) != 0) {
				// For centered text, the left arrow moves by half the width, rounded up.
				leftArrowX -= (w >> 1) + ((w & 0x1) == 0 ? 0 : 1);
			} else if ((anchor & 0x8) != 0) {
				leftArrowX -= w;
			}
			// The right arrow sits past the text: 9 pixels back from x to the left arrow, plus the
			// width, plus 3 more.
			int rightArrowX = leftArrowX + 7 + 4 + w + 1;
			int arrowY = y;
			int lineHeight = listRowHeight[item];
			if ((anchor & 0x2) != 0) {
				arrowY -= 0x3 << 1;
			} else if ((anchor & 0x20) != 0) {
				arrowY -= lineHeight;
			}
			listArrowSprites[item].drawAnimFrame(graphics, 6, 0x0, leftArrowX, arrowY, 0x0, 0x0, 0x0);
			listArrowSprites[item].drawAnimFrame(graphics, 7, 0x0, rightArrowX, arrowY, 0x0, 0x0, 0x0);
		}
	}

	// Resets the slot ids to identity mapping and clears the slot images.
	private static void resetSlots() {
		activeSlotCount = 0;
		for (short i = 0; i < 9; i++) {
			slotIds[i] = i;
			slotImages[i] = null;
		}
	}

    /**
     * Takes the next free id from the slotIds pool; ids below activeSlotCount are in use. Returns -1
     * when all 9 are taken, and setSlot ignores -1, but callers that index arrays with it directly
     * (showPanel) would throw. holdTime is passed through scale() like every other duration.
     */
    private static short addSlot(Image image, int layer, int x, int y, int holdTime, int holdState) {
        if (activeSlotCount >= 9) {
            return -1;
        }
        short idx = slotIds[activeSlotCount];
        ++activeSlotCount;
        slotImages[idx] = image;
        slotLayers[idx] = (byte)layer;
        slotEnterDx[idx] = 0;
        slotEnterDy[idx] = 0;
        slotEnterTime[idx] = 0;
        slotEnterState[idx] = 0;
        slotBaseX[idx] = (short)x;
        slotBaseY[idx] = (short)y;
        slotHoldTime[idx] = (short)msToFrames(holdTime);
        slotHoldState[idx] = (byte)holdState;
        slotLeaveDx[idx] = 0;
        slotLeaveDy[idx] = 0;
        slotLeaveTime[idx] = 0;
        slotLeaveState[idx] = 0;
        slotPrevX[idx] = 0;
        slotPrevY[idx] = 0;
        slotPrevW[idx] = 0;
        slotPrevH[idx] = 0;
        slotPhase[idx] = 0;
        slotVisibility[idx] = 0;
        slotTimer[idx] = 0;
        // off-screen until the first update
        slotCurX[idx] = -1000;
        slotCurY[idx] = -1000;
        slotDrawX[idx] = -1000;
        slotDrawY[idx] = -1000;
        // The first drawSlots pass after adding only clears this flag, so nothing is drawn until
        // updateSlots has placed the slot once.
        slotSkipFirst[idx] = true;
        slotDirty[idx] = false;
        slotDone[idx] = false;
        slotExpired[idx] = false;
        slotDoneKey[idx] = 0;
        return idx;
    }

    /**
     * Sets the slot's three phases: enter (mode 0) starts offset by dx,dy and reaches the base
     * over duration; hold (mode 1) waits slotHoldTime; leave (mode 2) moves by endDx,endDy over
     * endDuration. The state values become the sub-mode used for visibility in each phase.
     */
    private static void setSlot(short idx, int state, int dx, int dy, int duration, int endState, int endDx, int endDy, int endDuration) {
        if (idx < 0) {
            return;
        }
        slotEnterState[idx] = (byte)state;
        slotEnterDx[idx] = (short)dx;
        slotEnterDy[idx] = (short)dy;
        slotEnterTime[idx] = (short)msToFrames(duration);
        slotLeaveState[idx] = (byte)endState;
        slotLeaveDx[idx] = (short)endDx;
        slotLeaveDy[idx] = (short)endDy;
        slotLeaveTime[idx] = (short)msToFrames(endDuration);
        slotPhase[idx] = 0;
        slotVisibility[idx] = (byte)state;
        slotTimer[idx] = slotEnterTime[idx];
    }

    /**
     * Swaps the freed id into the last live position so live ids stay packed at the front. This
     * changes which id sits at position slot, so callers must revisit that position; updateSlots
     * does this with i--.
     */
    private static void removeSlot(int slot) {
        --activeSlotCount;
        short freedId = slotIds[slot];
        slotIds[slot] = slotIds[activeSlotCount];
        slotIds[activeSlotCount] = freedId;
        slotImages[freedId] = null;
    }

    private static void showPanel(int iconIndex) {
        resetSlots();
        // The slot index is used for slotDoneKey without a -1 check, so this relies on resetSlots
        // having freed the pool.
        short slot = addSlot(icons[iconIndex], 0, 120, 130, 2000, 2);
        setSlot(slot, 0, 0, 0, 0, 1, 0, 0, 500);
        slotDoneKey[slot] = 52;
    }

    private static void updateSlots() {
        short idx;
        int i;
        if (consumeKey(30)) {
            int spawnY = stageType != 3 ? 192 : pressY - 260 + 192;
            short slot = addSlot(icons[2], 0, 50, spawnY, 2000, 2);
            setSlot(slot, 0, 0, 0, 0, 1, 0, 0, 500);
        }
        for (i = 0; i < activeSlotCount; ++i) {
            idx = slotIds[i];
            if (!slotDone[idx]) continue;
            // A finished slot pushes its slotDoneKey as a key event. showPanel's panel pushes 52
            // when it ends; other slots push 0.
            pushKey(slotDoneKey[idx]);
            removeSlot(i--);
        }
        for (i = 0; i < activeSlotCount; ++i) {
            idx = slotIds[i];
            byte mode = slotPhase[idx];
            short curX = slotBaseX[idx];
            short curY = slotBaseY[idx];
            short timer = slotTimer[idx];
            // mode 0 moves in to the base position, mode 1 holds, mode 2 moves away from it
            if (mode == 0) {
                short duration = slotEnterTime[idx];
                short vx = slotEnterDx[idx];
                if (vx != 0) {
                    // The offset shrinks as the timer counts down from duration to 0. For example,
                    // vx 40 and duration 100 give +40 at the start, +20 at timer 50, and 0 at the
                    // end. A duration of 0 is safe only because a zero velocity skips the
                    // division.
                    curX += vx * timer / duration;
                }
                short vy = slotEnterDy[idx];
                if (vy != 0) {
                    curY += vy * timer / duration;
                }
            } else if (mode == 2) {
                short duration = slotLeaveTime[idx];
                short vx = slotLeaveDx[idx];
                if (vx != 0) {
                    // This is the mirror of entry: the offset grows from 0 as the timer falls from
                    // slotLeaveTime. With vy -20 and 500, the slot rises 20 pixels by the end.
                    curX += vx * (slotLeaveTime[idx] - timer) / duration;
                }
                short vy = slotLeaveDy[idx];
                if (vy != 0) {
                    curY += vy * (slotLeaveTime[idx] - timer) / duration;
                }
            }
            slotCurX[idx] = curX;
            slotCurY[idx] = curY;
            // The done flag is set one update after leave ends, so the slot is still positioned
            // that frame; it is removed at the start of the next update.
            if (slotExpired[idx]) {
                slotDone[idx] = true;
            }
            if (slotTimer[idx] == 0) {
                switch (mode) {
                    case 0: {
                        slotPhase[idx] = 1;
                        slotVisibility[idx] = slotHoldState[idx];
                        slotTimer[idx] = slotHoldTime[idx];
                        break;
                    }
                    case 1: {
                        slotPhase[idx] = 2;
                        slotVisibility[idx] = slotLeaveState[idx];
                        slotTimer[idx] = slotLeaveTime[idx];
                        break;
                    }
                    case 2: {
                        slotExpired[idx] = true;
                        break;
                    }
                }
            } else {
                slotTimer[idx]--;
            }
            Image img = slotImages[idx];
            int w = img.getWidth();
            int h = img.getHeight();
            int dx = slotCurX[idx] - (w >> 1);
            int dy = slotCurY[idx] - (h >> 1);
            // sub-mode 0 hides the image, 2 and 3 make it blink
            switch (slotVisibility[idx]) {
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
            slotDrawH[idx] = (short)h;
            // OR-ed in so a pending erase isn't lost before eraseSlots runs.
            slotDirty[idx] |= w != slotPrevW[idx] || h != slotPrevH[idx] || dx != slotPrevX[idx] || dy != slotPrevY[idx];
        }
    }

    /**
     * Restores the area last drawn for each moved slot. It must run before drawSlots, which
     * overwrites the slotPrev rectangle.
     */
    private static void eraseSlots() {
        if (activeSlotCount == 0) {
            return;
        }
        int i = 0;
        while (i < activeSlotCount) {
            short idx = slotIds[i];
            if (slotDirty[idx]) {
                short prevW = slotPrevW[idx];
                short prevH = slotPrevH[idx];
                if (prevW != 0 && prevH != 0) {
                    restoreBackgroundRect(slotPrevX[idx], slotPrevY[idx], prevW, prevH);
                }
                slotDirty[idx] = false;
            }
            ++i;
        }
    }

    private static void drawSlots(byte layer) {
        if (activeSlotCount == 0) {
            return;
        }
        setClipToPlayfield();
        int i = 0;
        while (i < activeSlotCount) {
            short idx = slotIds[i];
            if (slotSkipFirst[idx]) {
                slotSkipFirst[idx] = false;
            } else if (!slotExpired[idx] && slotLayers[idx] == layer) {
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
        backBufferGraphics.setClip(0, 0, 240, 260);
        int icon = 0;
        if (playMode == 4) {
            icon = stageType != 3 ? 18 : 19;
        } else {
            icon = isCampaignMode() ? 0 : 1;
            if (stageType == 3) {
                icon = isCampaignMode() || hasContinue ? 2 : 3;
            } else if (playMode == 3) {
                icon = 4;
            } else if (stageType == 1) {
                icon = modeHeaderIcon;
            } else if (stageType == 4) {
                icon = 15;
            } else if (stageType == 5) {
                icon = 16;
            } else if (stageType == 6) {
                icon = 17;
            }
            fonts[0].prepareModules(6, 27, 36, -1);
            fonts[0].prepareModules(6, 47, 47, -1);
        }
        drawCachedSprite(177, backBufferGraphics, 0, icon, 120, 0);
        updateInfoText();
    }

    private static void resetHud() {
        if (playMode != 4) {
            shownScore = -1;
            setShownScore(score);
            shownTime = -1;
            setShownTime(0);
        }
        setHudProgress(100);
        drawHudBar();
    }

    private static void requestRedraw() {
        hudDirty = true;
    }

    private static void setShownScore(int score) {
        if (score != shownScore) {
            writeDecimal(score, scoreDigits, 0);
            shownScore = score;
        }
    }

    private static void setShownTime(int value) {
        if (value != shownTime) {
            formatTime(value, timeDigits);
            shownTime = value;
            hudDirty = true;
        }
    }

    private static void setStageDigits(int stageIndex) {
        writeDecimal(stageIndex + 1, stageDigits, 0);
        infoText[3] = stageDigits[0];
        infoText[4] = stageDigits[1];
    }

    private static void updateInfoText() {
        if (playMode == 4) {
            return;
        }
        byte[] labelText = getFrame(1536);
        infoText[0] = labelText[0];
        infoText[1] = labelText[1];
        infoText[2] = 32;
        if (playMode == 3) {
            infoText[3] = stageDigits[0];
            infoText[4] = stageDigits[1];
            infoText[5] = 0;
            infoText[6] = 0;
            infoText[7] = 0;
        } else {
            int stage = worldIndex + 1;
            int lvl = levelIndex + 1;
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

    public static final void setHudProgress(int progress) {
        hudProgress = progress;
    }

    private static void setCountDigits(int count) {
        writeDecimal(count, countDigits, 0);
    }

    private static void updateScoreDisplay() {
        if (roundOver) {
            return;
        }
        setShownScore(score);
        // In countdown mode the remaining time is shown, thresholds[6] minus elapsed. Dividing by
        // 16 converts ticks to displayed units.
        int time = timedMode ? stageParams[6] - roundTime : roundTime;
        setShownTime(time / 16);
    }

    private static void drawHudBar() {
        if (graphics == null) {
            return;
        }
        hudGraphics = graphics;
        graphics.setClip(0, 0, 240, 25);
        flushBackBuffer();
        if (playMode != 4) {
            fonts[0].setPalette(6);
            if (stageType != 1) {
                fonts[0].drawString(hudGraphics, scoreDigits, 224, 9, 10);
            }
            fonts[0].drawString(hudGraphics, timeDigits, 119, 9, 3);
            if (stageType == 1) {
                int[] healthColors = new int[]{9167709, -4557, -65536};
                hudGraphics.setColor(healthColors[healthTier]);
                // Bar widths are percentages of 33 pixels, for example 50 gives 16. healthTier must
                // be 0-2 to index the colour table.
                hudGraphics.fillRect(190, 8, 33 * walkerHealth / 100, 4);
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(96, -10, 33 * creditPercent / 100, 4);
            } else if (stageType == 6) {
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(125, -10, 33 * creditPercent / 100, 4);
            }
            if (stageType == 4 || stageType == 5 || stageType == 6) {
                fonts[0].drawString(hudGraphics, countDigits, 87, 9, 3);
            }
            if (playMode == 3) {
                hudGraphics.setColor(15258011);
                hudGraphics.fillRect(58, 7, 34 * hudProgress / 100, 4);
            }
            if (playMode != 4) {
                fonts[0].drawString(hudGraphics, infoText, 7, 9, 6);
            }
        }
        hudDirty = false;
    }

    private static void drawHudIfDirty() {
        if (needsRedraw || hudDirty) {
            drawHudBar();
        }
    }

    private static void handleKeys() {
        if (consumeKey(3)) {
            if (!Sound.enabled) {
                Sound.enabled = true;
                Sound.init();
                // This short pause lets the sound system start before the confirmation sound
                // plays.
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ignore) {
                    // ignored
                }
                playSound(328);
            }
        } else if (consumeKey(4)) {
            stopSound();
            if (Sound.enabled) {
                Sound.stop();
                Sound.enabled = false;
            }
        }
        if (consumeKey(5)) {
            vibrateOn = true;
            vibrate();
        } else if (consumeKey(6)) {
            vibrateOn = false;
        }
    }

    public static final void playSound(int id) {
        // A queued sound is not cut off while it is still playing. Negative ids are ignored.
        if (id >= 0 && (!soundPending || !Sound.isPlaying())) {
            soundPending = false;
            Sound.play(id);
        }
    }

    private static void queueSound(int id, boolean skipPlay) {
        if (!Sound.enabled || id < 0) {
            return;
        }
        if (!skipPlay) {
            Sound.play(id);
        }
        soundPending = true;
    }

    private static void stopSound() {
        Sound.stop();
        soundPending = false;
    }

    private static void playTrack(int idx) {
        stopSound();
        // The modulo wraps any non-negative index onto the track list.
        short id = musicTrackIds[idx % musicTrackIds.length];
        queueSound(id, false);
    }

    public static final void vibrate() {
        if (vibrateOn) {
            try {
                Display.getDisplay(midlet).vibrate(400);
            }
            catch (Exception ignore) {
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
                codeTextIds[i] = dis.readShort();
            }
        }
        catch (Exception ignore) {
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
            if (codeProgress < secretLength) {
                // A wrong digit restarts matching from zero instead of retrying it as the first
                // digit, so a sequence that repeats its own start can miss a match.
                codeProgress = digit == secretCode[codeProgress] ? codeProgress + 1 : 0;
            } else if (codeProgress == secretLength) {
                codeIndex = digit * 10;
                ++codeProgress;
            } else {
                codeIndex += digit;
                // Indexes at or above codeRecordCount push nothing, but the sequence still resets.
                // For example, with 12 records, "1" then "5" gives index 15 and is dropped.
                if (codeIndex < codeRecordCount) {
                    pushKey(codeKeys[codeIndex]);
                }
                codeProgress = 0;
            }
        } else {
            // A key that is down but is not a digit 0-9 breaks the sequence.
            codeProgress = 0;
        }
    }

    private static int readCodeDigit() {
        int digit = -1;
        if (anyKeyDown()) {
            int k = prevKeysPressed;
            int i = 0;
            // Finds the lowest set bit of prevKeysPressed, so bit n maps to digit n. anyKeyDown() is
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
        score = 0;
        levelScore = 0;
    }

    private static void spawnBonusPanel() {
        if (consumeKey(36)) {
            score = 0;
        }
        // A panel appears only for combos of 2 or more, or once on the first run. The tier is the
        // count of thresholds reached, so icons start at 6 for tier 1. A combo below
        // comboThresholds[0] would give icon 5.
        if (consumeKey(31) && !roundOver && playMode != 4 && (Actor.comboCount >= 2 || overlaySliding && !overlayBonusShown)) {
            int iconIndex;
            if (overlaySliding && !overlayBonusShown) {
                overlayBonusShown = true;
                iconIndex = 17;
            } else {
                int tier;
                for (tier = 0; tier < comboThresholds.length && Actor.comboCount >= comboThresholds[tier]; ++tier) {
                }
                iconIndex = 6 + tier - 1;
            }
            int centerX = Actor.boundsLeft + Actor.boundsRight >> 1;
            int dx = clampToScreen(icons[iconIndex], centerX, 2);
            int dy = Actor.boundsTop + Actor.boundsBottom >> 1;
            short slot = addSlot(icons[iconIndex], 0, dx, dy, 500, 3);
            setSlot(slot, 0, 0, 0, 100, 1, 0, -20, 500);
        }
    }

    public static final void addScore(int points) {
        // Score is frozen while paused unless roundWon is set, and never changes on screen
        // mode 4.
        if (roundOver && !roundWon || playMode == 4) {
            return;
        }
        score += points;
        levelScore += points;
    }

    private static void loadSave() {
        clearSaveState();
        Sound.setVolume(100);
        try {
            RecordStore rs = RecordStore.openRecordStore("saves", true);
            // On first run, creates an empty record 1 so that writeSave, which opens the store
            // without creating it and calls setRecord(1), has a record to overwrite.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
                rs.closeRecordStore();
                Sound.setVolume(100);
                writeSave();
            } else {
                // The field order must match writeSave exactly. An old or short record throws part
                // way, leaving the later fields at their cleared values.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                campaignScore = dis.readInt();
                campaignTime = dis.readInt();
                campaignGroupsCleared = dis.readInt();
                campaignGroupsDropped = dis.readInt();
                campaignBubblesDropped = dis.readInt();
                arcadeBestScore = dis.readInt();
                arcadeBestLevel = dis.readInt();
                arcadeTime = dis.readInt();
                arcadeGroupsCleared = dis.readInt();
                arcadeGroupsDropped = dis.readInt();
                attempts = dis.readByte();
                paletteChoiceA = dis.readByte();
                paletteChoiceB = dis.readByte();
                paletteChoiceC = dis.readByte();
                stageClearBits = dis.readLong();
                saveFlags = dis.readByte();
                saveCombo = dis.readShort();
                for (int i = 0; i < 11; ++i) {
                    levelMedals[i] = dis.readLong();
                }
                unlockMask = dis.readInt();
                // The volume byte is last. vibrateOn and lastStage are unpacked from the flag bits
                // loaded above.
                Sound.setVolume(dis.readByte());
                vibrateOn = hasFlag(2);
                lastStage = getFlagBits(48, 4);
            }
        }
        catch (Exception ignore) {
            // ignored
        }
    }

    private static void clearSaveState() {
        score = 0;
        campaignScore = 0;
        campaignTime = 0;
        campaignGroupsCleared = 0;
        campaignGroupsDropped = 0;
        campaignBubblesDropped = 0;
        arcadeBestScore = 0;
        arcadeTime = 0;
        arcadeGroupsCleared = 0;
        arcadeGroupsDropped = 0;
        arcadeBestLevel = 0;
        attempts = 0;
        paletteChoiceA = 0;
        paletteChoiceB = 0;
        paletteChoiceC = 0;
        stageClearBits = 0L;
        saveFlags = 0;
        saveCombo = 0;
        for (int i = 0; i < 11; ++i) {
            levelMedals[i] = 0L;
        }
        unlockMask = 0;
    }

    /**
     * Folds the current run's statistics into the totals for screen mode 2 or 3, then zeroes the
     * run counters. This happens even if the write fails, so a failed write can lose the run's
     * numbers.
     */
    private static void writeSave() {
        if (playMode == 2) {
            campaignScore = score;
            campaignTime += roundTime;
            campaignGroupsCleared += groupsCleared;
            campaignGroupsDropped += groupsDropped;
            campaignBubblesDropped += bubblesDropped;
        } else if (playMode == 3) {
            arcadeBestScore = Math.max(arcadeBestScore, score);
            arcadeBestLevel = Math.max(arcadeBestLevel, arcadeLevel);
            arcadeTime += roundTime;
            arcadeGroupsCleared += groupsCleared;
            arcadeGroupsDropped += groupsDropped;
        }
        roundTime = 0;
        groupsCleared = 0;
        groupsDropped = 0;
        bubblesDropped = 0;
        try {
            RecordStore rs;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(campaignScore);
            dos.writeInt(campaignTime);
            dos.writeInt(campaignGroupsCleared);
            dos.writeInt(campaignGroupsDropped);
            dos.writeInt(campaignBubblesDropped);
            dos.writeInt(arcadeBestScore);
            dos.writeInt(arcadeBestLevel);
            dos.writeInt(arcadeTime);
            dos.writeInt(arcadeGroupsCleared);
            dos.writeInt(arcadeGroupsDropped);
            dos.writeByte(attempts);
            dos.writeByte(paletteChoiceA);
            dos.writeByte(paletteChoiceB);
            dos.writeByte(paletteChoiceC);
            dos.writeLong(stageClearBits);
            // Flags are packed before saveFlags is written, so they must stay ahead of that
            // writeByte.
            setFlag(2, vibrateOn);
            setFlagBits(48, 4, lastStage);
            dos.writeByte(saveFlags);
            dos.writeShort(saveCombo);
            for (int i = 0; i < 11; ++i) {
                dos.writeLong(levelMedals[i]);
            }
            dos.writeInt(unlockMask);
            dos.writeByte((byte)Sound.volume);
            byte[] data = baos.toByteArray();
            // The store is opened without create, relying on loadSave having made the store and
            // record 1.
            rs = RecordStore.openRecordStore("saves", false);
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception ignore) {
            // ignored
        }
    }

    private static void resetTurnState() {
        chooseLevel();

        updateRange();

        boolean isSecondAvatar = hasFlag(4);
        setSpriteVariants(isSecondAvatar, !isSecondAvatar);
        applyPaletteChoices(paletteChoiceA, paletteChoiceB, paletteChoiceC);
    }

    // 每个 long 以 4 位一组存放多个值
    private static int getNibble(int index, int n) {
        // Each long in levelMedals packs sixteen 4-bit values; slot n sits at bit n*4, so n=10 reads
        // bits 40..43. The int cast happens before the mask, which is safe because only the low
        // four bits are kept.
        return (int)(levelMedals[index] >> (n << 2)) & 0xF;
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
            levelMedals[index] = levelMedals[index] & ~(15L << shift) | (long)v << shift;
        }
    }

    private static void chooseLevel() {
        // Nibble 10 of board 9 acts as a gate. Above 1, any row and column may be picked at
        // random; otherwise the first row whose nibble 10 is at most 1 is used, together with the
        // first of its columns 0..9 whose value is at most 1.
        if (getNibble(9, 10) > 1) {
            // 选择一个随机索引
            worldIndex = randomInt(10);
            // levelIndex may be 10 here, but the fallback loop below only ever picks a column from 0
            // to 9. If no column qualifies in that loop, levelIndex keeps its previous value.
            levelIndex = randomInt(11);
        } else {
            worldIndex = findFreeRow();
            for (int i = 0; i < 10; i++) {
                if (getNibble(worldIndex, i) <= 1) {
                    levelIndex = i;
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

    // 若 saveFlags 中含有指定标志位，则返回 true，否则返回 false
    private static boolean hasFlag(int mask) {
        if ((saveFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    private static int getFlagBits(int mask, int shift) {
        // Masks with g and then shifts right by j, so g must cover the field that starts at bit j.
        return (saveFlags & mask) >> shift;
    }

    private static void setFlag(int mask, boolean enabled) {
        saveFlags = (byte)(enabled ? saveFlags | mask : saveFlags & ~mask);
    }

    private static void setFlagBits(int mask, int shift, int value) {
        // Clears the whole field before writing, so c is placed fresh and not ORed over old bits.
        // c must fit inside the mask g, or it will set bits outside the field.
        saveFlags &= ~mask;
        saveFlags |= value << shift;
    }

    private static void setBit64(int n) {
        // Bit indexes 0..63 are valid; shifts of 64 or more wrap, because Java masks long shift
        // counts to six bits.
        stageClearBits |= 1L << n;
    }

    public static final boolean isBit64Set(int n) {
        if ((stageClearBits & (1L << n)) != 0L) {
            return true;
        }
        return false;
    }

    private static boolean isCampaignMode() {
        if (playMode == 2) {
            return true;
        }
        return false;
    }

    private static void markCampaignStarted() {
        saveFlags |= 8;
    }

    private static boolean hasCampaignStarted() {
        if ((saveFlags & 8) != 0) {
            return true;
        }
        return false;
    }

    private static void initIdentityMap() {
        int i = 0;
        while (i < 256) {
            // Sets each entry to its own index, so this table maps every colour index back to
            // itself.
            identityMap[i] = (byte)i;
            i++;
        }
    }

    private static Sprite loadFontSprite(int blockId, byte[] charMap) {
        Sprite sprite;
        (sprite = new Sprite()).loadData(getBlockBytes(blockId), 0);
        sprite.charMap = charMap;
        return sprite;
    }

    private static void loadBaseSprites() {
        initIdentityMap();

        // Both base panels share the identity table, so they draw with their own colours
        // unchanged. initIdentityMap must run first, or the table is still all zeros.
        fonts[0] = loadFontSprite(133, identityMap);
        fonts[1] = loadFontSprite(134, identityMap);
    }

    private static void writeDecimal(int value, byte[] buffer, int suffixLength) {
        for (int i = 0; i < buffer.length - suffixLength; i++) {
            // Writes the digits right-to-left so the units digit lands just before the last `suffixLength`
            // bytes, filling every position up to index 0. Example: buffer of length 5, suffixLength=1,
            // value=42 gives "0042" followed by one untouched byte. Higher digits past the buffer
            // size are silently dropped.
            buffer[buffer.length - 1 - suffixLength - i] = (byte)(48 + value % 10);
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
                            n += writeIntAt(arg1, formatBuffer, n);
                            break;
                        case 106:
                            n += writeIntAt(arg2, formatBuffer, n);
                            break;
                    }
                    continue;
                }
            }
            // The output goes through the shared formatBuffer buffer (256 bytes), so the result
            // must fit in it. The buffer is reused on every call.
            formatBuffer[n++] = b;
        }
        byte[] result = new byte[n];
        System.arraycopy(formatBuffer, 0, result, 0, result.length);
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
                worldItemIds[i] = s.readShort();
                worldItemCosts[i] = s.readShort();
                // The last record carries 15 entries per table and all earlier records carry 11,
                // matching the row width of 15 in stageResourceIds, stageGoalTextIds and stageIconFrames. n must not
                // exceed 11.
                if (i == n-1) maxJ = 15;
                for (j = 0; j < maxJ; j++) {
                    stageResourceIds[i][j] = s.readShort();
                    stageGoalTextIds[i][j] = s.readShort();
                    stageIconFrames[i][j] = s.readShort();
                }
            }
        } catch (Exception ignore) {
        }
        // Clearing the last row and column means the next resetRoundState never treats the first
        // round as a repeat of the same stage.
        lastPlayedStage = lastPlayedWorld = -1;
        scriptedRemaining = 0;
    }

    private static void loadStageData() {
        int resourceId;
        goalTotal = 0;
        if (playMode == 4) {
            resourceId = lessonStageIds[tutorialLesson];
            loadTutorialMessages(tutorialLesson);
        } else {
            // Mode 3 always uses resource 308. Otherwise the resource comes from the level/levelIndex
            // cell of stageResourceIds, which chooseLevel fills in.
            resourceId = playMode == 3 ? 308 : stageResourceIds[worldIndex][levelIndex];
        }
        stageResourceId = resourceId;
        loadStage(resourceId);
    }

    private static void resetRoundState() {
        bubblesDropped = groupsDropped = groupsCleared = 0;

        if (playMode == 4) {
            retryCount = 1;
            tutorialStep = 0;
            tutorialPhase = 0;
        } else if (playMode == 3) {
            retryCount = 1;
            guideMode = 0;
        } else {
            // Replaying the same row and column raises retryCount and advances facing. Any other
            // slot resets both.
            if (lastPlayedWorld == worldIndex && lastPlayedStage == levelIndex) {
                guideMode = guideMode == 2 ? 0 : roundOver && !roundWon ? 1 : guideMode;
                retryCount++;
            } else {
                retryCount = 1;
                guideMode = 0;
            }
            lastPlayedWorld = worldIndex;
            lastPlayedStage = levelIndex;
        }

        roundTime = 0;
        framesSincePop = 0;
        framesSinceDrop = 0;
        roundOver = false;
        score = playMode == 2 ? campaignScore : 0;
        pressObject = null;
        shakeTimer = 0;
    }

    private static void loadStage(int resourceId) {
        try {
            DataInputStream s = openResource(resourceId);
            stepsDone = 0;
            stepsNeeded = 1;

            readHeader(s);
            Actor.resetAll();
            drawMode = 0;

            switch(stageType) {
                case 0:
                    Actor.load(s);
                    break;
                case 3:
                    readPressStage(s);
                    break;
                case 1:
                    readLevelHeader(s);
                    break;
                case 2:
                    readArcadeTables(s);
                    break;
                case 4:
                    readFlyerData(s);
                    break;
                case 5:
                    readTrackData(s);
                    break;
                case 6:
                    readItemData(s);
                    break;
            }
  
            if ((stageFlags & 1) != 0) {
                Actor.setBounces(true, true);
            }

            // The same count is stored in scriptedRemaining and scriptedLength and also gives the number of
            // bytes to read. The bytes are filled back to front, so the value must be at most 20,
            // the size of scriptedTiles.
            int e = scriptedRemaining = scriptedLength = s.readInt();
            while (e-- > 0) {
                scriptedTiles[e] = s.readByte();
            }
  
            Actor.finishLoading();
            loadTriggers(s);

            // loadWalkerSprite runs only after the tasks have been read, and only for stage type 1.
            if (stageType == 1) {
                loadWalkerSprite();
            }

            computeThresholds();
        } catch(Exception ignore) {
        }
    }

    private static void scaleBonusValues() {
        stageParams[2] = msToFrames(stageParams[2]);
        stageParams[3] = msToFrames(stageParams[3]);
        stageParams[4] = stageParams[4] * SCALE_NUM / SCALE_DEN;
        stageParams[5] = stageParams[5] * SCALE_NUM / SCALE_DEN;
        stageParams[6] = msToFrames(stageParams[6]);
        stageParams[7] = msToFrames(stageParams[7]);
    }

    public final static void reloadCurrentStage() {
        // Layer 32 is paused around the reload and resumed afterwards. unloadGroup still runs if
        // the read throws, because the exception is caught inside.
        loadGroup(32);
    
        try {
            DataInputStream s;
            readHeader(s = openResource(stageResourceId));
            if (stageType == 0) {
                Actor.load(s);
            } else if (stageType == 3) {
                readPressStage(s);
            }
        } catch (Exception ignore) {
        }
    
        unloadGroup(32);
    }

    private static void readHeader(DataInputStream s) {
        try {
            stageType = s.readByte();
            stageFlags = s.readByte();
            bgSpriteId = s.readShort();
            bgFrame = s.readByte();
            bgPalette = s.readByte();
            fgSpriteId = s.readShort();
            fgFrame = s.readByte();
            fgPalette = s.readByte();
            levelTitleTextId = s.readShort();
            scriptedRepeats = s.readByte();
            timedMode = s.readByte() != 0;
            // This byte and the other skipped reads below are padding in the stream format. They
            // must still be consumed to keep the stream aligned with the next field.
            s.readByte();
            characterId = s.readByte();
            clearBonus = s.readInt();
            goldTimeLimit = msToFrames(s.readInt());
            goldBonus = s.readInt();
            // silverTimeLimit is an offset scaled and added to the scaled goldTimeLimit, so it is stored as an
            // absolute value, not a width.
            silverTimeLimit = goldTimeLimit + msToFrames(s.readInt());
            weightedChance = s.readByte();
            weightedChanceBase = s.readByte();
            weightedChanceStep = s.readByte();
            for (int i = 0; i < 21; i++) {
                byte b = s.readByte();
                colorWeightsCopy[i] = b;
                colorWeights[i] = b;
            }
            int paramCount = s.readInt();
            for (int i = 0; i < 10; i++) {
                // Missing thresholds beyond the stored count are zeroed so values from a previous
                // stage never carry over. scaleBonusValues then rescales them; entries 4 and 5 use
                // 240/1000 (for example 500 becomes 120) as margins in screen pixels.
                stageParams[i] = i < paramCount ? s.readInt() : 0;
            }
            scaleBonusValues();
            clusterPalette = stageParams[9];
            introMsgCount = s.readInt();
            // introMsgTextIds and the other per-record arrays must already be allocated and large enough
            // for the count. Any exception is swallowed, which leaves a partly read header.
            for (int a = 0; a < introMsgCount; a++) {
                introMsgTextIds[a] = s.readShort();
                introMsgSpriteIds[a] = s.readShort();
                introMsgFrames[a] = s.readByte();
                introMsgPalettes[a] = s.readByte();
                introMsgLayouts[a] = s.readByte();
                introMsgFormats[a] = s.readByte();
                s.readByte();
            }
            retryHintId = s.readShort();
            retryHintSpriteId = s.readShort();
            retryHintFrame = s.readByte();
            retryHintPalette = s.readByte();
            s.readByte();
            s.readByte();
            retryHintVariants = s.readByte();
            winMsgCount = s.readInt();
            for (int b = 0; b < winMsgCount; b++) {
                winMsgTextIds[b] = s.readShort();
                winMsgSpriteIds[b] = s.readShort();
                winMsgFrames[b] = s.readByte();
                winMsgPalettes[b] = s.readByte();
                s.readByte();
                s.readByte();
                winMsgVariants[b] = s.readByte();
            }
            loseMsgCount = s.readInt();
            for (int c = 0; c < loseMsgCount; c++) {
                loseMsgTextIds[c] = s.readShort();
                loseMsgSpriteIds[c] = s.readShort();
                loseMsgFrames[c] = s.readByte();
                loseMsgPalettes[c] = s.readByte();
                s.readByte();
                s.readByte();
                loseMsgVariants[c] = s.readByte();
            }
        } catch(Exception ignore) {
            // 捕获所有异常以防止透传
        }
    }

    private static void drawStageBackdropStep(int step) {
        // State 6 together with unchanged cells and margins means the backdrop already drawn in
        // backBufferGraphics is still valid, so every step is skipped.
        if (cachedImageKey == 6 && bgSpriteId == drawnBgSpriteId && bgFrame == drawnBgFrame &&
            bgPalette == drawnBgPalette && fgSpriteId == drawnFgSpriteId && fgFrame == drawnFgFrame &&
            fgPalette == drawnFgPalette && marginLeft == stageParams[4] &&
            marginRight == stageParams[5]) {
            backdropPartSprite = null;
            return;
        }

        switch(step) {
            case 0:
                break;
            case 1:
                if (bgSpriteId < 0) break;
                (backdropPartSprite = loadSpriteWithMode(bgSpriteId, false)).retainFrames = backdropPartSprite.retainImages = true;
                break;
            case 2:
                if (backdropPartSprite != null) {
                    backdropPartSprite.setPalette(bgPalette);
                    // Sprites are drawn at the fixed point 120,130, which the margin drawing in
                    // step 6 also uses as its vertical anchor.
                    backdropPartSprite.drawFrame(backBufferGraphics, bgFrame, 120, 130);
                    backdropPartSprite.release();
                }
                backdropPartSprite = null;
                break;
            case 3:
                if (fgSpriteId < 0) break;
                (backdropPartSprite = loadSpriteWithMode(fgSpriteId, false)).retainFrames = backdropPartSprite.retainImages = true;
                break;
            case 4:
                if (backdropPartSprite != null) {
                    backdropPartSprite.setPalette(fgPalette);
                    backdropPartSprite.drawFrame(backBufferGraphics, fgFrame, 120, 130);
                    backdropPartSprite.release();
                }
                backdropPartSprite = null;
                break;
            case 5:
                if (stageType == 3) break;
                (backdropPartSprite = loadSpriteFlat(159)).drawFrame(backBufferGraphics, 0, 120, 0xD0);
                backdropPartSprite = null;
                break;
            case 6:
                int leftMargin = stageParams[4];
                int rightMargin = stageParams[5];
                if (leftMargin > 0 || rightMargin > 0) {
                    int resourceId = (stageType == 3) ? 183 : 182;
                    backdropPartSprite = loadSpriteWithMode(resourceId, false);
                    backdropPartSprite.retainFrames = backdropPartSprite.retainImages = true;

                    backdropPartSprite.drawFrame(backBufferGraphics, 0, leftMargin, 130);
                    // The left piece sits marginLeft pixels from x=0 and the right piece
                    // marginRight pixels from the 240-pixel right edge.
                    backdropPartSprite.drawFrame(backBufferGraphics, 1, 240 - rightMargin, 130);

                    backdropPartSprite = null;
                } 
                drawnBgSpriteId = bgSpriteId;
                drawnBgFrame = bgFrame;
                drawnBgPalette = bgPalette;
                drawnFgSpriteId = fgSpriteId;
                drawnFgFrame = fgFrame;
                drawnFgPalette = fgPalette;
                marginLeft = stageParams[4];
                marginRight = stageParams[5];
                // Recording the drawn inputs and setting count to 6 lets the check at the top skip
                // the next redraw.
                cachedImageKey = 6;
                if (stageType == 3) {
                    pressBackSprite = getSprite(159);
                    pressSprite = getSprite(178);
                }
        }
    }

    private static void loadImagesStep(int step) {
        if (!iconsLoaded) {
            switch(step) {
                case 0:
                    iconBuffer = Image.createImage(240, 18);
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
                    // Icons from the table start at slot 6. icons has 18 slots, so iconSourceIds may
                    // hold at most 12 entries.
                    for (int n = 0; n < iconSourceIds.length; n++) {
                        icons[6 + n] = createIconImage(iconSourceIds[n], 0, 0);
                    }
                    break;
                case 7:
                    // The scratch buffers are dropped once all icons exist. After this,
                    // createIconImage returns null until step 0 runs again.
                    iconBuffer = null;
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

    private static Image createIconImage(int textId, int fontIndex, int palette) {
        if (iconBuffer == null || iconPixels == null) {
            return null;
        } else {
            byte[] text = getFrame(textId);
  
            Sprite sprite;
            (sprite = fonts[fontIndex]).measureText(text, false);
            int w = Sprite.measuredWidth;
            int h = Sprite.measuredHeight;

            if ((w * h) > 4320) {
                return null;
            } else {
                Graphics g = iconBuffer.getGraphics();
                // Magenta is used as the colour key. Reading back the device's displayed form of
                // it, as the next lines do, catches the case where the display quantizes the
                // colour, so a plain comparison with 0xFFFF00FF would miss.
                g.setColor(0xFFFF00FF);
                g.fillRect(0, 0, w, h);
  
                sprite.setPalette(palette);
                sprite.drawString(g, text, 0, 0, 0);
                iconBuffer.getRGB(iconPixels, 0, w, 0, 0, w, h);
                int keyColor = iconBuffer.getGraphics().getDisplayColor(0xFFFF00FF);
                // A host whose image graphics cannot tell the displayed colour answers -1; the
                // key is then taken as drawn.
                keyColor = (keyColor == -1 ? 0xFF00FF : keyColor) | 0xFF000000;

                for (int n = 0; n < w * h; n++) {
                    int v = iconPixels[n];
                    // Pixels matching the key become fully transparent (0); every other pixel is
                    // forced to full opacity.
                    iconPixels[n] = v == keyColor ? 0 : v | 0xFF000000;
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

    private static void ensureCarrierSprite() {
        if (carrierSprite == null) {
            carrierSprite = getSprite(167);
        }
    }

    private static void initCarrier() {
        carrierState = pendingCarriers = 0;
        carrier = createSpriteSimple(carrierSprite, 0, 0, 0, 0, 0, 2, true);
        setSpriteEnabled(carrier, false);
        carrierCargo = createSpriteSimple(getSprite(164), 0, 0, 0, 0, 1, 2, true);
        setSpriteEnabled(carrierCargo, false);
    }

    private static boolean canAddUnit(Actor actor, int index) {
        if (actor.kind != -1 && actor.neighbors[index] == null && actor.canAttach(index, false)) {
            return true;
        }
        return false;
    }

    // 在可添加单位的角色中随机选择一个作为目标
    private static void pickTarget() {
        if (carrierState != 0) {
            // While a cutscene is running, the request is only counted so it can run later; it
            // does not interrupt the current one.
            pendingCarriers++;
            return;
        }

        carrierTarget = null;

        Actor[] candidates = new Actor[Actor.activeCount];
        int n = 0;

        for (int i = 0; i < Actor.activeCount; i++) {
            Actor actor = Actor.actors[i];

            if (canAddUnit(actor, 1) || canAddUnit(actor, 2)) {
                candidates[n++] = actor;
            }
        }

        if (n > 0) {
            carrierTarget = candidates[randomInt(n)];

            carrierTargetSlot = canAddUnit(carrierTarget, 1) ? 1 : 2;
            carrierUnitKind = Actor.pendingKind < 0 ? pickRandomIndex() : Actor.pendingKind;
            carrierFlipped = Actor.direction == 3;

            carrierEndX = carrierFlipped ? -25 : 265;
            carrierEndY = 130;

            int worldX = carrierTarget.x +
                       Actor.slotColumn(carrierTargetSlot) * 0x130000 +
                       Actor.slotRow(carrierTargetSlot) * 0xA0000;

            int startX = worldX >> 16;

            // The distance to the off-screen end point, divided by 6, gives both the frame count
            // and the step. Example: start 85, end 265 gives 180/6 = 30.
            carrierStepsLeft = carrierDuration = (carrierEndX - startX > 0 ? carrierEndX - startX : -(carrierEndX - startX)) / 6;

            if (carrierDuration == 0) {
                // A distance under 6 would give a zero step, which would stall the animation and
                // risk dividing by zero, so it is raised to 1.
                carrierDuration = carrierStepsLeft = 1;
            }

            carrierState = 1;

            setSpriteFrame(carrier, carrierFlipped ? 1 : 0, 2);
            setSpritePosition(carrier, carrierEndX, carrierEndY);
            setSpriteEnabled(carrier, true);

            setSpriteFrame(carrierCargo, carrierUnitKind, 2);
            setSpriteEnabled(carrierCargo, true);
        }
    }

    private static void startCarrierPass(int y, boolean flipped) {
        if (carrierState != 0) {
            return;
        }

        carrierState = 4;
        carrierFlipped = flipped;
        carrierStepsLeft = carrierDuration = msToFrames(3000);
        // The exit side is the opposite of the entry side: when flipped, the move starts at 265
        // and ends at -25.
        carrierEndX = !carrierFlipped ? -25 : 265;
        carrierStartX = carrierFlipped ? -25 : 265;
        carrierStartY = carrierEndY = y;
        setSpriteFrame(carrier, carrierFlipped ? 1 : 0, 2);
        setSpritePosition(carrier, carrierEndX, carrierEndY);
        setSpriteEnabled(carrier, true);
    }

	/** Drives the carrier that brings a bubble to a cluster slot and then flies off. */
	private static void updateCarrier() {
		if (consumeKey(28)) pickTarget();
		if (carrierState == 0 && pendingCarriers > 0) {
			pendingCarriers--;
			pickTarget();
		}
		if (carrierState != 0) {
			int param = 0;
			if (carrierState == 1) {
				// While the focused actor's mode is negative and its slot is still empty, the
				// start point follows the slot each tick. Otherwise the pan is cut short and the
				// sprites leave the screen.
				if (carrierTarget.mode < 0 && carrierTarget.neighbors[carrierTargetSlot] == null) {
					// 16.16 fixed-point position of the attach slot
					carrierStartX = carrierTarget.x + Actor.slotColumn(carrierTargetSlot) * 1245184 + Actor.slotRow(carrierTargetSlot) * 655360 >> 16;
					carrierStartY = carrierTarget.y + Actor.slotColumn(carrierTargetSlot) * 0 + Actor.slotRow(carrierTargetSlot) * -1114112 >> 16;
					param = carrierStepsLeft;
				} else beginCarrierExit();
			}
			// In states 3 and 4 param counts up from 0 as carrierStepsLeft falls, so the easing runs in the
			// opposite direction to state 1. Duration must be non-zero here or the division
			// throws.
			if (carrierState == 3 || carrierState == 4) param = carrierDuration - carrierStepsLeft;
			// Eases with a sine curve: sin(256 - param*256/duration) is taken as a 16.16 value
			// whose full scale is 65536, so i runs from 0 when param equals duration up to 65536
			// when param reaches 0. The pan then goes from start to end as param counts down.
			// Example: with param at half of duration, the argument is 128.
			int ease = 65536 - sin(256 - ((param << 8) / carrierDuration));
			carrierX = carrierStartX - (((carrierStartX - carrierEndX) * ease) >> 16);
			carrierY = carrierStartY - (((carrierStartY - carrierEndY) * ease) >> 16);
			setSpritePosition(carrier, carrierX, carrierY);
			setSpritePosition(carrierCargo, carrierX, carrierY);
			carrierStepsLeft--;
			if (carrierStepsLeft <= 0) {
				switch (carrierState) {
					case 2:
					{
						carrierState = 3;
						carrierEndX = (!carrierFlipped) ? (-25) : (240 + 25);
						carrierEndY = 130;
						// Duration is the horizontal distance to the off-screen end divided by 6.
						// Example: carrierX 120 with carrierEndX -25 gives 145/6 = 24 ticks. A distance
						// under 6 gives 0, and the division by duration in the easing step then
						// throws.
						carrierStepsLeft = carrierDuration = ((carrierX - carrierEndX < 0) ? -(carrierX - carrierEndX) : carrierX - carrierEndX) / 6;
						Actor act = Actor.obtain();
						act.kind = carrierUnitKind;
						addEntityToSlot(act, carrierTarget, carrierTargetSlot);
						setSpriteEnabled(carrierCargo, false);
						break;
					}
					case 3:
					case 4:
					{
						setSpriteEnabled(carrier, false);
						carrierState = 0;
						carrierTarget = null;
						pushKey(29);
						pushKey(41);
						break;
					}
					case 1:
					{
						carrierState = 2;
						carrierStepsLeft = carrierDuration = 3;
						break;
					}
					default:
						break;
				}
			}
		}
	}

	private static void beginCarrierExit() {
		if (carrierState == 1) {
			carrierState = 3;
			carrierStartX = carrierX; carrierStartY = carrierY;
			carrierEndX = (!carrierFlipped) ? (-25) : (240 + 25);
			carrierEndY = 130;
			carrierStepsLeft = carrierDuration = ((carrierX - carrierEndX < 0) ? -(carrierX - carrierEndX) : carrierX - carrierEndX) / 6;
			Actor act = Actor.obtain();
			act.kind = carrierUnitKind;
			act.clusterIndex = -2;
			act.setPosition(carrierX, carrierY);
			act.flags |= 0x100000;
			setSpriteEnabled(carrierCargo, false);
		}
	}

	/** A shot that hits the carrier makes it drop its bubble and fly off. */
	public static final void checkCarrierHit(Actor act) {
		// The tap box is 40 by 20 and centred on the pan position.
		if (carrierState != 0 && act.overlaps(carrierX - 20, carrierY - 10, 40, 20)) {
			setSpriteFrame(carrier, carrierFlipped? 3 : 2, 1);
			setSpriteNextAnim(carrier, carrierFlipped? 1 : 0, 2);
			beginCarrierExit();
			Actor.drop(act, 0, false);
			addScore(0);
		}
	}

	/** 
	 * Reads the level header, the path tables, the lanes and the spawn table.
	 */	
	private static void readLevelHeader(DataInputStream inputStream) {
		try {
			walkerSpriteId = inputStream.readInt();
			walkerVariant = inputStream.readByte();
			// Tier 0 is always entered at the full bar value of 100. The other two thresholds come
			// from the file.
			healthTierThresholds[0] = 100;
			healthTierThresholds[1] = inputStream.readByte();
			healthTierThresholds[2] = inputStream.readByte();
			walkerHitSize = inputStream.readByte();
			for (int i = 0; i < 3; ++i)
				hitPauseByTier[i] = msToFrames(inputStream.readInt());
			inputStream.readByte(); // skipped
			retreatCost = inputStream.readByte();
			costPerTick = inputStream.readByte();
			spawnDelay  = msToFrames(inputStream.readInt());
			groupSizeMin = inputStream.readByte();
			groupSizeMax = inputStream.readByte();
			modeHeaderIcon = inputStream.readByte();
			pathPointCount = inputStream.readInt();
			for (int i = 0; i < pathPointCount; ++i) {
				// Source coordinates are scaled by 240/1000 horizontally and 260/1000 vertically.
				// Example: 500 becomes 120 and 130.
				pathPointX[i] = (inputStream.readShort() * SCALE_NUM) / SCALE_DEN;
				pathPointY[i] = (inputStream.readShort() * 260) / SCALE_DEN;
			}
			for (int i = 0; i < 3; ++i) {
				segmentCounts[i] = inputStream.readInt();
				// Each tier holds at most 12 entries and each spawn group at most 20, matching the
				// array sizes. Larger counts throw, and the exception is swallowed, leaving the
				// header partly read.
				for (int j = 0; j < segmentCounts[i]; ++j) {
					segmentTargets[i][j]     = inputStream.readByte();
					segmentDelays[i][j]       = inputStream.readShort();
					segmentDurations[i][j]    = inputStream.readShort();
					segmentModes[i][j]       = inputStream.readByte();
					segmentTypes[i][j]   = inputStream.readByte();
					segmentChances[i][j]  = inputStream.readByte();
				}
			}
			laneCount = inputStream.readInt();
			for (int i = 0; i < laneCount; ++i) {
				laneX[i] = (inputStream.readShort() * SCALE_NUM) / SCALE_DEN;
				laneY[i] = (inputStream.readShort() * 260) / SCALE_DEN;
			}
			readSpawnTable(inputStream);
			segmentMode    = 0;
			walkerHealth     = 100;
			creditPercent = 100;
			healthTier   = 0;
			pathCursor  = -1;
			advanceStage();
			// extra delay before the first stage starts
			segmentDelay += msToFrames(3500);
			nextSpawnIndex = -1;
			// All lanes start with a cooldown of 8, so the first groups spawn 8 ticks in.
			for (int i = 0; i < laneCount; ++i)
				laneCooldown[i] = 8;
			isCollecting = false;
			// hit range around the cursor depends on the level
			if (walkerSpriteId == 179) {
				hitRangeX = 20;
				hitRangeY = 18;
			}
			else if (walkerSpriteId == 180) {
				hitRangeX = 27;
				hitRangeY = 19;
			}
			else {
				hitRangeX = 15; hitRangeY = 21;
			}
		}
		catch (Exception ignore) {}
	}

	private static void readSpawnTable(DataInputStream inputStream) {
		try {
			spawnPatternCount = inputStream.readByte();
			patternKindMask = 0;
			for (int i = 0; i < spawnPatternCount; ++i) {
				int groupSize = inputStream.readInt();
				patternSizes[i] = groupSize;
				for (int j = 0; j < groupSize; ++j) {
					patternOffsetX[i][j] = inputStream.readByte();
					patternOffsetY[i][j] = inputStream.readByte();
					patternKinds[i][j]    = inputStream.readByte();
					patternFlags[i][j]   = inputStream.readShort();
					// This collects a bit for every actor kind used in any pattern, and patternKindCount
					// counts those kinds. Kind changes in states 5 and 6 pick only from this set.
					patternKindMask   |= (1 << patternKinds[i][j]);
				}
			}
			// A patternKindMask of 0 makes patternKindCount 0, and randomInt(0) is then reached in states 5 and
			// 6.
			patternKindCount = bitCount(patternKindMask);
		}
		catch (Exception ignore) { }
	}

	/** Spawns one group of actors into a lane; the first actor is placed at (px,py). */
	private static void spawnGroup(int groupIndex, int lane, int px, int py) {
		int groupSize = patternSizes[groupIndex];
		for (int i = 0; i < groupSize; ++i) {
			Actor actor = Actor.obtain();
			if (i == 0) {
				actor.flags |= 0x8000;
				actor.x = px; actor.y = py;
			}
			int unitX = patternOffsetX[groupIndex][i];
			int unitY = patternOffsetY[groupIndex][i];
			actor.kind = patternKinds[groupIndex][i];
			actor.flags |= patternFlags[groupIndex][i];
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
		slot.prevMemberCount = slot.memberCount;
		slot.addedCount = slot.prevAddedCount = 0;
	}

	private static void loadWalkerSprite() {
		if (walkerSprite == null) walkerSprite = loadSpriteAt(walkerSpriteId, walkerVariant);
		walker = createSpriteSimple(walkerSprite, walkerVariant, 120, 130, 0, 3, 2, false);
	}

	private static void unloadWalkerSprite() {
		walkerSprite = null; walker = null;
	}

	private static void updateWalker() {
		if (stageType != 1) return;
		// When both the bonus bar and the credits are empty, state 9 takes priority because it is
		// checked first.
		if (!roundOver && walkerHealth <= 0) { pushKey(50); walkerState = 9; }
		else if (!roundOver && creditPercent <= 0) { pushKey(51); walkerState = 10; }
		// This is true only on the first tick spent in a new state. The one-shot actions in states
		// 3 to 7 depend on it.
		boolean stateValueTransition = walkerPrevState != walkerState; walkerPrevState = walkerState;
		switch (walkerState) {
			case 9:       setSpriteFrameIfChanged(walker, 10);  break;
			case 10:      setSpriteFrameIfChanged(walker, 9);   break;
			case 0: { // wait on the start point
				int bodyFrame = isFast ? 11 : 0;
				setSpriteFrameIfChanged(walker, bodyFrame);
				walkerX  = pathPointX[fromPoint];
				walkerY = pathPointY[fromPoint];
				if (segmentDelay-- <= 0) walkerState = 1;
			} break;
			case 1: { // travel
				int bodyFrame = isFast ? 12 : 1;
				setSpriteFrameIfChanged(walker, bodyFrame);
				if (!hasTarget && !Actor.busy) {
					Actor picked = null; int best = 0;
					for (int i = 0; i < laneCount; ++i) {
						Actor actor;
						if ((actor = clusters[i].anchor) != null &&
							(actor.screenX >= walkerX - 3 && actor.screenX <= walkerX + 3)) {
							picked = actor; targetLane = actor.clusterIndex; }
					}
					if (picked != null) {
						hasTarget = true;
						// The chance of the special stage mode is about (specialChance + 1)%,
						// assuming randomInt(n) returns 0..n-1. A difficulty of 100 or more always
						// enters it.
						if (specialChance >= randomInt(100)) {
							savedState = walkerState;
							waitTicks = 12;
							walkerState = segmentMode;
						}
					}
				}
				if (segmentProgress >= segmentDuration) advanceStage();
				else {
					// linear cursor interpolation between the two points
					walkerX  = (((pathPointX[toPoint] - pathPointX[fromPoint]) * segmentProgress) / segmentDuration) + pathPointX[fromPoint];
					walkerY = (((pathPointY[toPoint] - pathPointY[fromPoint]) * segmentProgress) / segmentDuration) + pathPointY[fromPoint];
					++segmentProgress; }
			} break;
			case 2: { // hit-pause
				if (!isCollecting) setSpriteFrameIfChanged(walker, 7);
				// The post-decrement lets the pause last hitPauseTicks + 2 ticks, since the exit
				// happens only after the counter drops below zero. The same holds for the
				// waitTicks checks.
				if (hitPauseTicks-- < 0) { isFast = wasFast; walkerState = returnState; isCollecting = false; }
			} break;
			case 8: { // pause after touching a blocker or a wrong hit
				setSpriteFrameIfChanged(walker, 13);
				if (hitPauseTicks-- < 0) { isFast = wasFast; walkerState = blockerPauseReturnState; }
			} break;
			case 3: { // marks the target lane as released
				setSpriteFrameIfChanged(walker, 2);
				if (stateValueTransition) clusters[targetLane].pushUp = true;
				if (waitTicks-- < 0) walkerState = savedState;
			} break;
			case 4: {
				setSpriteFrameIfChanged(walker, 3);
				if (stateValueTransition) pushKey(28);
				else if (consumeKey(29)) walkerState = savedState;
			} break;
			case 5: { // random actors from the pool change kind
				setSpriteFrameIfChanged(walker, 4);
				if (stateValueTransition) {
					int count = randomRange(groupSizeMin, groupSizeMax);
					for (int i = count; i --> 0;) {
						Actor actor; if ((actor = Actor.actors[randomInt(Actor.activeCount)]) == null) continue;
						actor.prevKind = actor.kind;
						actor.kind = nthSetBitIndex(patternKindMask, randomInt(patternKindCount) + 1);
						actor.setDelay(i << 2);
					}
				}
				if (waitTicks-- < 0) walkerState = savedState;
			} break;
			case 6: { // actors of the target lane change kind
				setSpriteFrameIfChanged(walker, 4);
				if (stateValueTransition) {
					GroupSlot slot = clusters[targetLane];
					int count = randomRange(2, slot.memberCount);
					for (int i = 0; i < count; ++i) {
						Actor actor; if ((actor = slot.members[i]) == null) continue;
						actor.prevKind = actor.kind;
						actor.kind = nthSetBitIndex(patternKindMask, randomInt(patternKindCount) + 1);
						actor.setDelay(i << 2);
					}
				}
				if (waitTicks-- < 0) walkerState = savedState;
			} break;
			case 7: {
				setSpriteFrameIfChanged(walker, 5);
				if (stateValueTransition)
					pushKey(44);
				if (waitTicks-- < 0) walkerState = savedState;
			} break;
		}
		setSpritePosition(walker, walkerX, walkerY);

        // lane spawning and blocker collisions
        if (!roundOver && walkerState != 9) {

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

                if (blockers[i] != null && blockers[i].currentAnim == 5
                        && (blockers[i].flags & 8) == 0 && walkerState != 8) {

                    short blockerTop = blockers[i].top;
                    int blockerBottom = blockerTop + blockers[i].height;

                    int cursorTop    = walkerY - hitRangeY;
                    int cursorBottom = walkerY + hitRangeY;

                    // Only a blocker edge lying strictly inside the cursor box counts. A blocker
                    // that fully encloses the box on an axis does not collide on that axis.
                    if ((blockerTop > cursorTop && blockerTop < cursorBottom)
                        || (blockerBottom > cursorTop && blockerBottom < cursorBottom)) {

                        short blockerLeft = blockers[i].left;
                        int blockerRight = blockerLeft + blockers[i].width;

                        int cursorLeft  = walkerX - hitRangeX;
                        int cursorRight = walkerX + hitRangeX;

                        if ((blockerLeft > cursorLeft && blockerLeft < cursorRight)
                            || (blockerRight > cursorLeft && blockerRight < cursorRight)) {

                            blockers[i] = null;

                            hitPauseTicks = hitPauseByTier[healthTier];

                            blockerPauseReturnState = walkerState;
                            walkerState = 8;
                        }
                    }
                }
            }
        }

    }

    private static void applyDamage(int damage) {
		walkerHealth -= damage;
		// Thresholds are tested in ascending index order and the last match wins. Example: with
		// healthTierThresholds {100, 60, 30}, a bar at 50 matches indexes 0 and 1, so the tier becomes
		// 1.
		for (int i = 0; i < 3; ++i) if (walkerHealth <= healthTierThresholds[i]) healthTier = i;
		hitPauseTicks = hitPauseByTier[healthTier];
		// A hit taken during a blocker pause that itself interrupted a hit-pause keeps the earlier
		// returnState, so the chain unwinds to the state that was active before either pause.
		if (walkerState != 8 || blockerPauseReturnState != 2) returnState = (walkerState == 8 ? blockerPauseReturnState : walkerState);
		walkerState = 2;
		wasFast = isFast; isFast = false; hudDirty = true;
	}

    /** Handles an actor that overlaps the cursor's hit box. */
	public static final void tryCapture(Actor unit) {
		if (walkerState == 9)
			return;
		int hitSize = walkerHitSize;
		int hitHalf = hitSize >> 1;
		// A capture also requires the cursor's lower hit edge to be below y 25.
		if (unit.overlaps(walkerX - hitHalf, walkerY - hitHalf, hitSize, hitSize)
			&& walkerY + hitRangeY > 25) {
			// A capture counts while the stage is not fast and no blocker pause is running, and
			// always during a hit-pause. Any other overlap costs retreatCost from the bonus bar,
			// or triggers a blocker pause when that cost is 0.
			boolean correctHit = (!isFast && walkerState != 8) || walkerState == 2;
			if (correctHit) {
				byte effectType = walker.currentAnim;
				if (effectType == 7) {
					effectType = 0; isCollecting = true;
					hitPauseTicks = hitPauseByTier[healthTier];
				}
				setSpriteFrame(walker, 6, 1);
				setSpriteNextAnim(walker, effectType, 2);
				unit.clusterIndex = -2;
				unit.vx >>= 1;
	            unit.vy = 0;
	            unit.flags |= 0x100000;
			} else {
				if (retreatCost > 0) applyDamage(retreatCost);
				else {
					hitPauseTicks = hitPauseByTier[healthTier];
					blockerPauseReturnState = walkerState;
					walkerState = 8;
				}
				Actor.drop(unit, 0, false);
			}
		}
	}

    /** Frees the actor's lane slot and charges costPerTick from the credits. */
    public static final void onUnitKilled(Actor actor) {
    	dropSlot(actor.clusterIndex);
    	creditPercent -= costPerTick;
    }

	/** Autospawns the next spawn-pattern group onto a lane of the level table. */
	private static void spawnFromTable(int lane) {
		// This cycles through the spawn patterns. It starts from -1 after loading, so the first
		// spawn uses pattern 0. A spawnPatternCount of 0 throws ArithmeticException.
		nextSpawnIndex = (nextSpawnIndex + 1) % spawnPatternCount;
		int x = laneX[lane];
		int y = laneY[lane];
		// Lane coordinates are shifted into 16.16 fixed point for the group leader.
		spawnGroup(nextSpawnIndex, lane, x << 16, y << 16);
	}

	private static void advanceStage() {
		int tier = healthTier;
		// The first call starts from point 0. Later calls begin at the previous target, so the
		// path chains point to point and wraps through segmentCounts[healthTier] entries, which must
		// be non-zero.
		fromPoint = (pathCursor == -1) ? 0 : toPoint;
		pathCursor++;
		pathCursor %= segmentCounts[tier];
		toPoint = segmentTargets[tier][pathCursor];
		walkerState = 0;
		segmentMode = segmentModes[tier][pathCursor];
		segmentType = segmentTypes[tier][pathCursor];
		specialChance = segmentChances[tier][pathCursor];
        segmentDelay = msToFrames(segmentDelays[tier][pathCursor]);
        segmentProgress = 0;
		segmentDuration = msToFrames(segmentDurations[tier][pathCursor]);
		hasTarget = false;
		// Only stage type 0 is a fast stage.
		isFast = segmentType == 0;
	}

	/** 
	 * Reads the per-level arcade tables and sets up the block row sprites.
	 */	
	private static void readArcadeTables(DataInputStream inputStream) {
		try {
			byte activeLines = inputStream.readByte();
			arcadeLevelCount = inputStream.readInt();

			arcadeColorCounts = new byte[20];
			arcadeShotsPerRow = new byte[20];
			arcadeKeepMax = new byte[20];
			arcadeRowGoals = new byte[20];
			arcadeLevelBlob = new byte[20];
			arcadeOffsetY = new byte[20];
			arcadeSpecialMask = new int[20];
			arcadeDropStart = new byte[20];
			arcadeDropReset = new byte[20];
			arcadeDropStep = new byte[20];
			arcadeRandomChance = new byte[20];
			arcadeChanceBase = new byte[20];
			arcadeChanceStep = new byte[20];
			arcadeTileLists = new byte[20][]; // count-prefixed
			arcadePairThresholds = new byte[20][6];
			arcadeTripleThresholds = new byte[20][4];

			for (int i = 0; i < arcadeLevelCount; ++i) {
				arcadeColorCounts[i]  = inputStream.readByte();
				arcadeShotsPerRow[i]  = inputStream.readByte();
				arcadeKeepMax[i] = inputStream.readByte();
				arcadeRowGoals[i] = inputStream.readByte();
				// The scaled value is cast to byte, so results outside -128..127 wrap around.
				arcadeLevelBlob[i] = (byte)msToFrames(inputStream.readInt());
				arcadeOffsetY[i] = (byte)msToFrames(inputStream.readInt());
				arcadeSpecialMask[i] = inputStream.readInt();
				arcadeDropStart[i] = inputStream.readByte();
				arcadeDropReset[i] = inputStream.readByte();
				arcadeDropStep[i] = inputStream.readByte();
				arcadeRandomChance[i]  = inputStream.readByte();
				arcadeChanceBase[i]  = inputStream.readByte();
				arcadeChanceStep[i]  = inputStream.readByte();
				int listCount = inputStream.readInt();
				arcadeTileLists[i] = new byte[listCount];
				for (int j = 0; j < listCount; ++j) arcadeTileLists[i][j] = inputStream.readByte();
				arcadeTripleThresholds[i][0] = inputStream.readByte();
				arcadeTripleThresholds[i][1] = inputStream.readByte();
				arcadeTripleThresholds[i][2] = inputStream.readByte();
				arcadeTripleThresholds[i][3] = inputStream.readByte();
				arcadePairThresholds[i][0] = inputStream.readByte();
				arcadePairThresholds[i][1] = inputStream.readByte();
				arcadePairThresholds[i][2] = inputStream.readByte();
				arcadePairThresholds[i][3] = inputStream.readByte();
				arcadePairThresholds[i][4] = inputStream.readByte();
				arcadePairThresholds[i][5] = inputStream.readByte();
			}

			arcadeLevelCounter = arcadeLevel = pendingRows = arcadeRowsDone = 0;
			
			createActor(42, 0, 0, 0, 8388864, 111, 17);
			for (int i = 1; i <= 5; ++i) {
				createActor(42, 0, i, 0, 8388864, 0, 0);
				createActor(42, 0, -i, 0, 8388864, 0, 0);
			}
			rowParity = 0;
			selectArcadeLevel(0);
			for(int i=0;i<activeLines;++i)
				advanceBlocks();
			
			Sprite template = getSprite(164);
			rowPattern = new int[11];
			generatePattern();

			rowPreviewSprites = new SpriteInstance[11];
			rowPreviewStep = new byte[11];
			for (int i = 10; i >= 0; --i) { 
				rowPreviewSprites[i] = createSpriteSimple(template, 0, 150, 236, rowPattern[i], 2, 2, true);
				setSpriteEnabled(rowPreviewSprites[i], false);
				rowPreviewStep[i] = 0;
			}
			rowPreviewBaseX = 13;
			// Integer division: with a divisor of 3, the delay is 11/3 + 1 = 4. A divisor of 0
			// throws, and the exception is swallowed.
			rowPreviewPerShot = (11 / arcadeShotsPerRow[arcadeLevel]) + 1;
			rowPreviewCount = -rowPreviewPerShot;

			// temporary buffers used while building the icon image
			drawMode = 3;
			iconBuffer     = Image.createImage(240, 6 * 3);
			iconPixels = new int[4320];
			icons[5] = createIconImage(0xf0c, 1, 0);

			iconBuffer = null; iconPixels = null;
		}
		catch (Exception ignore) {}
	}

	private static int findThresholdIndex(int dim, int value) {
		byte[] profile = (dim == 0) ? arcadeTripleThresholds[arcadeLevel] : arcadePairThresholds[arcadeLevel];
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

    /** Fills the 11 row slots with runs of three, wrapping pairs and then single random values. */
    private static void generatePattern() {
        // Picks how many three-slot runs go into the 11-slot row, using threshold table 0 against
        // a 0..99 roll.
        int tripleCount = findThresholdIndex(0, randomInt(100));
        int pairCount = findThresholdIndex(1, randomInt(100));
        // A wrapping pair needs two free slots, so the pair count is capped at half the slots left
        // after the runs. With two runs, 5 slots remain and at most 2 pairs fit.
        if (pairCount << 1 > 11 - tripleCount * 3)
            pairCount = (11 - tripleCount * 3) >> 1;
        // offset is the upper bound for a run's start. It begins at 12 - 3*runs so the last run
        // still ends inside slot 10, and it grows by 3 per run because idx has moved on by 3.
        int offset = 12 - tripleCount * 3;
        int idx = 0;
        int filled = 0;
        for (int i = 0; i < tripleCount; i++) {
            int t = randomInt(arcadeColorCounts[arcadeLevel]);
            // Runs are placed left to right. Each start is at or after the end of the previous
            // run, so runs never overlap. The filled bitmask records slots 0..10.
            idx += randomInt(offset - idx);
            filled |= 7 << idx;
            rowPattern[idx++] = t;
            rowPattern[idx++] = t;
            rowPattern[idx++] = t;
            offset += 3;
        }

        for (int i = 0; i < pairCount; i++) {
            int t = randomInt(arcadeColorCounts[arcadeLevel]);
            // A random start slot is probed forward, wrapping after 10, until a free slot is
            // found. The cap on pairs keeps at least one slot free for this probe.
            int pos = randomInt(11);
            while ((filled & (1 << pos)) != 0)
                pos = (pos + 1) % 11;
            filled |= 1 << pos;
            // The second half of a pair takes the next slot and wraps from 11 to 0. That slot is
            // marked filled and written whether or not a run or pair already held it.
            rowPattern[pos++] = t;
            if (pos == 11)
                pos = 0;
            filled |= 1 << pos;
            rowPattern[pos] = t;
        }

        // 2047 has the low 11 bits set, so this returns early when every slot is already taken.
        if ((filled ^ 2047) == 0)
            return;

        for (int i = 0; i < 11; i++) {
            if ((filled & (1 << i)) != 0)
                continue;

            // Any slot left unclaimed gets an independent random value in the range of the current
            // level's width.
            rowPattern[i] = randomInt(arcadeColorCounts[arcadeLevel]);
        }

    }

    /**
     * Builds a fresh pattern, then parks all 11 block sprites hidden at the HUD start point with
     * their state cleared, ready for runLevelFrame to slide them in.
     */
    private static void setupRows() {
        generatePattern();
        for (int i = 10; i >= 0; i--) {
            setSpriteFrame(rowPreviewSprites[i], rowPattern[i], 2);
            setSpritePosition(rowPreviewSprites[i], launcherX + 30, launcherY + 2 - 26);
            setSpriteEnabled(rowPreviewSprites[i], false);
            rowPreviewStep[i] = 0;
        }
        // The target column start alternates between 13 and 22 with rowParity. This matches the
        // half-step shift of odd and even rows in advanceBlocks.
        rowPreviewBaseX = 13 + ((rowParity & 1) != 0 ? 0 : 9);
    }

    /**
     * When both offsets are 0, the actor is flagged 0x8000 and placed directly at the pixel
     * position, in 16.16 fixed point. Otherwise the slot offsets decide its place.
     */
    private static Actor createActor(int type, int slotId, int offsetX, int offsetY, int flags, int initialX, int initialY) {
        Actor bub = Actor.obtain();
        if (offsetX == 0 && offsetY == 0) {
            bub.flags |= 0x8000;
            bub.x = initialX << 16;
            bub.y = initialY << 16;
        }
        bub.kind = type;
        addEntityToSlot(bub, slotId, offsetX, offsetY);
        bub.flags |= flags;
        bub.reset();
        bub.activate();
        return bub;
    }

    /** Pushes a new row of actors in and refreshes the frames of the rows that are still waiting. */
    private static void advanceBlocks() {
        drawMode = 3;
        needsRedraw = true;
        Actor.needsRedraw = true;
        // Odd and even rows are staggered. On odd parity the new row is shifted one slot left and
        // its anchor moves 9 pixels left instead of right.
        int oddRow = (rowParity & 1) != 0 ? 1 : 0;
        Actor anchor = clusters[0].anchor;
        int absOffset = oddRow != 0 ? -1 : 0;
        // The new row has 11 actors: the anchor plus five on each side, at offsets absOffset-5 to
        // absOffset+5.
        Actor newAnchor = createActor(42, 0, absOffset, 1, 8388864, 120, 20);
        for (int r = 1; r <= 5; r++) {
            createActor(42, 0, absOffset + r, 1, 8388864, 120, 20);
            createActor(42, 0, absOffset - r, 1, 8388864, 120, 20);
        }

        clusters[0].anchor = newAnchor;
        // The anchor flag 0x8000 moves from the old head to the new one. Exactly one actor in
        // cluster 0 then carries the pixel position that the others hang off.
        anchor.flags &= ~0x8000;
        newAnchor.flags |= 0x8000;
        newAnchor.x = anchor.x;
        newAnchor.y = anchor.y;
        newAnchor.x += oddRow != 0 ? -9 << 16 : 9 << 16;
        // specialDropChance builds up each row and is compared with a 0..99 roll. When it fires, it
        // resets to the level's base value, so special drops grow likelier the longer they are
        // absent.
        specialDropChance += arcadeDropStep[arcadeLevel];
        int keepMask = 0;
        if (specialDropChance > randomInt(100)) {
            specialDropChance = arcadeDropReset[arcadeLevel];
            int keepCount;
            // At least one slot is chosen, and each extra slot has a 1-in-4 chance, up to the
            // level's cap.
            for (keepCount = 1; keepCount < arcadeKeepMax[arcadeLevel] && randomInt(4) == 0; keepCount++)
                ;
            int visible = 2047;
            int removed = 0;
            while (keepCount-- > 0) {
                // This clears a random still-set bit from the 11-bit mask, so a slot is never
                // picked twice. keepMask ends up with exactly keepCount of the low 11 bits set.
                visible ^= 1 << nthSetBitIndex(visible, randomInt(11 - removed) + 1);
                removed++;
            }

            keepMask = ~visible;
        }

        for (int idx = 0; idx < Actor.activeCount; idx++) {
            Actor b = Actor.actors[idx];
            // On even parity, timer-0 actors at offset -5 fall off the left edge, because every
            // offset then shifts right. They are removed and flagged 0x20000 instead of being
            // kept.
            if (oddRow == 0 && b.gridY == 0 && b.gridX == -5) {
                removeEntity(b);
                b.flags |= 0x20000;
                continue;
            }
            if (b.gridY == 0) {
                b.flags &= ~0x100;
                if (((1 << (b.gridX + 5)) & keepMask) != 0) {
                    int specialMask = arcadeSpecialMask[arcadeLevel];
                    // Picks one of the level's allowed special kinds uniformly from the set bits
                    // of arcadeSpecialMask, then maps that bit position to a frame through bitTileTable.
                    int sequence = randomInt(bitCount(specialMask)) + 1;
                    int position = nthSetBitIndex(specialMask, sequence);
                    b.kind = bitTileTable[position];
                } else
                    b.kind = pendingRows == 0 ? randomInt(arcadeColorCounts[arcadeLevel]) : rowPattern[b.gridX + 5];
            }
            // Every actor's offset is shifted to follow the new anchor, and its timer counts down
            // one row.
            b.gridX -= absOffset;
            b.gridY--;
        }

        rowParity++;
    }

    private static void selectArcadeLevel(int index) {
        // The digits show the requested stage even when it runs past the last table entry, which
        // is then reused.
        setStageDigits(index);
        if (index >= arcadeLevelCount)
            index = arcadeLevelCount - 1;
        arcadeLevel = index;
        shotCount = Actor.ticks = 0;
        arcadeRowsDone = 0;
        specialDropChance = arcadeDropStart[arcadeLevel];
        weightedChance = arcadeRandomChance[arcadeLevel];
        weightedChanceBase = arcadeChanceBase[arcadeLevel];
        weightedChanceStep = arcadeChanceStep[arcadeLevel];
    }

    private static void runLevelFrame() {
        if (stageType != 2 || roundOver)
            return;

        if (pendingRows > 0) {
            advanceBlocks();
            pendingRows--;
            rowPreviewCount = 0;
            setupRows();
        }
        // A warning shows one step before the level's step limit is reached. Reaching the limit,
        // or a row of 11 actors, starts the row-insert animation only once, guarded by
        // rowInsertStarted.
        if (Actor.frameDone && Actor.shotCounter == arcadeShotsPerRow[arcadeLevel] - 1) {
            setSpriteAll(gauge, 10, 2, true, -1, -1, 0);
            rowWarnTimer = 24;
            vibrate();
        } else if (Actor.shotCounter >= arcadeShotsPerRow[arcadeLevel] || Actor.activeCount == 11
                && !rowInsertStarted) {
            drawMode = 0;
            rowInsertStarted = true;
            animStep = 0;
            setSpriteEnabled(nextBubble, false);
            setSpriteAll(gauge, 8, 1, true, 0, 2, 0);
            Actor.shotCounter = 0;
        }
        if (arcadeRowsDone >= arcadeRowGoals[arcadeLevel]) {
            selectArcadeLevel(++arcadeLevelCounter);
            setSlot(addSlot(icons[5], 0, 120, 130, 2 * 1000, 2),
                    0, 0, 0, 0, 1, 0, 0, 500);
            // After the stage advances, the cursor delay is set to 11 divided by the step limit,
            // plus 1. A limit of 5 gives 3.
            rowPreviewPerShot = 11 / arcadeShotsPerRow[arcadeLevel] + 1;
        }
        for (int i = 0; i < rowPreviewCount; i++) {
            byte pointsUsed = rowPreviewStep[i];
            if (pointsUsed >= 3)
                continue;

            // Each row sprite walks three path points, stored as x,y pairs with six shorts per
            // row. rowPreviewStep counts the points used, and a row stops at 3.
            int pathIdx = i * 6 + (pointsUsed << 1);
            setSpriteEnabled(rowPreviewSprites[i], true);
            moveSprite(rowPreviewSprites[i], rowPreviewPath[pathIdx], rowPreviewPath[pathIdx + 1]);
            rowPreviewStep[i]++;
        }

        // The progress is a percentage. arcadeRowGoals must not be zero for the current level.
        setHudProgress((arcadeRowsDone * 100) / arcadeRowGoals[arcadeLevel]);
    }

    private static void animateBlocks() {
        if (playMode != 3)
            return;

        // The warning page shows for 24 frames and is then put back.
        if (rowWarnTimer > 0 && --rowWarnTimer == 0)
            setSpriteAll(gauge, 3, 2, true, -1, -1, 0);
        if (!rowInsertStarted)
            return;

        // The slide lasts frames 0..7. On frame 8 one row is queued, and the next runLevelFrame
        // inserts it.
        if (animStep == 8) {
            setSpriteEnabled(nextBubble, true);
            rowInsertStarted = false;
            pendingRows++;
            return;
        }
        // On even parity, slot 0 is skipped and only 10 sprites move. This matches the
        // one-slot-narrower row there.
        int skipFirst = 1 - (rowParity & 1);
        int x = launcherX + 30;
        // Linear interpolation over 7 steps from the HUD start point to y=17 and each target
        // column (rowPreviewBaseX + 19*i). At frame 0 the sprites sit at the start and at frame 7 they
        // reach the target.
        int y = (launcherY + 2 - 26) - ((launcherY + 2 - 26) - 17) * animStep / 7;
        for (int i = 0; i < 11 - skipFirst; i++) {
            int tx = x + (rowPreviewBaseX + i * 19 - x) * animStep / 7;
            int ti = skipFirst == 1 ? i + 1 : i;
            setSpritePosition(rowPreviewSprites[ti], tx, y);
        }

        animStep++;
    }

    /**
     * Drops every level table and row buffer so the memory can be reclaimed. None of them may be
     * used again until they are reloaded.
     */
    private static void releaseTables() {
        arcadeColorCounts = null;
        arcadeShotsPerRow = null;
        arcadeKeepMax = null;
        arcadeRowGoals = null;
        arcadeLevelBlob = null;
        arcadeOffsetY = null;
        arcadeSpecialMask = null;
        arcadeDropStart = null;
        arcadeDropReset = null;
        arcadeDropStep = null;
        arcadeRandomChance = null;
        arcadeChanceBase = null;
        arcadeChanceStep = null;
        arcadeTileLists = null;
        arcadePairThresholds = null;
        arcadeTripleThresholds = null;
        rowPattern = null;
        rowPreviewSprites = null;
        rowPreviewStep = null;
    }

    private static void readPressStage(DataInputStream stream) {
        try {
            pressClusterIndex = stepsDone;
            Actor.load(stream);
            Actor.needsRedraw = true;
            Actor b;
            if ((b = clusters[pressClusterIndex].anchor) != null)
                b.setPosition(120, 17);
            pressY = 260;
            pressStep = 13;
            lastPressY = 260;
            pressLandPending = false;
            if (introMsgTextIds[0] == 770)
                drawMode = 3;
        } catch (Exception exception) {
            return;
        }
    }

    private static void updatePress() {
        if (stageType != 3 || roundOver)
            return;
        if (pressObject == null)
            pressObject = createSpriteSimple(pressSprite, 0, 120, 260, 0,
                    3, 2, false);
        if (Actor.boardCleared && playMode != 4)
            pushKey(50);

        // A landing applies only once the actors have stopped moving. Each landing raises the
        // playfield by pressStep pixels.
        if (pressLandPending && !Actor.isMoving() && !roundOver) {
            pressY -= pressStep;
            pressLandPending = false;
            Actor.needsRedraw = true;
        }
        // Two steps before the limit a short shake starts, and one step before a longer one. Each
        // check fires only on a frame where a step finishes.
        if (Actor.frameDone && Actor.shotCounter == stageParams[8] - 2) {
            startShake(24, 1);
        }
        if (Actor.frameDone && Actor.shotCounter == stageParams[8] - 1) {
            startShake(36, 1);
        }
        if (Actor.shotCounter >= stageParams[8]) {
            pressLandPending = true;
            Actor.shotCounter = (shakeTimer = 0);
        }
        // progressRange must be non-zero.
        setHudProgress(((progressPos - 11) * 100) / progressRange);
        cachedImageKey = -1;
        int y = pressY;
        // shake: alternate the offset while the counter runs down
        if (shakeTimer > 0) {
            y += ((shakeTimer & 1) == 0) ? shakeAmount : -shakeAmount;
            shakeTimer--;
        }
        launcherY = y;
        frameY = y;
        gaugeY = y;
        helperY = y;
        shooterY = y;
        setSpritePosition(pressObject, 120, y);
        // A redraw is requested only when the vertical offset changed since the last frame, which
        // covers both shakes and landings.
        needsRedraw = needsRedraw | (y != lastPressY);
        lastPressY = y;
    }

    private static void drawPressBackdrop() {
        if (stageType != 3)
            return;

        setClipToPlayfield();
        pressBackSprite.drawFrame(graphics, 0, 120, limitLineY);
    }

    private static void releasePress() {
        if (stageType != 3)
            return;
        evictSprite(178);
        pressSprite = null;
        pressObject = null;
        evictSprite(159);
        pressBackSprite = null;
        shakeTimer = 0;
        // The clip is reset to the full 240x260 screen after the playfield clip used while this
        // mode was drawn.
        backBufferGraphics.setClip(0, 0, 240, 260);
    }

    private static void startShake(int duration, int intensity) {
        shakeTimer = duration;
        shakeAmount = intensity;
        launcherSteadyY = launcherY;
        vibrate();
    }

    /**
     * The resource holds a count of tables and then the tables. Each table has an int entry count
     * (stored times 3) followed by 27-byte records. If tableIndex is larger than the count, nothing
     * is read and the message arrays keep their old values.
     */
    private static void loadTutorialMessages(int tableIndex) {
        try {
            DataInputStream stream = openResource(123);
            int tableCount = stream.readInt();
            if (tableCount < tableIndex)
                return;
            // skip the entries of the tables before the requested one
            for (int i = tableIndex; i > 0; i--) {
                int entryCount = stream.readInt() / 3;
                for (int j = entryCount; j > 0; j--)
                    stream.skip(27L);

            }

            // Each record yields 3 groups of 9 bytes: start, win and fallback message data. There
            // can be at most 6 records, the obj array length.
            int recordCount = stream.readInt();
            recordCount /= 3;
            for (int i = 0; i < recordCount; i++) {
                stepStartMsgIds[i] = stream.readShort();
                stepStartMsgSpriteIds[i] = stream.readShort();
                stepStartMsgFrames[i] = stream.readByte();
                stepStartMsgPalettes[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stepWinMsgIds[i] = stream.readShort();
                stepWinMsgSpriteIds[i] = stream.readShort();
                stepWinMsgFrames[i] = stream.readByte();
                stepWinMsgPalettes[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stepSkipMsgIds[i] = stream.readShort();
                stepSkipMsgSpriteIds[i] = stream.readShort();
                stepSkipMsgFrames[i] = stream.readByte();
                stepSkipMsgPalettes[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
            }

        } catch (Exception exception) {
            return;
        }

    }

    private static void updateTutorialStep() {
        if (playMode != 4)
            return;

        switch (tutorialPhase) {
            case 0:
                setSpriteFrame(shooter, shooterFrame, 2);
                setSpriteFrame(helper, helperMood, 2);
                setSpriteFrame(gauge, 0, 2);
                msgTextId = stepStartMsgIds[tutorialStep];
                msgSpriteId = stepStartMsgSpriteIds[tutorialStep];
                msgSpriteFrame = stepStartMsgFrames[tutorialStep];
                msgSpritePalette = stepStartMsgPalettes[tutorialStep];
                changeState(20);
                framesSincePop = 0;
                tutorialHit = false;
                tutorialTimer = 0;
                nudgedLeft = nudgedRight = false;
                Actor.wasMoved = Actor.hitPending = false;
                shotCount = 0;
                savedGroupsDropped = groupsDropped;
                groupsDropped = 0;
                tutorialPhase = 1;
                break;
            case 1: {
                boolean win = false;
                // A step is skipped when its time limit runs out, or when key 25 is pressed in the
                // first two steps of mode 0.
                boolean advance = framesSincePop > stageParams[6];
                if (tutorialLesson == 0) {
                    switch (tutorialStep) {
                        case 0:
                            if (consumeKey(25)) {
                                advance = true;
                                break;
                            }
                            // aimAngle is compared in 16.16 fixed point, so 0x460000 is 70.0.
                            win = aimAngle > 0x460000;
                            break;
                        case 1:
                            if (consumeKey(25)) {
                                advance = true;
                                break;
                            }
                            win = aimAngle < -0x460000;
                            break;
                        case 2:
                            win = tutorialHit;
                            tutorialTimer = TUTORIAL_STEP_DELAY;
                            break;
                    }
                } else if (tutorialLesson == 1) {
                    win = tutorialHit;
                    tutorialTimer = TUTORIAL_STEP_DELAY;
                } else if (tutorialLesson == 2) {
                    switch (tutorialStep) {
                        case 0:
                            win = tutorialHit;
                            tutorialTimer = TUTORIAL_STEP_DELAY;
                            break;
                        case 1:
                            win = totalMembers > memberBaseline && !Actor.wasMoved;
                            tutorialTimer = TUTORIAL_STEP_DELAY;
                            break;
                        case 2:
                            win = totalMembers > memberBaseline + 3;
                            tutorialTimer = TUTORIAL_STEP_DELAY;
                            break;
                    }
                    // In mode 2 any ball use fails the step, even if the win test held.
                    if (groupsDropped != 0) {
                        advance = true;
                        win = false;
                    }
                } else if (tutorialLesson == 3) {
                    switch (tutorialStep) {
                        case 0:
                            win = nudgedRight;
                            tutorialTimer = TUTORIAL_STEP_DELAY;
                            break;
                        case 1:
                            win = nudgedLeft;
                            tutorialTimer = TUTORIAL_STEP_DELAY;
                            break;
                        case 2:
                            win = tutorialHit;
                            tutorialTimer = TUTORIAL_STEP_DELAY;
                            break;
                    }
                } else if (tutorialLesson == 4) {
                    win = totalMembers <= memberBaseline - 6;
                    tutorialTimer = TUTORIAL_STEP_DELAY;
                } else if (tutorialLesson == 5) {
                    win = groupsDropped == 1;
                    tutorialTimer = TUTORIAL_STEP_DELAY;
                } else {
                    win = consumeKey(25);
                    tutorialTimer = TUTORIAL_STEP_DELAY;
                }
                // A hit that was pending and has now resolved, with no movement, also ends the
                // step. The exception is the third step of mode 2.
                if (Actor.hitPending && !Actor.isShotFlying() && !Actor.wasMoved && (tutorialLesson != 2 || tutorialStep != 2)) {
                    advance = true;
                }
                if (win) {
                    msgTextId = stepWinMsgIds[tutorialStep];
                    msgSpriteId = stepWinMsgSpriteIds[tutorialStep];
                    msgSpriteFrame = stepWinMsgFrames[tutorialStep];
                    msgSpritePalette = stepWinMsgPalettes[tutorialStep];
                    tutorialStep++;
                    stepsDone++;
                    tutorialPhase = 2;
                    return;
                }
                if (advance)
                    skipTutorialStep();
                break;
            }
            case 2:
                // After a win or a skip, tutorialTimer counts down. When stepsDone reaches lives, the
                // final message is pushed at zero. Below zero the stage is restarted or ended and
                // the saved ball count is restored.
                if (tutorialTimer == 0 && stepsDone >= stepsNeeded) {
                    changeState(20);
                } else if (tutorialTimer < 0) {
                    if (stepsDone >= stepsNeeded) {
                        changeState(20);
                        pushKey(50);
                    } else {
                        Actor.resetAll();
                    }
                    pushKey(40);
                    tutorialPhase = 3;
                    groupsDropped = savedGroupsDropped;
                }
                tutorialTimer--;
                break;
            case 3:
                reloadCurrentStage();
                fireState = 0;
                swapTimer = 0;
                scriptedRemaining = scriptedLength;
                nextColor = nextTile();
                resetSpawns();
                changeState(20);
                tutorialPhase = 0;
                break;
            default:
                break;
        }
    }

    public static final void skipTutorialStep() {
        msgTextId = stepSkipMsgIds[tutorialStep];
        msgSpriteId = stepSkipMsgSpriteIds[tutorialStep];
        msgSpriteFrame = stepSkipMsgFrames[tutorialStep];
        msgSpritePalette = stepSkipMsgPalettes[tutorialStep];
        tutorialPhase = 2;
    }

    private static void clearOverlay() {
        overlay = null;
        overlaySliding = false;
        overlayBonusShown = false;
        overlayObject = null;
    }

    public static final void showOverlay(int x, int y, Sprite banner, int frame,
                                         boolean fromBottom) {
        overlayX = x;
        overlayY = y;
        overlay = banner;
        overlayFrame = frame;
        playSound(328);
        overlayRising = fromBottom;
        overlaySliding = true;
    }

    private static void moveOverlay(int x, int y, boolean fromBottom) {
        if (overlay != null) {
            overlayX = x;
            overlayY = y;
            overlaySliding = true;
            overlayRising = fromBottom;
            return;
        }
        overlaySliding = false;
    }

    private static void slideOverlay() {
        if (!overlaySliding)
            return;
        if (overlayRising) {
            overlayY -= 12;
            // The rising banner stops at y=130 and the falling one at y greater than 260, off the
            // 260-pixel screen. Either way the slide ends there.
            if (overlayY < 130)
                overlayY = 130;
            else
                return;
        } else {
            overlayY += 12;
            if (overlayY <= 260)
                return;
        }
        overlaySliding = false;
    }

    private static void drawOverlayAnimated() {
        if (!overlaySliding)
            return;
        // bounds come back in 24.8 fixed point, hence the shifts by 8 to get pixels. The area
        // cleared is where the banner was last drawn, not where it is now.
        overlay.getFrameRect(bounds, overlayFrame, 0, 0, 0, 0, 0);
        fillRectMaybeSolid(overlayDrawX + (bounds[0] >> 8),
                overlayDrawY + (bounds[1] >> 8),
                (bounds[2] - bounds[0]) >> 8, (bounds[3] - bounds[1]) >> 8,
                true);
    }

    private static void drawOverlay() {
        if (!overlaySliding)
            return;
        overlay.drawFrame(graphics, overlayFrame, overlayX, overlayY);
        // The draw position is remembered so that drawOverlayAnimated can erase exactly the
        // previous frame.
        overlayDrawX = overlayX;
        overlayDrawY = overlayY;
    }

    private static void readFlyerData(DataInputStream stream) {
        try {
            pathPointCount = stream.readInt();
            // points are stored in thousandths of the 240x260 screen
            for (int i = 0; i < pathPointCount; i++) {
                // Each point is stored in thousandths of the screen. 500 maps to x=120 and y=130.
                pathPointX[i] = stream.readShort() * SCALE_NUM / SCALE_DEN;
                pathPointY[i] = stream.readShort() * 260 / SCALE_DEN;
            }

            flyerPathCount = stream.readInt();
            for (int i = 0; i < flyerPathCount; i++) {
                flyerPathLengths[i] = (byte) stream.readInt();
                for (int j = 0; j < flyerPathLengths[i]; j++) {
                    flyerPathPoints[i][j] = stream.readByte();
                    flyerPathTicks[i][j] = (byte) msToFrames(stream.readShort());
                }

            }

            // goalTotal and bonus start from the same stored byte.
            flyerCount = stream.readByte();
            goalCounter = (goalTotal = stream.readByte());
            flyerScheduleLength = stream.readInt();
            for (int i = 0; i < flyerScheduleLength; i++) {
                flyerSchedule[i] = stream.readByte();
            }

        } catch (Exception e) {
        }
        carrierSprite = getSprite(167);
        for (int i = 0; i < flyerCount; i++)
            flyerPath[i] = -1;
        flyerScheduleCursor = 0;
        setCountDigits(goalCounter);
    }

  
  private static final void updateFlyers() {
    if (stageType != 4) {
      return;
    }
    if (roundTime == 0) {
      return;
    }
    if (roundTime == 1) {
      for (int b = 0; b < flyerCount; b++) {
        flyerSprites[b] = createSpriteSimple(carrierSprite, 0, 0, 0, 0, 2, 1, false);
        setSpriteNextAnim(flyerSprites[b], 0, 1);
        flyerCargoSprites[b] = createSpriteSimple(getSprite(164), 0, 0, 0, 0, 3, 2, true);
      }
    }
    for (int b = 0; b < flyerCount; b++) {
      // a finished beam takes its next path and target from the data table
      if (flyerPath[b] < 0)
      {
        // Each entry in the data table is a pair (path index, drop target). The cursor wraps only
        // after both bytes are read, so the table is expected to hold whole pairs.
        flyerPath[b] = flyerSchedule[(flyerScheduleCursor++)];
        flyerCargo[b] = flyerSchedule[flyerScheduleCursor++];
        // A negative target means the beam carries nothing: no frame is set here and no drop is
        // made on a hit.
        if (flyerCargo[b] >= 0) {
          setSpriteFrame(flyerCargoSprites[b], flyerCargo[b], 2);
        }
        flyerScheduleCursor %= flyerScheduleLength;
        flyerPathStep[b] = 0;flyerStepTick[b] = 1;
      }
      byte curPoint = flyerPathPoints[flyerPath[b]][flyerPathStep[b]];
      // The next point wraps with the modulo, so the last step of a path heads back to its first
      // point.
      byte nextPoint = flyerPathPoints[flyerPath[b]][((flyerPathStep[b] + 1) % flyerPathLengths[flyerPath[b]])];
      byte stepCount = flyerPathTicks[flyerPath[b]][flyerPathStep[b]];
      // The flag is true when the next point lies to the right, and it selects sprite offset 1.
      flyerFacingRight[b] = pathPointX[curPoint] < pathPointX[nextPoint];
      setSpriteNextAnim(flyerSprites[b], flyerFacingRight[b] ? 1 : 0, 1);
      // A zero step count leaves the beam where it was. Since flyerStepTick 2 > 0, it moves on to the
      // next point on the next frame.
      if (stepCount > 0)
      {
        // Linear interpolation with flyerStepTick running from 1 to stepCount. For example, x 10 to
        // 40 over 3 steps gives 20, 30, 40, so the end point is reached on the last step.
        flyerX[b] = (pathPointX[curPoint] + (pathPointX[nextPoint] - pathPointX[curPoint]) * flyerStepTick[b] / stepCount);
        flyerY[b] = (pathPointY[curPoint] + (pathPointY[nextPoint] - pathPointY[curPoint]) * flyerStepTick[b] / stepCount);
      }
      setSpritePosition(flyerSprites[b], flyerX[b], flyerY[b]);
      setSpritePosition(flyerCargoSprites[b], flyerX[b], flyerY[b]);
      setSpriteEnabled(flyerCargoSprites[b], flyerCargo[b] >= 0);
      flyerStepTick[b] += 1;
      if (flyerStepTick[b] > stepCount)
      {
        flyerPathStep[b] += 1;flyerStepTick[b] = 1;
        if (flyerPathStep[b] >= flyerPathLengths[flyerPath[b]]) {
          // A negative segment index marks the path as finished, so the next frame pulls a new
          // pair from the table.
          flyerPath[b] = -1;
        }
      }
    }
  }
  
  public static final void checkFlyerHits(Actor actor) {
    // The hit box is 30x30 and centred on the beam position.
    for (int b = 0; b < flyerCount; b++) if (actor.overlaps(flyerX[b] - 15, flyerY[b] - 15, 30, 30))
      {
        setSpriteFrame(flyerSprites[b], flyerFacingRight[b] ? 3 : 2, 1);
        Actor.drop(actor, 0, false);
        addScore(0);
        // Only a beam with a target spawns a drop and lowers the remaining count. Key 50 is pushed
        // on the frame the count reaches exactly zero.
        if (flyerCargo[b] >= 0)
        {
          Actor drop = Actor.obtain();
          drop.kind = flyerCargo[b];drop.clusterIndex = -2;
          drop.setPosition(flyerX[b], flyerY[b]);
          drop.flags |= 1048576;
          goalCounter -= 1;
          setCountDigits(goalCounter);
          if (goalCounter == 0) {
            pushKey(50);
          }
        }
        // Clearing the target lets a beam drop at most once per path, even if it keeps touching
        // actors.
        flyerCargo[b] = -1;
      }
  }
  
  /**
   * Any read failure is swallowed, which can leave some fields set and others unchanged. count
   * must not exceed the 7 track slots.
   */
  private static final void readTrackData(DataInputStream s)
  {
    try
    {
      readSpawnTable(s);
      
      int count = s.readInt();
      for (int i = 0; i < count; i++) {
        // Multiply and divide happen before the shift. For example, 1000 becomes 260, and then 260
        // << 16 in 16.16 fixed point.
        trackSpeeds[i] = (s.readShort() * 260 / SCALE_DEN << 16);
      }
      goalTotal = (goalCounter = s.readInt());
      
      // The input is divided by 16 in fixed point. For example, 32 becomes 2.0 units per frame,
      // i.e. 131072.
      trackScrollSpeed = (s.readInt() << 16) / 16;
      trackSpacing = s.readInt() << 16;
      
      panDelayMin = msToFrames(s.readInt());
      panDelayMax = msToFrames(s.readInt());
      
      // positions are 16.16 fixed point; 7864320 is the screen centre (120 << 16)
      trackHalfSpan = spawnPatternCount * trackSpacing >> 1;
      for (int i = 0; i < spawnPatternCount; i++) {
        // Tracks are spread evenly and centred on the screen. For example, 3 tracks with spacing
        // 40 give a half span of 60 and positions 80, 120 and 160.
        trackPositions[i] = (7864320 + i * trackSpacing - trackHalfSpan + (trackSpacing >> 1));
      }
      setCountDigits(goalCounter);
      panDelayTimer = -1;
    }
    catch (Exception e) {}
  }
  
  /**
   * Runs only in mode 5, and runs before the delay timer counts down.
   */
  private static final void updateBonusTracks()
  {
    if (stageType != 5) {
      return;
    }
    int leftBound = 7864320 - trackHalfSpan;
    int rightBound = 7864320 + trackHalfSpan;
    
    // These limits sit half a spacing beyond the 0 and 240 screen edges (15728640 is 240 << 16). A
    // group is spawned only while its track is fully off screen.
    int leftFree = -((trackSpacing >> 1));
    int rightFree = 15728640 + (trackSpacing >> 1);
    for (int i = 0; i < spawnPatternCount; i++)
    {
      // tracks wrap around from one edge of the span to the other
      int x = trackPositions[i] + trackScrollSpeed;
      if (x > rightBound) {
        x = 7864320 - trackHalfSpan;
      } else if (x < leftBound) {
        x = 7864320 + trackHalfSpan;
      }
      trackPositions[i] = x;
      // An empty track spawns a new group. An occupied track just carries its leader along with
      // the scroll.
      if (clusters[i].memberCount == 0)
      {
        if ((!roundOver) && ((x < leftFree) || (x > rightFree))) {
          spawnGroup(i, i, x, trackSpeeds[i]);
        }
      }
      else {
        clusters[i].anchor.x = x;
      }
    }
    // A timer of -1 means no delay is pending. At 0 a phase starts with r in 52..208, and its
    // parity picks the flag. The decrement below then brings the timer back to -1 so a new delay
    // is drawn.
    if (panDelayTimer == 0)
    {
      int r = randomRange(52, 208);
      startCarrierPass(r, (r & 0x1) == 0);
    }
    else if (panDelayTimer < 0)
    {
      panDelayTimer = randomRange(panDelayMin, panDelayMax);
    }
    panDelayTimer -= 1;
  }
  
  /**
   * Counts down once per call in modes 5 and 6, and freezes while paused. Key 50 is pushed only at
   * the exact step to zero, and later calls go negative.
   */
  private static final void tickCountdown()
  {
    if ((stageType != 5) && (stageType != 6)) {
      return;
    }
    if (!roundOver)
    {
      goalCounter -= 1;
      if (goalCounter == 0) {
        pushKey(50);
      }
    }
    setCountDigits(goalCounter);
  }
  
  private static final void readItemData(DataInputStream s)
  {
    try
    {
      readSpawnTable(s);
      
      lastSpawnTime = 0;itemScheduleCount = s.readInt();
      for (int i = 0; i < itemScheduleCount; i++)
      {
        spawnTypes[i] = s.readByte();
        // The scaled level is offset by 1, and lastSpawnTime tracks the largest level. itemScheduleCount
        // must not exceed the 20 item slots.
        spawnTimes[i] = ((short)(msToFrames(s.readInt()) + 1));
        if (spawnTimes[i] > lastSpawnTime) {
          lastSpawnTime = spawnTimes[i];
        }
        // The speed is scaled to 240/1000. For example, 500 becomes 120.
        spawnX[i] = ((short)(s.readShort() * SCALE_NUM / SCALE_DEN));
        spawnSpeeds[i] = s.readByte();
      }
      costPerTick = s.readByte();
      goalTotal = (goalCounter = s.readByte());
      // Credit starts at 100 and is charged costPerTick for each removed item.
      spawnIndex = 0; creditPercent = 100;
      
      setCountDigits(goalCounter);
    }
    catch (Exception e) {}
  }
  
  private static final void spawnItemSchedule()
  {
    if (stageType != 6) {
      return;
    }
    if ((!roundOver) && (goalCounter != 0))
    {
      // When nothing is active, the next unspawned item is forced in so play never stalls.
      if (countActiveSlots() == 0) {
        spawnItem(findFreeSlot(), spawnIndex);
      }
      int i;
      // Items whose level equals roundTime spawn now. Items are skipped silently if no slot is free.
      for (i = spawnIndex; i < itemScheduleCount; i++) {
        if (spawnTimes[i] == roundTime)
        {
          int slot = findFreeSlot();
          if (slot >= 0) {
            spawnItem(slot, i);
          }
        }
      }
      // Key 51 is pushed on every frame while credit is at or below zero.
      if (creditPercent <= 0) {
        pushKey(51);
      }
    }
    setCountDigits(goalCounter);
  }
  
  public static final void onItemRemoved(Actor actor)
  {
    groupsDropped -= 1;
    goalCounter += 1;
    creditPercent -= costPerTick;
    dropSlot(actor.clusterIndex);
  }
  
  private static final void spawnItem(int group, int index)
  {
    // Indices past the item list are ignored, so extra schedule calls are harmless.
    if (index >= itemScheduleCount) {
      return;
    }
    clusters[group].idleAnim = 4;
    // The vertical start is -14 in 16.16 (-917504 = -14 << 16), which places the group above the
    // top edge.
    spawnGroup(spawnTypes[index], group, spawnX[index] << 16, -917504);
    
    // The stored frames value is divided by 16 in fixed point, as with trackScrollSpeed.
    clusters[group].fixedSpeedY = (spawnSpeeds[index] << 16) / 16;
    spawnIndex += 1;
  }
  
  private static final void updateItemBrowser()
  {
    overlaySprite.getAnimFrameRect(bounds, 8, 0, 4096, 59392, 0, 0, 0);
    // Frame rectangles come back with 8 fractional bits. The shift converts them to pixels as x,
    // y, width, height.
    int[] prevArrowBox = { bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8 };
    
    overlaySprite.getAnimFrameRect(bounds, 9, 0, 57344, 59392, 0, 0, 0);
    int[] nextArrowBox = { bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8 };
    if (hasKeyDown(65536))
    {
      replaceState(browserBackState);
      return;
    }
    // Touch boxes are widened by 20 px on each side and 10 px above and below the arrow.
    // browserCount must be positive for the modulo wrap.
    if ((hasKeyDown(2064)) || (isPressedInBox(prevArrowBox[0] - 20, prevArrowBox[1] - 10, prevArrowBox[2] + 40, prevArrowBox[3] + 20)))
    {
      System.out.println("???14");
      // Adding browserCount keeps the result non-negative, so index 0 wraps to the last entry.
      browserIndex = ((browserIndex - 1 + browserCount) % browserCount);
      needsRedraw = true; return; }
    if ((hasKeyDown(8256)) || (isPressedInBox(nextArrowBox[0] - 20, nextArrowBox[1] - 10, nextArrowBox[2] + 40, nextArrowBox[3] + 20)))
    {
      System.out.println("???15");
      browserIndex = ((browserIndex + 1) % browserCount);
      
      needsRedraw = true;
    }
  }
  
  private static final void drawItemBrowser()
  {
    // Draws nothing unless an input or state change has flagged a redraw.
    if (!needsRedraw) {
      return;
    }
    restoreFullBackground();
    drawSoftKeyLabels(graphics, 1590, -1);
    drawLabelAt(graphics, browserTitleIds[browserSingleTitle ? 0 : browserIndex]);
    Sprite font = fonts[0];
    // A negative duration marks a text-only entry, so its description is drawn higher at y 90.
    if (browserSpriteIds[browserIndex] >= 0)
    {
      font.drawString(graphics, getFrame(browserNameIds[browserIndex]), 120, 64, 3);
      // The animated widget is reloaded only when the entry's sprite id changes. browserWidgetId
      // caches the last id that was loaded.
      if (browserSpriteIds[browserIndex] != browserWidgetId)
      {
        browserWidget = loadSpriteWithMode(browserSpriteIds[browserIndex], false); browserWidgetId = browserSpriteIds[browserIndex];
        browserWidget.retainFrames = true;browserWidget.retainImages = true;
      }
      browserWidget.setPalette(browserPalettes[browserIndex]);
      browserWidget.drawFrame(graphics, browserFrames[browserIndex], 120, 90);
      
      byte[] labelBytes = getFrame(browserDescIds[browserIndex]);
      font.wrapText(labelBytes, 220, false);font.palette = 0;
      drawTextLines(font, graphics, labelBytes, 120, 115, 17, 0, 10);
    }
    else
    {
      font.drawString(graphics, getFrame(browserNameIds[browserIndex]), 120, 64, 3);
      byte[] labelBytes = getFrame(browserDescIds[browserIndex]);
      font.wrapText(labelBytes, 220, false);font.palette = 0;
      drawTextLines(font, graphics, labelBytes, 120, 90, 17, 0, 10); }
    fillPanel(graphics, 0, 220, 240, 24);
    
    font.palette = 0;
    font.drawString(graphics, slashText, 120, 232, 3);
    // Draws the page counter as "current / total". The current number has its leading zeros
    // trimmed, and the total does not.
    writeDecimal(browserIndex + 1, numberText, 0);
    trimLeadingZeros(numberText, 1);
    font.drawString(graphics, numberText, 100, 232, 3);
    writeDecimal(browserCount, numberText, 0);
    font.drawString(graphics, numberText, 140, 232, 3);
    
    overlaySprite.drawAnimFrame(graphics, 8, 0, 16, 232);
    overlaySprite.drawAnimFrame(graphics, 9, 0, 224, 232);
  }
  
  private static final void initItemArrays() {
    // Clamps the entry count to the allocated size, since all arrays below hold browserCapacity entries.
    if (browserCount > browserCapacity) {
      browserCount = browserCapacity;
    }
    // When ready is set, only one title id is kept, and drawItemBrowser always reads index 0.
    browserTitleIds = new short[browserSingleTitle ? 1 : browserCapacity];
    browserNameIds = new short[browserCapacity];
    browserDescIds = new short[browserCapacity];
    browserSpriteIds = new short[browserCapacity];
    browserFrames = new byte[browserCapacity];
    browserPalettes = new byte[browserCapacity];
    
    browserIndex = 0;overlaySprite = getSprite(158);
    drawBackdrop(4);
  }
  
  private static final void clearItemArrays()
  {
    // Resetting browserWidgetId to -1 forces the next draw to reload the widget.
    browserWidget = null;browserWidgetId = -1;
    browserTitleIds = null;browserNameIds = null;browserDescIds = null;
    browserSpriteIds = null;
    browserFrames = (browserPalettes = null);
  }
  
  private static final void onMenuAction(int action) {
    if (action == 2) {
      replaceState(1);
    } else if (action == 0) {
      loadGroupFrames(language);
      clearCache();loadSave();
    }
  }
  
  private static final void onEnterState(int event) {
    if (event == 2) {
      updateAllSprites();
      if (!consumeKey(1)) return;
      loadBaseSprites();clearSprites();
      replaceState(2);
    } else if (event == 3) {
      if (needsRedraw) restoreFullBackground(); else {
        eraseSpriteGroup(0);
      }
      refreshGroup(0, false);
    } else if (event == 0) {
      drawBackdrop(-1);clearKeyQueue();initSprites();
      
      SpriteInstance background = createSpriteSimple(loadSpriteFlat(135), 0, 120, 130, 0, 0, 1, true);
      setSpriteEndEvent(background, 1);solidFill = true;fillColor = -1;
    } else if (event == 1) { solidFill = false;
    }
  }
  
  
  private static final void onSplashEvent(int event)
  {
    if (event == 2) {
      updateInput();
      if (hasKeyDown(393248))
      {
        // After the connection starts, the same sound is queued twice, 100 ms apart.
        if (getSelectedKey(0) == 1)
        {
          Sound.enabled = true;
          Sound.init();
          try { Thread.sleep(100L);
          } catch (Exception ignore) {}
          queueSound(323, false);
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception ignore) {}
          queueSound(323, false);
        }
        replaceState(3);
        return;
      } }
    else if (event == 3) {
      drawFrame(false);
      if (needsRedraw)
      {
        Sprite font = fonts[0];font.palette = 0;
        font.drawString(graphics, getFrame(2060), 120, 86, 3);
        drawSoftKeyLabels(graphics, -1, 1588);
      }
    } else if (event == 0) {
      focusSprite = getSprite(150);showMessage(117, 4);
    } else if (event == 1) clearItems(0);
    
  }
  
  private static final void onPromptEvent(int event)
  {
    if (event == 2) {
      if (stateTimer <= 0) return; replaceState(4);
    } else if (event == 3) {
      if (needsRedraw) { restoreFullBackground(); }
    } else if (event == 0) drawBackdrop(3);
    
  }
  
  private static final void onListEvent(int event)
  {
    boolean done = false;
    
    if (event == 2)
    {
      updateHeaderAnim();
      // Input and loading wait until the header animation is idle (-1) or has passed step 10.
      if ((animStep > 10) || (animStep == -1))
      {
        if (bootLoadDone)
        {
          if ((anyKeyDown()) || (isPressedInBox(65, 185, 100, 40)))
          {
            dragPending = false;
            replaceState(9);
          }
          
        }
        else
        {
          // loading runs one step per frame
          switch (bootLoadStep)
          {
          // Cases 0 to 24 each do one slice of loading. Any later step sets bootLoadDone, so the
          // prompt appears one frame after the last load.
          case 0: 
            loadGroup(19); loadShortTables();
            break;
          
          case 1: 
            loadTables();
            break;
          
          case 2: 
            getSprite(158);getSprite(160);getSprite(161);
            break;
          case 3: 
            loadCachedSprite(162, false); getSprite(163);
            break;
          
          case 4: 
            getSprite(164);
            break;
          
          case 5: 
            getSprite(165);
            break;
          
          case 6: 
            getSprite(166);
            break;
          
          case 7: 
            getSprite(167);
            break;
          
          case 8: 
            getSprite(168);
            break;
          
          case 9: 
            unloadGroup(19);
            break;
          
          case 10: 
            loadCodes();resetScore();
            break;
          
          case 11: 
          case 12: 
          case 13: 
            break;
          
          case 14: 
            loadLevelAssets();
            break;
          
          case 15: 
          case 16: 
          case 17: 
          case 18: 
          case 19: 
          case 20: 
          case 21: 
          case 22: 
            // Cases 15 to 22 map to image batches 0 to 7.
            loadImagesStep(bootLoadStep - 15);
            break;
          
          case 23: 
            resetTurnState();
            break;
          
          case 24: 
            if ((!Portal.wasIgpVisited()) || (!Portal.wasGLiveVisited()))
            {
              getSprite(174);System.out.println("Load new");
            }
            break;
          default: 
            bootLoadDone = true;
          }
          
          bootLoadStep += 1;
        } } } else if (event == 3)
    {
      if (needsRedraw) { restoreFullBackground();
      }
      fonts[0].palette = 0;
      fonts[0].drawString(graphics, "\u00a9 2006 ACME STUDIO", 120, 250, 3);
      
      drawListHeader();
      if (!bootLoadDone) {
        // Once loading is past step 24, the gauge area is restored from the back buffer instead of
        // being drawn.
        if (bootLoadStep > 24)
        {
          graphics.setClip(0, 210, 240, 9);
          flushBackBuffer();
        } else {
          drawLoadingBar(bootLoadStep, 23, true, true);
        }
      } else if (frameCount % 14 < 7)
      {
        graphics.setClip(0, 193, 240, 15);
        flushBackBuffer();
      }
      else
      {
        fonts[0].palette = 0;
        fonts[0].drawString(graphics, getFrame(1596), 120, 200, 3);
      }
      drawListFooter();
    } else {
      if (event == 0)
      {
        bootLoadDone = false;bootLoadStep = 0;animStep = -1;
        // Without a connection the header and footer animations stay off, and animStep stays -1.
        if (!Sound.enabled) return;
        bannerText = getFrame(2116);
        fonts[0].palette = 0;done = true;
      }
      else if (event == 1)
      {
        bannerText = null;
        animStep = 0;done = false;
      } else { return; }
      hasNext = done; } }
  
  private static final void updateHeaderAnim()
  {
    if (!Sound.enabled) return;
    // Counts up to 35, then drops back to 10 and reverses. Counting down stops below zero.
    if (hasNext)
    {
      if (animStep == 35) { animStep = 10;hasNext = false; } 
      animStep += 1;
    } else {
      if (animStep < 0) return;
      animStep -= 1; } }
  
  private static final void drawListHeader() {
    if ((!Sound.enabled) || (animStep == -1))
      return;
    graphics.setClip(25, 220, 190, 40);flushBackBuffer();
    resetClip();
  }
  
  private static final void drawListFooter() {
    if ((!Sound.enabled) || (animStep == 0))
      return;
    // the footer slides in by 4 pixels per animation step, at most 10 steps
    int footerY = 260 - (animStep > 10 ? 10 : animStep) * 4;
    graphics.setClip(25, footerY, 190, 260 - footerY);
    
    graphics.setColor(16777215);
    graphics.fillRect(25, footerY, 190, 40);
    graphics.setColor(16763194);
    graphics.fillRect(26, footerY + 1, 188, 38);drawText(fonts[0], graphics, bannerText, 120, footerY + 6, 1);
  }
  
  private static final void loadLevelAssets() {
    // The read order must match the resource layout exactly. Any array that fails to read comes
    // back null.
    DataInputStream s = openResource(103);
    assetBlob = readByteArray(s);lessonStageIds = readShortArray(s);
    iconSourceIds = readShortArray(s);bitTileTable = readShortArray(s);
    colorEventKeys = readShortArray(s);colorEventValues = readShortArray(s);
    Actor.frameTable = readByteArray(s);Actor.popPointsTable = readByteArray(s);
    Actor.burstDelayTable = readByteArray(s);Actor.flagTable = readByteArray(s);
    comboThresholds = readShortArray(s);loadingTipIds = readShortArray(s);
    musicTrackIds = readShortArray(s);rowPreviewPath = readShortArray(s);
    cupAnimTable = readShortArray(s);
  }
  
  private static final byte[] readByteArray(DataInputStream s)
  {
    try
    {
      // Each array is prefixed with its length as an int. Any read failure, including a short
      // stream, returns null instead of throwing.
      byte[] data = new byte[s.readInt()];
      s.readFully(data);
      return data;
    }
    catch (Exception e) {}
    return null;
  }
  

  private static final short[] readShortArray(DataInputStream s)
  {
    try
    {
      short[] values = new short[s.readInt()];
      for (int i = 0; i < values.length; i++) values[i] = s.readShort();
      return values;
    }
    catch (Exception e) {}
    return null;
  }
  

  private static final int[] readIntArray(DataInputStream s)
  {
    try
    {
      int[] values = new int[s.readInt()];
      for (int i = 0; i < values.length; i++) values[i] = s.readInt();
      return values;
    }
    catch (Exception e) {}
    return null;
  }

    // The per-frame update of the game modules, run by the stage intro, the game and the round
    // end: the bubbles first, then whatever reads what they did this frame.
    private static void updateWorld() {
        Actor.update();
        updateAllSprites();
        runTriggers();
        updateCarrier();
        runLevelFrame();
        animateBlocks();
        updatePress();
        // the training steps follow the game itself, not its intro or its end
        if ((stateStack[stateIndex] & 0x7fffffff) == 8) {
            updateTutorialStep();
        }
        updateFlyers();
        updateBonusTracks();
        spawnItemSchedule();
        updateSlots();
        slideOverlay();
        updateHud();
        spawnBonusPanel();
        updateScoreDisplay();
    }

    private static void handleGame(int state, int evt) {
        if (evt == 2) { // EVENT_UPDATE
            roundTime++;
            // framesSincePop and heartbeat each count frames since key 9 or key 10 was last seen. A
            // hit resets the counter to 0.
            if (consumeKey(9)) {
                framesSincePop = 0;
            } else {
                framesSincePop++;
            }
            if (consumeKey(10)) {
                framesSinceDrop = 0;
            } else {
                framesSinceDrop++;
            }
            updateWorld();
            updateWalker();
            updateGameFrame();

            // Key 51 is tested before key 50, so only one pause request is taken per frame. The
            // sound is skipped in screen mode 4 for key 50 only.
            if (consumeKey(51)) {
                queueSound(325, false);
                roundWon = false;
                replaceState(7);
            } else if (consumeKey(50)) {
                if (playMode != 4) queueSound(324, false);
                roundWon = true;
                replaceState(7);
            }

            if (hasKeyDown(131072)) {
                changeState(19);
            }
            // Key 55 adds a fixed one-million score and leaves the update at once.
            if (consumeKey(55)) {
                addScore(1000000);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            if (countdown > 0) {
                shiftGraphics();
                countdown--;
            }
            renderAll();

            // The top bit of the state's flag word picks the overlay path, which draws the overlay
            // and ends the frame.
            if ((stateStack[state] & 0x80000000) != 0) {
                setClipToPlayfield();
                overlaySprite.drawFrame(graphics, 9, 0, 260);
                return;
            }
        }
        else if (evt == 7) {
            changeState(19);
        }
    }

    private static void handleStartGame(int evt) {
        if (evt == 0) {
            menuPanel = null;
            int next;
            if (continueChosen || hasContinue) {
                next = 35;
            } else if (playMode == 2) {
                if (hasCampaignStarted()) {
                    // The dialog fields must all be set before entering state 30, which reads
                    // them.
                    replaceState(lastPlayedWorld == worldIndex ? 35 : 34);
                    return;
                }
                noticeTitleId = 1612;
                noticeMessageId = 1611;
                noticeTargetState = 34;
                noticeBackState = 17;
                leftSoftKeyTextId = 1590;
                rightSoftKeyTextId = 1604;
                noticeAnswered = false;
                noticeClosed = false;
                next = 30;
            } else {
                next = 5;
            }
            replaceState(next);
        }
    }

    // State 30: a notice with the soft keys the caller chose: back goes to noticeBackState, continue
    // (when it has a label) to noticeTargetState.
    private static void handleNotice(int state, int evt) {
        if (evt == 2) {
            if (hasKeyDown(65536)) {
                noticeClosed = true;
                replaceState(noticeBackState);
            } else if (rightSoftKeyTextId >= 0 && hasKeyDown(393248)) {
                noticeAnswered = true;
                noticeClosed = true;
                replaceState(noticeTargetState);
            }
        } else if (evt == 3) {
            if (needsRedraw) {
                restoreFullBackground();
                drawLabelAt(graphics, noticeTitleId);
                byte[] text = getFrame(noticeMessageId);
                Sprite font = fonts[0];
                font.setPalette(0);
                font.wrapText(text, 220);
                drawText(font, graphics, text, 120, 130, 3);
                // The first label goes to the right soft key (back), the second to the left one.
                drawSoftKeyLabels(graphics, leftSoftKeyTextId, rightSoftKeyTextId);
            }
        } else if (evt == 0) {
            drawBackdrop(4);
        }
    }

    // State 32: the ending, after the last world's last stage is won; any key returns to the
    // main menu.
    private static void handleEnding(int evt) {
        if (evt == 2) {
            updateAllSprites();
            if (hasKeyDown(393248)) {
                replaceState(9);
            }
        } else if (evt == 3) {
            if (needsRedraw) {
                restoreFullBackground();
                drawLabelAt(graphics, 2057);
                byte[] text = getFrame(2058);
                Sprite font = fonts[0];
                font.setPalette(0);
                font.wrapText(text, 220);
                drawText(font, graphics, text, 120, 200, 3);
                drawSoftKeyLabels(graphics, -1, 1604);
            }
            eraseAllSprites();
            refreshAllGroups();
        } else if (evt == 0) {
            clearSprites();
            drawBackdrop(4);
            sequenceSprite = loadSpriteFlat(126);
            sequenceEntry = createSprite(sequenceSprite, 0, 120, 110, 4, 3, 2, true, false, -1, -1, 0);
        } else if (evt == 1) {
            sequenceSprite = null;
            sequenceEntry = null;
        }
    }

    // State 34: the board of the first world not yet finished, after a new game or a finished
    // world.
    private static void handleNextWorldBoard(int state, int evt) {
        if (evt == 0) {
            worldIndex = findFreeRow();
            openBoard(-1);
        } else {
            runBoard(evt);
        }
    }

    // State 35: back to the board of the world being played, after a round, from the pause menu
    // or to continue a saved story.
    private static void handleCurrentWorldBoard(int evt) {
        if (evt == 0) {
            openBoard(lastPlayedWorld == worldIndex ? lastPlayedStage : -1);
        } else {
            runBoard(evt);
        }
    }

    // The board shows the stages of worldIndex in rows of five; a row opens when the one before it
    // is won (in the bonus world, mode 1, when a reward tier opens). The cursor starts on the given
    // stage, or on the first one not yet won.
    private static void openBoard(int stage) {
        if (playMode != 1) {
            playMode = 2;
        }
        clearSprites();
        drawBackdrop(4);
        if (boardSprite == null) {
            boardSprite = loadSpriteFlat(151);
        }
        boardItemCount = boardMaxItems = worldIndex == 10 ? 15 : 11;
        updateRange();
        boardRangeActive = boardUnlockedStart < boardUnlockedEnd;
        badgeTotal = boardUnlockedEnd - boardUnlockedStart;
        badgesFinished = false;
        animTick = 0;
        animStep = 0;
        if (boardRangeActive) {
            boardCursor = boardUnlockedStart;
        } else if (stage >= 0 && !isPastEnd(stage)) {
            boardCursor = stage;
        } else {
            for (boardCursor = 0; boardCursor < boardItemCount - 1 && getNibble(worldIndex, boardCursor) > 1
                    && !isPastEnd(boardCursor + 1); boardCursor++) {
            }
        }
        boardReturnCursor = boardCursor;
    }

    // Steps 0-5 wipe the screen, 6 takes input, 15-18 show a newly opened row (drawRankBadges).
    private static void runBoard(int evt) {
        if (evt == 2) {
            updateAllSprites();
            if (animStep < 6) {
                if (++animStep == 6) {
                    needsRedraw = true;
                    if (boardRangeActive) {
                        animStep = 15;
                    }
                }
                return;
            }
            if (animStep == 18 && !boardRangeActive) {
                animStep = 6;
                boardCursor = boardUnlockedStart;
            }
            if (animStep != 6) {
                return;
            }
            boardCursorMoved = false;
            if (hasKeyDown(2064)) {
                moveCursor(-1, 0);
            } else if (hasKeyDown(8256)) {
                moveCursor(1, 0);
            } else if (hasKeyDown(1028)) {
                moveCursor(0, -1);
            } else if (hasKeyDown(4352)) {
                moveCursor(0, 1);
            } else if (hasKeyDown(65536)) {
                replaceState(9);
                return;
            }
            boolean chosen = hasKeyDown(393248);
            for (int i = 0; i < boardItemCount && !chosen; i++) {
                if (!isPastEnd(i) && isPressedInBox(slotX(i) - 21, slotY(i) - 21, 42, 42)) {
                    chosen = i == boardCursor;
                    boardCursorMoved = i != boardCursor;
                    boardCursor = i;
                }
            }
            if (chosen && !isPastEnd(boardCursor)) {
                levelIndex = boardCursor;
                replaceState(5);
                return;
            }
            needsRedraw |= boardCursorMoved;
        } else if (evt == 3) {
            if (animStep < 6) {
                resetClip();
                graphics.setColor(0x2060E0);
                drawGrid();
                return;
            }
            // Sprites that moved or ended are wiped first, and while any is shown the board is drawn
            // again under them.
            eraseAllSprites();
            if (needsRedraw || spriteCount > 0) {
                restoreFullBackground();
                drawLabelAt(graphics, 2054);
                for (int row = 0; row * 5 < boardItemCount; row++) {
                    drawPanel(graphics, row);
                }
                for (int i = 0; i < boardItemCount; i++) {
                    drawTile(i);
                    drawSelector(i);
                }
                drawLevelBadges();
                Sprite font = fonts[0];
                font.setPalette(0);
                font.drawString(graphics, getFrame(stageGoalTextIds[worldIndex][boardCursor]), 120, 236, 3);
                drawSoftKeyLabels(graphics, 1590, 1588);
            }
            if (animStep >= 15) {
                drawRankBadges();
            }
            refreshAllGroups();
        }
    }

    private static void handleLoading(int evt) {
        if (evt == 2) { // EVENT_UPDATE

            // one loading step per frame
            switch (bootLoadStep) {
            case 0:
                break;
            case 1:
                loadStageData();
                break;
            case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                // Steps 2 to 8 load resource groups 0 to 6. A gc after each keeps peak memory down
                // between groups.
                drawStageBackdropStep(bootLoadStep - 2);
                System.gc();
                break;
            case 9:
                drawHeader();
                break;
            case 10:
                initHud();
                loadSprites();
                break;
            case 11:
                ensureCarrierSprite();
                // The character is loaded only when one is chosen, it is not already loaded, and
                // levelIndex is not 10. Otherwise the character sprites are dropped.
                if (characterId >= 0 && !isBit64Set(characterId) && levelIndex != 10) {
                    loadCharacter();
                    break;
                }
                characterSprite = null;
                characterShadow = null;
                break;
            default:
                if (anyKeyDown() || isPressedInBox(65, 200, 100, 40)) {
                    promptVisible = false;
                    replaceState(6);
                }
                break;
            }
            // The step stops at 13, so the default branch then runs every frame and waits for a
            // key or a tap inside the prompt area.
            if (bootLoadStep < 13) bootLoadStep++;
        }
        else if (evt == 3) { // EVENT_DRAW
            long time = System.currentTimeMillis();

            // Before loading ends, the background is redrawn only on a full redraw, at step 12, or
            // during the visible half of the blink. Other frames skip the costly repaint.
            if (needsRedraw || bootLoadStep == 12 || time % 2000L < 1000L && promptVisible) {
                resetClip();
                loadingSprite.drawFrame(graphics, 0, 120, 130);
                if (loadingRepaint) {
                    loadingSprite.drawFrame(graphics, 0, 120, 130);
                    loadingRepaint = false;
                }
                drawLabelAt(graphics, 512);

                byte[] tip = getFrame(loadingTipId);
                Sprite font = fonts[0];
                font.setPalette(0);
                font.wrapText(tip, 200);
                drawText(font, graphics, tip, 120, 160, 3);
            }
            // Up to step 11 only the progress bar is drawn. The blinking prompt appears from step
            // 12 on.
            if (bootLoadStep <= 11) {
                drawLoadingBar(bootLoadStep, 10, needsRedraw, false);
                return;
            }
            boolean visible;
            // the "press any key" prompt blinks once a second
            if (time % 2000L < 1000L) {
                graphics.setClip(0, 213, 240, 15);
                visible = false;
            } else {
                Sprite font = fonts[0];
                font.setPalette(0);
                font.drawString(graphics, getFrame(1596), 120, 220, 3);
                visible = true;
            }
            promptVisible = visible;
        }
        else if (evt == 0) {
            bootLoadStep = 0;
            loadCount++;

            stopSound();
            clearSprites();

            // A random tip is picked on each entry, so loadingTipIds must not be empty.
            loadingTipId = loadingTipIds[randomInt(loadingTipIds.length)];

            loadingSprite = loadSpriteWithMode(149, false);
            loadingSprite.retainFrames = true;
            loadingSprite.retainImages = true;
        }
        else if (evt == 1) {
            loadingSprite = null;
        }
        else if (evt == 7) {
            loadingRepaint = true;
        }
    }

    private static void loadCharacter() {
        loadCharacterInfo(characterId);
        characterSprite = loadSprite(characterSheetId, characterPalette, false);
        characterSprite.prepareFrame(characterPalette, characterFrame);
        // The sheet's cache is cleared once the frame range is set.
        characterSprite.rawData = null;
        characterShadow = loadSpriteFlat(148);
    }

    private static void initRound() {
        clearKeyQueue();
        clearOverlay();
        resetTriggers();
        initLevel();
        createSpriteSet();
        resetSlots();
        resetRoundState();
        initCarrier();
        resetHud();
    }

    private static void handleMainMenu(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateInput();

            if (consumeKey(12)) {
                // The main menu cursor and scroll are saved before leaving, so the next entry
                // restores the same position.
                mainMenuCursor = listSelection[0];
                mainMenuScroll = listScrollTop[0];
                stopSound();

                int selected = getSelectedKey(0);
                switch (selected) {
                case 25:
                    hideListSelection = true;
                    changeState(selected);
                    return;
                case 30:
                    noticeTitleId = 2099;
                    noticeMessageId = 2056;
                    noticeBackState = 9;
                    leftSoftKeyTextId = 1590;
                    rightSoftKeyTextId = -1;
                    break;
                // Item 102 starts a new game in screen mode 2. Without a save it goes through
                // first-run setup (state 17), and otherwise to state 33.
                case 102:
                    playMode = 2;
                    if (!hasCampaignStarted()) {
                        firstRunSetup = true;
                        selected = 17;
                        break;
                    }
                    selected = 33;
                    break;
                case 103:
                    continueChosen = true;
                    menuPanel = null;
                    selected = 35;
                    break;
                default:
                    break;
                }
                replaceState(selected);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawFrame(false);
            if (needsRedraw) drawSoftKeyLabels(graphics, -1, 1588);

            int secondItem = 5;
            // The menu layout depends on which of sound and vibration are present. The second
            // toggle row moves from item 5 to 6 when both exist.
            if (Portal.isIgpAvailable() && Portal.isGLiveAvailable()) secondItem = 6;
            if (!Portal.wasIgpVisited() && Portal.isIgpAvailable()) {
                setSpriteFrameIfChanged(igpNewMarker, getSelected(0) == 5 ? 1 : 0);
                int itemY = screenYForKey(0, 21);
                setSpritePosition(igpNewMarker, 230, itemY - 3);
            }
            if (!Portal.wasGLiveVisited() && Portal.isGLiveAvailable()) {
                setSpriteFrameIfChanged(gLiveNewMarker, getSelected(0) == secondItem ? 1 : 0);
                int itemY = screenYForKey(0, 22);
                setSpritePosition(gLiveNewMarker, 230, itemY - 3);
            }

            // menuPanel is loaded on entry if it is null, so it is expected to be set here.
            menuPanel.drawFrame(graphics, 0, 0, 120);
        }
        else if (evt == 0) {
            playMode = 0;
            if (hasContinue) {
                // out of the bonus world: back to the story's world
                hasContinue = false;
                worldIndex = findFreeRow();
            }
            loadCount = 0;
            lastPlayedWorld = -1;
            continueChosen = false;
            int menuId = 108;
            // The menu pack is chosen from the four sound and vibration combinations: 108 for
            // both, 110 for sound only, 109 for vibration only, 111 for neither.
            if (!(Portal.isIgpAvailable() && Portal.isGLiveAvailable())) {
                if (Portal.isIgpAvailable() && !Portal.isGLiveAvailable()) menuId = 110;
                if (!Portal.isIgpAvailable() && Portal.isGLiveAvailable()) menuId = 109;
                if (!Portal.isIgpAvailable() && !Portal.isGLiveAvailable()) menuId = 111;
            }
            showMessageDefault(menuId);

            listSelection[0] = mainMenuCursor;
            listScrollTop[0] = mainMenuScroll;
            slotMenuCursor = 0;
            queueSound(323, false);

            if (!Portal.wasIgpVisited()) igpNewMarker = createSpriteSimple(getSprite(174), 0, 0, 0, 0, 0, 2, true);
            if (!Portal.wasGLiveVisited()) gLiveNewMarker = createSpriteSimple(getSprite(174), 0, 0, 0, 0, 0, 2, true);
            firstRunSetup = false;
            if (menuPanel == null) {
                menuPanel = loadSpriteFlat(152);
            }
        }
        else if (evt == 1) {
            igpNewMarker = null;
            gLiveNewMarker = null;
            clearItems(0);
        }
    }

    private static void handleOptionsMenu(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateInput();
            if (hasKeyDown(65536)) {
                replaceState(9);
                System.out.println("Back to main menu");
                return;
            }
            if (consumeKey(12)) {
                if (getSelectedKey(0) == 3) {
                    replaceState(11);
                }
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawFrame(true);
        }
        else if (evt == 0) {
            showMessageDefault(112);
            // Item values are 0 for on and 1 for off, for both the sound and vibrate rows.
            setOptionIndex(0, 0, Sound.enabled ? 0 : 1);
            setOptionIndex(0, indexOfKey(0, 2), vibrateOn ? 0 : 1);
        }
        else if (evt == 1) {
            clearItems(0);
        }
    }

    private static void handleLanguageMenu(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateInput();

            boolean handled = true;
            if (hasKeyDown(65536)) {
                replaceState(10);
            } else if (consumeKey(12)) {
                int chosen = 0;
                // A later key test can override an earlier one only when the earlier one did not
                // match. The first key that matches sets the language index.
                if (consumeKey(15)) chosen = 0;
                else if (consumeKey(18)) chosen = 1;
                else if (consumeKey(19)) chosen = 3;
                else if (consumeKey(16)) chosen = 2;
                else if (consumeKey(17)) chosen = 4;
                else if (consumeKey(20)) chosen = 5;

                // Texts and all 8 groups are reloaded only when the language really changes,
                // because the reload is costly.
                if (chosen != language) {
                    language = chosen;
                    loadGroupFrames(language);
                    clearImageCache();
                    for (int i = 0; i < 8; i++) loadImagesStep(i);
                }
            } else {
                handled = false;
            }

            // Both back and select return to state 10. Other frames stay here.
            if (handled) replaceState(10);
            return;
        }
        else if (evt == 3) { // EVENT_DRAW
            drawFrame(true);
            return;
        }
        else if (evt == 0) {
            showMessageDefault(107);
            return;
        }
        else if (evt == 1) {
            clearItems(0);
        }
    }

    private static void handleTrainingMenu(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateInput();
            if (hasKeyDown(65536)) {
                replaceState(9);
                return;
            }
            if (consumeKey(12)) {
                tutorialLesson = getSelected(0);
                replaceState(33);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawFrame(true);
        }
        else if (evt == 0) {
            // Screen mode 4 marks this flow. handleGame uses it to mute the pause sound.
            playMode = 4;
            showMessageDefault(118);
        }
        else if (evt == 1) {
            clearItems(0);
        }
    }

    private static void handleStatistics(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            if (hasKeyDown(65536)) {
                replaceState(16);
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            if (needsRedraw) {
                restoreFullBackground();
                drawStatistics();
                drawSoftKeyLabels(graphics, 1590, -1);
                return;
            }
        }
        else if (evt == 0 && boardSprite == null) {
            boardSprite = loadSpriteWithMode(151, false);
            boardSprite.retainFrames = true;
            boardSprite.retainImages = true;
        }
    }

    private static void drawStatistics() {
        drawLabelAt(graphics, 2088);

        for (int i = 0; i < 11; i++) {
            resultCounts[i] = -1;
        }

        // row flags: 1 time, 2 highlighted, 4 "n/110", 8 medal counts, 16 percent
        resultRowFlags[0] = 2;
        resultRowFlags[1] = 3;
        resultRowFlags[2] = 16;
        resultRowFlags[4] = 8;
        resultRowFlags[6] = 4;
        resultRowFlags[8] = 0;
        resultRowFlags[9] = 0;
        resultRowFlags[10] = 0;

        resultLabelIds[0] = 2561;
        resultLabelIds[1] = 2562;
        resultLabelIds[2] = 2563;
        resultLabelIds[3] = 2560;
        resultLabelIds[4] = 2564;
        resultLabelIds[5] = 2560;
        resultLabelIds[6] = 2564;
        resultLabelIds[7] = 2560;
        resultLabelIds[8] = 2565;
        resultLabelIds[9] = 2566;
        resultLabelIds[10] = 2567;

        // Each call counts how many level slots carry that medal bit. One slot can hold several
        // bits, so it can be counted in more than one of goldCups, silverCups and bronzeCups.
        int goldCups = countCups(8);
        int silverCups = countCups(4);
        int bronzeCups = countCups(2);
        int cupTotal = goldCups + silverCups + bronzeCups;

        resultValues[0] = campaignScore;
        resultValues[1] = campaignTime;
        // The percentage is taken against a fixed total of 110, the same as the "n/110" row. For
        // example, cupTotal = 55 gives 55 * 100 / 110 = 50. Integer division rounds down.
        resultValues[2] = cupTotal * 100 / 110;
        resultValues[6] = cupTotal;
        resultValues[8] = campaignGroupsCleared;
        resultValues[9] = campaignGroupsDropped;
        resultValues[10] = campaignBubblesDropped;

        int y0 = 70;

        for (int i = 0; i < resultLabelIds.length; i++) {
            // An id of 2560 marks a row with no content. That row is skipped, but y0 still
            // advances, so it leaves a 16-pixel gap.
            if (resultLabelIds[i] != 2560) {
                Sprite font = fonts[0];
                font.setPalette(0);
                if ((resultRowFlags[i] & 8) != 0) {
                    int x0 = 180;
                    // There are three medal columns, drawn right to left from x = 180 in 60-pixel
                    // steps. Sprite frames 17, 16 and 15 pair with the counts bronzeCups, silverCups and goldCups.
                    for (int medal = 0; medal < 3; medal++) {
                        boardSprite.drawFrame(graphics, 17 - medal, x0 - 16, y0 - 20);
                        int medalCount = medal == 0 ? bronzeCups : medal == 1 ? silverCups : goldCups;
                        writeDecimal(medalCount, resultValueText, 0);
                        trimLeadingZeros(resultValueText, 0);
                        font.drawString(graphics, resultValueText, x0, y0 + 14, 3);
                        x0 -= 60;
                    }
                } else {
                    byte[] text = getFrame(resultLabelIds[i]);
                    writeDecimal(resultCounts[i], resultCountText, 0);
                    font.drawString(graphics, text, 10, y0, 2);
                    if ((resultRowFlags[i] & 2) != 0) font.setPalette(1);

                    if ((resultRowFlags[i] & 1) != 0) {
                        // Time values are divided by 16 before formatting, so the stored value is
                        // in sixteenths of the unit that formatTime shows.
                        formatTime(resultValues[i] / 16, resultValueText);
                    } else {
                        byte[] s;
                        int digitStart;
                        if ((resultRowFlags[i] & 16) != 0) {
                            writeDecimal(resultValues[i], resultValueText, 1);
                            // Index 7 is overwritten with '%' right after the digits. This assumes
                            // the digits that writeDecimal writes from index 1 stop before index
                            // 7.
                            resultValueText[7] = 37; // '%'
                            s = resultValueText;
                            digitStart = 1;
                        } else if ((resultRowFlags[i] & 4) != 0) {
                            // The count is written from index 4, and then indices 4..7 are set to
                            // "/110". This assumes the digits written from index 4 are then
                            // overwritten by the suffix, or end before it. How the two fit
                            // together depends on writeDecimal's layout.
                            writeDecimal(resultValues[i], resultValueText, 4);
                            resultValueText[4] = 47; // '/'
                            resultValueText[5] = 49; // '1'
                            resultValueText[6] = 49; // '1'
                            resultValueText[7] = 48; // '0'
                            s = resultValueText;
                            digitStart = 4;
                        } else {
                            writeDecimal(resultValues[i], resultValueText, 0);
                            s = resultValueText;
                            digitStart = 0;
                        }
                        trimLeadingZeros(s, digitStart);
                    }
                    // The value is always drawn from resultValueText, whatever buffer s pointed to, so
                    // every branch above must leave its result in resultValueText.
                    font.drawString(graphics, resultValueText, 230, y0, 10);
                }
            }
            y0 += 16;
        }
    }

    // Counts the 4-bit level slots whose medal bits match the mask.
    private static int countCups(int mask) {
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
            if (hasKeyDown(65536)) {
                replaceState(16);
                return;
            }
        }
        else if (evt == 3 && needsRedraw) { // EVENT_DRAW
            restoreFullBackground();
            drawRows();
            drawSoftKeyLabels(graphics, 1590, -1);
        }
    }

    private static void drawRows() {
        drawLabelAt(graphics, 2088);

        for (int i = 0; i < 11; i++) {
            resultCounts[i] = -1;
        }

        resultRowFlags[0] = 0;
        resultRowFlags[1] = 0;
        resultRowFlags[2] = 1;
        resultRowFlags[3] = 0;
        resultRowFlags[4] = 0;

        resultLabelIds[0] = 2568;
        resultLabelIds[1] = 2569;
        resultLabelIds[2] = 2562;
        resultLabelIds[3] = 2560;
        resultLabelIds[4] = 2565;
        resultLabelIds[5] = 2566;
        resultLabelIds[6] = 2560;
        resultLabelIds[7] = 2560;
        resultLabelIds[8] = 2560;
        resultLabelIds[9] = 2560;
        resultLabelIds[10] = 2560;

        resultValues[0] = arcadeBestScore;
        // The stored level is zero-based, so 1 is added for display.
        resultValues[1] = arcadeBestLevel + 1;
        resultValues[2] = arcadeTime;
        resultValues[4] = arcadeGroupsCleared;
        resultValues[5] = arcadeGroupsDropped;

        for (int i = 0; i < resultLabelIds.length; i++) {
            if (resultLabelIds[i] != 2560) {
                // Here the row y is worked out from the index, so rows with id 2560 also leave
                // gaps without a running counter.
                int y0 = 70 + i * 16;

                Sprite font = fonts[0];
                font.setPalette(0);
                byte[] text = getFrame(resultLabelIds[i]);
                writeDecimal(resultCounts[i], resultCountText, 0);
                font.drawString(graphics, text, 10, y0, 2);
                if ((resultRowFlags[i] & 2) != 0) font.setPalette(1);

                if ((resultRowFlags[i] & 1) != 0) {
                    formatTime(resultValues[i] / 16, resultValueText);
                } else {
                    writeDecimal(resultValues[i], resultValueText, 0);
                    trimLeadingZeros(resultValueText, 0);
                }
                font.drawString(graphics, resultValueText, 230, y0, 10);
            }
        }
    }

    private static void handleExtrasMenu(int state, int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateInput();

            // A confirmed reset wipes the save, sets level and step to 0, and writes it at once,
            // then lets one frame pass.
            if (dialogYes) {
                clearSaveState();
                levelIndex = 0;
                worldIndex = 0;
                writeSave();
                dialogYes = false;
                return;
            }

            if (hasKeyDown(65536)) {
                replaceState(9);
                return;
            }
            if (consumeKey(12)) {
                slotMenuCursor = listSelection[0];
                int selectedKey = getSelectedKey(0);
                if (selectedKey == 35) {
                    // the bonus world: world 10, in a mode of its own
                    playMode = 1;
                    hasContinue = true;
                    worldIndex = 10;
                }
                // Item 16 does not switch state. It asks for confirmation, which is shown as a
                // message.
                if (selectedKey != 16) {
                    replaceState(selectedKey);
                    return;
                }
                showMessage(2102);
                dialogPresetChoice = 0;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            drawFrame((stateStack[state] & 0x80000000) != 0);
        }
        else if (evt == 0) {
            showMessageDefault(115);
            dialogYes = false;
            listSelection[0] = slotMenuCursor;
        }
        else if (evt == 1) {
            clearItems(0);
        }
    }

    private static void handleCharacterChoice(int evt) {
        if (evt == 2) { // EVENT_UPDATE
            updateAllSprites();
            if (!avatarConfirmed) {
                // Each of two key masks toggles the choice, and a tap toggles it only on the box
                // that is not selected.
                if (hasKeyDown(2064)) {
                    secondAvatar = !secondAvatar;
                    needsRedraw = true;
                }
                else if (hasKeyDown(8256)) {
                    secondAvatar = !secondAvatar;
                    needsRedraw = true;
                }
                else if (secondAvatar && isPressedInBox(45, 87, 64, 68)) {
                    System.out.println("???10");
                    secondAvatar = !secondAvatar;
                    needsRedraw = true;
                }
                else if (!secondAvatar && isPressedInBox(130, 87, 64, 68)) {
                    System.out.println("???11");
                    secondAvatar = !secondAvatar;
                    needsRedraw = true;
                }

                // Confirming starts the box animation and locks input until key 2 arrives, which
                // then saves and applies the choice.
                if (hasKeyDown(393248)) {
                    int boxX = secondAvatar ? 130 : 45;
                    setSpriteEndEvent(createSpriteSimple(avatarBoxes, 0, boxX, 87, 2, 0, 1, true), 2);
                    playSound(328);
                    avatarConfirmed = true;
                    avatarAnimPlaying = true;
                    return;
                }
                if (hasKeyDown(65536)) {
                    // After first-run setup, back returns to state 9 and confirm continues to 33.
                    // Otherwise both go to 16.
                    replaceState(firstRunSetup ? 9 : 16);
                    return;
                }
            } else if (consumeKey(2)) {
                setFlag(4, secondAvatar);
                writeSave();
                resetTurnState();
                replaceState(firstRunSetup ? 33 : 16);

                avatarAnimPlaying = false;
                avatarConfirmed = false;
                return;
            }
        }
        else if (evt == 3) { // EVENT_DRAW
            if (needsRedraw) {
                restoreFullBackground();
                drawSoftKeyLabels(graphics, 1590, 1588);
                drawLabelAt(graphics, 2089);
                drawAvatarHighlight();

                avatarSpriteA.drawFrame(graphics, 1, 50, 94);
                avatarSpriteB.drawFrame(graphics, 1, 134, 92);

                drawAvatarBoxes();

                fillPanel(graphics, 0, 220, 240, 24);
                Sprite font = fonts[0];
                font.palette = 0;
                font.drawString(graphics, getFrame(2818), 120, 232, 3);

                avatarSpriteA.getAnimFrameRect(bounds, 1, 0, 0, 0, 0, 0, 0);
                // The text is placed from the frame bounds: half the width (>> 9) and the height
                // (>> 8). This assumes the bounds are fixed-point values with 8 fractional bits.
                int offsetX = bounds[2] >> 9;
                int offsetY = bounds[3] >> 8;

                font.palette = !secondAvatar ? 1 : 0;
                font.drawString(graphics, getFrame(2816), 50 + offsetX, 94 + offsetY + 10, 3);
                font.palette = !secondAvatar ? 0 : 1;
                font.drawString(graphics, getFrame(2817), 134 + offsetX, 92 + offsetY + 12, 3);
            }

            if (avatarAnimPlaying) {
                // While the animation plays, only the strip at y 245 is reclipped for the actors.
                graphics.setClip(0, 245, 240, 15);
                flushBackBuffer();
            }

            refreshAllGroups();
        }
        else if (evt == 0) {
            clearKeyQueue();
            clearSprites();
            avatarSpriteA = loadSpriteFlat(136);
            avatarSpriteB = loadSpriteAt(137, paletteChoiceB);
            avatarBoxes = loadSpriteFlat(153);
            secondAvatar = hasFlag(4);
            avatarConfirmed = false;
            stopSound();
        }
        else if (evt == 1) {
            avatarSpriteA = null;
            avatarSpriteB = null;
            avatarBoxes = null;
        }
    }

    private static void drawAvatarHighlight() {
        graphics.setColor(16763194);
        // The highlight is offset by 2 pixels under the selected box. Its x must match the box x
        // values of 45 and 130 used for drawing and tapping.
        graphics.fillRect((secondAvatar ? 130 : 45) + 2, 87 + 2, 64, 68);
    }

    private static void drawAvatarBoxes() {
        // A box shows frame 1 only while it is selected and no choice has been confirmed.
        avatarBoxes.drawAnimFrame(graphics, !secondAvatar && !avatarConfirmed ? 1 : 0, 0, 45, 87);
        avatarBoxes.drawAnimFrame(graphics, secondAvatar && !avatarConfirmed ? 1 : 0, 0, 130, 87);
    }

    // Slot selection screen; events: 0 enter, 1 leave, 2 input, 3 paint.
    private static void handleSlotScreen(int eventType)
    {
        int[] leftArrowBox;
        if (eventType == 0)
        {
            clearKeyQueue();
            clearSprites();
            // Sprites 154 to 156 are loaded in the order 0, 2, 1 for ids, so slot 1 uses 156 and
            // slot 2 uses 155.
            slotSprites[0] = loadSprite(154, 0, false);
            slotSprites[1] = loadSprite(156, 0, false);
            slotSprites[2] = loadSprite(155, 0, false);
            // Marked persistent so a later clearSprites does not drop them while this screen is
            // open.
            slotSprites[0].retainFrames = slotSprites[1].retainFrames = slotSprites[2].retainFrames = true;
            slotArrowSprite = getSprite(158);
            // Slot colours start from the saved values; slot 1 takes paletteChoiceC and slot 2 takes
            // paletteChoiceB.
            slotColors[0] = paletteChoiceA;
            slotColors[1] = paletteChoiceC;
            slotColors[2] = paletteChoiceB;
            // Labels are built after slotColors is filled, because buildSlotLabel writes the colour
            // digit from it.
            buildSlotLabel((short) 2097, 0);
            buildSlotLabel((short) 2097, 2);
            buildSlotLabel((short) 2096, 1);
            // slotColorCount must match the slot selected on entry before the first input or paint.
            updateSlotColorCount();

        }
        else if(eventType == 1)
        {
            slotArrowSprite = null;

        }
        else
        {
            if (eventType == 3)
            {
                if (needsRedraw)
                {

                    restoreFullBackground();
                    drawLabelAt(graphics, 2094);
                    fillPanel(graphics, 0, 220, 240, 24);
                    Sprite sprite = fonts[0];
                    sprite.palette = 0;
                    sprite.drawString(graphics, getFrame(2095), 120, 232, 3);

                    // Arrows are drawn only around the selected slot; the colour passed decides
                    // which up and down arrows appear.
                    drawSlotArrows(slotXs[selectedSlot], 177, selectedSlot, slotColors[selectedSlot]);
                    for (int i = 0; i < 3; i++)
                    {
                        fonts[0].drawString(graphics, slotLabels[i], slotXs[i], 177, 3);
                        if (!slotUnlocked[i])
                        {
                            fonts[0].drawString(graphics, getFrame(2098), slotXs[i], 204, 3);
                        }
                        slotSprites[i].setPalette(slotColors[i]);
                        // Frame 0 is the unlocked look and frame 1 the locked look.
                        slotSprites[i].drawFrame(graphics, slotUnlocked[i] ? 0 : 1, slotXs[i], 152);
                    }
                    drawSoftKeyLabels(graphics, 1590, rightSoftKeyTextId);

                }

            }
            else
            {
                if (eventType != 2)
                {
                    return;
                }
                // Touch areas of the four arrows around the selected slot
                slotArrowSprite.getAnimFrameRect(bounds, 8, 0, (slotXs[selectedSlot] - 25 - 2) << 8, 50432, 0, 0, 0);
                // Bounds come back in 8.8 fixed point, so each is shifted right by 8 to get
                // pixels; width and height are the differences of the right/bottom and left/top
                // edges before the shift.
                leftArrowBox = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Right arrow: x is 26 pixels right of the slot centre, again on row 197, matching
                // frame 9 in drawSlotArrows.
                slotArrowSprite.getAnimFrameRect(bounds, 9, 0, (slotXs[selectedSlot] + 25 + 1) << 8, 50432, 0, 0, 0);
                int[] rightArrowBox = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Up arrow: 46336 is 181 << 8; frame 1 is used for the up arrow's touch area.
                slotArrowSprite.getAnimFrameRect(bounds, 1, 0, slotXs[selectedSlot] << 8, 46336, 0, 0, 0);
                int[] upArrowBox = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Down arrow: 54272 is 212 << 8; frame 4 is used for the down arrow's touch area.
                slotArrowSprite.getAnimFrameRect(bounds, 4, 0, slotXs[selectedSlot] << 8, 54272, 0, 0, 0);
                int[] downArrowBox = new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8};
                // Hit boxes are widened beyond the sprite bounds so small arrows are easier to
                // touch; the left box grows 10 pixels leftward and 25 upward.
                if (hasKeyDown(2064) || isPressedInBox(leftArrowBox[0] - 10, leftArrowBox[1] - 25, leftArrowBox[2] + 10, leftArrowBox[3] + 10))
                {
                    System.out.println("???6");
                    if (selectedSlot - 1 >= 0)
                    {
                        selectedSlot--;
                        // The arrow range for the up/down colour depends on the slot, so slotColorCount
                        // must be refreshed whenever the selection moves.
                        updateSlotColorCount();
                        needsRedraw = true;
                    }
                }
                else if (hasKeyDown(8256) || isPressedInBox(rightArrowBox[0], rightArrowBox[1] - 25, rightArrowBox[2] + 10, rightArrowBox[3] + 10))
                {
                    System.out.println("???7");
                    if (selectedSlot + 1 < 3)
                    {
                        selectedSlot++;
                        updateSlotColorCount();
                        needsRedraw = true;
                    }
                }
                else if (hasKeyDown(1028) || isPressedInBox(upArrowBox[0] - 5, upArrowBox[1] - 30, upArrowBox[2] + 10, upArrowBox[3] + 10))
                {
                    System.out.println("???8");
                    // The colour stays below slotColorCount, so it runs from 0 to slotColorCount - 1;
                    // slotColorCount is set per slot by updateSlotColorCount.
                    if (slotColors[selectedSlot] + 1 < slotColorCount)
                    {
                        slotColors[selectedSlot]++;
                        needsRedraw = true;
                    }
                }
                else if (hasKeyDown(4352) || isPressedInBox(downArrowBox[0] - 5, downArrowBox[1] - 20, downArrowBox[2] + 10, downArrowBox[3] + 10))
                {
                    System.out.println("???9");
                    // The colour never drops below 0, which keeps the digit written into the label
                    // at '1' or higher.
                    if (slotColors[selectedSlot] - 1 >= 0)
                    {
                        slotColors[selectedSlot]--;
                        needsRedraw = true;
                    }
                }

                // The confirm label is hidden while any slot holds a locked colour
                rightSoftKeyTextId = 1589;
                for (int n = 0; n < 3; n++)
                {
                    // Colour 0 is always available; colour n is unlocked when the bit for n - 1 plus
                    // the slot's height offset is set, so slot 1 colour 2 checks bit 1 + 46 = 47.
                    boolean unlocked = slotColors[n] == 0 || isBit64Set(slotColors[n] - 1 + slotUnlockBase[n]);
                    slotUnlocked[n] = unlocked;
                    if (!unlocked)
                    {
                        // rightSoftKeyTextId set to -1 hides the confirm label drawn by drawSoftKeyLabels and also
                        // blocks the confirm key below.
                        rightSoftKeyTextId = -1;
                    }
                }
                if (hasKeyDown(65536))
                {
                    replaceState(16);

                }
                // Confirm only applies when every slot is unlocked, because any locked slot
                // already set rightSoftKeyTextId to -1.
                if (hasKeyDown(393248) && rightSoftKeyTextId != -1)
                {
                    if (slotUnlocked[0])
                    {
                        // Slot 0 maps to paletteChoiceA, slot 2 to paletteChoiceB and slot 1 to paletteChoiceC, the
                        // reverse of the load order at entry for the last two.
                        paletteChoiceA = (byte) slotColors[0];
                    }
                    if (slotUnlocked[0])
                    {
                        paletteChoiceB = (byte) slotColors[2];
                    }
                    if (slotUnlocked[0])
                    {
                        paletteChoiceC = (byte) slotColors[1];
                    }
                    // Sprite ids are applied before writeSave so the saved values and the shown
                    // sprites agree.
                    applyPaletteChoices(paletteChoiceA, paletteChoiceB, paletteChoiceC);
                    writeSave();
                    replaceState(16);

                }
                // Position 5 holds the colour digit: colour 0 shows as '1'; only single digits fit,
                // which holds since slotColorCount is at most 9.
                slotLabels[selectedSlot][5] = (byte) (slotColors[selectedSlot] + 1 + '0');
            }
        }
    }

    // Builds a slot label: the name, a space and the slot colour as a digit
    private static void buildSlotLabel(short dataId, int slot)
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
        slotLabels[slot][5] = (byte) (slotColors[slot] + 1 + '0');
    }

    private static void drawSlotArrows(int cx, int cy, int slot, int color)
    {
        drawPanel(graphics, cx - 25, cy - 10 - 1, 50, 21);
        // slot is the slot index: the left arrow shows for slots 1 and 2, the right arrow
        // for slots 0 and 1.
        if (slot > 0)
        {
            slotArrowSprite.drawAnimFrame(graphics, 8, 0, cx - 25 - 2, cy, 0, 0, 0);
        }
        if (slot < 2)
        {
            slotArrowSprite.drawAnimFrame(graphics, 9, 0, cx + 25 + 1, cy, 0, 0, 0);
        }
        // color is the slot's colour: the up arrow shows while a higher colour exists, the
        // down arrow while above 0.
        if (color < slotColorCount - 1)
        {
            slotArrowSprite.drawAnimFrame(graphics, 1, 0, cx, cy - 10 - 6, 0, 0, 0);
        }
        if (color > 0)
        {
            slotArrowSprite.drawAnimFrame(graphics, 4, 0, cx, cy + 10 + 5, 0, 0, 0);
        }
    }

    private static void updateSlotColorCount()
    {
        switch (selectedSlot)
        {
            case 0:
            {
                // Slots 0 and 2 offer 9 colours, slot 1 offers 8; any other selectedSlot leaves
                // slotColorCount as it was.
                slotColorCount = 9;
                break;
            }
            case 1:
            {
                slotColorCount = 8;
                break;
            }
            case 2:
            {
                slotColorCount = 9;
                break;
            }
        }
    }

    private static void handlePauseMenu(int state, int eventType)
    {
        if (eventType == 0)
        {
            stopSound();
            // Coming from screen modes 1, 3 or 4 preselects the entry with code 2106.
            if (playMode == 4 || playMode == 3 || playMode == 1)
            {
                listSkipRowId = 2106;
            }
            loadList(0, 106);
            listBackgroundColors[0] = 16763194;
            // Frame index 0 means on and 1 means off for the sound and vibration toggles.
            setOptionIndex(0, indexOfKey(0, 0), Sound.enabled ? 0 : 1);
            setOptionIndex(0, indexOfKey(0, 2), vibrateOn ? 0 : 1);
            // Cleared on entry so a message box answer from an earlier visit is not acted on.
            dialogYes = false;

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
                listSelection[0] = 0;

            }
            else
            {
                if (eventType == 2)
                {
                    handleInput(0);
                    int selectedKey = getSelectedKey(0);
                    // A confirmed message box carries out the pending choice
                    if (dialogYes)
                    {
                        if (pendingMenuAction == 0)
                        {
                            exitRequested = true;
                            // Facing 0 becomes 2; any other value becomes 1.
                            guideMode = (guideMode == 0) ? 2 : 1;
                            roundWon = false;
                            switchState(7, true);
                        }
                        else if (pendingMenuAction == 1)
                        {
                            // The save is written before releaseLevel so progress survives the reset.
                            writeSave();
                            releaseLevel();
                            switchState(9, true);
                        }
                        else if (pendingMenuAction == 2)
                        {
                            writeSave();
                            releaseLevel();
                            switchState(35, true);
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
                                Sound.setVolume(getSelectedOptionIndex(0) * 10);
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
                                dialogPresetChoice = 0;
                                pendingMenuAction = 0;
                            }

                            else if (selectedKey == 5)
                            {
                                showMessage(2103);
                                dialogPresetChoice = 0;
                                pendingMenuAction = 1;
                            }

                            else if (selectedKey == 7)
                            {
                                showMessage(1607);
                                dialogPresetChoice = 0;
                                pendingMenuAction = 2;
                            }

                            else if (selectedKey == 6)
                            {
                                changeState(25);
                            }

                            else if (selectedKey == 29)
                            {
                                changeState(29);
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
                        if ((stateStack[state] & Integer.MIN_VALUE) != 0)
                        {
                            // Two extra rows cover the title and name above the items; with 4
                            // items the panel is 6 * 18 + 40 = 148 pixels high and starts at 130 -
                            // 74 - 30 = 26.
                            int boxHeight = (listRowCounts[0] + 2) * 18 + 40;
                            int topYStart = 130 - (boxHeight >> 1) - 30;
                            if (needsRedraw)
                            {
                                resetClip();
                                fillPanel(graphics, 0, topYStart, 240, boxHeight);
                                drawLabel(graphics, 1594, topYStart + 20);
                                Sprite font;
                                (font = fonts[0]).palette = 0;
                                font.drawString(graphics, levelTitleText, 120, topYStart + 41, 3);
                                drawSoftKeyLabels(graphics, 2072, 1588);
                            }
                            // Items start 70 pixels below the panel top, under the title and the
                            // name line.
                            listTopY[0] = (short) (topYStart + 70);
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
            if (msgTextId < 0 || msgSkip)
            {
                msgSkip = false;
                popState();

            }
            if (msgSpriteId >= 0)
            {
                // Ids 137 and 138 use the palette from paletteChoiceB and paletteChoiceC; other ids keep the
                // last msgSpritePalette.
                if (msgSpriteId == 137)
                {
                    msgSpritePalette = paletteChoiceB;
                }

                else if (msgSpriteId == 138)
                {
                    msgSpritePalette = paletteChoiceC;
                }
                msgPreviewSprite = findCached(msgSpriteId);
                if (msgPreviewSprite == null)
                {
                    msgPreviewSprite = getOrLoadSprite(msgSpriteId, true, msgSpritePalette);
                }
            }
            else
            {
                msgPreviewSprite = null;
            }
            msgScrollOffset = 0;
            msgScrollStep = 3;
            msgScrollLines = 0;
            // Adds a random offset below msgVariants so one of several consecutive texts is picked;
            // msgVariants 1 keeps the id as it is.
            msgTextId += randomInt(msgVariants - 1);
        }
        else
        {
            if (eventType == 1)
            {
                msgPreviewSprite = null;
                // Resetting to -1 and msgVariants to 1 makes the next entry close at once unless a
                // caller sets new values.
                msgTextId = -1;
                msgSpriteId = -1;
                msgSpriteFrame = 0;
                msgLayout = 0;
                msgFormat = 0;
                msgVariants = (byte) 1;
            }
            else
            {
                if (eventType == 2)
                {
                    if (stateTimer == 1)
                    {
                        if (consumeKey(65))
                        {
                            writeSave();
                        }
                        if (consumeKey(66))
                        {
                            grantPendingReward();
                        }
                    }
                    // Confirm pages forward while text remains and closes the screen on the last
                    // page; the down key and down arrow only act while more text remains.
                    if (hasKeyDown(393248) || (msgScrollOffset + msgScrollStep < msgScrollLines && (hasKeyDown(4352) || isPressedInBox(msgDownArrowBox[0] - 5, msgDownArrowBox[1], msgDownArrowBox[2] + 10, msgDownArrowBox[3] + 20))))
                    {
                        System.out.println("???1");
                        if (msgScrollOffset + msgScrollStep < msgScrollLines)
                        {
                            // Pages move by msgScrollStep lines; the box shows msgScrollStep + 1 lines,
                            // so one line carries over between pages.
                            msgScrollOffset += msgScrollStep;
                            msgDirty = true;

                        }
                        else
                        {
                            msgLeftByBack = false;
                            popState();
                        }
                    }

                    else
                    {
                        if (hasKeyDown(66564) || isPressedInBox(msgUpArrowBox[0] - 5, msgUpArrowBox[1] - 20, msgUpArrowBox[2] + 10, msgUpArrowBox[3] + 20))
                        {
                            System.out.println("???2");
                            if (msgScrollOffset > 0)
                            {
                                msgScrollOffset -= msgScrollStep;
                                msgDirty = true;

                            }
                            else
                            {
                                // At the top, the back key leaves only when msgCanGoBack is set; vid
                                // records that the screen was left by going back.
                                if (!msgCanGoBack)
                                {
                                    return;
                                }
                                if (hasKeyDown(65536))
                                {
                                    msgLeftByBack = true;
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
                            paintStateBelow(1);
                            msgDirty = true;
                        }
                        if (msgDirty)
                        {
                            resetClip();
                            drawSoftKeyLabels(graphics, msgCanGoBack || msgScrollOffset != 0 ? 1590 : -1, 1604);
                            if (msgTextId < 0)
                            {
                                msgScrollLines = 0;

                            }
                            else
                            {
                                Sprite sprite = fonts[0];
                                sprite.setPalette(0);
                                int lineHeight = sprite.getLineHeight();
                                byte[] textData = fillTextPlaceholders(getFrame(msgTextId));
                                msgScrollLines = sprite.wrapText(textData, 208, false);
                                int panelHeight;
                                int panelY;
                                if (msgLayout == 0)
                                {
                                    // Scrolling text box at the bottom of the screen
                                    panelHeight = lineHeight * (msgScrollStep + 1);
                                    // The box ends 16 pixels above y 260; with a 12 pixel line
                                    // height and step 3 it is 48 high and starts at 196.
                                    panelY = 260 - panelHeight - 16;
                                    fillPanel(graphics, 0, panelY, 240, panelHeight);
                                    // drawTextLines returns the line count, which replaces the
                                    // estimate from countLines.
                                    msgScrollLines = drawTextLines(sprite, graphics, textData, 8, panelY + (lineHeight >> 1), 20, msgScrollOffset, msgScrollStep);

                                }
                                else
                                {
                                    // Centred box that shows the whole text under a title bar
                                    panelHeight = (msgScrollLines + 1) * lineHeight + 2;
                                    // All lines plus one for the title fit in one box, centred on
                                    // y 130.
                                    panelY = 130 - (panelHeight >> 1);
                                    fillPanel(graphics, 0, panelY, 240, panelHeight);
                                    graphics.setColor(16770926);
                                    graphics.fillRect(0, panelY + 3, 240, (lineHeight << 1) - 3);
                                    drawRuleLine(panelY + (lineHeight << 1), 5583633);
                                    drawText(sprite, graphics, textData, 120, panelY + (lineHeight >> 1) + 2, 17);
                                    // Setting msgScrollStep to the line count makes one page hold
                                    // everything, so confirm closes the screen at once.
                                    msgScrollStep = msgScrollLines;
                                }
                                Sprite arrowSprite = getSprite(158);
                                if (msgScrollOffset > 0)
                                {
                                    arrowSprite.drawAnimFrame(graphics, 1, 0, 231, panelY + 10);
                                }
                                if (msgScrollOffset + msgScrollStep < msgScrollLines)
                                {
                                    arrowSprite.drawAnimFrame(graphics, 4, 0, 231, panelY + panelHeight - 10);
                                }

                                // 59136 is 231 << 8, the x of the arrows drawn above; the touch
                                // boxes are stored for the input step.
                                arrowSprite.getAnimFrameRect(bounds, 1, 0, 59136, panelY + 10 << 8, 0, 0, 0);
                                System.arraycopy(new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8}, 0, msgUpArrowBox, 0, 4);

                                arrowSprite.getAnimFrameRect(bounds, 4, 0, 59136, panelY + panelHeight - 10 << 8, 0, 0, 0);
                                System.arraycopy(new int[]{bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8}, 0, msgDownArrowBox, 0, 4);
                                if (msgPreviewSprite != null)
                                {
                                    // The preview is drawn after the text so it sits on top of the
                                    // panel.
                                    msgPreviewSprite.drawFrame(graphics, msgSpriteFrame, 120, panelY);
                                }

                            }
                            msgDirty = false;

                        }
                    }
                }
            }
        }
    }

    // Event 66: the reward of a world's last level, held back while a new world opened or the
    // game ended, is granted.
    private static void grantPendingReward()
    {
        setBit64(characterId);
    }

    // Fills the text's placeholders with the values that the conversion type asks for
    private static byte[] fillTextPlaceholders(byte[] rawData)
    {
        switch (msgFormat)
        {
            case 0:
            {
                return rawData;
            }

            case 1:
            {
                // Text ids 1562 to 1569 take the bonus and/or a sixteenth of thresholds[6]; the
                // order of the two values differs between 1566 and 1569.
                switch (stageGoalTextIds[worldIndex][boardCursor])
                {
                    case 1562:
                    case 1563:
                    case 1564:
                    case 1565:
                    case 1567:
                    {
                        return formatTemplate(rawData, goalTotal, 0);
                    }

                    case 1566:
                    {
                        return formatTemplate(rawData, stageParams[6] / 16, goalTotal);
                    }

                    case 1569:
                    {
                        return formatTemplate(rawData, goalTotal, stageParams[6] / 16);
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
        if (Portal.isGLiveAvailable())
        {
            // running keeps the service from being started again on every event.
            if (!igpActive)
            {
                System.out.println("GLive enter");
                // The number passed with each text differs from the language index; any language
                // above 5 starts nothing but still sets running.
                switch (language)
                {
                    case 0:
                    {
                        Portal.startGLive("loading...", 0);
                        break;
                    }

                    case 1:
                    {
                        Portal.startGLive("Chargement...", 5);
                        break;
                    }

                    case 2:
                    {
                        Portal.startGLive("Cargando...", 3);
                        break;
                    }

                    case 3:
                    {
                        Portal.startGLive("Ladt...", 4);
                        break;
                    }

                    case 4:
                    {
                        Portal.startGLive("Caricamento...", 2);
                        break;
                    }
                    case 5:
                    {
                        Portal.startGLive("Carregando...", 1);
                        break;
                    }
                }
                igpActive = true;

            }
            if (eventType == 2)
            {
                replaceState(23);
            }
        }
    }

    private static void showIgpLoading(int eventType)
    {
        if (Portal.isIgpAvailable())
        {
            if (!igpActive)
            {
                System.out.println("IGP enter");
                switch (language)
                {
                    case 0:
                    {
                        Portal.startIgp("loading...", 0);
                        break;
                    }

                    case 1:
                    {
                        Portal.startIgp("Chargement...", 5);
                        break;
                    }

                    case 2:
                    {
                        Portal.startIgp("Cargando...", 3);
                        break;
                    }

                    case 3:
                    {
                        Portal.startIgp("Ladt...", 4);
                        break;
                    }

                    case 4:
                    {
                        Portal.startIgp("Caricamento...", 2);
                        break;
                    }

                    case 5:
                    {
                        Portal.startIgp("Carregando...", 1);
                        break;
                    }
                }
                igpActive = true;

            }
            if (eventType == 2)
            {
                replaceState(23);
            }
        }
    }

    private static void handleBackToMenu(int eventType)
    {
        if (eventType == 2)
        {
            // The portal is fed the aim point unless the camera is locked, in which case the
            // camera position with x shifted by 1 is used.
            if (!tapPending)
            {
                Portal.updatePointer(dragX, dragY, false);
                System.out.println("?aaaa");
            }

            else
            {
                Portal.updatePointer(tapX + 1, tapY, true);
            }
            // Later key checks win, so with several keys held the confirm code 25 takes priority.
            int portalKey = 0;
            if (hasKeyDown(65536))
            {
                portalKey = 26;
            }
            if (hasKeyDown(1028))
            {
                portalKey = 21;
            }
            if (hasKeyDown(4352))
            {
                portalKey = 32;
            }
            if (hasKeyDown(2064))
            {
                portalKey = 23;
            }
            if (hasKeyDown(8256))
            {
                portalKey = 24;
            }
            if (hasKeyDown(393248))
            {
                portalKey = 25;
            }
            if (Portal.handleKey(portalKey))
            {
                // running is cleared so the service can start again on the next visit.
                igpActive = false;
                System.out.println("Back to main menu");
                replaceState(9);
            }
        }
    }

    private static void handleCheatList(int eventType)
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
                    resetClip();
                    drawPanel(graphics, 20, 53, 200, 184);
                }
                renderItems(1, needsRedraw);
                return;
            }
            if (eventType == 0)
            {
                loadList(1, 104);
                // Record 0 is skipped, so the list shows codeRecordCount - 1 entries; at most 15
                // fit the frame arrays.
                listRowCounts[1] = codeRecordCount - 1;
                for (int i = 0; i < codeRecordCount - 1; i++)
                {
                    listRowParams[1][i] = codeKeys[i + 1];
                    listRowTextIds[1][i] = codeTextIds[i + 1];
                }
                solidFill = true;
                fillColor = 16763194;

            }
            else
            {
                if (eventType == 1)
                {
                    clearItems(1);
                    solidFill = false;
                }
            }
        }
    }

    private static void handleExitScreen(int eventType)
    {
        if (eventType == 2)
        {
            if (dialogYes)
            {
                writeSave();
                // Clearing gameThread is the signal for the game loop to stop after the save.
                gameThread = null;

            }
            else
            {
                hideListSelection = false;
                popState();
            }
        }
        else
        {
            if (eventType == 3)
            {
                paintStateBelow(2);
                return;
            }
            if (eventType == 0)
            {
                // The message box answer sets dialogYes, which the input step then checks.
                showMessage(1592);
                dialogPresetChoice = 0;
            }
        }
    }

	private static void handleStageIntro(int slot, int event) {
		if (event == 2) {
			updateWorld();
			updateGameFrame();
			// Once stageIntroStep reaches 4, this key mask skips the rest of the sequence by pushing
			// state 19, the same state that event 7 pushes.
			if (hasKeyDown(0x20000) && stageIntroStep >= 4) {
				changeState(19);
				return;
			}
			int queuedKey;
			switch (stageIntroStep) {
			case 0:
				stageIntroStep = 2;
				playTrack(worldIndex);
				return;
			case 1:
				// One entry is handled per frame, and only entries whose introMsgLayouts is 1 produce a
				// data state, unless retryCount is 1, in which case every entry does.
				if (stageMsgsEnabled && introMsgIndex < introMsgCount) {
					if (introMsgLayouts[introMsgIndex] == 1 || retryCount == 1) {
						msgTextId = introMsgTextIds[introMsgIndex];
						msgSpriteId = introMsgSpriteIds[introMsgIndex];
						msgSpriteFrame = introMsgFrames[introMsgIndex];
						msgSpritePalette = introMsgPalettes[introMsgIndex];
						msgLayout = introMsgLayouts[introMsgIndex];
						msgFormat = introMsgFormats[introMsgIndex];
						changeState(20);
					}
					introMsgIndex++;
					return;
				}
				setSpriteEnabled(launcher, true);
				stageIntroStep = playMode == 4 ? 6 : 4;
				return;
			case 2:
				// The exit record is queued only when retryCount is 3, 5, 7 and so on, and only
				// when retryHintId is non-negative.
				if (retryHintId >= 0 && retryCount > 2 && (retryCount - 3) % 2 == 0) {
					msgTextId = retryHintId;
					msgSpriteId = retryHintSpriteId;
					msgSpriteFrame = retryHintFrame;
					msgSpritePalette = retryHintPalette;
					msgVariants = retryHintVariants;
					changeState(20);
				}
				stageIntroStep = 1;
				return;
			case 4:
				// introWaitTimer counts down once per update; scale(500) sets its length, so each of
				// states 4 and 5 waits for that many frames.
				if (introWaitTimer-- > 0) {
					return;
				}
				introWaitTimer = msToFrames(500);
				stageIntroStep = 5;
				pushKey(41);
				queuedKey = 38;
				break;
			case 5:
				if (introWaitTimer-- > 0) {
					return;
				}
				addSlot(icons[1], 0, 120, 130, 500, 1);
				stageIntroStep = 6;
				return;
			case 6:
				frameDelta = 0;
				replaceState(8);
				queuedKey = 39;
				break;
			default:
				return;
			}
			// Cases 4 and 6 fall through to here to queue their track id; every other case returns
			// before reaching this line.
			pushKey(queuedKey);
		} else if (event == 3) {
			renderAll();
			if (stageIntroStep == 4 || stageIntroStep == 5) {
				int offsetY = 0;
				if (playMode != 3 && playMode != 4) {
					fonts[1].palette = 0;
					drawText(fonts[1], graphics, levelTitleText, 120, 115, 3);
					offsetY = 15;
				}
				graphics.drawImage(icons[0], 120, 130 + offsetY, 0x3);
			}
			// The top bit of flags[slot] seems to mark this state as the frontmost one, and only
			// then are the playfield clip and the overlay frame drawn.
			if ((stateStack[slot] & Integer.MIN_VALUE) != 0) {
				setClipToPlayfield();
				if (stageIntroStep >= 4) {
					overlaySprite.drawFrame(graphics, 9, 0, 260);
				}
			}
		} else if (event == 0) {
			initRound();
			setSpriteEnabled(launcher, false);
			stageIntroStep = playMode == 4 ? 1 : 0;
			pushKey(40);
			introMsgIndex = 0;
			introWaitTimer = msToFrames(500);
			copyPadded(getFrame(levelTitleTextId), levelTitleText);
			stageMsgsEnabled = true;
			// Replace the "%W" and "%L" placeholders with two-digit numbers
			for (int idx = 0; idx < levelTitleText.length - 1; idx++) {
				byte cur = levelTitleText[idx];
				byte nxt = levelTitleText[idx + 1];
				if (cur == 37 && nxt == 87) {
					// count is zero-based, so count 4 shows " 5" with a leading space and count 11
					// shows "12".
					int num = worldIndex + 1;
					levelTitleText[idx] = num < 10 ? (byte) 32 : (byte) (num / 10 + 48);
					levelTitleText[idx + 1] = (byte) (num % 10 + 48);
				}
				if (cur == 37 && nxt == 76) {
					// level is zero-based too; level 3 gives "4 " with the digit first and a
					// trailing space, and level 9 and above give two digits, so level 9 shows
					// "10".
					if (levelIndex < 9) {
						levelTitleText[idx] = ((byte) ((levelIndex + 1) % 10 + 48));
						levelTitleText[idx + 1] = 32;
					} else {
						levelTitleText[idx] = ((byte) ((levelIndex + 1) / 10 + 48));
						levelTitleText[idx + 1] = ((byte) ((levelIndex + 1) % 10 + 48));
					}
				}
			}
			requestRedraw();
			levelScore = 0;
			overlaySprite = getSprite(158);
			if (playMode == 2) {
				markCampaignStarted();
			}
			exitRequested = false;
		} else if (event == 1) {
		} else if (event == 7) {
			changeState(19);
		}
	}

	private static void handleRoundEnd(int event) {
		if (event == 2) {
			// A reset chosen in the options dialog is turned into exitRequested here, before the
			// mode switch reads it.
			if (dialogYes) {
				exitRequested = true;
				dialogYes = false;
			}
			updateWorld();
			updateGameFrame();
			switch (endPhase) {
			case 0:
				roundOver = true;
				dropAllSlots();
				pushKey(40);
				burstMarkers();
				if (playMode != 4 && !exitRequested) {
					// previousCup is the stored result before this round and is read before setNibble
					// overwrites it, so the rank checks in cases 0 and 10 compare the new earnedCup
					// against the old value.
					previousCup = getNibble(worldIndex, levelIndex);
					earnedCup = 1;
					if (roundWon) {
						guideMode = 2;
						earnedCup = 2;
						// A smaller roundTime gives a bigger cup: below goldTimeLimit gives 8, below
						// silverTimeLimit gives 4, and anything else gives 2.
						if (roundTime < goldTimeLimit) {
							earnedCup = 8;
						} else if (roundTime < silverTimeLimit) {
							earnedCup = 4;
						}
						addScore(clearBonus);
						if (earnedCup == 8 && previousCup != 8) {
							addScore(goldBonus);
						}
					} else if (playMode == 3) {
						for (int idx = 0; idx < 11; idx++) {
							hideSprite(rowPreviewSprites[idx]);
						}
					}
					openTableBefore = findFreeRow();
					setNibble(worldIndex, levelIndex, earnedCup);
					int cupCheck;
					// newTableUnlocked is set only when storing the new result raises findFreeRow and
					// the result is not 10.
					if ((cupCheck = findFreeRow()) > openTableBefore && cupCheck != 10) {
						newTableUnlocked = true;
					}
					playRoundEndAnimations(roundWon);
					if (roundWon) {
						showPanel(3);
						cupAnimPlaying = true;
						cupAnimStartFrame = frameCount;
						finishDisabledSprites();
						// Select the slice of the animation table for this cup size
						switch (earnedCup) {
						case 2:
							cupAnimPos = 150;
							cupAnimEnd = cupAnimPos + 30;
							break;
						case 4:
							cupAnimPos = 108;
							cupAnimEnd = cupAnimPos + 42;
							break;
						case 8:
							cupAnimPos = 0;
							cupAnimEnd = cupAnimPos + 108;
							break;
						}
					} else {
						showPanel(4);
					}
					endPhase = 1;
					return;
				}
				endPhase = 10;
				return;
			case 1:
				// The phase waits here until the flourish animation has finished and key 52 has
				// been consumed.
				if (cupAnimPlaying || !consumeKey(52)) {
					break;
				}
				if (levelIndex == 10) {
					if (worldIndex == 9 && roundWon) {
						gameCompleted = true;
						finaleShown = false;
					}
					endPhase = 5;
					hideSprite(walker);
					unloadWalkerSprite();
				} else {
					endPhase = 3;
				}
				return;
			case 2:
				if (roundWon && levelIndex == 10 && !hasContinue) {
					stageMsgsEnabled = true;
					finaleShown = true;
					changeState(38);
				}
				endPhase = 4;
				return;
			case 3:
				if (roundWon && overlay != null) {
					overlayObject = createSprite(Actor.rewardSprite, 0, 120, 260, 2, 0, 1, true, false, -1, -1, 0);
					moveOverlay(120, 260, true);
				}
				endPhase = 4;
				return;
			case 4:
				if (!overlayRising) {
					if (roundWon && !hasContinue) {
						changeState(28);
					}
					endPhase = newTableUnlocked ? 6 : 5;
					return;
				}
				if (hasKeyDown(393248)) {
					overlayRising = false;
					hideSprite(overlayObject);
					needsRedraw = true;
					return;
				}
				break;
			case 5:
				if (endMsgIndex == -1) {
					initItems();
					if (roundWon) {
						if (isBit64Set(characterId)) {
							unlockAlreadyOwned = true;
						} else if (!newTableUnlocked && !gameCompleted) {
							unlockAlreadyOwned = false;
							setBit64(characterId);
						}
						pushKey(65);
						if (characterId >= 0 && !isBit64Set(characterId) && levelIndex == 10) {
							pushKey(66);
						}
					} else if (playMode == 3) {
						pushKey(65);
					}
					endMsgIndex = 0;
				}
				// Each update emits at most one scripted entry via changeState(20) and then advances
				// endMsgIndex; in some branches endMsgIndex is bumped first to skip an entry.
				if (stageMsgsEnabled && roundWon && endMsgIndex < winMsgCount) {
					if (gameCompleted) {
						if (endMsgIndex == 1 && !finaleShown) {
							stageMsgsEnabled = false;
							// Bit 37 guards a one-time unlock, so bits 37, 45 and 52 are set only
							// the first time this branch runs.
							if (isBit64Set(37)) {
								finaleShown = true;
							} else {
								setBit64(37);
								setBit64(45);
								setBit64(52);
							}
						}
					} else if (stageType == 1) {
						if (worldIndex == openTableBefore && endMsgIndex == 2) {
							msgSkip = true;
						} else if (worldIndex < openTableBefore && endMsgIndex == 1) {
							endMsgIndex++;
						}
					} else if (characterId >= 0 && winMsgCount > 1) {
						if (unlockAlreadyOwned) {
							endMsgIndex++;
						} else if (endMsgIndex == 1) {
							msgSkip = true;
						}
					}
					msgTextId = winMsgTextIds[endMsgIndex];
					msgSpriteId = winMsgSpriteIds[endMsgIndex];
					msgSpriteFrame = winMsgFrames[endMsgIndex];
					msgSpritePalette = winMsgPalettes[endMsgIndex];
					msgVariants = winMsgVariants[endMsgIndex];
					changeState(20);
					endMsgIndex++;
				} else if (stageMsgsEnabled && !roundWon && endMsgIndex < loseMsgCount) {
					msgTextId = loseMsgTextIds[endMsgIndex];
					msgSpriteId = loseMsgSpriteIds[endMsgIndex];
					msgSpriteFrame = loseMsgFrames[endMsgIndex];
					msgSpritePalette = loseMsgPalettes[endMsgIndex];
					msgVariants = loseMsgVariants[endMsgIndex];
					changeState(20);
					endMsgIndex++;
				} else if (gameCompleted) {
					endPhase = finaleShown ? 7 : 2;
				} else if (newTableUnlocked) {
					overlay = characterSprite;
					overlayFrame = characterFrame;
					endPhase = 3;
				} else {
					endPhase = 6;
				}
				return;
			case 6:
				if (newTableUnlocked) {
					changeState(37);
				}
				endPhase = 7;
				if (!roundWon && !exitRequested) {
					dialogDefaultYes = true;
					showMessage(playMode == 2 ? 1608 : 1609);
				}
				return;
			case 7:
				if (characterId >= 0) {
					newUnlockTier = 0;
					boolean unlocked = false;
					long bits = stageClearBits;
					// Unlock the next reward tier once all bits of its group are set
					if ((unlockMask & 0x100000) == 0) {
						if ((bits & 4095L) == 4095L) {
							unlockMask |= 0x100000;
							newUnlockTier = 1;
							unlocked = true;
						}
					} else if ((unlockMask & 0x200000) == 0) {
						if ((bits & 2093056L) == 2093056L) {
							unlockMask |= 0x200000;
							newUnlockTier = 2;
							unlocked = true;
						}
					} else if ((unlockMask & 0x400000) == 0) {
						if ((bits & 1071644672L) == 1071644672L) {
							unlockMask |= 0x400000;
							newUnlockTier = 3;
							unlocked = true;
						}
					}
					if (unlocked) {
						msgTextId = 1617;
						msgLayout = 1;
						changeState(20);
					}
				}
				endPhase = 9;
				return;
			case 9:
				if (roundWon && (isCampaignMode() || hasContinue)) {
					if (sequenceEntry != null) {
						sequenceSprite = null;
						sequenceEntry = null;
					}
					changeState(36);
				}
				endPhase = 10;
				return;
			case 10:
				int next;
				if (roundWon && playMode == 2 && levelIndex == 10) {
					next = worldIndex == 9 ? 32 : 34;
				} else if (exitRequested) {
					clearSprites();
					Actor.resetAll();
					loadStage(stageResourceId);
					next = 6;
				} else if (playMode == 4) {
					next = 13;
				} else if (playMode == 3) {
					next = 9;
				} else {
					if (roundWon) {
						if (previousCup <= 1) {
							firstCupEarned = true;
						} else if (earnedCup > previousCup) {
							cupImproved = true;
						}
					}
					next = 33;
				}
				replaceState(next);
				break;
			}
		} else if (event == 3) {
			if (endPhase < 9) {
				renderAll();
				if (overlayRising) {
					drawSoftKeyLabels(graphics, -1, 1601);
				}
			}
			if (cupAnimPlaying) {
				drawScheduledSprite();
			}
		} else if (event == 0) {
			endPhase = 0;
			endMsgIndex = -1;
			cupAnimPlaying = false;
			dialogYes = false;
			gameCompleted = false;
		} else if (event == 1) {
			if (exitRequested) {
				return;
			}
			releaseLevel();
		}
	}

	// Animation table entries are triples: frame offset, x, y
	private static void drawScheduledSprite() {
		if (cupAnimPos >= cupAnimEnd) {
			cupAnimPlaying = false;
			return;
		}
		// A triple fires only on the exact frame cupAnimStartFrame + offset, so offsets must rise in order
		// and frames must not be skipped, or the rest of the slice stalls.
		if (frameCount == cupAnimStartFrame + cupAnimTable[cupAnimPos]) {
			createSprite(Actor.effectSprite, 0, cupAnimTable[cupAnimPos + 1], cupAnimTable[cupAnimPos + 2], 0, 1, 1, true, true, -1, -1, 0);
			cupAnimPos += 3;
		}
	}

	private static void enterMode(int slot, int event) {
		playMode = 3;
		menuPanel = null;
		handleLoading(event);
	}

	private static void showDialog(int text, int yes, int no) {
		dialogText = getFrame(text);
		dialogYesState = yes;
		dialogNoState = no;
		dialogPresetChoice = -1;
		changeState(27);
	}

	private static void showMessage(int id) {
		showDialog(id, -1, -1);
	}

	private static void handleConfirmDialog(int slot, int event) {
		if (event == 2) {
			// The dialog is centred on y 130 with rows of 25 pixels; the buttons sit after the
			// text rows, with 15 pixels adjusted for hit-testing. For example, with dialogTextRows 2:
			// the box top is 55 and yYes is 140.
			int yYes = 130 - ((4 + dialogTextRows) * 25 >> 1) + (2 + dialogTextRows) * 25 - 12 - 3;
			int yNo = (yYes + 25 + 6);
			// A press on the button not currently highlighted sets bit 0x20000 in both input
			// masks, so it acts like the confirm key below, and the choice is not changed first.
			if (dialogYes && isPressedInBox(8, yYes, 224, 25) || (!dialogYes && isPressedInBox(8, yNo, 224, 25))) {
				System.out.println("???3");
				prevKeysPressed |= 0x20000;
				prevKeysHeld |= 0x20000;
			} else {
				if (!dialogYes && (hasKeyDown(0x404) || isPressedInBox(8, yYes, 224, 25) || (dragPending && isDraggedInBox(8, yYes, 224, 25)))) {
					System.out.println("???4");
					dialogYes = true;
					needsRedraw = true;
				} else if (dialogYes && (hasKeyDown(0x1100) || isPressedInBox(8, yNo, 224, 25) || (dragPending && isDraggedInBox(8, yNo, 224, 25)))) {
					System.out.println("???5");
					dialogYes = false;
					needsRedraw = true;
				}
			}
			if (hasKeyDown(393248)) {
				// A target of -1 means no state was given, so the dialog just pops back to the
				// previous state.
				if (dialogYes && dialogYesState >= 0) {
					replaceState(dialogYesState);
					return;
				}
				if (!dialogYes && dialogNoState >= 0) {
					replaceState(dialogNoState);
					return;
				}
				popState();
			}
		} else if (event == 3) {
			if (needsRedraw) {
				paintStateBelow(1);
				resetClip();
				int boxH = (4 + dialogTextRows) * 25;
				int boxY = 130 - (boxH >> 1);
				fillPanel(graphics, 0, boxY, 240, boxH);
				Sprite font;
				(font = fonts[0]).setPalette(0);
				drawText(font, graphics, dialogText, 120, boxY + ((1 + dialogTextRows) * 25 >> 1), 0x3);
				int yA;
				int yB = (yA = boxY + (2 + dialogTextRows) * 25) + 25;
				focusSprite.drawFrame(graphics, 0x3, 120, dialogYes ? yA : yB);
				font.setPalette(dialogYes ? 1 : 0);
				font.drawString(graphics, getFrame(2061), 120, yA, 0x3);
				font.setPalette(dialogYes ? 0 : 1);
				font.drawString(graphics, getFrame(2062), 120, yB, 0x3);
				if ((stateStack[slot] & Integer.MIN_VALUE) != 0) {
					drawSoftKeyLabels(graphics, -1, 1588);
				}
			}
		} else if (event == 0) {
			overlaySprite = getSprite(158);
			dialogTextRows = fonts[0].wrapText(dialogText, 192);
			dialogYes = dialogDefaultYes;
			needsRedraw = true;
		} else if (event == 1) {
			dialogDefaultYes = false;
		} else if (event == 7 && dialogPresetChoice != -1) {
			dialogYes = dialogPresetChoice == 1;
		}
	}

	private static void handleResult(int event) {
		if (event == 2) {
			animTick++;
			if (hasKeyDown(393248)) {
				popState();
			}
		} else if (event == 3) {
			if (needsRedraw) {
				paintStateBelow(1);
				resetClip();
				fillPanel(graphics, 0, 20 + 54, 240, 98);
				Sprite font;
				(font = fonts[0]).palette = 0;
				font.drawPage(graphics, getFrame(characterDescId), 120, 20 + 61, 0x11);
				font.palette = 0;
				font.drawString(graphics, getFrame(characterNameId), 120, 20 + 146, 0x21);
				drawSoftKeyLabels(graphics, -1, 1604);
			}
			if (characterSprite != null) {
				graphics.setColor(16763194);
				graphics.fillRect(0, 111, 240, 38);
				characterSprite.drawFrame(graphics, characterFrame, 120, 130);
				characterShadow.drawAnimFrame(graphics, 0, animTick, 120, 130);
			}
		} else if(event == 0) {
			 {
				animTick = 0;
				// An attempt is counted only when the bonus bit is still unset or the game is
				// over; otherwise the result screen closes at once.
				if (characterId >= 0 && (!isBit64Set(characterId) || newTableUnlocked)) {
					attempts++;
					queueSound(326, false);
				} else {
					popState();
				}
				if (sequenceEntry != null) {
					hideSprite(sequenceEntry);
					createSprite(sequenceSprite, 0, 120, 130, 4, 3, 2, true, false, -1, -1, 0);
				}
			}
		} else if(event == 1) {
		 {
				characterSprite = null;
				characterShadow = null;
			}
		}
	}

	private static void loadCharacterInfo(int index) {
		try {
			DataInputStream stream;
			// The stream starts with a record count; an index at or past it returns before any
			// field is touched, so the icon fields keep their previous values.
			if (index >= (stream = openResource(121)).readInt()) {
				return;
			}

			// Read records up to and including the requested one
			while (true) {
				// The post-decrement loop runs index + 1 times, so the fields keep the record at
				// that index; a negative index reads nothing and leaves them unchanged.
				int before = index;
				index = before - 1;
				if (before < 0) {
					break;
				}
				characterDescId = stream.readShort();
				characterNameId = stream.readShort();
				// Each record is 10 bytes: two shorts, 2 skipped bytes, a short, two bytes and 1
				// skipped byte, so the skips must stay in step with the file layout.
				stream.skip(2);
				characterSheetId = stream.readShort();
				characterFrame = stream.readByte();
				characterPalette = stream.readByte();
				stream.skip(1);
			}
			// buffer and iconPixels are scratch space for createIconImage, sized 240 by 18 (4320
			// ints), and are cleared right after so only icons[17] keeps the result.
			iconBuffer = Image.createImage(240, 18);
			iconPixels = new int[240 * 18];
			icons[17] = createIconImage(characterNameId, 0, 0);
			iconBuffer = null;
			iconPixels = null;
		} catch (Exception ex) {
		}
	}

	private static void handleItemBrowser(int event) {
		if (event == 2) {
			updateItemBrowser();
		} else if (event == 3) {
			drawItemBrowser();
		} else if (event == 0) {
			try {
				DataInputStream stream;
				// The first int gives the record count, and the loop trusts it; browserNameIds and the
				// other arrays from initItemArrays must hold at least that many entries.
				browserCount = (stream = openResource(120)).readInt();
				browserCapacity = 24;
				browserBackState = 9;
				browserSingleTitle = true;
				initItemArrays();
				browserTitleIds[0] = 2055;
				for (int idx = 0; idx < browserCount; idx++) {
					browserNameIds[idx] = stream.readShort();
					browserDescIds[idx] = stream.readShort();
					browserSpriteIds[idx] = stream.readShort();
					browserFrames[idx] = stream.readByte();
					browserPalettes[idx] = stream.readByte();
				}
			} catch (Exception ex) {
			}
		} else if (event == 1) {
			clearItemArrays();
		}
	}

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

		drawPanel(gfx, panelX, panelTop, contentWidth, 54);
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

		boardSprite.drawFrame(graphics, frame, x, y);
	}

	private static void drawTile(int i)
	{
		int tx = slotX(i);
		int ty = slotY(i);

		if (isInRange(i))
			return;

		if (hasNext && i == boardItemCount - 1)
			return;

		drawMarker(i, tx, ty);
		boardSprite.drawFrame(graphics, stageIconFrames[worldIndex][i], tx, ty);
    }

	private static void drawMarker(int i, int tx, int ty)
	{
		int frame = 20;

		if (i == boardCursor && !boardRangeActive && !badgesFinished) {
			frame = 1;
		} else if (getNibble(worldIndex, i) > 1) {
			frame = 0;
		}

		boardSprite.drawFrame(graphics, frame, tx, ty);
	}

	private static void drawLevelBadges()
	{
		int x = slotX(2);

		if (boardUnlockedEnd == 0 || isInRange(0))
		{
			int y = slotY(2);
			boardSprite.drawFrame(graphics, 26, x, y);
			boardSprite.drawFrame(graphics, 18, x, y);
		}
		if (boardUnlockedEnd <= 5 || isInRange(5))
		{
			int y = slotY(7);
			boardSprite.drawFrame(graphics, 26, x, y);
			boardSprite.drawFrame(graphics, 18, x, y);
		}
		if (boardUnlockedEnd <= 10 || isInRange(10) || hasNext)
		{
			int frame = columnCount(2) == 5 ? 26 : 20;
			int y = slotY(12);
			boardSprite.drawFrame(graphics, frame, x, y);
			boardSprite.drawFrame(graphics, 18, x, y);
		}
	}

	private static void drawRankBadges()
	{
		int x = slotX(2);
		int y;
		int frame;

		if (boardUnlockedEnd == boardMaxItems)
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
                setSpriteFrameEvent(createSprite(getSprite(168), 0, x, y, 0, 1, 1, true, false, -1, -1, 0x39), 0x39);
                animStep++;
				return;
			}
			case 16: {
				SpriteInstance reward = createSprite(boardSprite, 0, x, y, frame, 1, 1, true, false, -1, -1, 0x39);
                setSpriteFrameEvent(reward, 0x39);
				animStep++;
           		return;
			}
			case 17: { 
				// one badge per step, starting at the cursor slot
				final int total = badgeTotal;
				// Only the last badge in the run gets z 0x39, and only the first one gets the 0x3e
				// effect.
				int zIndex = (animTick == total - 1) ? 0x39 : 0;
				x = slotX(boardCursor + animTick);

				SpriteInstance badge = createSprite(boardSprite, 0, x, y, 0, 1, 1, true, false, -1, -1, zIndex);

				if (animTick == 0) {
                    setSpriteFrameEvent(badge, 0x3e);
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
				
				boardRangeActive = false;
                needsRedraw = true;

				// With a single badge, the sequence skips ahead to step 6 and finishes.
				if (badgeTotal == 1) {
                    animStep = 6;
					badgesFinished = true;
				}
				break;
			}
			default:
				break;
    	}
	}

	private static void drawSelector(int i)
	{
		
		int n = getNibble(worldIndex, i);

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

		boardSprite.drawFrame(graphics, frame, x, y);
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
		// Items fill rows of five. With boardItemCount 12, rows 0 and 1 have 5 columns and row 2 has 2.
		// A row past the end gives zero or a negative count, so callers must pass rows that hold
		// items.
		return (((row + 1) * 5 < boardItemCount) ? 5 : (boardItemCount - row * 5));
	}
	
	private static void moveCursor(int horizontal, int vertical)
	{
		int prevCursorPos;		

		prevCursorPos = boardCursor;		
		
		if (horizontal > 0)
		{
			boardCursor++;
		}
		else if (horizontal < 0)
		{
			boardCursor--;
		}
		if (vertical > 0)
		{
			boardCursor += 5;
		}
		else if (vertical < 0)
		{
			// Moving up from the last item returns to the slot it was entered from, rather than
			// jumping a full row back.
			if ((boardCursor == (boardItemCount - 1)) && !hasContinue && boardCursor != boardReturnCursor){
				boardCursor = boardReturnCursor;
			} else{

				boardCursor -= 5;
            }
            
		}
		// A move is accepted only inside the unlocked prefix, or anywhere once every item is
		// active. Otherwise the cursor returns to where it was.
		if ((boardCursor < boardUnlockedEnd || boardUnlockedEnd == boardItemCount) && boardCursor >= 0)
		{
			// When moving down runs past the last item, the cursor lands on the last item unless
			// hasContinue is set. With hasContinue set, the move is undone.
			if(boardCursor >= boardItemCount)
			{
				if(!hasContinue)
				{
					boardCursor = boardItemCount - 1;
				}
				else
				{
					boardCursor = prevCursorPos;
				}
			}
		}
		else
		{
			boardCursor = prevCursorPos;
		}
		
		// boardReturnCursor is only recorded on a real move, so a blocked move keeps the earlier
		// return slot.
		if (boardCursor != prevCursorPos)
		{
            boardReturnCursor = prevCursorPos;
            boardCursorMoved = true;
		}
		
	}

	private static boolean isPastEnd(int itemIndex)
	{
		return itemIndex >= boardUnlockedEnd;
    }

    private static void updateRange()
    {
     // Each table owns a pair of bits in unlockMask, with base index worldIndex*2. The first bit
     // marks the second row as unlocked and the next bit marks the third row.
     int shift = worldIndex << 1;

     // In hasContinue mode a pending newUnlockTier picks the range that was just unlocked. It is
     // consumed here, so it applies only once.
     if (hasContinue)
     {
          if (newUnlockTier != 0) {
               if (newUnlockTier == 1) {
                    boardUnlockedStart = 0;
                    boardUnlockedEnd = 5;
               } else if (newUnlockTier == 2) {
                    boardUnlockedStart = 5;
                    boardUnlockedEnd = 10;
               } else {
                    boardUnlockedStart = 10;
                    boardUnlockedEnd = boardMaxItems;
               }
               newUnlockTier = 0;
               return;
          }
          // With no pending unlock, boardUnlockedEnd is taken from the table's unlock bits and
          // boardUnlockedStart is set equal to it. That leaves the range empty, so isInRange is false for
          // every item.
          boardUnlockedEnd = (unlockMask & 1 << shift) == 0 ? 0
                  : (unlockMask & 1 << shift + 1) == 0 ? 5
                  : (unlockMask & 1 << shift + 2) == 0 ? 10 : boardMaxItems;
          boardUnlockedStart = boardUnlockedEnd;
          return;
     }

     // Each slot of a board is one nibble; bits 0xE mark a finished slot.
     long board = levelMedals[worldIndex];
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
			boardUnlockedStart = 5;
			boardUnlockedEnd = 10; 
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
                    boardUnlockedStart = 10;
				    boardUnlockedEnd = boardMaxItems;
					unlockMask |= 1 << shift + 1;
					return;
               }
               // Once both unlocks have been used, the range is left empty at boardMaxItems.
               boardUnlockedStart = boardMaxItems;
               boardUnlockedEnd = boardMaxItems;
        } else {
               boardUnlockedStart = 10;
               boardUnlockedEnd = 10;
        }
     } else {
          boardUnlockedStart = 5;
          boardUnlockedEnd = 5;
     }
}

	private static boolean isInRange(int itemIndex)
	{
		// This is true only during the bonus stage and only for items in [boardUnlockedStart,
		// boardUnlockedEnd).
		if(itemIndex >= boardUnlockedStart && itemIndex < boardUnlockedEnd && boardRangeActive)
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
    
	private static void handleScoreTally(int event)
	{
		if (event == 2)
		{
			if(hasKeyDown(393248))
			{
				// The first press during the intro only skips the remaining rows. A press after
				// all 11 rows are shown restores the backdrop and leaves the state.
				if(resultRowsShown < 11)
				{
					resultSkip = true;
					needsRedraw = true;					
				}
				else
				{
					drawCachedSprite(149, backBufferGraphics, 0, 0, 120, 130);
					popState();
				}
			}
			updateAllSprites();
		}
		else if (event == 3)
		{
			if(needsRedraw)
			{
				restoreFullBackground();
				drawLabelAt(graphics, 1597);
				drawSoftKeyLabels(graphics, -1, !resultSkip && resultRowsShown < 11 ? 1601 : 1604);
			}
			
			if(resultSkip)
			{
				// When skipping, every remaining row is drawn in a single frame.
				while(resultRowsShown < 11)
					drawItem(resultRowsShown++);
			}
			else if (resultRowsShown < 11)
			{
				// Without a skip, one row is drawn every fourth frame: resultRowDelay counts 3, 2, 1,
				// 0.
				if (resultRowDelay == 0)
				{
					resultRowDelay = 3;
					drawItem(resultRowsShown++);

					if(resultRowsShown == 11)
					{
						if(earnedCup > previousCup)
						{
							int frame = 0;

							System.out.println("!!!!CUP Anim " + earnedCup);

							switch (earnedCup)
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
							int y = 70 + (5 - resultRowShift) * 16 - 2;

							createSprite(cupSprite, 0, 128, y, frame, 1, 1, true, false, -1, -1, 0);
						}
                        graphics.setClip(0, 245, 240, 15);
                        flushBackBuffer();

						drawSoftKeyLabels(graphics, -1, 1604);
					}
				}
				else
					resultRowDelay--;
			}

			eraseAllSprites();
			refreshAllGroups();
		}
		else if (event == 0) 
		{ 
			clearSprites();
			resultSkip = false;
			resultRowsShown = 0;
			resultRowShift = 0;
			resultRowDelay = 3;
			releaseLevel();

			gauge = createSprite(gaugeSheet, gaugePalette, 92, 245, 9, 1, 2, true, false, -1, -1, 0);

			if (boardSprite == null)
				boardSprite = loadSpriteFlat(151);

			drawCachedSprite(149, backBufferGraphics, 0, 0, 120, 130);

			if (cupSprite == null)
			{
				cupSprite = loadSpriteWithMode(157, false);
				cupSprite.retainFrames = true;
			}
		}
     }

	private static void initItems()
	{
		for(int i = 0; i < 11; i++)
		{
			// A slot of -1 means the row shows no count next to its label.
			resultCounts[i] = -1;
        }
        
		resultRowFlags[0] = 0;
		resultRowFlags[1] = 0;
		resultRowFlags[2] = 0;
		resultRowFlags[4] = 1;
		resultRowFlags[5] = 0;
		resultRowFlags[7] = 2;
		resultRowFlags[8] = 2;

		if (stageType == 4)
		{			
			resultLabelIds[0] = 1800;
			resultLabelIds[1] = 1792;
			resultLabelIds[2] = 1792;

			resultCounts[0] = goalTotal;
			resultValues[0] = goalTotal * 500;
		}
		else
		{
			resultLabelIds[0] = 1798;
			resultLabelIds[1] = 1799;

			if (stageType != 3)
				resultLabelIds[2] = 1801;
			else
				resultLabelIds[2] = 1792;

			int bonusA = goalTotal;

			if (bonusA == 0)
				bonusA = bubblesDropped;

			resultCounts[0] = groupsCleared;
			resultCounts[1] = groupsDropped;
			resultCounts[2] = bonusA;

			resultValues[0] = groupsCleared * 100;
			resultValues[1] = groupsDropped * 200;
			resultValues[2] = bonusA * 200;
		}

		resultLabelIds[3] = 1792;

		resultLabelIds[4] = timedMode ? (short) 1795 : (short) 1794;
		resultLabelIds[5] = previousCup >= earnedCup ? (short) 1797 : (short) 1796;
		resultLabelIds[6] = 1792;
		resultLabelIds[7] = 1802;
		resultLabelIds[8] = hasContinue ? (short) 1792 : (short) 1803;
		resultLabelIds[9] = 1792;
		resultLabelIds[10] = 1792;

		// In timed mode, time is shown as what remains of thresholds[6]. Otherwise it is the
		// elapsed roundTime.
		resultValues[4] = timedMode ? stageParams[6] - roundTime : roundTime;
		resultValues[5] = earnedCup == 8 ? goldBonus : 0;

		resultValues[7] = levelScore;
		resultValues[8] = score;
	}

	private static void drawItem(int itemIndex)
	{
		// Id 1792 marks a hidden row. Each hidden row among indexes 1 to 8 that follows another
		// hidden row lifts later rows up by one line of 16 pixels.
		if(resultLabelIds[itemIndex] != 1792)
		{
			int y = 70 + (itemIndex - resultRowShift) * 16;

			Sprite sprite = fonts[0];
			sprite.setPalette(0);

			byte[] label = getFrame(resultLabelIds[itemIndex]);
			writeDecimal(resultCounts[itemIndex], resultCountText, 0);

			// Everything is drawn to both backBufferGraphics and the screen, so a later flushBackBuffer
			// keeps what was drawn.
			sprite.drawString(backBufferGraphics, label, 10, y, Graphics.VCENTER);
			sprite.drawString(graphics, label, 10, y, Graphics.VCENTER);

			final int valueX = 230;

			if (resultCounts[itemIndex] >= 0)
			{
				writeDecimal(resultCounts[itemIndex], resultCountText, 0);
				trimLeadingZeros(resultCountText, 0, 2);

				// Place the count right after the label
				int offset = fonts[0].textWidth(label, 0, label.length - 1);
				sprite.drawString(backBufferGraphics, resultCountText, 10 + offset, y, Graphics.VCENTER);
				sprite.drawString(graphics, resultCountText, 10 + offset, y, Graphics.VCENTER);
			}
			if ((resultLabelIds[itemIndex] == 1796) && earnedCup > previousCup)
			{
				int frame = 39;

				switch (earnedCup)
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

				cupSprite.drawFrame(backBufferGraphics, frame, 128, y - 2);
				cupSprite.drawFrame(graphics, frame, 128, y - 2);
			}

			if ((resultRowFlags[itemIndex] & 2) != 0)
				sprite.setPalette(1);

			if ((resultRowFlags[itemIndex] & 1) != 0)
			{
				// Values with flag bit 1 are divided by 16 before formatting. 320 becomes 20.
				formatTime(resultValues[itemIndex] / 16, resultTimeText);
				sprite.drawString(backBufferGraphics, resultTimeText, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
				sprite.drawString(graphics, resultTimeText, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
			}
			else if(resultLabelIds[itemIndex] != 1797)
			{
				writeDecimal(resultValues[itemIndex], resultValueText, 0);
				trimLeadingZeros(resultValueText, 0);

				sprite.drawString(backBufferGraphics, resultValueText, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
				sprite.drawString(graphics, resultValueText, valueX, y, Graphics.VCENTER | Graphics.RIGHT);
			}

			if(!resultSkip && resultLabelIds[itemIndex] != 1797)
			{
				createSprite(Actor.rowMarker, 0, 219, y, 0, 1, 1, true, false, -1, -1, 0);
			}
			return;
		}
		if(itemIndex > 0 && itemIndex < 9 && resultLabelIds[itemIndex - 1] == 1792)
			resultRowShift++;
	}

	private static void handleTableUnlock(int event)
	{
		if (event == 2)
		{
			updateAllSprites();

			if(hasKeyDown(393248))
				popState();

			// When the timer hits zero it is pushed to -1, so this branch runs only once.
			if (trophyFlashTimer == 0)
			{
				trophyFlashTimer--;

				if (trophyCount == 10)
				{
					createSprite(trophySprite, 0, 120, 120, 0, 3, 2, true, false, -1, -1, 0);
					return;
				}
			}
		}
		else if (event == 3)
		{
			if (needsRedraw)
			{
				paintStateBelow(1);
				resetClip();
			}
			else if (trophyFlashTimer > 0)
			{
				// Every 5 frames the newest credit frame flickers: on multiples of 10 the
				// backbuffer is restored, otherwise the frame is drawn. With the timer at 40 this
				// gives four cycles.
				if(trophyFlashTimer % 5 == 0)
				{
					if(trophyFlashTimer % 10 == 0)
					{
						graphics.setClip(0, 21, 240, 164);
						flushBackBuffer();
					}
					else
						trophySprite.drawFrame(graphics, trophyCount - 1, 120, 120);
				}

				// At the end the frame is committed to backBufferGraphics so it persists.
				if (--trophyFlashTimer == 0)
				{
					trophySprite.drawFrame(backBufferGraphics, trophyCount - 1, 120, 120);
				}
			}

			eraseAllSprites();
			refreshAllGroups();
		}
		else if (event == 0)
		{
			int freeRow = findFreeRow();
			// The count is the larger of the free row and worldIndex+1, and trophyCount is one
			// more than that.
			int count = freeRow > worldIndex + 1 ? freeRow : worldIndex + 1;

			trophyCount = count + 1;

			trophySprite = loadSpriteFlat(125);
			fillPanel(backBufferGraphics, 0, 21, 240, 164);
				
			Sprite font = fonts[0];
			byte[] text = getFrame(1620);
			font.setPalette(1);
			font.drawString(backBufferGraphics, text, 120, 21 + 8, Graphics.TOP | Graphics.HCENTER);

			trophySprite.drawFrame(backBufferGraphics, 0x10, 120, 120);

			// Earlier frames are drawn with an upper bound of 11. The newest frame, trophyCount-1,
			// is drawn by the flicker.
			for(int i = 0; i < trophyCount - 1 && i < 11; i++)
				trophySprite.drawFrame(backBufferGraphics, i, 120, 120);
			
			drawSoftKeyLabels(backBufferGraphics, -1, 1604);

			trophyFlashTimer = 40;
		}
		else if (event == 1)
		{
			trophySprite = null;
			overlayObject = null;
		}
    } 

	private static void handleFinale(int state, int event)
	{
		if (event == 2)
		{
			updateAllSprites();
			advanceFinale();

			if (consumeKey(0x3b))
			{
				freezeSprite(sequenceEntry);
				animStep++;
			}
			else if (consumeKey(0x3c))
			{
                popState();
			}
		}
		else if (event == 3)
		{
			if (shakeActive) {
				shiftGraphics();
			}

			paintStateBelow(msgTextId == -1 ? 1 : 2);
			resetClip();
			refreshAllGroups();

            // The lives row is drawn only for states whose flag has the top bit set.
            if ((stateStack[state] & 0x80000000) != 0)
                {
                    drawSoftKeyLabels(graphics, -1, 1604);
                }

		}
		else if (event == 0)
		{
			animStep = 0;
			shakeActive = true;
			countdown = 15;

			setSpriteAll(shooter, shooterFrame, 2, true, -1, -1, 0);
            setSpriteAll(helper, helperMood, 2, true, -1, -1, 0);
			setSpriteAll(gauge, 0, 2, true, -1, -1, 0);
			
			sequenceSprite = loadSpriteFlat(126);
        }
	}

    // advances a scripted sequence one step per call, pausing while the countdown runs
    private static void advanceFinale() {
        if (shakeActive) {
            // The vibration fires once, on the tick the countdown passes 15, before the decrement
            // below.
            if (countdown == 15 || countdown == 15) {
                vibrate();
            }
            // The countdown is tested before it is decremented, so starting from 14 the step
            // pauses for 15 calls before shakeActive clears.
            if (countdown-- > 0) {
                return;
            }
            shakeActive = false;
        } else {
            switch (animStep) {
                case 1:
                    if (secondAvatar) {
                        msgSpriteId = 136;
                        msgSpritePalette = paletteChoiceA;
                    } else {
                        msgSpriteId = 137;
                        msgSpritePalette = paletteChoiceB;
                    }
                    msgTextId = 1625;
                    msgSpriteFrame = 0;
                    changeState(20);
                    break;
                case 2:
                    // Returns without advancing animStep, so the next step runs only once the
                    // countdown ends.
                    countdown = 14;
                    shakeActive = true;
                    return;
                case 3:
                    // Frames 4 and 7 and later fall to default, which returns without advancing,
                    // so the sequence stays there until animStep is changed elsewhere.
                    sequenceEntry = createSprite(sequenceSprite, 0, 120, 130, 0, 3, 1, true, false, 2, 2, 59);
                    break;
                case 6:
                    hideSprite(sequenceEntry);
                    sequenceEntry = createSprite(sequenceSprite, 0, 120, 130, 1, 3, 1, true, false, 3, 2, 60);
                    break;
                case 5:
                    // Advances here and returns, so after case 5 the sequence moves on to the next
                    // frame with no separate increment.
                    animStep++;
                    if (secondAvatar) {
                        msgSpriteId = 137;
                        msgSpritePalette = paletteChoiceB;
                    } else {
                        msgSpriteId = 136;
                        msgSpritePalette = paletteChoiceA;
                    }
                    msgTextId = 1626;
                    msgSpriteFrame = 0;
                    changeState(20);
                    return;
                default:
                    return;
            }
        }
        animStep++;
    }

    // mode 0 loads the item table from its resource; the other modes are handled elsewhere
    private static void handleCharacterBrowser(int event) {
        int idx;
        if (event == 2) {
            updateItemBrowser();
            return;
        }
        if (event == 3) {
            drawItemBrowser();
            return;
        }
        switch (event) {
        case 0:
            try {
                DataInputStream dataInputStream;
                // The first int of resource 121 is the item count; each record after it is 10
                // bytes, laid out differently depending on isBit64Set.
                browserCount = (dataInputStream = openResource(121)).readInt();
                browserCapacity = 30;
                browserBackState = 16;
                browserSingleTitle = true;
                initItemArrays();
                // Entry 0 of ids is set after initItemArrays so it overrides whatever that method
                // stores.
                browserTitleIds[0] = 2107;
                for (idx = 0; idx < browserCount; ++idx) {
                    if (isBit64Set(idx)) {
                        dataInputStream.skip(2L);
                        browserNameIds[idx] = dataInputStream.readShort();
                        browserDescIds[idx] = dataInputStream.readShort();
                        browserSpriteIds[idx] = dataInputStream.readShort();
                        browserFrames[idx] = dataInputStream.readByte();
                        browserPalettes[idx] = dataInputStream.readByte();
                        dataInputStream.skip(1L);
                    } else {
                        dataInputStream.skip(6L);
                        browserNameIds[idx] = 3102;
                        browserDescIds[idx] = 3103;
                        browserSpriteIds[idx] = dataInputStream.readShort();
                        browserFrames[idx] = dataInputStream.readByte();
                        dataInputStream.skip(1L);
                        browserPalettes[idx] = dataInputStream.readByte();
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
        // keysPressed keeps every press since the last reset, while keysHeld is also cleared by
        // keysReleased and so tracks keys still held.
        keysPressed |= mask;
        keysHeld |= mask;
    }

    public final void keyReleased(int key) {
        int mask = keyToMask(key);
        keysReleased |= mask;
        keysHeld &= ~mask;
    }

    private static boolean hasKeyHeld(int mask) {
        return (prevKeysHeld & mask) != 0;
    }

    private static boolean anyKeyDown() {
        return (prevKeysPressed) != 0;
    }

    private static boolean hasKeyDown(int mask) {
        return (prevKeysPressed & mask) != 0;
    }

    private static void resetKeys() {
        prevKeysPressed = 0;
        prevKeysHeld = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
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
        boolean out = releasePending;
        releasePending = false;
        return out;
    }

    private static boolean consumePressed() {
        boolean out = tapPending;
        tapPending = false;
        return out;
    }

    private static boolean consumeDragged() {
        boolean out = dragPending;
        dragPending = false;
        return out;
    }

    public final void pointerPressed(int x, int y) {
        dragX = x;
        dragY = y;
        dragPending = true;
        releasePending = false;
    }

    public final void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        releasePending = true;
        releaseTime = System.currentTimeMillis();
        // The release point is copied into tapX and tapY, which isPressInBox and
        // isPressedInBox test, so a tap counts where the finger lifts.
        tapX = x;
        tapY = y;
        tapPending = true;
        dragPending = false;
        pressTime = System.currentTimeMillis();
    }

    public final void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        dragPending = true;
        releasePending = false;
    }

    private static boolean isDraggedInBox(int x, int y, int w, int h) {
        if ((dragX >= x) && (dragX <= x + w) && (dragY >= y) && (dragY <= y + h)) {
            System.out.println("isPointerDraggedInBox x = " + x + " y = " + y + " width = " + w + " height = " + h);
            dragPending = false;
            return true;
        }
        return false;
    }

    private static boolean isPressedInBox(int x, int y, int w, int h) {
        // Only reports a hit while a release is pending, and consumes it so one tap triggers at
        // most one box.
        if ((tapPending) && (tapX >= x) && (tapX <= x + w) && (tapY >= y) && (tapY <= y + h)) {
            tapPending = false;
            System.out.println("isPointerPressedInBox x = " + x + " y = " + y + " width = " + w + " height = " + h);
            return true;
        }
        return false;
    }

    private static boolean isReleasedInBox(int x, int y, int w, int h) {
        if ((releaseX >= x) && (releaseX <= x + w) && (releaseY >= y) && (releaseY <= y + h)) {
            releasePending = false;
            System.out.println("isPointerReleasededInBox x = " + x + " y = " + y + " width = " + w + " height = " + h);
            return true;
        }
        return false;
    }

    private static boolean isPressInBox(int x, int y, int width, int height) {
        return (tapX >= x) && (tapX <= x + width) && (tapY >= y) && (tapY <= y + height);
    }

    // maps taps on the two soft-key areas to soft-key presses
    private static void handleSoftKeys() {
        // The two soft-key strips sit at y 250 to 260, the left one from x 0 to 60 and the right
        // one from x 180 to 240.
        if (isPressInBox(0, 250, 60, 10)) {
            keysPressed |= 131072;
            keysHeld |= 131072;
            // Clears the pending pointer flags so the same tap is not handled again as a box
            // press.
            consumePressed();
            consumeDragged();
        } else if (isPressInBox(180, 250, 60, 10)) {
            keysPressed |= 65536;
            keysHeld |= 65536;
            consumePressed();
            consumeDragged();
        }
    }

    // ==== resource loading =========================
    // Resources are looked up through a class of the game, which finds them whatever class loader
    // the host runs the game in.
    private static DataInputStream openResource(String path) {
        return new DataInputStream(GameCanvas.class.getResourceAsStream("/" + path));
    }

    private static void loadBlockTable() {
        try {
            DataInputStream in;
            int count = (in = openResource("info.bar")).readUnsignedByte();

            // One slot per data file; groups stay null until loadGroup reads them.
            resourceCache = new byte[count][][];
            resourceFiles = new byte[in.readInt()];
            resourceEntries = new int[resourceFiles.length];

            // each entry packs its data file number in the top byte and its position in the low 24 bits
            for (int i = 0; i < resourceFiles.length; ++i) {
                int encoded = in.readInt();

                // The top byte is masked with 127 so the group number stays non-negative when
                // stored in a byte; the low 24 bits give the entry index within that group, e.g.
                // 0x03000005 is group 3, entry 5.
                resourceFiles[i] = (byte) (encoded >> 24 & 127);
                resourceEntries[i] = encoded & 16777215;
            }

            in.close();
        } catch (Exception ex) {
        }
    }

    private static DataInputStream openDataFile(int group) {
        // Pads the group number to three digits, e.g. 7 becomes "007" and the file is data007.bar;
        // numbers above 999 keep only their last three digits.
        String tag = "00" + group;
        String sub = tag.substring(tag.length() - 3, tag.length());

        return openResource("data" + sub + ".bar");
    }

    private static DataInputStream openFrameStream(int index) {
        return new DataInputStream(new ByteArrayInputStream(getBlockBytes(index)));
    }

    public static byte[] getBlockBytes(int block) {
        int group = resourceFiles[block];
        int pos = resourceEntries[block];

        byte[] out = null;
        // A group already held in resourceCache is served from memory; otherwise the entry is read
        // straight from its data file without caching it.
        if (resourceCache[group] == null) {
            DataInputStream stream = openDataFile(group);
            try {
                stream.readInt();
                // Each entry is prefixed by its 4-byte length, so skipping that many bytes per
                // preceding entry lands on the length of entry pos; the leading readInt discards
                // the entry count.
                for (; --pos >= 0; ) stream.skipBytes(stream.readInt());
                out = new byte[stream.readInt()];
                stream.readFully(out);
                stream.close();
            } catch (Exception ex) {
            }
        } else {
            out = resourceCache[group][pos];
        }

        return out;
    }

    private static InputStream openBlockStream(int entry) {
        int size = 0;
        int index = resourceFiles[entry];
        int pos = resourceEntries[entry];
        InputStream inputStream;
        if (resourceCache[index] == null) {
            String str;
            String group =
                    (str = "00" + index).substring(str.length() - 3, str.length());

            inputStream =
                    GameCanvas.class
                            .getResourceAsStream("/data"
                                    + group
                                    + ".bar");

            try {
                // skips the file header and every preceding entry, then reads this entry's length
                long skipCount = 4L;
                while (true) {
                    // A stream may skip less than asked, so the skip is repeated until it is done.
                    while (skipCount > 0) skipCount -= inputStream.skip(skipCount);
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
            inputStream = new ByteArrayInputStream(resourceCache[index][pos]);
            size = resourceCache[index][pos].length;
        }

        // Callers read the entry length from streamLength after this call, since only the stream is
        // returned.
        streamLength = size;
        return inputStream;
    }

    private static void loadGroup(int group) {
        if (resourceCache[group] == null) {
            DataInputStream in = openDataFile(group);
            try {
                resourceCache[group] = new byte[in.readInt()][];
                for (int idx = 0; idx < resourceCache[group].length; idx++) {
                    resourceCache[group][idx] = new byte[in.readInt()];
                    in.readFully(resourceCache[group][idx]);
                }
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void loadGroupFrames(int idx) {
        textCache = null;
        loadGroup(idx);
        int first;
        // Finds the first global block index whose group is idx, so frame slot i of this group
        // maps to block first + i; this relies on a group's entries being listed consecutively.
        for (first = 0; first < resourceFiles.length && resourceFiles[first] != idx; first++) {
        }

        textCache = new byte[resourceCache[idx].length][][];

        for (int i = 0; i < resourceCache[idx].length; ++i) {
            loadFrame(i, first);
        }

        // The raw group bytes are dropped once decoded into textCache, so later getBlockBytes
        // calls for this group read from the file again.
        unloadGroup(idx);
    }

    private static void unloadGroup(int idx) {
        resourceCache[idx] = null;
    }

    private static byte[] getFrame(int frameId) {
        // The high bits of a frame id choose the slot and the low 8 bits the frame within it, e.g.
        // 0x0203 is slot 2, frame 3.
        return textCache[frameId >> 8][frameId & 0xFF];
    }

    private static byte[][] loadFrame(int slot, int first) {
        if (textCache[slot] == null) {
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

                textCache[slot] = frames;
                in.close();
            } catch (Exception ex) {
            }
        }

        return textCache[slot];
    }

    static {
        // These arrays are local to the initializer, so they are discarded once it finishes.
        String[] gameCodes = {"BBRK", "LMNS", "PHBJ"};
        short[] gameIconIds = {128, 129, 130};
        short[] gameTextIds = {1285, 1286, 1287};
        String[] igpCategories = {"BS", "WH", "ARCADE", "OPERATOR"};
        // Arrays are allocated here rather than at their declarations, but they have the same
        // sizes from class load onward: 25 achievement flags, and 4 entries each for mines,
        // rockets and bombs.
        levelTitleText = new byte[25];
        introMsgTextIds = new int[4];
        introMsgSpriteIds = new int[4];
        introMsgFrames = new int[4];
        introMsgPalettes = new byte[4];
        introMsgLayouts = new byte[4];
        introMsgFormats = new byte[4];
        winMsgTextIds = new short[4];
        winMsgSpriteIds = new short[4];
        winMsgFrames = new byte[4];
        winMsgPalettes = new byte[4];
        winMsgVariants = new byte[4];
        loseMsgTextIds = new short[4];
        loseMsgSpriteIds = new short[4];
        loseMsgFrames = new byte[4];
        loseMsgPalettes = new byte[4];
        loseMsgVariants = new byte[4];
        noticeClosed = true;
        bottomDelta = 0;
        // A nonzero starting value, unlike the other portal fields, which start at zero or false.
        boardCursor = 11;
        cameraX3 = 0;
        cupSprite = null;
        // Eleven rank entries for scores, times, levels and names. The letter, digit and initial
        // buffers have their own smaller fixed sizes.
        resultLabelIds = new short[11];
        resultCounts = new int[11];
        resultValues = new int[11];
        resultRowFlags = new byte[11];
        resultTimeText = new byte[5];
        resultValueText = new byte[8];
        resultCountText = new byte[3];
        // -1 marks that no touch has happened yet. Valid coordinates are 0 or more, so readers can
        // tell an unset point from a real one.
        tapX = -1;
        tapY = -1;
        releaseX = -1;
        releaseY = -1;
        dragX = -1;
        dragY = -1;
        tapPending = false;
        dragPending = false;
        releasePending = false;
        // -1 marks no press or release time recorded. Timing code should check for it before
        // subtracting it from the clock.
        pressTime = -1L;
        releaseTime = -1L;
    }
}
