import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas full screen and runs its thread.
 */
public class GloftBUBA extends MIDlet {

    public void startApp() {
        // Only the first start builds the canvas and starts its thread; every later start takes
        // the else branch.
        if (GameCanvas.instance == null) {
            GameCanvas.midlet = this;
            new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        } else {
            // back from an interruption: the screen on top hears of it (the game pauses)
            GameCanvas.handleStateEvent(GameCanvas.stateIndex, 7);
        }
        GameCanvas.suspended = false;
    }

    public void pauseApp() {
        // Pausing stops the sound, and startApp does not restart it.
        GameCanvas.suspended = true;
        Sound.stop();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.gameThread = null;
        Sound.stop();
        notifyDestroyed();
    }
}
