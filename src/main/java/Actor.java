import java.io.DataInputStream;

/**
 * One bubble on the board, a shot or a falling bubble, and the pool of them.
 */
public class Actor {
    public static Actor[] actors;
    public static int activeCount;
    public static int leftBound;
    public static int rightBound;
    public static byte[] oppositeSide = {3, 4, 5, 0, 1, 2};
    public static Actor activeShot;
    public static boolean landed;
    public static boolean chainCleared;
    public static int shotResult;
    public static boolean frameDone;
    public static boolean comboActive;
    public static int shotCounter;
    public static int comboCount;
    public static int dropCount;
    public static int dangerLevel;
    public static int popupTimer;
    public static int boundsLeft;
    public static int boundsRight;
    public static int boundsTop;
    public static int boundsBottom;
    public static boolean boardCleared;
    public static boolean needsRedraw;
    public static boolean hitPending;
    public static boolean wasMoved;
    public static boolean busy;
    public static int pendingKind;
    public static int direction;
    public static int ticks;
    public static byte[] frameTable;
    public static byte[] moduleTable;
    public static byte[] offsetTable;
    public static byte[] flagTable;
    public static Sprite shotSprite;
    public static Sprite burstSheet;
    public static Sprite sparkSheet;
    public static Sprite effectSprite;
    public static Sprite rewardSprite;
    public static Sprite rowMarker;

    public int x;
    public int y;
    public int vx;
    public int vy;
    public byte gridX;
    public byte gridY;
    public byte clusterIndex;
    public Actor[] neighbors = new Actor[6];
    public int flags;
    public int kind;
    public int prevKind;
    public int visitIndex;
    public int mode;
    public int screenX;

    public static void initActors() {
    }

    public static void initEffects() {
    }

    public static void releaseActors() {
    }

    public static Actor obtain() {
        return new Actor();
    }

    public static void drop(Actor a, int delay, boolean flag) {
    }

    public static void resetAll() {
    }

    public static int slotColumn(int dir) {
        return 0;
    }

    public static int slotRow(int dir) {
        return 0;
    }

    public static int gridIndex(int dCol, int dRow) {
        return -1;
    }

    public static int pointDistance(int x1, int y1, int x2, int y2) {
        return 0;
    }

    public static int distance(Actor a, Actor b) {
        return 0;
    }

    public static int colorMask() {
        return 0;
    }

    public static boolean collides(int px, int py) {
        return false;
    }

    public static boolean hasMoved() {
        return false;
    }

    public static boolean isHitPending() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isLocked() {
        return false;
    }

    public static void clearMarks() {
    }

    public static Actor spawnShot() {
        return null;
    }

    public static void drawBoard() {
    }

    public static void drawEffects() {
    }

    public static void invalidateArea(int px, int py, int w, int h) {
    }

    public static void load(DataInputStream s) {
    }

    public static void finishLoading() {
    }

    public static void setFlags(boolean a, boolean b) {
    }

    public boolean isBig() {
        return false;
    }

    public boolean isSideBlocked(int side) {
        return false;
    }

    public boolean canAttach(int dir, boolean flag) {
        return false;
    }

    public void resetLinks() {
    }

    public void clearLinks() {
    }

    public void setPosition(int px, int py) {
    }

    public boolean overlaps(int px, int py, int w, int h) {
        return false;
    }

    public void reset() {
    }

    public void activate() {
    }

    public void setDelay(int frames) {
    }
}
