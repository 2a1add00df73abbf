/*
 * Runs the game headless for the tests and offers three kinds of access: starting it, driving it
 * through keys and navigation, and reaching private fields and methods by reflection. start brings
 * up this class as the MIDlet, while launch runs GameMIDlet itself. The drivers (press, frames,
 * on, menu, pick, battle, stage) wait on GameCanvas's frame count and screen state instead of
 * sleeping fixed times. A key is therefore sent only when no transition runs, and it gets frames
 * to take effect. Game state is shared by every test in a JVM, so the navigation helpers work from
 * whatever screen is showing.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Test helper, not part of the game: starts MicroEmulator without a window (org.microemu.app.Headless,
 * RMS in memory) and in it builds GameCanvas and runs its game loop as GameMIDlet does, but without
 * SplashScreen's demo timer. Keys go in through GameCanvas.keyPressed/keyReleased, one frame apart.
 */
public class GameHost extends MIDlet {
    /**
     * Key codes passed straight to GameCanvas.keyPressed: negative codes for directions, fire,
     * soft keys, clear and back, and FIVE as the character code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, FIVE = '5',
            LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, BACK = -11;

    /**
     * Thread running GameCanvas.gameLoop; tests check that it is still alive after play.
     */
    static Thread loop;

    /**
     * Headless creates this class as the MIDlet. GameUtil.midlet is set before the canvas is
     * built, and the loop thread starts as soon as the canvas exists.
     */
    public GameHost() {
        GameUtil.midlet = this;
        final GameCanvas canvas = new GameCanvas();
        // The emulator's own MIDlet threads carry the MIDlet's context; this one is set by hand.
        final MIDletContext context = MIDletBridge.getMIDletContext();
        loop = new Thread(new Runnable() {
            public void run() {
                MIDletBridge.setThreadMIDletContext(context);
                canvas.gameLoop();
            }
        });
        loop.start();
    }

    /**
     * The lifecycle calls do nothing, since the constructor has already started the loop.
     */
    protected void startApp() {}

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts this host and the game once per test JVM (each test class runs in its own). */
    static void start() {
        // A non-null GameCanvas.instance means the game is already up in this JVM, so a second
        // Headless start is skipped.
        if (GameCanvas.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameHost"});
        }
    }

