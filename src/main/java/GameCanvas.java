import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    public static boolean running = false;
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
    public static boolean repaintFlag = true;
    public static int frameCount;
    public static int frameTime;
    /**
     * Kept as a long because millisecond clock values do not fit in an int. Differences taken from
     * it can be narrowed into frameTime.
     */
    public static long lastFrameTime;
    public static int keyPressedMask;
    public static int keyReleasedMask;
    /**
     * Allocated elsewhere. Until then it is null, so any lookup before setup throws.
     */
    public static int[] keyStates;
    public static int[] keyTimes;
    public static int lastKey;
    public static int keyHoldTime;
    /**
     * Not allocated here. It stays null until resource loading assigns it, and each of its three
     * levels may have a different length.
     */
    public static byte[][][] frameData;
    public static byte[][][] animData;
    /**
     * Paired with resourceOffsets. Both are null until loading fills them, and any offset taken
     * from the table must stay below this buffer's length.
     */
    public static byte[] resourceBuffer;
    public static int[] resourceOffsets;
    /**
     * Three slots, all null after construction. Each needs a loaded Sprite before the font that
     * uses that slot is drawn.
     */
    public static Sprite[] fontSprites = new Sprite[3];
    public static int gameState;
    public static int nextGameState;
    public static int previousGameState;
    public static int stateTimer;
    public static int subState;
    public static boolean stateChanged;
    /**
     * A byte holds -128 to 127. Anything used as an array index must stay non-negative.
     */
    public static byte languageIndex;
    public static byte[] recordData;
    public static byte[] settingsData;
    public static int loadingStep;
    public static Sprite loadingSprite;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int menuSelection;
    public static boolean menuActive;
    public static int menuItemCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuLineHeight;
    public static int menuAnimTimer;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int soundVolume;
    public static int currentMusic;
    public static int nextMusic;
    public static Sprite interfaceSprite;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static boolean softKeysVisible;
    public static boolean paused;
    public static boolean hideNotified;
    public static int textPage;
    public static int textPageCount;
    public static int textScroll;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static Sprite textSprite;
    public static int textId;
    public static String currentText;
    /**
     * A value of 0 means no message is pending. Timed messages count down toward it.
     */
    public static int messageTimer = 0;
    /**
     * Starts as an empty string rather than null, so length checks and drawing work before any
     * message is set.
     */
    public static String messageText = "";
    public static int[] textLineOffsets;
    public static byte[] textData;
    public static boolean textWrapped;
    public static int textLineCount;
    /**
     * Fixed scratch space of 2048 bytes. Text assembled into it must fit, or writing past index
     * 2047 throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] stringBuffer = new byte[2048];
    /**
     * Room for 20 break positions, so wrapping is limited to at most 20 recorded breaks per text
     * block.
     */
    public static int[] lineBreaks = new int[20];
    public static int objectCount;
    public static int activeObjectCount;
    /**
     * Fixed pool of 60 slots, so objectCount and activeObjectCount must never exceed 60. Unused
     * slots stay null.
     */
    public static GameObject[] objects = new GameObject[60];
    /**
     * Four ints per viewport rectangle, filled in by layout code.
     */
    public static int[] viewport = new int[4];
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static Sprite tileSprite;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapColumns;
    public static int mapRows;
    /**
     * Five zone slots. zoneLinks below is 5 by 5, one row and one column per zone, so zoneCount
     * must stay at 5 or less.
     */
    public static WorldZone[] zones = new WorldZone[5];
    /**
     * Entry [a][b] pairs zone a with zone b. It is a byte table, so each entry can hold only -128
     * to 127.
     */
    public static byte[][] zoneLinks = new byte[5][5];
    public static int zoneCount;
    /**
     * The particle arrays from here to particleColor are parallel, 50 entries each. Index i
     * describes the same particle in every array, so particleCount and particleLimit must not
     * exceed 50.
     */
    public static int[] particleX = new int[50];
    public static int[] particleY = new int[50];
    public static int[] particleSpeedX = new int[50];
    public static int[] particleSpeedY = new int[50];
    public static int[] particleLife = new int[50];
    public static int[] particleType = new int[50];
    public static int[] particleColor = new int[50];
    public static int particleCount;
    public static int particleSpawnX;
    public static int particleSpawnY;
    public static int particleTimer;
    public static int particleLimit;
    public static short[] mapData;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerDirection;
    public static int playerState;
    public static int playerFrame;
    public static int playerTimer;
    public static int playerLives;
    public static int playerEnergy;
    public static int playerScore;
    public static int playerBonus;
    public static int playerCombo;
    public static int playerLevel;
    public static int playerInvincibleTimer;
    public static Sprite playerSprite;
    public static int playerAnim;
    public static GameObject player;
    public static GameObject playerShadow;
    public static GameObject playerEffect;
    public static int targetX;
    public static int targetY;
    public static int aimAngle;
    public static int aimPower;
    public static int aimTimer;
    /**
     * The 21 trajectory points are stored as bytes, so each coordinate must fit in -128 to 127 and
     * is likely an offset rather than an absolute screen position. trajectoryLength must not
     * exceed 21.
     */
    public static byte[] trajectoryX = new byte[21];
    public static byte[] trajectoryY = new byte[21];
    public static int trajectoryLength;
    public static int shotX;
    public static int shotY;
    public static int shotTimer;
    public static short[] shotPathX;
    public static short[] shotPathY;
    public static boolean shotActive;
    public static int enemyCount;
    public static int enemyTimer;
    public static Sprite enemySprite;
    public static int enemySpawnTimer;
    public static boolean enemiesActive;
    public static int enemyWave;
    public static int enemyKilled;
    /**
     * Ten enemy slots, so enemyCount must stay at 10 or less.
     */
    public static GameObject[] enemies = new GameObject[10];
    public static Sprite bonusSprite;
    public static GameObject bonus;
    public static int bonusTimer;
    public static int bonusType;
    public static boolean bonusVisible;
    public static int itemTimer;
    public static int itemType;
    public static Sprite itemSprite;
    public static GameObject item;
    public static int bossHealth;
    public static int bossTimer;
    public static boolean bossActive;
    public static int bossState;
    public static int bossPhase;
    public static Sprite bossSprite;
    public static GameObject boss;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static Sprite effectSprite;
    public static GameObject effect;
    public static int hudScore;
    public static int hudTimer;
    public static int hudBlink;
    /**
     * Evaluated once, at class initialization, in declaration order. scale() therefore runs before
     * any field declared below this line has its initializer applied, and before the static block.
     */
    public static final int SCALE_LARGE = scale(6000);
    /**
     * spriteFlags is parallel to loadedSprites, with 100 slots each. spriteIndices has 170
     * entries, so it holds a different count from the sprite table.
     */
    public static Sprite[] loadedSprites = new Sprite[100];
    public static int[] spriteFlags = new int[100];
    public static short[] spriteIndices = new short[170];
    public static int spriteCount;
    public static int loadProgress;
    public static int loadTotal;
    public static int loadTimer;
    public static int loadStage;
    public static long loadStartTime = 0L;
    /**
     * Each layer array is indexed [layer][tile] with 2 layers and 15 tiles. layerTileCounts is a
     * byte per layer and must stay within 0 to 15.
     */
    public static short[][] layerTileX = new short[2][15];
    public static short[][] layerTileY = new short[2][15];
    public static short[][] layerTileFrame = new short[2][15];
    public static boolean[][] layerTileVisible = new boolean[2][15];
    public static short[][] layerTileWidth = new short[2][15];
    public static short[][] layerTileHeight = new short[2][15];
    public static byte[][] layerTileType = new byte[2][15];
    /**
     * Only the outer two levels are allocated. Every inner path array starts null until it is
     * assigned.
     */
    public static short[][][] layerTilePathX = new short[2][15][];
    public static short[][][] layerTilePathY = new short[2][15][];
    /**
     * The per-layer arrays from here to layerFlags are parallel, two entries each, and indexed by
     * the same layer number as the tile tables above.
     */
    public static Image[] layerImages = new Image[2];
    public static int[] layerColors = new int[2];
    public static byte[] layerModes = new byte[2];
    public static short[] layerOffsetX = new short[2];
    public static int[] layerScroll = new int[2];
    public static boolean[] layerEnabled = new boolean[2];
    public static short[] layerWidths = new short[2];
    public static short[] layerHeights = new short[2];
    public static byte[] layerTileCounts = new byte[2];
    public static byte[] layerSpeeds = new byte[2];
    public static byte[] layerFlags = new byte[2];
    /**
     * The side* arrays hold two entries, one per side, and are indexed by side number 0 or 1.
     */
    public static Sprite[] sideSprites = new Sprite[2];
    public static GameObject[] sideObjects = new GameObject[2];
    public static GameObject[] sideTargets = new GameObject[2];
    public static int[] sideX = new int[2];
    public static int[] sideY = new int[2];
    public static int[] sideScores = new int[2];
    public static byte[] sideStates = new byte[2];
    public static byte[] sideFrames = new byte[2];
    public static byte[] sideDirections = new byte[2];
    public static byte[] sideLives = new byte[2];
    public static int[] sideTimers = new int[2];
    public static int[] sideSpeedX = new int[2];
    public static int[] sideSpeedY = new int[2];
    public static short[] sideTargetX = new short[2];
    public static short[] sideTargetY = new short[2];
    public static byte[] sideActions = new byte[2];
    public static int[] sideComboCounts = new int[2];
    public static int[] sideBonusCounts = new int[2];
    public static int[] sideHits = new int[2];
    public static Sprite[] sideEffectSprites = new Sprite[2];
    public static byte[] sideEffectTypes = new byte[2];
    public static byte[] sideEffectFrames = new byte[2];
    /**
     * -1 means no side is selected. Using it as an index into the two-entry side arrays throws, so
     * check for it first.
     */
    public static int selectedSide = -1;
    public static boolean versusMode;
    public static boolean[] sideReady = new boolean[2];
    public static int roundNumber;
    public static int roundTimer;
    public static int roundState;
    public static int roundWinner;
    public static int roundCount;
    public static int roundScoreLimit;
    /**
     * Holds four results, so at most four rounds are recorded.
     */
    public static int[] roundResults = new int[4];
    public static int decorCount;
    /**
     * The decor* arrays are parallel, nine entries each, so decorCount must not exceed 9.
     */
    public static short[] decorIds = new short[9];
    public static Image[] decorImages = new Image[9];
    public static byte[] decorTypes = new byte[9];
    public static short[] decorX = new short[9];
    public static short[] decorY = new short[9];
    public static short[] decorWidth = new short[9];
    public static byte[] decorFrames = new byte[9];
    public static short[] decorHeight = new short[9];
    public static short[] decorSpeedX = new short[9];
    public static short[] decorSpeedY = new short[9];
    public static byte[] decorStates = new byte[9];
    public static short[] decorStartX = new short[9];
    public static short[] decorStartY = new short[9];
    public static short[] decorEndX = new short[9];
    public static byte[] decorLoops = new byte[9];
    public static short[] decorEndY = new short[9];
    public static short[] decorTimers = new short[9];
    public static short[] decorDelays = new short[9];
    public static short[] decorDurations = new short[9];
    public static short[] decorClipX = new short[9];
    public static short[] decorClipY = new short[9];
    public static short[] decorClipWidth = new short[9];
    public static short[] decorClipHeight = new short[9];
    public static byte[] decorLayers = new byte[9];
    public static byte[] decorTransforms = new byte[9];
    public static short[] decorAnchorX = new short[9];
    public static short[] decorAnchorY = new short[9];
    public static short[] decorColors = new short[9];
    public static boolean[] decorVisible = new boolean[9];
    public static boolean[] decorFlipped = new boolean[9];
    public static boolean[] decorLooping = new boolean[9];
    public static boolean[] decorFinished = new boolean[9];
    public static int[] decorFrameTimes = new int[9];
    public static boolean decorsLoaded;
    public static boolean decorsPaused;
    /**
     * Eight entries, so cheatIndex must stay below 8 while a sequence is being matched.
     */
    public static byte[] cheatSequence = new byte[8];
    public static byte[] unlockedLevels = new byte[5];
    public static byte[] difficultySettings = new byte[2];
    public static byte[] controlSettings = new byte[2];
    public static int cheatIndex;
    public static byte[] levelStars = new byte[8];
    public static int highScore;
    public static int totalScore;
    public static Graphics screenGraphics;
    public static boolean fullRedraw;
    public static short[] paletteData;
    /**
     * True only until the first frame is handled. Code that must run on the very first frame
     * should check and then clear it.
     */
    public static boolean firstFrame = true;
    /**
     * Six entries, so at most six digits can be shown at once.
     */
    public static byte[] hudDigits = new byte[6];
    public static int hudX;
    public static int hudY;
    /**
     * starX and starY are parallel, 30 entries each, so starCount must not exceed 30.
     */
    public static short[] starX = new short[30];
    public static short[] starY = new short[30];
    public static int starCount;
    public static int starSpeed;
    public static int starTimer;
    public static int starColor;
    public static short[] bubbleData;
    public static int bubbleCount;
    public static int bubbleX;
    public static int bubbleY;
    public static int bubbleSpeed;
    public static int bubbleTimer;
    public static int bubbleColor;
    public static int bubbleRadius;
    public static int bubbleState;
    public static int bubbleFrame;
    public static int bubbleTarget;
    public static byte gridColumns;
    public static byte gridRows;
    public static byte gridCursorX;
    public static byte gridCursorY;
    public static long gridTime;
    public static byte gridState;
    public static short gridCell;
    /**
     * Eleven lap slots as longs to hold clock values. lapIndex must stay below 11.
     */
    public static long[] lapTimes = new long[11];
    public static int lapIndex;
    /**
     * 256 entries, so any index formed from an unsigned byte value from 0 to 255 fits. cellFlags
     * is parallel to it.
     */
    public static byte[] cellColors = new byte[256];
    public static byte[] cellFlags = new byte[256];
    public static short[] pathStartX = new short[11];
    public static short[] pathStartY = new short[11];
    /**
     * Indexed [path][point], with 11 paths of 15 points each. pathCount must stay at 11 or less.
     */
    public static short[][] pathPointX = new short[11][15];
    public static short[][] pathPointY = new short[11][15];
    public static short[][] pathPointTime = new short[11][15];
    public static int pathCount;
    public static int pathIndex;
    public static byte[] comboCounts = new byte[20];
    public static int comboTimer;
    public static int comboLevel;
    public static int comboMultiplier;
    public static int[] scoreTable = new int[10];
    public static int scoreX;
    public static int scoreY;
    public static int scoreTimer;
    public static int scoreDisplay;
    public static int scoreTarget;
    public static int scoreStep;
    public static int scoreBonus;
    public static int scorePenalty;
    public static byte bonusLevel;
    public static byte bonusState;
    public static int launcherX;
    public static int launcherY;
    public static int launcherAngle;
    public static int launcherSpeed;
    public static int launcherTimer;
    public static int launcherState;
    public static int launcherFrame;
    public static int launcherPower;
    public static int launcherTarget;
    public static int launcherDelay;
    public static int launcherCount;
    public static int launcherMin;
    public static int launcherMax;
    public static int launcherStep;
    public static short[] launcherData;
    public static Image backgroundImage;
    public static int[] backgroundPixels;
    public static boolean backgroundLoaded;
    public static Image[] iconImages = new Image[18];
    public static Sprite cursorSprite;
    public static GameObject cursor;
    public static GameObject cursorTarget;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int cursorTimer;
    public static int cursorState;
    public static int selectionX;
    public static int selectionY;
    public static int selectionWidth;
    public static int selectionHeight;
    public static World world;
    public static int worldIndex;
    public static int worldCount;
    public static boolean worldLoaded;
    public static int worldState;
    public static Sprite heroSprite;
    public static GameObject hero;
    public static int heroX;
    public static int heroY;
    public static int heroSpeedX;
    public static int heroSpeedY;
    public static int heroFrame;
    public static int heroState;
    public static int heroTimer;
    public static int heroDirection;
    public static int heroAction;
    public static int heroHealth;
    public static int heroPower;
    public static int heroAnim;
    public static int heroTargetX;
    public static int heroTargetY;
    public static int heroJumpTimer;
    public static int heroFallSpeed;
    public static int heroHitTimer;
    public static int heroDeathTimer;
    public static boolean heroVisible;
    public static int trailCount;
    public static int trailIndex;
    public static int trailTimer;
    public static int trailLength;
    public static int trailColor;
    public static int trailWidth;
    public static int[] trailX = new int[16];
    public static int[] trailY = new int[16];
    public static int[] chainLengths = new int[3];
    /**
     * The chain arrays are indexed [chain][ball], with 3 chains of 12 entries each.
     */
    public static byte[][] chainColors = new byte[3][12];
    public static short[][] chainX = new short[3][12];
    public static short[][] chainY = new short[3][12];
    public static byte[][] chainStates = new byte[3][12];
    public static byte[][] chainFrames = new byte[3][12];
    public static byte[][] chainTypes = new byte[3][12];
    public static int[] chainSpeeds = new int[3];
    public static int[] chainTimers = new int[3];
    public static int chainCount;
    public static int chainIndex;
    public static int chainTimer;
    public static int chainState;
    public static int[] chainStartX = new int[3];
    public static int[] chainStartY = new int[3];
    public static int[] chainTargets = new int[3];
    public static int rowCount;
    public static int rowIndex;
    public static int[] rowLengths = new int[7];
    /**
     * The row arrays are indexed [row][cell], with 7 rows of 20 cells. rowCount must stay at 7 or
     * less.
     */
    public static byte[][] rowColors = new byte[7][20];
    public static byte[][] rowStates = new byte[7][20];
    public static byte[][] rowTypes = new byte[7][20];
    public static short[][] rowOffsets = new short[7][20];
    public static int rowTimer;
    public static int rowSpeed;
    public static int rowScroll;
    public static int rowTarget;
    public static int rowShift;
    public static int rowDrop;
    public static int rowLimit;
    public static boolean rowsFull;
    public static boolean rowsMoving;
    public static boolean rowsCleared;
    public static GameObject[] rowObjects = new GameObject[3];
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialPage;
    public static byte[] levelLayout;
    public static byte[] levelColors;
    public static byte[] levelTypes;
    public static byte[] levelBonuses;
    public static byte[] levelObjects;
    public static byte[] levelParams;
    public static int[] levelScores;
    public static byte[] levelTargets;
    public static byte[] levelTimes;
    public static byte[] levelMoves;
    public static byte[] levelGoals;
    public static byte[] levelWeights;
    public static byte[] levelFlagsData;
    public static byte[][] levelMaps;
    public static byte[][] levelWaves;
    public static byte[][] levelPatterns;
    public static int levelIndex;
    public static int levelCount;
    public static int levelTimer;
    public static int levelGoal;
    public static int levelProgress;
    public static int levelResult;
    public static int[] levelRecords;
    public static GameObject[] levelObjectList;
    public static int levelObjectCount;
    public static int levelWidth;
    public static int levelHeight;
    public static short[] levelHeader;
    public static byte[] levelNames;
    public static boolean levelLoaded;
    public static int popX;
    public static int popY;
    public static int popTimer;
    public static int popCount;
    public static int popScore;
    public static boolean popActive;
    public static int explosionX;
    public static int explosionY;
    public static Sprite explosionSprite;
    public static Sprite popSprite;
    public static GameObject explosion;
    /**
     * Computed once at class initialization, like SCALE_LARGE. It is set after every field
     * declared above it.
     */
    public static final int SCALE_SMALL = scale(500);
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakeStrength;
    public static boolean shaking;
    public static boolean flashing;
    public static boolean fading;
    public static int[] fallerX = new int[6];
    public static int[] fallerY = new int[6];
    public static int[] fallerSpeed = new int[6];
    public static byte[] fallerTypes = new byte[6];
    public static int[] floaterX = new int[6];
    public static int[] floaterY = new int[6];
    public static int[] floaterSpeed = new int[6];
    public static byte[] floaterTypes = new byte[6];
    public static int[] sparkX = new int[6];
    public static int[] sparkY = new int[6];
    public static int[] sparkTimer = new int[6];
    public static byte[] sparkTypes = new byte[6];
    public static short[] sparkData;
    public static int sparkCount;
    public static int fallerCount;
    public static int floaterCount;
    public static int fadeLevel;
    public static int fadeSpeed;
    public static Sprite powerSprite;
    public static int powerType;
    public static boolean powerActive;
    public static boolean powerReady;
    public static boolean powerUsed;
    public static GameObject powerObject;
    public static GameObject[] petObjects = new GameObject[4];
    public static GameObject[] petTargets = new GameObject[4];
    public static int[] petX = new int[4];
    public static int[] petY = new int[4];
    public static byte[] petStates = new byte[4];
    public static byte[] petFrames = new byte[4];
    public static int[] petTimers = new int[4];
    public static boolean[] petActive = new boolean[4];
    public static byte[] petTypes = new byte[4];
    public static byte[] matchCounts = new byte[16];
    /**
     * Indexed [group][member], with 16 groups of 12 members. matchCounts has one byte per group.
     */
    public static byte[][] matchX = new byte[16][12];
    public static byte[][] matchY = new byte[16][12];
    public static byte[] matchQueue = new byte[48];
    public static int matchCount;
    public static int matchIndex;
    public static int matchTimer;
    public static int matchColor;
    public static int matchSize;
    public static int matchState;
    public static int dropCount;
    public static int dropTimer;
    public static int dropSpeed;
    public static int dropOffset;
    public static int[] columnHeights = new int[7];
    public static int[] columnOffsets = new int[7];
    public static int columnCount;
    public static int columnIndex;
    public static int columnTimer;
    /**
     * The popup* arrays are parallel, 20 entries each. popupCount and popupLimit must not exceed
     * 20.
     */
    public static byte[] popupTypes = new byte[20];
    public static short[] popupX = new short[20];
    public static short[] popupY = new short[20];
    public static byte[] popupTimers = new byte[20];
    public static int popupCount;
    public static int popupIndex;
    public static int popupSpeed;
    public static int popupLimit;
    public static boolean popupsVisible;
    public static short[] hitboxX;
    public static short[] hitboxY;
    public static short[] hitboxWidth;
    public static short[] hitboxHeight;
    public static byte[] hitboxTypes;
    public static byte[] hitboxFlags;
    public static Sprite hitSprite;
    public static int hitCount;
    /**
     * A one-byte sequence used where a separator is written into byte text.
     */
    public static byte[] separatorChars = {47};
    /**
     * Two bytes of scratch space for number text. It starts zeroed and is overwritten before use.
     */
    public static byte[] numberChars = {0, 0};
    public static boolean textDirty;
    public static int textLength;
    public static byte[] textBytes;
    public static short[] textOffsets;
    public static short textCursor;
    public static Sprite dialogSprite;
    public static boolean dialogVisible;
    public static boolean dialogClosing = false;
    public static GameObject dialogObject;
    public static GameObject dialogIcon;
    public static Sprite titleSprite;
    public static int titleX;
    public static int titleY;
    public static int titleTimer;
    public static Sprite logoSprite;
    public static Sprite splashSprite;
    public static Sprite menuSprite;
    public static boolean logoShown;
    public static boolean splashShown;
    public static boolean menuShown;
    public static boolean creditsShown;
    public static Sprite creditsSprite;
    public static int creditsScroll;
    public static int creditsTimer;
    /**
     * The igp arrays are parallel, with 3 entries each, one per listed game.
     */
    public static byte[][] igpGameData = new byte[3][6];
    public static int[] igpGameIds = new int[3];
    public static Sprite[] igpSprites = new Sprite[3];
    public static boolean[] igpAvailable = new boolean[3];
    /**
     * The three x positions pair with the three widths in igpItemWidth at the same index. Changing
     * the item count means changing both arrays and the other igp arrays.
     */
    public static int[] igpItemX = {50, 120, 190};
    public static byte[] igpItemWidth = {30, 46, 38};
    public static int igpSelection;
    public static Sprite igpSprite;
    public static int igpX;
    public static int igpY;
    public static int igpTimer;
    public static int igpState;
    public static int igpPage;
    public static int igpPageCount;
    public static byte igpArrowLeft;
    public static byte igpArrowRight;
    public static byte igpArrowUp;
    public static byte igpArrowDown;
    public static boolean igpEnabled;
    public static boolean igpVisible;
    public static boolean igpNewGames;
    public static boolean igpLinkAvailable;
    /**
     * Four touch areas, all zero until layout code sets them.
     */
    public static int[] touchAreaX = {0, 0, 0, 0};
    public static int[] touchAreaY = {0, 0, 0, 0};
    public static int touchX;
    public static int touchY;
    public static byte[] achievementFlags;
    public static int achievementCount;
    public static int achievementIndex;
    public static int[] mineX;
    public static int[] mineY;
    public static int[] mineTimers;
    public static byte[] mineStates;
    public static byte[] mineTypes;
    public static byte[] mineFrames;
    public static int mineCount;
    public static boolean minesActive;
    public static int rocketCount;
    public static short[] rocketX;
    public static short[] rocketY;
    public static byte[] rocketStates;
    public static byte[] rocketTypes;
    public static byte[] rocketFrames;
    public static int bombCount;
    public static short[] bombX;
    public static short[] bombY;
    public static byte[] bombStates;
    public static byte[] bombTypes;
    public static byte[] bombFrames;
    public static int weaponType;
    public static int weaponTimer;
    public static int weaponAmmo;
    public static int weaponState;
    public static short[] weaponData;
    public static boolean weaponReady;
    public static int laserX;
    public static int laserY;
    public static int laserTimer;
    public static boolean laserActive;
    public static boolean freezeActive;
    public static boolean slowActive;
    public static boolean magnetActive;
    public static int magnetTimer;
    public static byte[] magnetTargets;
    public static boolean shieldActive;
    public static boolean shieldBroken;
    public static int shieldTimer;
    public static int shieldX;
    public static int shieldY;
    public static int shieldFrame;
    public static Sprite shieldSprite;
    public static Sprite weaponSprite;
    public static int cannonX;
    public static int cannonY;
    public static int cannonAngle;
    public static int cannonTimer;
    public static int cannonState;
    public static int cannonFrame;
    public static int cannonPower;
    public static int cannonAmmo;
    public static int cannonTarget;
    public static byte[] cannonQueue;
    public static boolean cannonEnabled;
    public static int blastX;
    public static int blastY;
    public static int blastRadius;
    public static int blastTimer;
    public static boolean blastActive;
    public static int portalState;
    public static Sprite portalSprite;
    public static GameObject portal;
    public static int portalFrames;
    public static int portalTimer;
    public static boolean portalOpen;
    public static boolean portalUsed;
    public static byte[] portalLinks;
    public static Sprite warpSprite;
    public static int[] warpX;
    public static int[] warpY;
    public static int[] warpTargetX;
    public static int[] warpTargetY;
    public static int warpCount;
    public static int warpIndex;
    public static int warpTimer;
    public static Sprite fishSprite;
    public static int fishX;
    public static int fishY;
    public static boolean fishActive;
    public static boolean fishCaught;
    public static int fishTimer;
    public static int fishCount;
    public static int fishSpeed;
    public static int fishDirection;
    public static boolean timeBonusActive;
    public static int timeBonus;
    public static boolean perfectRound;
    public static boolean newRecord;
    public static boolean levelWon;
    public static int resultTimer;
    public static boolean resultShown;
    public static int resultState;
    public static boolean gameOver;
    public static boolean gameFinished;
    public static int endTimer;
    public static int endState;
    public static Sprite endSprite;
    public static int endScroll;
    public static int endFrame;
    public static boolean endSkipped;
    public static int rankIndex;
    public static short[] rankScores;
    public static int[] rankTimes;
    public static int[] rankLevels;
    public static byte[] rankNames;
    public static byte[] rankLetters;
    public static byte[] rankDigits;
    public static byte[] rankInitials;
    public static Sprite rankSprite;
    public static int rankCount;
    public static Sprite medalSprite;
    public static GameObject medal;
    public static int medalType;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchLastX;
    public static int touchLastY;
    public static int touchEndX;
    public static int touchEndY;
    public static boolean touchPressed;
    public static boolean touchDragged;
    public static boolean touchReleased;
    public static long touchPressTime;
    public static long touchReleaseTime;
    public static int touchKey;

    static {
        // These arrays are local to the initializer, so they are discarded once it finishes.
        String[] gameCodes = {"BBRK", "LMNS", "PHBJ"};
        short[] gameIconIds = {128, 129, 130};
        short[] gameTextIds = {1285, 1286, 1287};
        String[] igpCategories = {"BS", "WH", "ARCADE", "OPERATOR"};
        // Arrays are allocated here rather than at their declarations, but they have the same
        // sizes from class load onward: 25 achievement flags, and 4 entries each for mines,
        // rockets and bombs.
        achievementFlags = new byte[25];
        mineX = new int[4];
        mineY = new int[4];
        mineTimers = new int[4];
        mineStates = new byte[4];
        mineTypes = new byte[4];
        mineFrames = new byte[4];
        rocketX = new short[4];
        rocketY = new short[4];
        rocketStates = new byte[4];
        rocketTypes = new byte[4];
        rocketFrames = new byte[4];
        bombX = new short[4];
        bombY = new short[4];
        bombStates = new byte[4];
        bombTypes = new byte[4];
        bombFrames = new byte[4];
        cannonEnabled = true;
        portalState = 0;
        // A nonzero starting value, unlike the other portal fields, which start at zero or false.
        portalFrames = 11;
        fishCount = 0;
        endSprite = null;
        // Eleven rank entries for scores, times, levels and names. The letter, digit and initial
        // buffers have their own smaller fixed sizes.
        rankScores = new short[11];
        rankTimes = new int[11];
        rankLevels = new int[11];
        rankNames = new byte[11];
        rankLetters = new byte[5];
        rankDigits = new byte[8];
        rankInitials = new byte[3];
        // -1 marks that no touch has happened yet. Valid coordinates are 0 or more, so readers can
        // tell an unset point from a real one.
        touchStartX = -1;
        touchStartY = -1;
        touchLastX = -1;
        touchLastY = -1;
        touchEndX = -1;
        touchEndY = -1;
        touchPressed = false;
        touchDragged = false;
        touchReleased = false;
        // -1 marks no press or release time recorded. Timing code should check for it before
        // subtracting it from the clock.
        touchPressTime = -1L;
        touchReleaseTime = -1L;
    }
}
