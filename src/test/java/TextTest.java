/*
 * Starts the game once and borrows its first sprite font. One test checks that the lines wrapText
 * produces each fit a width taken from textWidth. The other checks the box that measureText leaves
 * in Sprite's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite font's text rules: widths, line breaks and the measured box. */
public class TextTest {
    static Sprite font;

    @BeforeClass
    public static void start() throws InterruptedException {
        Phone.start();
        Phone.waitFor(2, 10000);
        font = GameCanvas.fonts[0];
    }

    /**
     * Casts each char to one byte, keeping only its low eight bits.
     */
    static byte[] bytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    @Test
    public void wrappingBreaksAtSpacesWithinTheWidthAndKeepsHardBreaks() {
        byte[] text = bytes("one two three four five six seven\neight");
        // The end index is inclusive, so this is the width of bytes 0 to 6, "one two".
        int word = font.textWidth(text, 0, 6);
        int lines = font.wrapText(text, word);
        int start = 0;
        int count = 1;
        // Runs to text.length inclusive, so the last line is checked too. Each '\n' found here,
        // whether inserted by wrapping or already in the text, ends a line and adds one to count.
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                assertTrue("a line fits", font.textWidth(text, start, i - 1) <= word);
                start = i + 1;
                count += i < text.length ? 1 : 0;
            }
        }
        assertEquals(count, lines);
        assertTrue("words are kept whole", new String(text).contains("seven\neight"));
    }

    @Test
    public void theMeasuredBoxHoldsEveryLineAndByteZeroHasNoWidth() {
        byte[] text = bytes("ab\nabcd");
        font.measureText(text, false);
        // The box is as wide as the widest line: "abcd" at bytes 3 to 6, not "ab".
        assertEquals(font.textWidth(text, 3, 6), Sprite.measuredWidth);
        // For two lines, one lineSpacing is taken off, so only the gap between the lines is
        // counted.
        assertEquals(2 * font.getLineHeight() - font.lineSpacing, Sprite.measuredHeight);
        assertEquals(0, font.textWidth(new byte[] {0, 0}, 0, 1));
        assertEquals(font.textWidth(bytes("7"), 0, 0), font.textWidth(new byte[] {0, '7'}, 0, 1));
    }
}
