/*
 * Calls the static MathUtil functions directly, with no game running. A full turn is 256 angle
 * steps and cosine(0) is 256, so trig values are fixed-point with 256 standing for 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void angleOfGivesBackEveryAngleFromItsCosineAndSine() {
        for (int angle = 0; angle < 256; angle++) {
            assertEquals(angle, MathUtil.angleOf(MathUtil.cosine(angle), MathUtil.sine(angle)));
            // Scaling both parts by 40 checks that angleOf depends on their ratio, not their size.
            assertEquals(angle, MathUtil.angleOf(MathUtil.cosine(angle) * 40, MathUtil.sine(angle) * 40));
        }
        // Angles wrap modulo 256: -64 and 192 differ by 256, as do 300 and 44.
        assertEquals(MathUtil.sine(-64), MathUtil.sine(192));
        assertEquals(MathUtil.cosine(300), MathUtil.cosine(44));
        assertEquals(256, MathUtil.cosine(0));
        assertEquals(0, MathUtil.angleOf(0, 0));
    }

    @Test
    public void sqrtRoundsDownAndIsZeroAtOrBelowZero() {
        assertEquals(0, MathUtil.sqrt(0));
        assertEquals(0, MathUtil.sqrt(-5));
        assertEquals(1, MathUtil.sqrt(3));
        // 65536 - 1600 is 63936; 252 squared is 63504 and 253 squared is 64009, so the floor is
        // 252.
        assertEquals(252, MathUtil.sqrt(65536 - 1600));
        // 46340 squared is 2147395600, below Integer.MAX_VALUE, while 46341 squared exceeds it.
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
        assertEquals(13440, MathUtil.distance(-13440, 0));
        // sqrt(9 + 0 + 16) is 5.
        assertEquals(5, MathUtil.length3(3, 0, 4));
    }

    @Test
    public void randomStaysInItsRange() {
        assertEquals(0, MathUtil.randomBelow(0));
        assertEquals(0, MathUtil.randomBelow(-3));
        boolean high = false;
        for (int i = 0; i < 2000; i++) {
            int r = MathUtil.randomBelow(200000);
            assertTrue(r >= 0 && r < 200000);
            // A value of 65536 or more shows results are not capped at 16 bits.
            high |= r >= 65536;
        }
        assertTrue(high);
    }

    @Test
    public void segmentCrossingAndConeTests() {
        assertTrue(MathUtil.segmentCrosses(-10, 5, 10, 5, 0, 0, 0, 256));
        assertTrue(!MathUtil.segmentCrosses(2, 5, 10, 5, 0, 0, 0, 256));
        assertTrue(MathUtil.nearLine(0, 0, 0, 1000, 0, 0, 500, 200, 0, 240));
        assertTrue(!MathUtil.nearLine(0, 0, 0, 1000, 0, 0, 500, 300, 0, 240));
    }
}
