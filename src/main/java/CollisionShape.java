/**
 * Tests whether two positioned collision shapes touch, using integer geometry only. A shape is
 * either an axis-aligned box or a box carrying an inner line segment; the two factories fill the
 * short fields, and overlaps dispatches on both kinds after an optional mask check. Every pairwise
 * test first rejects by box overlap through boxesOverlap. When a segment is involved, it then
 * decides by segmentsIntersect, which relies on the vector and cross-product helpers in FixedMath.
 * Shape coordinates are offsets that callers shift by a world position passed alongside each
 * shape.
 */
public final class CollisionShape
{
    // 1 = plain box, 2 = box with an inner line segment
    public short kind;
    /**
     * Bit set compared with the other shape's mask; overlaps reports no contact when the two share
     * no bit and checkMask is true.
     */
    public short mask;
    /**
     * Box corner and size are offsets from the world position handed to overlaps. The factories
     * narrow each int argument to short, so values beyond the short range wrap.
     */
    public short x;
    public short y;
    public short width;
    public short height;
    /**
     * Segment endpoints are relative to the box corner (x, y), so every test adds them on top of x
     * and y as well as the world position.
     */
    public short startX;
    public short startY;
    public short endX;
    public short endY;
    
    public static CollisionShape createRect(final int mask, final int x, final int y, final int width, final int height) {
        final CollisionShape shape;
        (shape = new CollisionShape()).kind = 1;
        shape.mask = (short)mask;
        shape.x = (short)x;
        shape.y = (short)y;
        shape.width = (short)width;
        shape.height = (short)height;
        return shape;
    }
    
    public static CollisionShape createCompound(final int mask, final int x, final int y, final int width, final int height, final int startX, final int startY, final int endX, final int endY) {
        final CollisionShape shape;
        (shape = new CollisionShape()).kind = 2;
        shape.mask = (short)mask;
        shape.x = (short)x;
        shape.y = (short)y;
        shape.width = (short)width;
        shape.height = (short)height;
        shape.startX = (short)startX;
        shape.startY = (short)startY;
        shape.endX = (short)endX;
        shape.endY = (short)endY;
        return shape;
    }
    
    /**
     * Kinds are checked in order: two boxes, then two segment shapes, then the mixed case, where
     * the box is always passed first so that rectCompoundOverlaps sees it as shape. A pair where
     * neither side is kind 1 and the two are not both kind 2 returns false.
     */
    public static boolean overlaps(final CollisionShape shape, final int ax, final int ay, final CollisionShape other, final int bx, final int by, final boolean checkMask) {
        if (checkMask && (shape.mask & other.mask) == 0x0) {
            return false;
        }
        if (shape.kind == 1 && other.kind == 1) {
            return rectsOverlap(shape, ax, ay, other, bx, by);
        }
        if (shape.kind == 2 && other.kind == 2) {
            return compoundOverlaps(shape, ax, ay, other, bx, by);
        }
        if (shape.kind == 1) {
            return rectCompoundOverlaps(shape, ax, ay, other, bx, by);
        }
        if (other.kind == 1) {
            return rectCompoundOverlaps(other, bx, by, shape, ax, ay);
        }
        return false;
    }
    
    private static boolean rectsOverlap(final CollisionShape shape, final int ax, final int ay, final CollisionShape other, final int bx, final int by) {
        return boxesOverlap(shape.x + ax, shape.y + ay, shape.width, shape.height, other.x + bx, other.y + by, other.width, other.height);
    }
    
    /**
     * The box test is a cheap rejection. Once it passes, the result depends only on whether the
     * two inner segments cross or touch, so overlapping boxes whose segments miss still return
     * false.
     */
    private static boolean compoundOverlaps(final CollisionShape shape, final int ax, final int ay, final CollisionShape other, final int bx, final int by) {
        if (rectsOverlap(shape, ax, ay, other, bx, by)) {
            return segmentsIntersect(shape.x + shape.startX + ax, shape.y + shape.startY + ay, shape.x + shape.endX + ax, shape.y + shape.endY + ay, other.x + other.startX + bx, other.y + other.startY + by, other.x + other.endX + bx, other.y + other.endY + by);
        }
        return false;
    }
    
    // Tests each edge of the box against the other shape's segment
    private static boolean rectCompoundOverlaps(final CollisionShape shape, final int ax, final int ay, final CollisionShape other, final int bx, final int by) {
        if (rectsOverlap(shape, ax, ay, other, bx, by)) {
            // The four calls test the top, left, right and bottom edges in that order, each
            // against the other shape's segment, and || stops at the first edge that meets it.
            return segmentsIntersect(ax + shape.x, ay + shape.y, ax + shape.x + shape.width, ay + shape.y, bx + other.x + other.startX, by + other.y + other.startY, bx + other.x + other.endX, by + other.y + other.endY) || segmentsIntersect(ax + shape.x, ay + shape.y, ax + shape.x, ay + shape.y + shape.height, bx + other.x + other.startX, by + other.y + other.startY, bx + other.x + other.endX, by + other.y + other.endY) || segmentsIntersect(ax + shape.x + shape.width, ay + shape.y, ax + shape.x + shape.width, ay + shape.y + shape.height, bx + other.x + other.startX, by + other.y + other.startY, bx + other.x + other.endX, by + other.y + other.endY) || segmentsIntersect(ax + shape.x, ay + shape.y + shape.height, ax + shape.x + shape.width, ay + shape.y + shape.height, bx + other.x + other.startX, by + other.y + other.startY, bx + other.x + other.endX, by + other.y + other.endY);
        }
        return false;
    }
    
    // Each segment's endpoints must lie on opposite sides (or on) the other segment's line
    private static boolean segmentsIntersect(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        // A zero product, from an endpoint lying on the other line, still passes >= 0, so touching
        // segments count as intersecting and collinear segments pass both tests.
        final int[] edgeB = FixedMath.vectorBetween(x4, y4, x3, y3);
        final int[] edgeA = FixedMath.vectorBetween(x2, y2, x1, y1);
        return FixedMath.crossProduct(edgeB, FixedMath.vectorBetween(x1, y1, x3, y3)) * FixedMath.crossProduct(FixedMath.vectorBetween(x2, y2, x3, y3), edgeB) >= 0 && FixedMath.crossProduct(edgeA, FixedMath.vectorBetween(x3, y3, x1, y1)) * FixedMath.crossProduct(FixedMath.vectorBetween(x4, y4, x1, y1), edgeA) >= 0;
    }
    
    // Compares doubled center distances against summed extents
    public static final boolean boxesOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Doubling keeps odd sizes exact instead of halving them. Example: x1 = 0, w1 = 10 and x2
        // = 5, w2 = 10 give |10 − 20| = 10 < 20, an overlap. With x2 = 10 the value is |10 − 30| =
        // 20, which is not below 20, so boxes that only share an edge do not overlap. Both axes
        // must pass.
        return Math.abs((x1 << 1) + w1 - ((x2 << 1) + w2)) < w1 + w2 && Math.abs((y1 << 1) + h1 - ((y2 << 1) + h2)) < h1 + h2;
    }
}
