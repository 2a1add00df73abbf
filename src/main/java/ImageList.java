/*
 * Keeps an indexed, growable list of images and draws them by index, either at a point or aligned
 * inside a box with a sprite transform. Frames are added whole, cut from a sheet, or cut as a grid
 * of tiles, and indices follow insertion order. ShapeList reuses the alignment logic for vector
 * shapes by overriding the size and draw methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageList {

    static {
        short table[] = new short[8];
        table[1] = 16384;
        table[2] = 8192;
        table[3] = 24576;
        table[4] = 16474;
        table[5] = 270;
        table[6] = 90;
        table[7] = 8282;
    }

    public ImageList() {
        clear();
    }

    public int getCount() {
        return images.length;
    }

    public int getWidth2(int index) {
        return images[index].getWidth();
    }

    public int getHeight2(int index) {
        return images[index].getHeight();
    }

    public final Image getImage(int index) {
        return images[index];
    }

    public void clear() {
        images = new Image[0];
    }

    /**
     * Each add copies the whole array. A null entry is allowed and keeps its index.
     */
    public final void addImage(Image image) {
        Image _t[] = new Image[images.length + 1];
        System.arraycopy(images, 0, _t, 0, images.length);
        _t[images.length] = image;
        images = _t;
    }

    /**
     * A zero or negative size adds null instead of an image, so later indices stay aligned.
     */
    public final void addSubFrame(Image source, int x, int y, int width, int height) {
        Image frame = (width > 0) && (height > 0) ? Image.createImage(source, x, y, width, height, 0) : null;
        addImage(frame);
    }

    /**
     * Cuts row by row, left to right. A 64 by 32 area with 16 by 16 tiles adds 8 frames, with the
     * first row as frames 0 to 3. Partial tiles at the edges are left out.
     */
    public final void addTiles(Image source, int startX, int startY, int areaWidth, int areaHeight, int tileWidth, int tileHeight) {
        for (int y = 0; y < areaHeight / tileHeight; y++)
            for (int x = 0; x < areaWidth / tileWidth; x++)
                addSubFrame(source, startX + x * tileWidth, startY + y * tileHeight, tileWidth, tileHeight);
    }

    public void drawImage(javax.microedition.lcdui.Graphics g, int index, int x, int y) {
        g.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImageRegion(Graphics g, int index, int x, int y, int transformType) {
        g.drawRegion(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), transformType, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Places the image in the box at (i, j), sized l by regionHeight. Flag 4 aligns left and 8
     * aligns right, otherwise the image is centred; 0x10 aligns top and 0x20 bottom, otherwise
     * centred. A 40 pixel image centred in a 100 pixel box starts at i + 30. Out-of-range indices
     * draw nothing.
     */
    public void drawAligned(javax.microedition.lcdui.Graphics g, int src, int i, int j, int l, int regionHeight, int transformType, int alignFlags) {
        if(src < 0 || src >= images.length)
            return;
        int width;
        int height;
        // transforms from 4 upwards swap width and height
        if(transformType < 4) {
            width = getWidth2(src);
            height = getHeight2(src);
        }
        else {
            width = getHeight2(src);
            height = getWidth2(src);
        }
        drawImageRegion(g, src, (alignFlags & 4) == 0 ? ((alignFlags & 8) == 0 ? i + (l - width >> 1) : i + l - width) : i, (alignFlags & 0x10) == 0 ? ((alignFlags & 0x20) == 0 ? j + (regionHeight - height >> 1) : (j + regionHeight) - height) : j, transformType);
    }

    private Image images[];
            
}
