/*
 * Launches the real GameMIDlet with its demo timer and measures the trial end. After at least ten
 * seconds SplashScreen takes over, its three description lines appear and the save data is gone.
 * After a further wait, confirm must end with the MIDlet destroyed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 17, the trial check: ten seconds after the start the demo-end screen takes over. */
public class DemoEndTest {
    @Test
    public void demoEndShowsTheDescriptorTextThenLeavesForTheReleaseUrl() throws Exception {
        long start = System.currentTimeMillis();
        GameHost.launch();
        GameHost.waitFor("the demo-end screen",
                () -> Display.getDisplay(GameUtil.midlet).getCurrent() instanceof SplashScreen, 15000);
        // Ten seconds or more measured from before launch, so emulator start-up time counts toward
        // it.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        SplashScreen demo = (SplashScreen) Display.getDisplay(GameUtil.midlet).getCurrent();
        GameHost.waitFor("its text", () -> demo.demoDescriptions.length == 3, 2000);
        assertEquals("试玩版结束", demo.demoDescriptions[0]);
        assertNull("save deleted", GameUtil.loadSaveData());
        assertEquals("http://localhost:8080/", GameUtil.midlet.getAppProperty("Release_URL"));
        Thread.sleep(5500);
        demo.keyPressed(GameHost.FIRE);
        GameHost.waitFor("the MIDlet destroyed", () -> (Boolean) GameHost.get(javax.microedition.midlet.MIDlet.class,
                GameUtil.midlet, "destroyed"), 3000);
    }
}
