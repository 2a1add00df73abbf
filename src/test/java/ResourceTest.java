import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The .pak layout, the palette rewrite of the battle layers, and TextPanel's rolling text. */
public class ResourceTest {
    @Test
    public void paletteRewriteScalesTheLayerColoursAndLeavesThePackIntact() throws Exception {
        GameHost.start();
        GameHost.waitFor("a screen", GameHost::settled, 30000);
        GameUtil.loadPak("/bg.pak");
        byte[] palette = GameUtil.getResourceBytes(0);
        int[] rgb = new int[1];
        GameUtil.loadResourceImage(0).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(rgb[0] & 0xffffff, (palette[0] & 255) << 16 | (palette[1] & 255) << 8 | palette[2] & 255);
        Image half = GameUtil.createImageWithData(0, GameUtil.scaleAlpha(GameUtil.getResourceBytes(0), 128));
        half.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals((palette[0] & 255) >> 1, rgb[0] >> 16 & 255);
        assertEquals((palette[2] & 255) >> 1, rgb[0] & 255);
        assertArrayEquals("pack entry intact", palette, GameUtil.getResourceBytes(0));
        assertEquals("last of five entries, the ground", 128, GameUtil.loadResourceImage(4).getWidth());
        GameUtil.clearResources();
    }

    @Test
    public void rollingTextEntersFromBelowAndEndsAfterItsLastLine() throws Exception {
        GameHost.start();
        GameHost.waitFor("a screen", GameHost::settled, 30000);
        GameUtil.setFontIndex(0);
        TextPanel panel = new TextPanel(2, 128, 100, -1, 0, 0, 0);
        panel.setText("A|B|C");
        int step = GameUtil.fontHeight + panel.lineSpacing;
        int frames = 0;
        while (!panel.handleInput()) {
            frames++;
        }
        assertEquals(100 + 3 * step - 1, frames);
    }
}
