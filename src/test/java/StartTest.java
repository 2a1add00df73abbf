/*
 * Checks the first launch: the launch count reads 1, the splash moves from its first to its second
 * logo within five seconds, and the menu follows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the start. */
public class StartTest {
    @Test
    public void startShowsBothLogosThenTheMenu() throws Exception {
        GameHost.start();
        assertEquals("value 3 counts launches", 1, GameCanvas.getValue(3));
        SplashScreen2 splash = GameHost.on(SplashScreen2.class);
        assertEquals(0, GameHost.num(splash, "currentIndex"));
        GameHost.waitFor("logo3", () -> GameHost.num(splash, "currentIndex") == 1, 5000);
        GameHost.on(MenuScreen.class);
    }
}