    /** Starts GameMIDlet itself, demo timer included, with the jar's descriptor as its properties. */
    static void launch() {
        // No guard here, so every call starts the emulator again.
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet", "--propertiesjad",
                "target/classes/META-INF/MANIFEST.MF"});
    }

    /**
     * Polls every 5 ms until check holds, and fails with an AssertionError naming `what` once the
     * deadline has passed. Exceptions thrown by check pass straight through.
     */
    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void frames(int n) throws Exception {
        // The target is fixed at call time: with the count at 100 and n at 2 it waits for 102.
        // Using >= tolerates the count skipping past the target between polls.
        final int target = GameCanvas.getFrameCount() + n;
        waitFor(n + " frames", () -> GameCanvas.getFrameCount() >= target, 20000);
    }

    static Object screen() throws Exception {
        return get(GameCanvas.class, null, "currentScreen");
    }

    /** Waits until the screen of this class shows, with no transition running. */
    static <T> T on(Class<T> type) throws Exception {
        // Requires both the right screen class and no running transition, then lets one more frame
        // pass before returning the screen.
        waitFor(type.getName(), () -> type.isInstance(screen()) && !GameCanvas.isTransitioning(), 30000);
        frames(1);
        return type.cast(screen());
    }

    static void press(int key) throws Exception {
        // The key is held for two frames and then given one frame after release, so whole frames
        // see it both down and up.
        waitFor("no transition", () -> !GameCanvas.isTransitioning(), 30000);
        GameCanvas.instance.keyPressed(key);
        frames(2);
        GameCanvas.instance.keyReleased(key);
        frames(1);
    }

    /** Waits for the menu list showing page `page`, unrolled and idle. */
    static MenuScreen menu(int page) throws Exception {
        MenuScreen menu = on(MenuScreen.class);
        // currentState, menuPage and cursor are static on MenuScreen, while scrollState and
        // pendingAction belong to the instance. All four must show an idle list on `page`.
        waitFor("menu page " + page, () -> (Integer) get(MenuScreen.class, null, "currentState") == 0
                && (Integer) get(MenuScreen.class, null, "menuPage") == page
                && num(menu, "scrollState") == 0 && !(Boolean) get(menu, "pendingAction"), 10000);
        return menu;
    }

    /** A screen shows, and no switch is running or queued. */
    static boolean settled() throws Exception {
        return screen() != null && !GameCanvas.isTransitioning() && !(Boolean) get(GameCanvas.class, null, "pendingStart")
                && !(Boolean) get(GameCanvas.class, null, "pendingSwitch");
    }

    /** Brings up the main menu page (一般模式 ... 退出), from wherever the game is. */
    static void mainMenu() throws Exception {
        start();
        waitFor("a screen", GameHost::settled, 30000);
        // From any other screen, busy is cleared in case a stage left the game paused, and screen
        // 2 is requested.
        if (!(screen() instanceof MenuScreen)) {
            GameUtil.busy = false;
            GameCanvas.switchScreen(2);
        }
        MenuScreen menu = on(MenuScreen.class);
        // A non-zero currentState is a page laid over the list, such as a text page, which back
        // closes.
        if ((Integer) get(MenuScreen.class, null, "currentState") != 0) {
            press(BACK);
        }
        waitFor("menu list", () -> (Integer) get(MenuScreen.class, null, "currentState") == 0
                && num(menu, "scrollState") == 0, 10000);
        int page = (Integer) get(MenuScreen.class, null, "menuPage");
        // Page 0 is the rolled-up page that fire opens; back from any other page leads to page 4,
        // the main list.
        if (page != 4) {
            press(page == 0 ? FIRE : BACK);
        }
        menu(4);
    }

    /** Moves the menu cursor down to `row` and confirms it. */
    static void pick(int row) throws Exception {
        // Moves down only, relying on the cursor wrapping. It gives up after nine presses if row
        // is never reached.
        for (int i = 0; (Integer) get(MenuScreen.class, null, "cursor") != row; i++) {
            if (i > 8) {
                throw new AssertionError("menu cursor does not reach row " + row);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Starts a battle as the menu does: mode 0 campaign at `level` with two bombs, mode 1 survival. */
    static BattleScreen battle(int mode, int level) throws Exception {
        start();
        waitFor("a screen", GameHost::settled, 30000);
        // busy is cleared so the switch goes ahead from a paused stage. Values 2, 4 and 6 receive
        // the mode, the level and two bombs, and screen 6 is the battle.
        GameUtil.busy = false;
        GameCanvas.setValue(2, mode);
        GameCanvas.setValue(4, level);
        GameCanvas.setValue(6, 2);
        return switchTo(6, BattleScreen.class);
    }

    /** Switches to screen `id` as the game does and waits for the new instance to show. */
    static <T> T switchTo(int id, Class<T> type) throws Exception {
        // The old screen is kept so the wait ends only on a new instance, not on the one already
        // showing.
        Object old = screen();
        GameCanvas.switchScreen(id);
        waitFor("a new " + type.getName(), () -> screen() != old, 10000);
        return on(type);
    }

    /** A campaign stage at level 0 (story and briefing skipped with confirm) or survival, playing. */
    static BattleScreen stage(int mode) throws Exception {
        BattleScreen b = battle(mode, 0);
        // Confirms through the story (7) and the briefing (6), fetching the current BattleScreen
        // again after each pass.
        while (num(b, "state") != 1) {
            if (num(b, "state") == 7 || num(b, "state") == 6) {
                press(FIRE);
            }
            b = on(BattleScreen.class);
        }
        return b;
    }

    /**
     * getDeclaredField sees only fields declared on the target's own class. An inherited field
     * needs the three-argument form with the declaring class.
     */
    static Object get(Object target, String name) throws Exception {
        return get(target.getClass(), target, name);
    }

    /**
     * With target null this reads a static field.
     */
    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Accepts any numeric field type, byte through long, and narrows it to int.
     */
    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /**
     * Like get, this reaches only fields declared on the runtime class. Reflection unboxes the
     * value to a primitive field's type.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * types must match the declared parameters exactly. An exception thrown inside the method
     * arrives wrapped in InvocationTargetException.
     */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }
}
