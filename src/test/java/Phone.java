import org.microemu.app.Headless;

/**
 * The MIDlet running in the headless emulator, in this JVM, driven by keys and taps as a user
 * would. Each test class runs in a JVM of its own (see the surefire settings), so a phone is
 * started once a class.
 */
public class Phone {
    /**
     * Game keys use negative codes. Digits use their character codes, as Canvas.KEY_NUM0 is '0'
     * (see cheat).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start() throws InterruptedException {
        start("memory");
    }

    /** rms: "memory", or "file" for a record store kept under user.home. */
    public static void start(String rms) throws InterruptedException {
        // The tests read GameCanvas statics directly, and their tap coordinates assume this 240 ×
        // 260 screen.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--resizableDevice", "240", "260",
            "GloftBUBA"});
        long end = System.currentTimeMillis() + 10000;
        // Gives up after 10 s even if no canvas appeared; callers then find instance null.
        while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The state on top of the stack. */
    public static int top() {
        int i = GameCanvas.stateIndex;
        // The high bit of a stack entry is masked off. An empty stack (index below 0) gives -1.
        return i < 0 ? -1 : GameCanvas.stateStack[i] & 0x7fffffff;
    }

    /** The state below the top one. */
    public static int below() {
        int i = GameCanvas.stateIndex;
        return i < 1 ? -1 : GameCanvas.stateStack[i - 1] & 0x7fffffff;
    }

    public static void frames(int n) throws InterruptedException {
        int end = GameCanvas.frameCount + n;
        // Allows 200 ms a frame plus 2 s, so a stalled game cannot hang a test. The count may then
        // fall short.
        long limit = System.currentTimeMillis() + 200L * n + 2000;
        while (GameCanvas.frameCount < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    /**
     * Waits until the top state is the given one and has run its first update (which drops the
     * keys pressed before it); true when it is.
     */
    public static boolean waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (top() != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The two frames are waited even after a timeout, and the top is checked again.
        frames(2);
        return top() == state;
    }

    public static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        // The key stays down two frames so an update sees it, then one frame passes after the
        // release.
        frames(2);
        GameCanvas.instance.keyReleased(code);
        frames(1);
    }

    public static void hold(int code, int n) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        frames(n);
        GameCanvas.instance.keyReleased(code);
        frames(1);
    }

    public static void tap(int x, int y) throws InterruptedException {
        GameCanvas.instance.pointerPressed(x, y);
        frames(1);
        GameCanvas.instance.pointerReleased(x, y);
        frames(2);
    }

    /** From the start to the main menu: the sound question is answered no. */
    public static void toMainMenu() throws InterruptedException {
        waitFor(2, 10000);
        // DOWN then fire answers no to the sound question.
        key(DOWN);
        key(FIRE);
        waitFor(4, 5000);
        // Waits for bootLoadDone while the loading screen (4) is up, then fires to reach the main
        // menu.
        while (!GameCanvas.bootLoadDone && top() == 4) {
            frames(1);
        }
        frames(2);
        key(FIRE);
        waitFor(9, 5000);
        frames(2);
    }

    /** Presses fire on every message, dialog (yes) and result screen until one of the states is on top. */
    public static boolean fireUntil(long millis, int... states) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int t = top();
            for (int s : states) {
                if (t == s) {
                    frames(2);
                    // the stage board takes input once its opening wipe is over
                    for (int i = 0; (t == 34 || t == 35) && GameCanvas.animStep != 6 && i < 100; i++) {
                        frames(1);
                    }
                    return true;
                }
            }
            // Fire is pressed only in these states; in any other state only frames pass.
            if (t == 20 || t == 27 || t == 28 || t == 36 || t == 37 || t == 38) {
                key(FIRE);
            }
            frames(2);
        }
        return false;
    }

    /** From the main menu: a new story game up to the stage board. */
    public static void newStory() throws InterruptedException {
        choose(102);
        frames(3);
        // If the character screen (17) comes up first, fire keeps the current choice.
        if (top() == 17) {
            key(FIRE);
        }
        for (int i = 0; i < 100 && top() != 30 && top() != 34 && top() != 35; i++) {
            frames(1);
        }
        // If state 30 comes up, the left soft key leaves it before the board.
        if (top() == 30) {
            frames(2);
            key(SOFT_LEFT);
        }
        fireUntil(3000, 34, 35);
    }

    /** On the board: the stage n places right of the first, through the loading to the game. */
    public static void playStage(int n) throws InterruptedException {
        // The cursor goes back to 0 first, so n counts from the first stage whatever the board
        // kept.
        while (GameCanvas.boardCursor > 0) {
            key(LEFT);
        }
        for (int i = 0; i < n; i++) {
            key(RIGHT);
        }
        key(FIRE);
        loadAndStart();
    }

    /** Waits out a stage's loading (5 or 26), starts it and answers its intro messages. */
    public static void loadAndStart() throws InterruptedException {
        // Loading runs until bootLoadStep reaches 13; fire then starts the stage.
        while (GameCanvas.bootLoadStep < 13) {
            frames(1);
        }
        frames(2);
        key(FIRE);
        fireUntil(10000, 8);
    }

    /** Turns the launcher with the arrow keys until the aim (1024 units a turn, left > 0) is near. */
    public static void aim(int units) throws InterruptedException {
        // aimAngle is 16.16 with its integer part in 1/1024 of a turn, so 60 units is about 21°.
        // Within 4 units is near enough, and there are at most 60 steps.
        for (int i = 0; i < 60 && Math.abs((GameCanvas.aimAngle >> 16) - units) > 4; i++) {
            hold((GameCanvas.aimAngle >> 16) < units ? LEFT : RIGHT, 1);
            frames(1);
        }
    }

    /** Answers the messages over the game until it runs again. */
    public static void closeMessages() throws InterruptedException {
        frames(4);
        while (top() == 20) {
            key(FIRE);
            frames(3);
        }
    }

    /** On the main menu: the secret digits 9173, then the two digits of a cheat record. */
    public static void cheat(int record) throws InterruptedException {
        // For record 2 the keys are 9 1 7 3 0 2.
        int[] digits = {9, 1, 7, 3, record / 10, record % 10};
        for (int d : digits) {
            key('0' + d);
        }
        frames(2);
    }

    /** Moves the list cursor to the row with this key. */
    public static void moveTo(int rowKey) throws InterruptedException {
        int row = 0;
        // A key not in the list stops on the last row rather than running past the list.
        while (row < GameCanvas.listRowCounts[0] - 1 && GameCanvas.listRowKeys[0][row] != rowKey) {
            row++;
        }
        // At most 16 steps, so a cursor that does not move cannot hang the test.
        for (int i = 0; i < 16 && GameCanvas.listSelection[0] != row; i++) {
            key(GameCanvas.listSelection[0] < row ? DOWN : UP);
        }
    }

    /** Moves the list cursor to the row with this key and confirms it. */
    public static void choose(int rowKey) throws InterruptedException {
        moveTo(rowKey);
        key(FIRE);
    }

    /** Shoots: fire until the launcher lets the bubble go. */
    public static void fire() throws InterruptedException {
        int shots = GameCanvas.shotCount;
        // Up to five presses 12 frames apart, until shotCount rises; the launcher may not take the
        // first one.
        for (int i = 0; i < 5 && GameCanvas.shotCount == shots; i++) {
            key(FIRE);
            frames(12);
        }
    }
}
