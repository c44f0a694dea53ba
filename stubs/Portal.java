import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the in-game promotion portal ("more games" and the online portal), which is not
 * rebuilt. It reports both portals available, shows a plain page while one is started, and hands
 * control back to the game when a key is pressed or the page is tapped.
 */
public class Portal {
    private static boolean igpVisited;
    private static boolean gLiveVisited;
    private static String title;
    private static boolean pageTapped;

    public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isIgpAvailable() {
        return true;
    }

    public static boolean isGLiveAvailable() {
        return true;
    }

    public static boolean wasIgpVisited() {
        return igpVisited;
    }

    public static boolean wasGLiveVisited() {
        return gLiveVisited;
    }

    public static void startIgp(String loadingText, int language) {
        igpVisited = true;
        title = "More games";
        pageTapped = false;
    }

    public static void startGLive(String loadingText, int language) {
        gLiveVisited = true;
        title = "Online";
        pageTapped = false;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 260);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 260);
        g.setColor(0);
        g.drawString(title == null ? "" : title, 120, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press any key", 120, 140, Graphics.TOP | Graphics.HCENTER);
    }

    // action: 0 none, 21 up, 32 down, 23 left, 24 right, 25 select, 26 back
    public static boolean handleKey(int action) {
        return action != 0 || pageTapped;
    }

    public static void updatePointer(int x, int y, boolean released) {
        if (released) {
            pageTapped = true;
        }
    }
}
