/*
 * Exercises the resource loader three ways. The first and third tests start the game and wait for
 * a settled screen before using GameUtil and TextPanel. The first loads bg.pak, rebuilds a layer
 * image with scaled colours and checks the pack entry itself is unchanged. The second writes its
 * own jar and loads a separate copy of GameUtil from it, so that copy's static resources array is
 * apart from the running game's. The third counts rolling-text frames, then pages a short panel.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The .pak layout, the palette rewrite of the battle layers, and TextPanel's rolling and paged text. */
public class ResourceTest {
    @Test
    public void paletteRewriteScalesTheLayerColoursAndLeavesThePackIntact() throws Exception {
        GameHost.start();
        GameHost.waitFor("a screen", GameHost::settled, 30000);
        GameUtil.loadPak("/bg.pak");
        byte[] palette = GameUtil.getResourceBytes(0);
        int[] rgb = new int[1];
        GameUtil.loadResourceImage(0).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The first three bytes of entry 0 are read as red, green and blue of the first pixel, so
        // bytes 0x10, 0x20, 0x30 must give 0x102030; the mask drops the alpha byte.
        assertEquals(rgb[0] & 0xffffff, (palette[0] & 255) << 16 | (palette[1] & 255) << 8 | palette[2] & 255);
        // A factor of 128 is expected to halve each colour channel of the rebuilt image.
        Image half = GameUtil.createImageWithData(0, GameUtil.scaleAlpha(GameUtil.getResourceBytes(0), 128));
        half.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The shift rounds down, so a red byte of 201 is expected to read back as 100; only red
        // and blue are checked.
        assertEquals((palette[0] & 255) >> 1, rgb[0] >> 16 & 255);
        assertEquals((palette[2] & 255) >> 1, rgb[0] & 255);
        // Scaling must leave the stored entry as loaded, or a later load of entry 0 would come out
        // already dimmed.
        assertArrayEquals("pack entry intact", palette, GameUtil.getResourceBytes(0));
        assertEquals("last of five entries, the ground", 128, GameUtil.loadResourceImage(4).getWidth());
        // Clears the loaded pack so later tests in the same JVM start without it.
        GameUtil.clearResources();
    }

    @Test
    public void packEntriesLoadWholeFromAJar() throws Exception {
        File jar = File.createTempFile("pak", ".jar");
        jar.deleteOnExit();
        // Three entries of 30000 seeded random bytes, a size that still fits the signed short
        // length written below.
        byte[] entry = new byte[30000];
        new Random(1).nextBytes(entry);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("big.pak"));
            DataOutputStream pak = new DataOutputStream(out);
            // Pack layout as written here: a big-endian short entry count, then per entry a short
            // length followed by that many bytes.
            pak.writeShort(3);
            for (int i = 0; i < 3; i++) {
                pak.writeShort(entry.length);
                pak.write(entry);
            }
            pak.flush();
        }
        // GameUtil reads its packs through its own class loader, here one that holds the jar.
        ClassLoader fromJar = new URLClassLoader(new URL[] {jar.toURI().toURL(), new File("target/classes").toURI().toURL()}, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every class but GameUtil goes to the parent as usual, so only GameUtil is
                // defined afresh from the jar and target/classes.
                if (!name.equals("GameUtil")) {
                    return super.loadClass(name, resolve);
                }
                // Reusing an already defined GameUtil keeps a second loadClass call from defining
                // it twice, which would throw a LinkageError.
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        };
        Class<?> util = fromJar.loadClass("GameUtil");
        // Called by reflection, since the test's own GameUtil references name the parent loader's
        // class, not this one.
        util.getMethod("loadPak", String.class).invoke(null, "/big.pak");
        byte[][] entries = (byte[][]) GameHost.get(util, null, "resources");
        assertEquals(3, entries.length);
        // The last entry only matches if both earlier lengths and bodies were consumed exactly.
        assertArrayEquals(entry, entries[2]);
    }

    @Test
    public void rollingTextEntersFromBelowAndEndsAfterItsLastLine() throws Exception {
        GameHost.start();
        GameHost.waitFor("a screen", GameHost::settled, 30000);
        GameUtil.setFontIndex(0);
        TextPanel panel = new TextPanel(2, 128, 100, -1, 0, 0, 0);
        panel.setText("A|B|C");
        // One line of text takes the font height plus the panel's line spacing.
        int step = GameUtil.fontHeight + panel.lineSpacing;
        int frames = 0;
        while (!panel.handleInput()) {
            frames++;
        }
        // handleInput returns true once rolling ends; with a step of 10 it returns false for 129
        // frames (100 + 30 - 1) and true on the 130th.
        assertEquals(100 + 3 * step - 1, frames);

        TextPanel pages = new TextPanel(1, 128, 2 * step + 5, -1, 0, 0, 0);
        pages.setText("A|B|C");
        java.lang.reflect.Field keys = GameCanvas.class.getDeclaredField("prevPressedKeys");
        keys.setAccessible(true);
        while (pages.topLine == 0) {
            // The key bit is set again on every pass, and handleInput must keep returning false
            // while paging.
            keys.setInt(null, 0x40);
            assertFalse(pages.handleInput());
        }
        assertEquals(2, pages.topLine);
        // Painting the second page must not throw.
        pages.paint(Image.createImage(128, 100).getGraphics(), 0, 0);
    }
}
