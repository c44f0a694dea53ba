/*
 * Plays stages in name order on one emulator after the setup starts a new story. Stage 1-1 is won
 * in two shots, stage 1-2 is lost by shooting until the bubbles reach the line and is then
 * retried, a restart is made from the pause menu, and arcade mode is checked for new rows. Each
 * test relies on the state the previous one leaves, so the order set by the a_ to d_ prefixes is
 * required.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A stage played from its intro to a win or a loss, retried from the
 * end-of-round question and from the pause menu, and the endless arcade.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
        Phone.toMainMenu();
        Phone.newStory();
    }

    @Test
    public void a_shotsPopAGroupAndClearingTheBoardWins() throws InterruptedException {
        Phone.playStage(0);
        assertEquals(230, GameCanvas.stageResourceId);
        // totalMembers counts the bubbles on the board; the first shot adds one to it, and the
        // second completes a group of three, which scores.
        int bubbles = GameCanvas.totalMembers;
        Phone.key(Phone.FIRE);
        Phone.frames(20);
        assertEquals("the shot sticks", bubbles + 1, GameCanvas.totalMembers);
        assertEquals(0, GameCanvas.score);
        Phone.key(Phone.FIRE);
        Phone.frames(20);
        assertTrue("three of a colour pop", GameCanvas.score > 0);
        // The round end (state 7) may already be covered by another screen, so it is accepted
        // either on top or just below.
        assertTrue("round over", Phone.waitFor(7, 5000) || Phone.below() == 7);
        assertTrue(GameCanvas.roundWon);
        assertTrue("back on the board", Phone.fireUntil(20000, 35));
        // A value above 1 in levelMedals[0] is what the message calls a cup for stage 0.
        assertTrue("a cup for the stage", GameCanvas.levelMedals[0] > 1);
    }

    @Test
    public void b_bubblesReachingTheLineLoseAndTheStageIsRetried() throws InterruptedException {
        Phone.playStage(1);
        assertEquals(260, GameCanvas.stageResourceId);
        // Up to ten shots, stopping as soon as the game (state 8) leaves the top, lose the round.
        for (int i = 0; i < 10 && Phone.top() == 8; i++) {
            Phone.key(Phone.FIRE);
            Phone.frames(20);
        }
        assertFalse(GameCanvas.roundWon);
        // Fire on this question restarts the stage; retryCount is 2 after it and 3 after the pause
        // restart in the next test.
        assertTrue("try again?", Phone.fireUntil(20000, 27));
        Phone.key(Phone.FIRE);
        assertTrue("the stage starts again", Phone.fireUntil(10000, 8));
        assertEquals(260, GameCanvas.stageResourceId);
        assertEquals(2, GameCanvas.retryCount);
    }

    @Test
    public void c_thePauseMenuRestartsTheStage() throws InterruptedException {
        Phone.key(Phone.SOFT_LEFT);
        assertTrue("pause", Phone.waitFor(19, 3000));
        Phone.choose(4);
        assertTrue("restart?", Phone.waitFor(27, 3000));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("the stage starts again", Phone.fireUntil(10000, 8));
        assertEquals(3, GameCanvas.retryCount);
    }

    @Test
    public void d_arcadeIsEndlessRows() throws InterruptedException {
        // Quitting from the pause menu reaches the main menu, where row 26 opens the arcade's
        // loading (state 26).
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(19, 3000);
        Phone.choose(5);
        Phone.waitFor(27, 3000);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor(9, 5000));
        Phone.choose(26);
        assertTrue(Phone.waitFor(26, 3000));
        Phone.loadAndStart();
        assertEquals(308, GameCanvas.stageResourceId);
        assertEquals(3, GameCanvas.playMode);
        assertEquals(2, GameCanvas.stageType);
        // rowParity is read before up to eight shots, and its growth shows that a row was added;
        // the arcade uses resource 308, playMode 3 and stageType 2.
        int rows = GameCanvas.rowParity;
        for (int i = 0; i < 8 && Phone.top() == 8; i++) {
            Phone.key(Phone.FIRE);
            Phone.frames(20);
        }
        assertTrue("a new row came down", GameCanvas.rowParity > rows);
    }
}
