/*
 * Picks the last main-list row by wrapping the cursor up from row 0 and confirms it. The test then
 * expects the MIDlet's thread to end, the game to be marked paused, the values array to be
 * released after saving and the MIDlet to be destroyed.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 5: 退出 saves, ends the game loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitSavesEndsTheLoopAndDestroysTheMIDlet() throws Exception {
        GameHost.launch();
        GameHost.mainMenu();
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameMIDlet midlet = (GameMIDlet) GameUtil.midlet;
        GameHost.waitFor("the MIDlet's thread to end", () -> !midlet.thread.isAlive(), 5000);
        assertTrue(GameUtil.paused);
        assertNull("saved, then released", GameHost.get(GameCanvas.class, null, "values"));
        assertTrue("destroyed", (Boolean) GameHost.get(MIDlet.class, midlet, "destroyed"));
    }
}
