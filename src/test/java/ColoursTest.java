import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The colours: a story stage gives the reward that opens a colour, which Extras > Colours then
 * lets the player choose and saves; a colour whose reward is not owned stays locked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ColoursTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
        Phone.toMainMenu();
        Phone.newStory();
    }

    @Test
    public void a_stageTwoGivesTheSecondCoatColourWhichIsChosenAndSaved() throws Exception {
        Phone.playStage(1);
        assertEquals(260, GameCanvas.stageResourceId);
        // blue to the left of the group, green into the greens, then blue twice into the blue
        int[] aims = {60, 0, 0, 0};
        // Stops early if the round ends before all four shots, that is when the game state 8
        // leaves the top.
        for (int i = 0; i < aims.length && Phone.top() == 8; i++) {
            Phone.aim(aims[i]);
            Phone.fire();
            Phone.frames(25);
        }
        boolean shown = false;
        long end = System.currentTimeMillis() + 20000;
        while (Phone.top() != 35 && System.currentTimeMillis() < end) {
            int t = Phone.top();
            shown |= t == 28 && GameCanvas.characterId == 30 && GameCanvas.characterNameId == 3129;
            if (t == 20 || t == 28 || t == 36 || t == 37) {
                Phone.key(Phone.FIRE);
            }
            Phone.frames(2);
        }
        assertTrue("the reward screen of Coat 2", shown);
        assertTrue(Phone.fireUntil(1000, 35));
        // Bit n is reward n, so 1L << 30 means that stage gave only the reward that opens Coat 2.
        assertEquals(1L << 30, GameCanvas.stageClearBits);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(9, 3000));
        Phone.choose(16);
        assertTrue(Phone.waitFor(16, 3000));
        Phone.choose(18);
        assertTrue("colours", Phone.waitFor(18, 3000));
        Phone.key(Phone.UP);
        // The new colour must show as unlocked before fire can choose it.
        assertTrue(GameCanvas.slotUnlocked[0]);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(16, 3000));
        assertEquals(1, GameCanvas.paletteChoiceA);
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(
            RecordStore.openRecordStore("saves", false).getRecord(1)));
        // writeSave: ten ints and the attempts byte come first
        save.skip(41);
        // 10 × 4 + 1 = 41 bytes in, the next byte is the saved colour choice.
        assertEquals("saved", 1, save.readByte());
    }

    @Test
    public void b_aColourWhoseRewardIsNotOwnedStaysLocked() throws InterruptedException {
        // from Extras
        Phone.choose(18);
        assertTrue("colours", Phone.waitFor(18, 3000));
        // Coat 3 needs reward 31
        Phone.key(Phone.UP);
        // The colour after 1 is 2, Coat 3. Reward bit 31 is not set, so the slot stays locked.
        assertEquals(2, GameCanvas.slotColors[0]);
        assertFalse(GameCanvas.slotUnlocked[0]);
        // Fire on a locked colour keeps the colours screen (18) up and leaves the choice at 1.
        Phone.key(Phone.FIRE);
        Phone.frames(4);
        assertEquals(18, Phone.top());
        assertEquals(1, GameCanvas.paletteChoiceA);
    }
}
