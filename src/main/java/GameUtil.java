/*
 * Provides static helpers for a MIDP game. It draws shapes with alpha-aware colours, lays out
 * system-font and sprite-strip text inside boxes, and formats seconds. It also loads a packed
 * resource file, rebuilds PNG images with replaced chunk data, keeps one save record, and wraps a
 * random generator. loadPak fills the shared resources table that getResourceBytes,
 * loadResourceImage and createImageWithData index into, so it must run before them; clearResources
 * drops that table. setFontIndex picks the font that textWidth, fontHeight and drawOutlinedText
 * depend on. The PNG path reads and writes big-endian ints and reseals the chunk with crc32 over
 * crcTable.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil {

    public static MIDlet midlet;

    public static int speed = 66;

    public static boolean paused = false;

    public static boolean busy = false;

    /**
     * Holds three MIDP size constants, ordered from shortest to tallest by the height measured on
     * the device, and computed once at class initialisation.
     */
    private static int[] fontSizes = chooseFontSizes();
    /**
     * -1 means no font is selected: textWidth then returns 0 and fontHeight is 0.
     */
    private static int fontIndex = -1;
    private static Font font;

    /**
     * Height of the current font, kept in step by setFontIndex and read directly by
     * drawAlignedText.
     */
    public static int fontHeight;

    /**
     * Holds one byte array per entry of the last loaded pak. It is null before loadPak and after
     * clearResources, and any index lookup while null throws NullPointerException.
     */
    private static byte[][] resources = null;

    private static Random random = new Random();

    /**
     * The colour is ARGB. Alpha 0xFF uses a plain fillRect and alpha 0 draws nothing. Any other
     * alpha builds a width*height pixel buffer and blends it with drawRGB (processAlpha true).
     */
    public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        if ((color & 0xFF000000) == 0xFF000000) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
            return;
        }
        if ((color & 0xFF000000) == 0) {
            return;
        }
        // Width and height must both be at least 1, because rgb[0] is written unconditionally.
        int[] rgb = new int[width * height];
        rgb[0] = color;
        // Fills by doubling, since each arraycopy duplicates the already filled prefix. For 10
        // pixels the filled length goes 1, 2, 4, 8, then a last copy of 2 reaches 10.
        for (int i = 1; i < rgb.length; ) {
            int n = i;
            if (i + n > rgb.length) {
                n = rgb.length - i;
            }
            System.arraycopy(rgb, 0, rgb, i, n);
            i += n;
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
    }

    /**
     * Fills only a frame of thickness arc as four pinwheel strips that never overlap, so a
     * translucent colour is blended once per pixel. For 100x50 with arc 10 the strips are 90x10,
     * 10x40, 90x10 and 10x40, and the middle is left untouched.
     */
    public static final void fillRoundRect(Graphics g, int x, int y, int width, int height, int arc, int color) {
        fillRectColor(g, x, y, width - arc, arc, color);
        fillRectColor(g, x + width - arc, y, arc, height - arc, color);
        fillRectColor(g, x + arc, y + height - arc, width - arc, arc, color);
        fillRectColor(g, x, y + arc, arc, height - arc, color);
    }

    public static final void fillPolygon(Graphics g, int[] xPoints, int[] yPoints, int color) {
        // nPoints is the last index, not the count, so fewer than three points draws nothing.
        // yPoints must be at least as long as xPoints.
        int nPoints = xPoints.length - 1;
        if (nPoints < 2) {
            return;
        }
        g.setColor(color);
        // Fans triangles from point 0: five points give (0,1,2), (0,2,3) and (0,3,4).
        for (int i = 1; i < nPoints; i++) {
            g.fillTriangle(xPoints[0], yPoints[0], xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
        }
    }

    public static final void drawPolygon(Graphics g, int[] xPoints, int[] yPoints, int color) {
        int nPoints = xPoints.length - 1;
        if (nPoints < 2) {
            return;
        }
        g.setColor(color);
        for (int i = 0; i < nPoints; i++) {
            g.drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
        }
        // Closes the outline from the last point back to the first.
        g.drawLine(xPoints[nPoints], yPoints[nPoints], xPoints[0], yPoints[0]);
    }

    public static final void drawImageRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int x_dest, int y_dest) {
        // Transform 0 draws untransformed.
        g.drawRegion(image, x_src, y_src, width, height, 0, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
    }

    private static int[] chooseFontSizes() {
        int[] sizes = new int[3];
        sizes[0] = 0;
        sizes[1] = 1;
        sizes[2] = 2;
        int[] heights = new int[3];
        heights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        heights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        heights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        // Finds the indices of the shortest and tallest heights. Comparisons are strict, so on a
        // tie the earlier index is kept.
        for (int i = 0; i < 3; i++) {
            if (heights[sizes[0]] > heights[i]) {
                sizes[0] = i;
            }
            if (heights[sizes[2]] < heights[i]) {
                sizes[2] = i;
            }
        }
        // The indices 0+1+2 sum to 3, so the middle one is 3 minus the other two: shortest 0 and
        // tallest 2 give 1. If all heights tie, both are 0, the result is 3, and it is clamped to
        // 2.
        sizes[1] = 3 - sizes[0] - sizes[2];
        if (sizes[1] < 0) {
            sizes[1] = 0;
        }
        if (sizes[1] > 2) {
            sizes[1] = 2;
        }
        // Maps each index to its constant: 0 to SIZE_SMALL, 1 to SIZE_MEDIUM (0, the array's
        // default), 2 to SIZE_LARGE.
        for (int i = 0; i < 3; i++) {
            int[] actualSizes = new int[3];
            actualSizes[0] = Font.SIZE_SMALL;
            actualSizes[2] = Font.SIZE_LARGE;
            sizes[i] = actualSizes[sizes[i]];
        }
        return sizes;
    }

    /**
     * Takes an index into fontSizes (0 shortest, 2 tallest) or -1 to clear. An unchanged index
     * returns early without fetching the font again.
     */
    public static final void setFontIndex(int index) {
        if (index == fontIndex) {
            return;
        }
        fontIndex = index;
        if (fontIndex == -1) {
            font = null;
            fontHeight = 0;
            return;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[fontIndex]);
        fontHeight = font.getHeight();
    }

    public static final int textWidth(String str) {
        if (fontIndex == -1) {
            return 0;
        }
        return font.stringWidth(str);
    }

    // Each bit of edgeFlags selects one cell of the 3x3 neighbourhood drawn in the outline colour.
    public static final void drawOutlinedText(Graphics g, String str, int x, int y, int color, int outlineColor, int edgeFlags) {
        // Edge bits are consumed least significant first, row by row from the top-left cell
        // (x-1,y-1), so bit 4 is (x,y) itself. For example, 0xAA sets bits 1, 3, 5 and 7 for a
        // top, left, right and bottom outline.
        g.setFont(font);
        if (edgeFlags != 0) {
            g.setColor(outlineColor);
            for (int j = y - 1; j <= y + 1; j++) {
                for (int i = x - 1; i <= x + 1; i++) {
                    if ((edgeFlags & 1) != 0) {
                        g.drawString(str, i, j, Graphics.TOP | Graphics.LEFT);
                    }
                    edgeFlags >>= 1;
                }
            }
        }
        // The main text is drawn last so it sits over the outline copies.
        g.setColor(color);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Anchor bits 0x4, 0x8, 0x10 and 0x20 match Graphics.LEFT, RIGHT, TOP and BOTTOM, and any axis
     * without its bit is centred: 36 is bottom-left, 40 bottom-right, 3 centred. Width and height
     * come from the current font, so with index -1 both are 0.
     */
    public static final void drawAlignedText(Graphics g, String str, int color, int borderColor, int x, int y, int width, int height, int edgeMask, int anchor) {
        int textWidth = GameUtil.textWidth(str);
        int textHeight = GameUtil.fontHeight;
        int textX;
        if ((anchor & 0x4) != 0) {
            textX = x;
        } else if ((anchor & 0x8) != 0) {
            textX = x + width - textWidth;
        } else {
            // Shift binds looser than minus, so this is (width - textWidth) / 2. A 40-pixel text in
            // 176 pixels starts 68 pixels in.
            textX = x + (width - textWidth >> 1);
        }
        int textY;
        if ((anchor & 0x10) != 0) {
            textY = y;
        } else if ((anchor & 0x20) != 0) {
            textY = y + height - textHeight;
        } else {
            // Same precedence as the horizontal case.
            textY = y + (height - textHeight >> 1);
        }

        GameUtil.drawOutlinedText(g, str, textX, textY, color, borderColor, edgeMask);
    }

    /**
     * Each character draws image (char - offset): with offset '0', '7' draws image 7. The pen
     * advances by that image's own width plus space.
     */
    public static final void drawSpriteText(Graphics g, ImageList imageList, char offset, int space, String str, int x, int y) {
        int xPos = x;
        int i = 0;
        while (i < str.length()) {
            int index = str.charAt(i) - offset;
            imageList.drawImage(g, index, xPos, y);
            xPos += imageList.getWidth2(index) + space;
            i++;
        }
    }

    public static final void drawAlignedSpriteText(Graphics g, ImageList imageList, char c, int space, String str, int x, int y, int w, int h, int anchor) {
        // Width is estimated from image 0 times the length, while drawSpriteText advances by each
        // glyph's width. Five glyphs 9 wide with space 1 give 5*10-1 = 49.
        int textWidth = (imageList.getWidth2(0) + space) * str.length() - space;
        int textHeight = imageList.getHeight2(0);
        int textX;
        if ((anchor & 0x4) != 0) {
            textX = x;
        } else if ((anchor & 0x8) != 0) {
            textX = (x + w) - textWidth;
        } else {
            textX = x + ((w - textWidth) >> 1);
        }
        int textY;
        if ((anchor & 0x10) != 0) {
            textY = y;
        } else if ((anchor & 0x20) != 0) {
            textY = (y + h) - textHeight;
        } else {
            textY = y + ((h - textHeight) >> 1);
        }
        drawSpriteText(g, imageList, c, space, str, textX, textY);
    }

    public static final String formatTime(int seconds) {
        // Zero-pads minutes and seconds to two digits each. Minutes do not wrap at 60: 3725 gives
        // "62:05".
        return new StringBuffer((seconds / 60 < 10 ? new StringBuffer("0") : new StringBuffer()).append(seconds / 60).toString()).append(":").append((seconds % 60 < 10 ? new StringBuffer("0") : new StringBuffer()).append(seconds % 60).toString()).toString();
    }

    /**
     * Pak layout: a big-endian short entry count, then for each entry a short length followed by
     * that many bytes. An IOException is swallowed, and the table may then hold null entries.
     */
    public static final void loadPak(String str) {
        try {
            InputStream inputStream = GameUtil.class.getResourceAsStream(str);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            resources = new byte[dataInputStream.readShort()][];
            for (int i = 0; i < resources.length; i++) {
                resources[i] = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(resources[i]);
            }
            inputStream.close();
        } catch (IOException ex) {
        }
    }

    public static void clearResources() {
        resources = null;
    }

    /**
     * Returns a new array holding only the replaceable chunk's data, not the whole PNG.
     */
    public static final byte[] getResourceBytes(int index) {
        return unpack(resources[index]);
    }

    // Extracts the data of the chunk that follows the PNG header.
    private static final byte[] unpack(byte[] pngData) {
        // Offset 33 follows the 8-byte PNG signature and the 25-byte IHDR chunk (4 length, 4 type,
        // 13 data, 4 CRC). So 33 holds the next chunk's length, 37 its type and 41 its data.
        byte[] data = new byte[readInt(pngData, 33)];
        System.arraycopy(pngData, 41, data, 0, data.length);
        return data;
    }

    /**
     * Scales each byte by alpha/256 in place and returns the same array: byte 200 with alpha 128
     * becomes 100. Alpha 256 or more leaves the data unchanged.
     */
    public static final byte[] scaleAlpha(byte[] data, int alpha) {
        if (alpha < 256) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (((data[i] & 255) * alpha) >> 8);
            }
            return data;
        }
        return data;
    }

    public static final Image createImageWithData(int index, byte[] data) {
        // Works on a copy so the cached resource keeps its original chunk for later calls.
        return createImageFromBytes(copyResource(index), data);
    }

    // Replaces the chunk data after the PNG header and recomputes its CRC.
    private static final Image createImageFromBytes(byte[] pngData, byte[] data) {
        // The later chunks are not moved, so data should be as long as the chunk it replaces, as
        // bytes from getResourceBytes passed through scaleAlpha are. The CRC covers the type and
        // data (4+length bytes from 37) and is written right after the data.
        int dataLength = data.length;
        writeInt(pngData, 33, dataLength);
        System.arraycopy(data, 0, pngData, 41, dataLength);
        writeInt(pngData, 41 + dataLength, crc32(pngData, 37, dataLength + 4));
        return decodeImage(pngData);
    }

    /**
     * Returns null on IOException.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(GameUtil.class.getResourceAsStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static final Image loadResourceImage(int index) {
        return decodeImage(resources[index]);
    }

    private static Image decodeImage(byte[] rawData) {
        return Image.createImage(rawData, 0, rawData.length);
    }

    private static byte[] copyResource(int index) {
        byte[] data = new byte[resources[index].length];
        System.arraycopy(resources[index], 0, data, 0, resources[index].length);
        return data;
    }

    /**
     * Reads record 1 of the "GameSave" store and returns null if the store is empty or any
     * exception occurs. saveSaveData recreates the store before adding, so its one record gets id
     * 1.
     */
    public static final byte[] loadSaveData() {
        byte[] data = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GameSave", true);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    public static final void saveSaveData(byte[] data) {
        try {
            // Deleting then recreating the store leaves exactly one record, and any failure is
            // swallowed.
            RecordStore.deleteRecordStore("GameSave");
            RecordStore recordStore = RecordStore.openRecordStore("GameSave", true);
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian. The masks strip the sign extension of each byte: 00 00 01 2C gives 300.
        return (data[offset + 3] & 255) | ((data[offset + 2] << 8) & 65280) | ((data[offset + 1] << 16) & 16711680) | ((data[offset] << 24) & -16777216);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value >> 24) & 255);
        data[offset + 1] = (byte) ((value >> 16) & 255);
        data[offset + 2] = (byte) ((value >> 8) & 255);
        data[offset + 3] = (byte) (value & 255);
    }

    public static int nextPositiveInt() {
        // The unsigned shift clears the sign bit, giving 0 to 2^31-1.
        return random.nextInt() >>> 1;
    }

    public static int nextInt() {
        return random.nextInt();
    }

    /**
     * Lookup table for the reflected CRC-32 that PNG chunks use, one entry per byte value.
     */
    public static final int[] crcTable = buildCrcTable();

    private static final int[] buildCrcTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int j = 0; j < 8; j++) {
                if ((value & 1) != 0) {
                    value = (value >>> 1) ^ -306674912;
                } else {
                    value >>>= 1;
                }
            }
            table[i] = value;
        }
        return table;
    }

    private static int crc32(byte[] in, int start, int count) {
        // Starts from all ones, does one table lookup per byte, and complements the result at the
        // end.
        int c = -1;
        for (int i = start; i < start + count; i++) {
            c = (c >>> 8) ^ crcTable[(c & 255) ^ (in[i] & 255)];
        }
        return ~c;
    }
}
