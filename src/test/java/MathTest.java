/*
 * Checks the two fixed-point maths classes against java.lang.Math and against each other, then
 * checks CollisionShape's hit tests. Angles use 256 units per degree, and values use 8.8 fixed
 * point, where 256 is 1.0. None of this needs the emulator, so the class runs without GameHost.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Fixed-point angle maths and the hit tests of CollisionShape, which need no host. */
public class MathTest {
    /**
     * One degree in the angle units both classes take, so 90 degrees is 23040.
     */
    static final int DEG = 256;

    @Test
    public void sinesFoldIntoTheFirstQuadrantAndRoundHalfUp() {
        // Angles in every quadrant and beyond a full turn both ways must match the rounded double
        // result; sin 30 is 0.5 × 256 = 128.
        for (int deg : new int[] {30, 150, 210, 330, 390, -30}) {
            int expected = (int) Math.round(Math.sin(Math.toRadians(deg)) * 256);
            assertEquals("sin " + deg, expected, TrigMath.fixedSin(deg * DEG));
            assertEquals("sin " + deg, expected, FixedMath.sinFixed(deg * DEG));
        }
        assertEquals(256, TrigMath.fixedCos(0));
        assertEquals(-256, FixedMath.cosFixed(180 * DEG));
        // 384 is 1.5 and rounds up to 2.0 (512), while -384 is -1.5 and rounds to -1.0 (-256), so
        // halves always round toward positive.
        assertEquals(512, TrigMath.roundFixed(384));
        assertEquals(-256, FixedMath.roundToUnit(-384));
        // Dividing by 1, which is 1/256 in 8.8, overflows. The results are held at
        // Integer.MAX_VALUE and at -2147483647, one above Integer.MIN_VALUE.
        assertEquals(Integer.MAX_VALUE, FixedMath.divFixed(Integer.MAX_VALUE, 1));
        assertEquals(-2147483647, TrigMath.fixedDiv(Integer.MIN_VALUE, 1));
    }

    @Test
    public void aimedShotsHeadDownTowardThePlayer() {
        // BattleScreen aims with atan2(aircraft y - player y, player x - aircraft x).
        assertEquals("down right", -45 * DEG, TrigMath.fixedAtan2(-256, 256));
        // The results run past 180 degrees, so down-left comes back as 225 × 256 rather than -135.
        assertEquals("down left", 225 * DEG, TrigMath.fixedAtan2(-256, -256));
        assertEquals("straight down", -90 * DEG, FixedMath.atan2Fixed(-256, 0));
        // 148 / 256 is about 0.578, close to tan 30 = 0.577, so the result lands exactly on 30
        // degrees.
        assertEquals(30 * DEG, FixedMath.atan2Fixed(148, 256));
        assertEquals("up left", 135 * DEG, TrigMath.fixedAtan2(256, -256));
        assertEquals(150 * DEG, FixedMath.atan2Fixed(148, -256));
    }

    @Test
    public void boxesOverlapOnlyInsideTheirEdgesAndMasksMustShareABit() {
        // The first argument is the mask: 1 and 16 share no bit, while 17 and 16 share 16.
        CollisionShape a = CollisionShape.createRect(1, 0, 0, 10, 10);
        CollisionShape b = CollisionShape.createRect(16, 0, 0, 10, 10);
        // The last argument switches the mask test on. Boxes 10 wide placed 9 apart overlap by one
        // pixel, but at 10 apart they only touch, which is no hit.
        assertTrue(CollisionShape.overlaps(a, 0, 0, b, 9, 9, false));
        assertFalse("edges touching", CollisionShape.overlaps(a, 0, 0, b, 10, 0, false));
        assertFalse("no shared bit", CollisionShape.overlaps(a, 0, 0, b, 5, 5, true));
        assertTrue(CollisionShape.overlaps(CollisionShape.createRect(17, 0, 0, 10, 10), 0, 0, b, 5, 5, true));
    }

    @Test
    public void linesHitOnlyWhereTheirSegmentsCross() {
        // A 20x20 box holding the diagonal from its bottom-left to its top-right, as the lasers build.
        CollisionShape line = CollisionShape.createCompound(1, 0, -19, 20, 20, 0, 19, 19, 0);
        CollisionShape box = CollisionShape.createRect(1, 0, 0, 4, 4);
        // The 4×4 box at (8, -12) lies across the segment. At (0, -19) it sits inside the bounding
        // box but off the diagonal, so lines are tested as segments and not as boxes.
        assertTrue("box on the line", CollisionShape.overlaps(box, 8, -12, line, 0, 0, false));
        assertFalse("box in the corner off the line", CollisionShape.overlaps(box, 0, -19, line, 0, 0, false));
        assertTrue("line first", CollisionShape.overlaps(line, 0, 0, box, 8, -12, false));
        // The opposite diagonal of the same box crosses the first one at its centre.
        CollisionShape other = CollisionShape.createCompound(1, 0, -19, 20, 20, 0, 0, 19, 19);
        assertTrue("crossing diagonals", CollisionShape.overlaps(line, 0, 0, other, 0, 0, false));
        // A shorter segment parallel to the line, shifted 5 to the right, never meets it even
        // though their bounding boxes overlap.
        CollisionShape parallel = CollisionShape.createCompound(1, 0, -19, 20, 20, 0, 19, 9, 10);
        assertFalse(CollisionShape.overlaps(line, 0, 0, parallel, 5, 0, false));
    }
}
