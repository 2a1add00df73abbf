/**
 * Fixed-point math with 8 fraction bits, where 256 is 1.0, and with angles in degrees times 256,
 * so 23040 is 90° and 92160 is a full turn. fixedSin folds any angle into the first quadrant and
 * reads sineTable by whole degree, and fixedCos reuses it through a 90° shift. fixedAtan2 divides
 * y by x with fixedDiv, finds the whole-degree angle by binary search in atanTable, and adds a
 * half turn when x is negative.
 */
public abstract class TrigMath {
    /**
     * Adds one half, then clears the fraction bits, so 384 (1.5) becomes 512 (2.0).
     */
    public static final int roundFixed(int fixed) {
        return fixed + 128 & 0xFFFFFF00;
    }

    public static final int roundFixedToInt(int fixed) {
        return roundFixed(fixed) >> 8;
    }

    public static final int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    /**
     * The quotient is computed as a long and clamped to ±2147483647; a zero divisor throws
     * ArithmeticException.
     */
    public static final int fixedDiv(int a, int b) {
        long result = ((long) a << 8) / b;
        if (result > 2147483647L)
            return 2147483647;
        if (result < -2147483647L){
            return -2147483647;
        }
		else return (int) result;
    }

    private static final short[] sineTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35,
            40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104,
            108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 154,
            157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196,
            198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
            230, 232, 233, 235, 237, 239, 240, 242, 243, 244, 246, 247, 248,
            249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255,
            256 };
    private static final int[] atanTable = { 0, 2, 6, 11, 15, 20, 24, 29, 33,
            38, 42, 47, 52, 56, 61, 66, 71, 75, 80, 85, 90, 95, 100, 106, 111,
            116, 122, 127, 133, 139, 144, 150, 156, 163, 169, 175, 182, 189,
            196, 203, 211, 218, 226, 234, 242, 251, 260, 269, 279, 289, 299,
            310, 321, 333, 345, 358, 372, 386, 401, 417, 434, 452, 471, 491,
            513, 536, 561, 588, 618, 649, 684, 722, 765, 811, 864, 923, 989,
            1066, 1154, 1258, 1381, 1529, 1712, 1944, 2246, 2658, 3252, 4185,
            5863, 9776, 29334, 134217727 };

    public static final int fixedSin(int p) {
        // A Java remainder can be negative, hence the extra full turn: -23040 (-90°) becomes 69120
        // and then yields -sineTable[90].
        p %= 92160;
        if (p < 0) {
            p += 92160;
        }
        if (p <= 23040) {
            return sineTable[roundFixedToInt(p)];
        }
        if (p <= 46080) {
            return sineTable[(180 - roundFixedToInt(p))];
        }
        if (p <= 69120) {
            return -sineTable[(roundFixedToInt(p) - 180)];
        }
        return -sineTable[(360 - roundFixedToInt(p))];
    }

    public static final int fixedCos(int p) {
        return fixedSin(23040 - p);
    }

    public static final int fixedAtanLookup(int val) {
        boolean neg;
        if ((neg = val < 0)) {
            val = -val;
        }
        int imin = 0;
        int imax = atanTable.length - 1;
        int imid = 0;
        do {
            // The search narrows until imin and imax are adjacent; imin is then the angle in whole
            // degrees. For val 256 (1.0) it ends at 45 and returns 11520.
            if (imin + 1 == imax) {
                return (neg ? -imin : imin) << 8;
            }
            imid = imin + imax >> 1;
            if (val < atanTable[imid]) {
                imax = imid;
            } else {
                imin = imid;
            }
        }

        while (true);
    }

    public static final int fixedAtan2(int y, int x) {
        if (x > 0) {
            return fixedAtanLookup(fixedDiv(y, x));
        }
        if (x < 0) {
            // For y 256 and x -256 this gives -45° + 180° = 34560 (135°); x and y both zero give
            // -90°.
            return 46080 + fixedAtanLookup(fixedDiv(y, x));
        }
        if (y > 0) {
            return 23040;
        }
        return -23040;
    }

    public static final int[] vectorBetween(int x1, int y1, int x2, int y2) {
        return new int[] { x1 - x2, y1 - y2 };
    }

    /**
     * The sign shows which way v2 turns from v1, and the result is zero when the two are parallel.
     */
    public static final int crossProduct(int[] v1, int[] v2) {
        return v1[0] * v2[1] - v1[1] * v2[0];
    }
}
