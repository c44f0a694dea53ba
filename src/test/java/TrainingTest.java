import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each training lesson played, won, and back to the list of lessons. */
public class TrainingTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(13);
        Phone.waitFor(13, 3000);
    }

    @Test
    public void everyLessonIsPlayedAndReturnsToTheList() throws InterruptedException {
        // what each lesson asks: aim left, hit the creature (left, right, right), pop six, drop a group
        int[] aims = {0, 51, -51, -51, 0, 0};
        for (int lesson = 0; lesson < 6; lesson++) {
            // Moves down until the list reaches this lesson. The loop never ends if DOWN stops
            // moving the selection.
            while (GameCanvas.listSelection[0] < lesson) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
            Phone.loadAndStart();
            assertEquals(4, GameCanvas.playMode);
            // Each lesson has its own stage, 210 to 215.
            assertEquals(210 + lesson, GameCanvas.stageResourceId);
            Phone.closeMessages();
            // The first lesson is won by holding LEFT, so aims[0] is never used.
            if (lesson == 0) {
                Phone.hold(Phone.LEFT, 6);
            } else {
                Phone.aim(aims[lesson]);
                Phone.fire();
            }
            // The message records the game state for a lesson that does not return to the list.
            assertTrue("lesson " + lesson + " top " + Phone.top() + " A " + GameCanvas.groupsDropped + " members " + GameCanvas.totalMembers + " shots " + GameCanvas.shotCount + " phase " + GameCanvas.tutorialPhase, Phone.fireUntil(20000, 13));
            assertTrue(GameCanvas.roundWon);
        }
    }
}
