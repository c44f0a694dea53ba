/*
 * Drives the bonus world through the shared Phone helpers, with the two tests run in name order on
 * one emulator so the second starts where the first leaves off. The first marks rewards 1-11 as
 * owned in stageClearBits and wins stage 1-1 to earn reward 0. It then enters the bonus board,
 * plays its first stage, and checks the results and the way back. The second applies cheat record
 * 02 from the main menu and checks that all three tiers open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bonus world: the rewards of the story open its tiers, Extras enters it, and its rounds end
 * in the results and return to its board.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusWorldTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Opens Extras (row key 16) and then the bonus row (35) from the main menu, and asserts
     * playMode 1 and worldIndex 10, so every caller starts on the bonus board with those globals
     * set.
     */
    static void toBonusWorld() throws InterruptedException {
        Phone.choose(16);
        assertTrue(Phone.waitFor(16, 3000));
        Phone.choose(35);
        assertTrue("the bonus board", Phone.fireUntil(5000, 35));
        assertEquals(1, GameCanvas.playMode);
        assertEquals(10, GameCanvas.worldIndex);
    }

    @Test
    public void a_twelveRewardsOpenTheFirstTierWhoseStageEndsOnTheBonusBoard() throws InterruptedException {
        Phone.newStory();
        // rewards 1-11 are owned; stage 1-1 gives reward 0
        GameCanvas.stageClearBits = 0xFFEL;
        // Bit 0 is the only clear bit of 0xFFE, so winning stage 1-1 turns the mask into 0xFFF,
        // the twelve rewards the test name counts.
        Phone.playStage(0);
        assertEquals(230, GameCanvas.stageResourceId);
        // Two shots clear stage 1-1; the loop below answers each message, reward and result screen
        // with fire until the board (35) is back.
        Phone.fire();
        Phone.fire();
        boolean told = false;
        // The loop is bounded at 20 seconds of wall time, so a stuck screen fails the assertion
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (Phone.top() != 35 && System.currentTimeMillis() < end) {
            int t = Phone.top();
            // The flag is OR-ed on each pass, so one frame that shows message 1617 is enough even
            // if later frames change msgTextId.
            told |= t == 20 && GameCanvas.msgTextId == 1617;
            if (t == 20 || t == 28 || t == 36 || t == 37) {
                Phone.key(Phone.FIRE);
            }
            Phone.frames(2);
        }
        assertTrue("new stages are open", told);
        assertTrue(Phone.fireUntil(1000, 35));
        assertEquals(0xFFFL, GameCanvas.stageClearBits);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(9, 3000));
        toBonusWorld();
        // The second test sees 15 with the cursor on 14, so the end is exclusive and this first
        // tier spans stages 0-4.
        assertEquals("the first tier", 5, GameCanvas.boardUnlockedEnd);
        assertEquals(0, GameCanvas.boardCursor);
        Phone.key(Phone.FIRE);
        Phone.loadAndStart();
        assertEquals(209, GameCanvas.stageResourceId);
        // The pause menu is scanned up to listRowCounts[0], and row key 7 must not appear during a
        // bonus stage.
        Phone.key(Phone.SOFT_LEFT);
        assertTrue("pause", Phone.waitFor(19, 3000));
        for (int i = 0; i < GameCanvas.listRowCounts[0]; i++) {
            assertFalse("no board row", GameCanvas.listRowKeys[0][i] == 7);
        }
        // Row 3 resumes the game, and two shots then end the round.
        Phone.choose(3);
        Phone.fire();
        Phone.fire();
        assertTrue("the results", Phone.fireUntil(20000, 36));
        // The assertion message ties label id 1792 in results slot 8 to a results screen without a
        // total score.
        assertEquals("no total score", 1792, GameCanvas.resultLabelIds[8]);
        assertTrue("back on the bonus board", Phone.fireUntil(20000, 35));
        assertEquals(10, GameCanvas.worldIndex);
        assertEquals(1, GameCanvas.playMode);
        // The cursor stays at 0 after DOWN, so the tier past boardUnlockedEnd cannot be reached.
        Phone.key(Phone.DOWN);
        assertEquals("the second tier is locked", 0, GameCanvas.boardCursor);
        // Leaving the board restores worldIndex 0 on the main menu, where the next test's cheat()
        // must start.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(9, 3000));
        assertEquals("the story's world again", 0, GameCanvas.worldIndex);
    }

    @Test
    public void b_everyRewardOwnedOpensAllThreeTiers() throws InterruptedException {
        // cheat record 02: everything open
        Phone.cheat(2);
        // With every reward owned, the board opens all 15 stages and places the cursor on the last
        // one, 14.
        toBonusWorld();
        assertEquals(15, GameCanvas.boardUnlockedEnd);
        assertEquals("on the last stage of the third tier", 14, GameCanvas.boardCursor);
    }
}
