/**
 * A fresh start of the MIDlet in its own JVM, over the record store that user.home holds: it
 * continues the story and exits 0 when the board shows the first stage won.
 */
public class ContinueCheck {
    public static void main(String[] args) throws InterruptedException {
        Phone.start("file");
        Phone.toMainMenu();
        Phone.choose(103);
        // The first stage's medal is in the low four bits, and a value above 1 means it was won.
        // An end of 5 is the first tier open.
        boolean ok = Phone.waitFor(35, 5000) && GameCanvas.worldIndex == 0 && (GameCanvas.levelMedals[0] & 0xF) > 1
            && GameCanvas.boardUnlockedEnd == 5;
        System.out.println("continue: top " + Phone.top() + " medals " + Long.toHexString(GameCanvas.levelMedals[0]));
        System.exit(ok ? 0 : 1);
    }
}
