import org.microemu.app.Headless;

/**
 * The MIDlet running in the headless emulator, in this JVM, driven by keys and taps as a user
 * would. Each test class runs in a JVM of its own (see the surefire settings), so a phone is
 * started once a class.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "260",
            "GloftBUBA"});
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The state on top of the stack. */
    public static int top() {
        int i = GameCanvas.stateIndex;
        return i < 0 ? -1 : GameCanvas.stateStack[i] & 0x7fffffff;
    }

    /** The state below the top one. */
    public static int below() {
        int i = GameCanvas.stateIndex;
        return i < 1 ? -1 : GameCanvas.stateStack[i - 1] & 0x7fffffff;
    }

    public static void frames(int n) throws InterruptedException {
        int end = GameCanvas.frameCount + n;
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
        frames(2);
        return top() == state;
    }

    public static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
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
        key(DOWN);
        key(FIRE);
        waitFor(4, 5000);
        while (!GameCanvas.bootLoadDone && top() == 4) {
            frames(1);
        }
        frames(2);
        key(FIRE);
        waitFor(9, 5000);
        frames(2);
    }

    /** Moves the list cursor to the row with this key and confirms it. */
    public static void choose(int rowKey) throws InterruptedException {
        for (int i = 0; i < 16 && GameCanvas.listRowKeys[0][GameCanvas.listSelection[0]] != rowKey; i++) {
            key(DOWN);
        }
        key(FIRE);
    }
}
