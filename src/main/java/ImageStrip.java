/*
 * Keeps an ordered list of images addressed by index and draws one of them, either plainly,
 * through a transform, or fitted into a box by alignment. The list starts empty through reset and
 * grows by one on each addFrame, so indexes stay stable until reset clears them. drawFrameAligned
 * works out a top-left corner and passes it to drawFrameRegion, which always anchors at TOP|LEFT.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageStrip {
    private static final short[] transformFlags = { 0, 16384, 8192, 24576, 16474, 270, 90, 8282 };

    private Image[] frames;

    public ImageStrip() {
        reset();
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int getFrameWidth(int index) {
        return frames[index].getWidth();
    }

    public int getFrameHeight(int index) {
        return frames[index].getHeight();
    }

    public final Image getFrame(int index) {
        return frames[index];
    }

    public void reset() {
        frames = new Image[0];
    }

    /**
     * Each call copies into a new array one slot longer, and the image is stored without any null
     * check.
     */
    public final void addFrame(Image frame) {
        Image[] newFrames = new Image[frames.length + 1];
        System.arraycopy(frames, 0, newFrames, 0, frames.length);
        newFrames[frames.length] = frame;
        frames = newFrames;
    }

    public void drawFrame(Graphics g, int frameIdx, int x, int y) {
        g.drawImage(frames[frameIdx], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrameRegion(Graphics g, int frameIdx, int x, int y, int transform) {
        g.drawRegion(frames[frameIdx], 0, 0, frames[frameIdx].getWidth(),
                frames[frameIdx].getHeight(), transform, x, y, Graphics.TOP
                        | Graphics.LEFT);
    }

    /**
     * Unlike the other draw methods, an index outside 0 to count-1 draws nothing instead of
     * throwing.
     */
    public void drawFrameAligned(Graphics g, int frameIdx, int areaX, int areaY, int areaWidth, int areaHeight, int transform, int alignment) {
        if ((frameIdx >= 0) && (frameIdx < frames.length)) {
            int frameWidth;
            int frameHeight;
            // Sprite transforms 4 to 7 turn the image a quarter turn, so the drawn box swaps width
            // and height.
            if (transform < 4) {
                frameWidth = getFrameWidth(frameIdx);
                frameHeight = getFrameHeight(frameIdx);
            } else {
                frameWidth = getFrameHeight(frameIdx);
                frameHeight = getFrameWidth(frameIdx);
            }
            int x;
            if ((alignment & Graphics.LEFT) != 0) {
                x = areaX;
            } else if ((alignment & Graphics.RIGHT) != 0) {
                x = areaX + areaWidth - frameWidth;
            } else {
                // Centred when neither edge flag is set. Subtraction binds before the shift, so an
                // area at 10 that is 100 wide, with a 30-wide frame, gives 10 + (70 >> 1) = 45.
                x = areaX + (areaWidth - frameWidth >> 1);
            }
            int y;
            if ((alignment & Graphics.TOP) != 0) {
                y = areaY;
            } else if ((alignment & Graphics.BOTTOM) != 0) {
                y = areaY + areaHeight - frameHeight;
            } else {
                y = areaY + (areaHeight - frameHeight >> 1);
            }
            drawFrameRegion(g, frameIdx, x, y, transform);
        }
    }
}
