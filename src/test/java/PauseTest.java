/*
 * Drives the pause menu over stage 1-2, which the setup starts once, with the tests run in name
 * order on one emulator. They cover the volume row and resuming, suspension through hideNotify and
 * showNotify, a late frame, taps on the launcher and the soft keys, and quitting to the main menu.
 * Every test but the last ends back in the game (state 8).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Interruptions and touch: the pause menu over a stage being played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
        Phone.toMainMenu();
        Phone.newStory();
        Phone.playStage(1);
    }

    @Test
    public void a_thePauseMenuResumesAndSetsTheVolume() throws InterruptedException {
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(19, 3000));
        // Phone.below reads the state under the top, so the pause menu is stacked over the game
        // rather than replacing it.
        assertEquals("drawn over the game", 8, Phone.below());
        Phone.moveTo(1);
        // One RIGHT on row 1 leaves Sound.volume at 10.
        Phone.key(Phone.RIGHT);
        assertEquals(10, Sound.volume);
        Phone.choose(3);
        assertTrue("resumed", Phone.waitFor(8, 3000));
    }

    @Test
    public void b_hidingTheGamePausesItAndShowingItResumes() throws InterruptedException {
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.suspended);
        int frame = GameCanvas.frameCount;
        Thread.sleep(300);
        // While the game is hidden for 300 ms, at most one frame may run, which allows for one
        // already under way.
        assertTrue("no frames while hidden", GameCanvas.frameCount <= frame + 1);
        GameCanvas.instance.showNotify();
        assertFalse(GameCanvas.suspended);
        // Showing the game again does not resume play; it opens the pause menu, which the right
        // soft key closes.
        assertTrue("paused", Phone.waitFor(19, 3000));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(8, 3000));
        // a frame that comes more than half a second late means the phone was busy elsewhere
        GameCanvas.lastFrameTime -= 1000;
        // Moving lastFrameTime a second back makes the next frame look late, and the game pauses
        // the same way.
        assertTrue("paused after a long frame", Phone.waitFor(19, 3000));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(8, 3000));
    }

    @Test
    public void c_touchTheSoftKeysAndTheLauncher() throws InterruptedException {
        int shots = GameCanvas.shotCount;
        // A tap at (120, 234) hits the launcher bubble and fires one shot; taps at (10, 255) and
        // (230, 255) act as the left and right soft keys.
        Phone.tap(120, 234);
        Phone.frames(20);
        assertEquals("a tap on the launcher bubble shoots", shots + 1, GameCanvas.shotCount);
        Phone.tap(10, 255);
        assertTrue("left soft key", Phone.waitFor(19, 3000));
        Phone.tap(230, 255);
        assertTrue("right soft key", Phone.waitFor(8, 3000));
    }

    @Test
    public void d_quitSavesAndGoesToTheMainMenu() throws InterruptedException {
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(19, 3000);
        // Row 5 asks whether to quit; UP and fire answer yes, which leaves the main menu alone on
        // the stack.
        Phone.choose(5);
        assertTrue(Phone.waitFor(27, 3000));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(9, 5000));
        assertEquals("nothing under the main menu", -1, Phone.below());
    }
}
