/*
 * Stores vector shapes as int arrays and draws them through the ImageList methods, so callers
 * index shapes like frames. Each array holds a kind, a colour and two extents. Arcs add start and
 * sweep angles after these, and polygons add x, y offset pairs. Width and height come from the
 * extents, and drawAligned uses them to place a shape in a box.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeList extends ImageList {

    /**
     * The ImageList constructor already runs this overridden clear, so shapes starts empty either
     * way.
     */
    public ShapeList() {
        clear();
    }

    public final int getCount() {
        return shapes.length;
    }

    /**
     * An extent of dx pixels spans dx + 1 in either direction, so -9 gives a width of 10.
     */
    public final int getWidth2(int i) {
        return Math.abs(shapes[i][2]) + 1;
    }

    public final int getHeight2(int i) {
        return Math.abs(shapes[i][3]) + 1;
    }

    public final void clear() {
        shapes = new int[0][];
    }

    public final void addShape(int ai[]) {
        int ai1[][] = shapes;
        shapes = new int[ai1.length + 1][];
        System.arraycopy(ai1, 0, shapes, 0, ai1.length);
        shapes[ai1.length] = ai;
    }

    public final void drawImage(Graphics g, int i, int j, int k) {
        drawImageRegion(g, i, j, k, 0);
    }

    /**
     * Kinds: 0 is a line to the extent, 1 a rounded and 2 a plain filled rectangle, 3 an arc
     * outline, 4 a filled arc, 5 a polygon outline and 6 a filled polygon; other kinds draw
     * nothing. The transform argument is not used in drawing.
     */
    public final void drawImageRegion(Graphics g, int i, int j, int k, int l) {
        g.setColor(shapes[i][1]);
        int i1 = shapes[i][2];
        int j1 = shapes[i][3];
        switch(shapes[i][0]) {
        default:
            break;

        case 0:
            g.drawLine(j, k, j + i1, k + j1);
            break;

        case 2:
            GameUtil.fillRectColor(g, j, k, i1 + 1, j1 + 1, shapes[i][1]);
            break;

        case 1:
            GameUtil.fillRoundRect(g, j, k, i1 + 1, j1 + 1, 1, shapes[i][1]);
            break;

        case 3:
            g.drawArc(j, k, i1, j1, shapes[i][4], shapes[i][5]);
            break;

        case 4:
            g.fillArc(j, k, i1, j1, shapes[i][4], shapes[i][5]);
            break;

        case 5:
            int k1;
            // The point count is half the entries after the first four, so a 10-entry shape has 3
            // points, each offset from (j, k).
            int ai[] = new int[k1 = shapes[i].length - 4 >> 1];
            int ai1[] = new int[k1];
            for(int k2 = 0; k2 < k1; k2++) {
                ai[k2] = j + shapes[i][(k2 << 1) + 4];
                ai1[k2] = k + shapes[i][(k2 << 1) + 5];
            }

            GameUtil.drawPolygon(g, ai, ai1, shapes[i][1]);
            break;

        case 6:
            int l1;
            ai = new int[l1 = shapes[i].length - 4 >> 1];
            ai1 = new int[l1];
            for(int l2 = 0; l2 < l1; l2++) {
                ai[l2] = j + shapes[i][(l2 << 1) + 4];
                ai1[l2] = k + shapes[i][(l2 << 1) + 5];
            }

            GameUtil.fillPolygon(g, ai, ai1, shapes[i][1]);
            break;
        }
    }

    /**
     * Same placement rules as ImageList.drawAligned, but without the index range check.
     */
    public final void drawAligned(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1;
        int i2;
        if(j1 < 4) {
            l1 = getWidth2(i);
            i2 = getHeight2(i);
        } else {
            l1 = getHeight2(i);
            i2 = getWidth2(i);
        }
        drawImageRegion(g, i, (k1 & 4) == 0 ? ((k1 & 8) == 0 ? j + (l - l1 >> 1) : j + l - l1) : j, (k1 & 0x10) == 0 ? ((k1 & 0x20) == 0 ? k + (i1 - i2 >> 1) : (k + i1) - i2) : k, j1);
    }

    private int shapes[][];

}
