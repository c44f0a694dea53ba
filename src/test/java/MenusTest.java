/*
 * Walks the menus reachable from the main menu in name order on one emulator, each test ending on
 * the main menu for the next. It covers options set by touch and keys, a language switch, the help
 * pages, statistics after a played stage, cheat codes, Extras, the two portals and, last, the
 * exit. Besides reading game globals, it reads the emulator's display image and measures how far
 * drawn text reaches left of x 230, to check that a statistics row shows its time alone. The exit
 * test runs last because it ends the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * The menus around the game, from the main menu, and at last the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Presses the right soft key and asserts that the given state comes back on top, which leaves
     * a screen by one level.
     */
    static void back(int state) throws InterruptedException {
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(state, 3000));
    }

    /**
     * How far left of x 230 the value drawn on the row centred at y reaches: the first pixel of the
     * screen from x 120 that differs from the background at x 235.
     */
    static int valueWidth(int y) {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] line = new int[240];
        int width = 0;
        // Thirteen pixel rows, y-6 to y+6, are scanned and the widest reach among them is kept, so
        // any glyph within that band counts.
        for (int dy = -6; dy <= 6; dy++) {
            screen.getRGB(line, 0, 240, 0, y + dy, 240, 1);
            for (int x = 120; x < 230; x++) {
                // Pixel 235 lies right of the scanned span and stands for the background; a
                // differing pixel at x counts as 230 - x, so x 120 gives the largest width, 110.
                if (line[x] != line[235]) {
                    width = Math.max(width, 230 - x);
                }
            }
        }
        return width;
    }

    /** The drawn width of a time in seconds as mm:ss. */
    static int timeWidth(int seconds) {
        // For example, 125 seconds gives 02:05, whose width in font 0 is the bound the statistics
        // rows are checked against.
        byte[] text = String.format("%02d:%02d", seconds / 60, seconds % 60).getBytes();
        return GameCanvas.fonts[0].textWidth(text, 0, text.length - 1);
    }

    @Test
    public void a_optionsTurnSoundAndVibrationOnAndOff() throws InterruptedException {
        // by touch: a tap on the row opens it
        Phone.tap(120, GameCanvas.listTopY[0] + 7 * GameCanvas.listRowHeight[0]);
        // The tap lands at the y of row index 7 counted from listTopY, which opens the options
        // (state 10); rows 0 and 2 are then changed with RIGHT.
        assertTrue(Phone.waitFor(10, 3000));
        Phone.moveTo(0);
        // Each RIGHT flips the setting, and sound starts off because toMainMenu answered the sound
        // question no: the first press turns it on and the second turns it off again.
        Phone.key(Phone.RIGHT);
        assertTrue("sound on", Sound.enabled);
        Phone.key(Phone.RIGHT);
        assertTrue("sound off", !Sound.enabled);
        Phone.moveTo(2);
        Phone.key(Phone.RIGHT);
        assertTrue("vibration off", !GameCanvas.vibrateOn);
    }

    @Test
    public void b_aLanguageReloadsTheTextsAndTheirPictures() throws InterruptedException {
        // Row 3 opens the language list (state 11); the current text cache and banner icon are
        // kept so the switch can be shown to replace them.
        Phone.choose(3);
        assertTrue(Phone.waitFor(11, 3000));
        Object texts = GameCanvas.textCache;
        Object banner = GameCanvas.icons[0];
        // The row below is language 1; confirming returns to state 10, and both cached objects
        // must then be different instances.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(10, 3000));
        assertEquals("French", 1, GameCanvas.language);
        assertNotSame(texts, GameCanvas.textCache);
        assertNotSame(banner, GameCanvas.icons[0]);
        back(9);
    }

    @Test
    public void c_helpPagesTurnBothWays() throws InterruptedException {
        Phone.choose(29);
        assertTrue(Phone.waitFor(29, 3000));
        // There are five pages: RIGHT goes from page 0 to page 1, and two LEFT presses go to 0 and
        // then wrap to 4.
        assertEquals(5, GameCanvas.browserCount);
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameCanvas.browserIndex);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals("wraps to the last page", 4, GameCanvas.browserIndex);
        back(9);
    }

    @Test
    public void d_statisticsShowThePlayedRound() throws InterruptedException {
        // A new story and two shots on stage 1-1 give a story score, and fireUntil walks every
        // screen back to the board (35).
        Phone.newStory();
        Phone.playStage(0);
        Phone.fire();
        Phone.fire();
        assertTrue(Phone.fireUntil(20000, 35));
        back(9);
        Phone.choose(16);
        assertTrue(Phone.waitFor(16, 3000));
        Phone.choose(14);
        assertTrue(Phone.waitFor(14, 3000));
        Phone.frames(2);
        assertTrue(GameCanvas.campaignScore > 0);
        assertEquals("story score", GameCanvas.campaignScore, GameCanvas.resultValues[0]);
        assertEquals("one cup", 1, GameCanvas.resultValues[6]);
        // campaignTime / 16 is passed as seconds, and the row at y 86 must be no wider than that
        // time drawn alone.
        assertTrue("the story time alone", valueWidth(86) <= timeWidth(GameCanvas.campaignTime / 16));
        back(16);
        Phone.choose(15);
        assertTrue("records", Phone.waitFor(15, 3000));
        // Records (state 15) are checked the same way on the row at y 102, using arcadeTime.
        assertTrue("the arcade time alone", valueWidth(102) <= timeWidth(GameCanvas.arcadeTime / 16));
        back(16);
        back(9);
    }

    @Test
    public void e_cheatCodesOpenTheListAndItsEntriesWork() throws InterruptedException {
        // cheat record 00: the list of cheats
        Phone.cheat(0);
        // The cheat list (state 24) has six rows; fire on the first returns to the main menu and
        // sets levelMedals[3] to eleven nibbles of 2.
        assertTrue(Phone.waitFor(24, 3000));
        assertEquals(6, GameCanvas.listRowCounts[1]);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(9, 3000));
        Phone.frames(2);
        assertEquals("every stage won", 0x22222222222L, GameCanvas.levelMedals[3]);
    }

    @Test
    public void f_extrasShowTheRewardsAndSetTheColoursAndTheCharacter() throws InterruptedException {
        // cheat record 02: everything open
        Phone.cheat(2);
        // With cheat 02 every reward is open, and the gallery's first entry is expected to carry
        // name id 3073.
        Phone.choose(16);
        assertTrue(Phone.waitFor(16, 3000));
        Phone.choose(39);
        assertTrue("gallery", Phone.waitFor(39, 3000));
        assertEquals("every reward is open", 3073, GameCanvas.browserNameIds[0]);
        back(16);
        Phone.choose(18);
        assertTrue("colours", Phone.waitFor(18, 3000));
        // UP steps the colour slot to colour 1, which fire stores as paletteChoiceA on the way
        // back to Extras.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(16, 3000));
        assertEquals(1, GameCanvas.paletteChoiceA);
        Phone.choose(17);
        assertTrue("character", Phone.waitFor(17, 3000));
        // The avatar is a toggle: after RIGHT and fire, the saveFlags bit of value 4 holds the
        // opposite of the earlier secondAvatar.
        boolean second = GameCanvas.secondAvatar;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(16, 5000));
        assertEquals(!second, (GameCanvas.saveFlags & 4) != 0);
        // Row key 16 inside Extras asks whether to erase all progress (state 27); UP selects yes,
        // and both the medal and clear masks return to 0.
        Phone.choose(16);
        assertTrue("erase all progress?", Phone.waitFor(27, 3000));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.frames(4);
        assertEquals(0, GameCanvas.levelMedals[3]);
        assertEquals(0, GameCanvas.stageClearBits);
        back(9);
    }

    @Test
    public void g_thePortalsOpenAPageAndComeBack() throws InterruptedException {
        // Rows 21 and 22 each open a portal page as state 23; one page is left with fire and the
        // other with a tap at (120, 130), and Portal records each visit.
        Phone.choose(21);
        assertTrue(Phone.waitFor(23, 3000));
        assertTrue(GameCanvas.igpActive);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(9, 3000));
        assertTrue(Portal.wasIgpVisited());
        Phone.choose(22);
        assertTrue(Phone.waitFor(23, 3000));
        Phone.tap(120, 130);
        assertTrue(Phone.waitFor(9, 3000));
        assertTrue(Portal.wasGLiveVisited());
    }

    @Test
    public void h_exitAsksFirstAndSaves() throws InterruptedException {
        // The first fire on the question answers no and returns to the menu; the second time UP
        // selects yes.
        Phone.choose(25);
        assertTrue(Phone.waitFor(27, 3000));
        Phone.key(Phone.FIRE);
        assertTrue("no: back to the menu", Phone.waitFor(9, 3000));
        Phone.choose(25);
        assertTrue(Phone.waitFor(27, 3000));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.frames(3);
        // After three frames gameThread is null, and the saveFlags bit of value 2 is 0 because the
        // first test turned vibration off and the exit saved it.
        assertNull("the game ends", GameCanvas.gameThread);
        assertEquals("the vibration setting is saved", 0, GameCanvas.saveFlags & 2);
    }
}
