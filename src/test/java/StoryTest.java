/*
 * Plays one story game from a fresh home directory to its ending, so the tests run in name order
 * and each one starts where the previous one left the game. They share the static state read from
 * GameCanvas and the records kept under HOME. The second test also starts a separate JVM that runs
 * ContinueCheck against the same home, and it passes only if that process exits with 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new story game through the character, the notice and the board; the
 * progress kept in the record store and continued after a restart; the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Kept under target, and passed as user.home both here and to the child JVM in the second
     * test.
     */
    static final File HOME = new File("target/story-home");

    @BeforeClass
    public static void start() throws InterruptedException {
        // Removes what an earlier run left, so the first test starts a new story rather than
        // continuing a saved one.
        delete(HOME);
        HOME.mkdirs();
        // Set before Phone.start, so the game starts with this directory as its home.
        System.setProperty("user.home", HOME.getAbsolutePath());
        Phone.start("file");
        Phone.toMainMenu();
    }

    /**
     * Deletes the children first, because File.delete fails on a non-empty directory. listFiles
     * returns null for a plain file or a missing path, which ends the recursion. Failed deletes
     * are not reported.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    @Test
    public void a_aNewGameGoesThroughTheCharacterAndTheNoticeToTheBoard() throws InterruptedException {
        Phone.choose(102);
        assertTrue("character", Phone.waitFor(17, 3000));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue("notice", Phone.waitFor(30, 5000));
        assertEquals(1612, GameCanvas.noticeTitleId);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue("board", Phone.fireUntil(3000, 34));
        assertEquals(0, GameCanvas.worldIndex);
        assertEquals("the first row is open", 5, GameCanvas.boardUnlockedEnd);
        Phone.frames(10);
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameCanvas.boardCursor);
        Phone.key(Phone.DOWN);
        assertEquals("the second row is closed", 1, GameCanvas.boardCursor);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertTrue("loading", Phone.waitFor(5, 3000));
        assertEquals(0, GameCanvas.levelIndex);
        Phone.loadAndStart();
        assertEquals(8, Phone.top());
    }

    @Test
    public void b_aWonStageIsSavedAndContinuedAfterARestart() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.frames(20);
        Phone.key(Phone.FIRE);
        assertTrue("back on the board", Phone.fireUntil(20000, 35));
        // Only the low four bits are compared. For example, 0x23 & 0xF gives 3, which passes,
        // while 0x21 gives 1, which fails.
        assertTrue((GameCanvas.levelMedals[0] & 0xF) > 1);
        // Reuses this JVM's java.home and class path, so the child runs the same classes. Its
        // output and errors both go to target/continue.log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + HOME.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "ContinueCheck")
            .redirectErrorStream(true).redirectOutput(new File("target/continue.log")).start();
        // waitFor blocks until the child exits and returns its exit code.
        assertEquals("a fresh start continues the story", 0, p.waitFor());
    }

    @Test
    public void c_winningTheLastStageOfTheLastWorldShowsTheEnding() throws InterruptedException {
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(9, 3000));
        // cheat record 02: every stage won
        Phone.cheat(2);
        Phone.newStory();
        assertEquals(34, Phone.top());
        assertEquals("every world is won: the last one", 9, GameCanvas.worldIndex);
        assertEquals("its last stage", 10, GameCanvas.boardCursor);
        Phone.key(Phone.FIRE);
        Phone.loadAndStart();
        assertEquals(259, GameCanvas.stageResourceId);
        Phone.key(Phone.FIRE);
        assertTrue("the ending", Phone.fireUntil(60000, 32));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(9, 3000));
    }
}
