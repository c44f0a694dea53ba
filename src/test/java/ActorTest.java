import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hex geometry the clusters are linked by, and the distances the shots are tested with. */
public class ActorTest {
    @Test
    public void hexDirectionsAndTheirOppositesAgree() {
        // Each of the six directions maps back to its own index from its column and row step, and
        // its opposite is exactly the negated step.
        for (int d = 0; d < 6; d++) {
            int dc = Actor.slotColumn(d);
            int dr = Actor.slotRow(d);
            assertEquals(d, Actor.gridIndex(dc, dr));
            int o = Actor.oppositeSide[d];
            assertEquals(-dc, Actor.slotColumn(o));
            assertEquals(-dr, Actor.slotRow(o));
        }
        assertEquals("not a neighbour", -1, Actor.gridIndex(0, 0));
        assertEquals("not a neighbour", -1, Actor.gridIndex(1, 1));
        assertEquals("not a neighbour", -1, Actor.gridIndex(-1, -1));
        // directions 1 and 2 are the two cells below, where the delivery creature puts bubbles
        assertEquals(-1, Actor.slotRow(1));
        assertEquals(-1, Actor.slotRow(2));
    }

    @Test
    public void distancesAreExactAcrossTheScreen() {
        assertEquals(5 << 16, Actor.pointDistance(0, 0, 3 << 16, 4 << 16));
        // Shifted left by 16, these coordinates overflow int if squared directly. The result must
        // still land within 2 of hypot(240, 260) ≈ 353.8 in 16.16.
        int d = Actor.pointDistance(240 << 16, 260 << 16, 0, 0);
        assertTrue("no overflow at the screen's size", Math.abs(d - (int) (Math.hypot(240, 260) * 65536)) < 2);
        Actor a = new Actor();
        Actor b = new Actor();
        a.setPosition(10, 20);
        b.setPosition(10, 39);
        // distance takes whole pixels and returns 16.16: 19 pixels apart gives 19 << 16.
        assertEquals(19 << 16, Actor.distance(a, b));
    }
}
