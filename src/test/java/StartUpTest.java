/*
 * Follows the start-up states in order with the keys a user would press, answering the sound
 * question yes with the left soft key, where Phone.toMainMenu answers no. It then checks the main
 * menu's eleven rows, from key 102 to key 25, and that DOWN moves the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** From the splash through the sound question, the title and the loading to the main menu. */
public class StartUpTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
    }

    @Test
    public void startsAndReachesTheMainMenu() throws InterruptedException {
        assertTrue("splash", Phone.waitFor(1, 5000));
        assertTrue("sound question", Phone.waitFor(2, 10000));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue("sound on", Sound.enabled);
        // The title (state 3) may already have given way to loading (4) when it is checked, so
        // either state is accepted.
        assertTrue("title", Phone.waitFor(3, 3000) || Phone.top() == 4);
        assertTrue("loading", Phone.waitFor(4, 3000));
        while (!GameCanvas.bootLoadDone) {
            Phone.frames(1);
        }
        Phone.frames(2);
        Phone.key(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor(9, 5000));
        assertEquals(11, GameCanvas.listRowCounts[0]);
        assertEquals(102, GameCanvas.listRowKeys[0][0]);
        assertEquals(25, GameCanvas.listRowKeys[0][10]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals("the cursor moves", 2, GameCanvas.listSelection[0]);
    }
}
