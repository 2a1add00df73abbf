/**
 * Integer fixed-point arithmetic with 8 fraction bits, where 256 stands for 1.0, plus table-driven
 * trigonometry. Angles use the same scale in degrees. sinFixed, cosFixed and atan2Fixed resolve
 * through the two tables filled by the static initializer, and roundToUnit and roundToInt do the
 * rounding. vectorBetween and crossProduct serve the segment tests in CollisionShape.
 */
public abstract class FixedMath
{
    // sine per whole degree 0..90, scaled by 256
    private static final short[] sinTable;
    // tangent thresholds per degree, scaled by 256, used for the arctangent lookup
    private static final int[] angleThresholds;
    
    /**
     * Adds half a unit and clears the fraction, rounding to the nearest whole unit with halves
     * going up: 384 (1.5) becomes 512, and −384 becomes −256.
     */
    public static final int roundToUnit(final int value) {
        return value + 128 & 0xFFFFFF00;
    }
    
    public static final int roundToInt(final int value) {
        return roundToUnit(value) >> 8;
    }
    
    public static final int toFixed(final int value) {
        return value << 8;
    }
    
    public static final int mulFixed(final int x, final int y) {
        // The product is formed in long so two fixed values can multiply without int overflow
        // before the shift. For example, 512 × 384 >> 8 = 768, which is 2 × 1.5 = 3.
        return (int)((long)x * y >> 8);
    }
    
    public static final int divFixed(final int x, final int y) {
        final long quotient;
        // The dividend is widened and shifted so the quotient keeps 8 fraction bits, and the
        // result is then clamped to ±2147483647. A zero divisor throws ArithmeticException from
        // the long division.
        if ((quotient = ((long)x << 8) / y) > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (quotient < -2147483647L) {
            return -2147483647;
        }
        return (int)quotient;
    }
    
    // Angles are degrees scaled by 256 (92160 = 360 degrees)
    public static final int sinFixed(final int angle) {
        int normalized;
        // Java's % keeps the dividend's sign, so a negative angle is moved into 0..92159 before
        // the quadrant is picked. Example: 30720 (120°) falls in the second quadrant and reads
        // sinTable[180 − 120] = sinTable[60].
        if ((normalized = angle % 92160) < 0) {
            normalized += 92160;
        }
        if (normalized <= 23040) {
            return FixedMath.sinTable[roundToInt(normalized)];
        }
        if (normalized <= 46080) {
            return FixedMath.sinTable[180 - roundToInt(normalized)];
        }
        if (normalized <= 69120) {
            return -FixedMath.sinTable[roundToInt(normalized) - 180];
        }
        return -FixedMath.sinTable[360 - roundToInt(normalized)];
    }
    
    public static final int cosFixed(final int angle) {
        // Uses cos a = sin(90° − a), with 23040 standing for 90° on this scale.
        return sinFixed(23040 - angle);
    }
    
    /**
     * The tangent is scaled by 256, and the result is whole degrees times 256. For example, 256
     * (1.0) falls between 251 and 260, giving 45 degrees (11520). The search keeps thresholds[i]
     * <= tangent < thresholds[high].
     */
    public static final int toAngleIndex(int tangent) {
        boolean negative;
        if (negative = (tangent < 0)) {
            tangent = -tangent;
        }
        int i = 0;
        // The last threshold is a huge sentinel, so any tangent below it ends up inside a bracket.
        // The index i then never exceeds 90, which caps the result at 23040.
        int high = FixedMath.angleThresholds.length - 1;
        // binary search for the degree whose threshold bracket holds the tangent
        while (i + 1 != high) {
            final int mid;
            if (tangent < FixedMath.angleThresholds[mid = (i + high >> 1)]) {
                high = mid;
            }
            else {
                i = mid;
            }
        }
        // Only the magnitude is searched; the sign is restored afterwards, since the arctangent is
        // an odd function.
        if (negative) {
            i = -i;
        }
        return i << 8;
    }
    
    public static final int atan2Fixed(final int y, final int x) {
        if (x > 0) {
            // For x > 0 the result lies between −90° and 90°. For x < 0 it is shifted by 180°: y =
            // 256, x = −256 gives a ratio of −256 and an index of −11520, and 46080 − 11520 =
            // 34560 (135°).
            return toAngleIndex(divFixed(y, x));
        }
        if (x < 0) {
            return 46080 + toAngleIndex(divFixed(y, x));
        }
        // With x = 0 the answer is ±90°, and y = 0 there as well yields −23040.
        if (y > 0) {
            return 23040;
        }
        return -23040;
    }
    
    public static final int[] vectorBetween(final int x1, final int y1, final int x2, final int y2) {
        // Subtracts the second point from the first; each call allocates a new two-element array.
        return new int[] { x1 - x2, y1 - y2 };
    }
    
    public static final int crossProduct(final int[] u, final int[] v) {
        // The z component of the 2D cross product; its sign tells on which side of u the vector v
        // lies.
        return u[0] * v[1] - u[1] * v[0];
    }
    
    static {
        final short[] sines = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 239, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256 };
        sinTable = sines;
        final int[] thresholds = { 0, 2, 6, 11, 15, 20, 24, 29, 33, 38, 42, 47, 52, 56, 61, 66, 71, 75, 80, 85, 90, 95, 100, 106, 111, 116, 122, 127, 133, 139, 144, 150, 156, 163, 169, 175, 182, 189, 196, 203, 211, 218, 226, 234, 242, 251, 260, 269, 279, 289, 299, 310, 321, 333, 345, 358, 372, 386, 401, 417, 434, 452, 471, 491, 513, 536, 561, 588, 618, 649, 684, 722, 765, 811, 864, 923, 989, 1066, 1154, 1258, 1381, 1529, 1712, 1944, 2246, 2658, 3252, 4185, 5863, 9776, 29334, 134217727 };
        angleThresholds = thresholds;
    }
}
