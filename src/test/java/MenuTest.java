/*
 * Walks the menu through the real key path. The tests expect page 0 to be the rolled-up page and
 * page 4 the main list of seven rows. Rows 0 and 1 of the main list open pages 1 and 2, where the
 * last row opens a leaderboard. Row 2 opens page 3, the sound option, and rows 3 to 5 open text
 * pages. menuItems holds the label ids of each page by page number. The helpers assume MenuScreen
 * keeps cursor, menuPage and currentState in static fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2, 3, 4, 13 and 18: menu pages, options, text pages, leaderboards, loading bar and touch. */
public class MenuTest {
    static int cursor() throws Exception {
        return (Integer) GameHost.get(MenuScreen.class, null, "cursor");
    }

    @Test
    public void anyKeyUnrollsTheMainPageWhereTheCursorWrapsAndBackReturns() throws Exception {
        GameHost.mainMenu();
        GameHost.press(GameHost.BACK);
        GameHost.menu(0);
        // Any key, here '7', unrolls page 0 into the main list with the cursor at row 0.
        GameHost.press('7');
        MenuScreen menu = GameHost.menu(4);
        int[][] items = (int[][]) GameHost.get(menu, "menuItems");
        assertArrayEquals(new int[] {0, 1, 9, 6, 7, 8, 16}, items[4]);
        assertEquals(0, cursor());
        // Up from row 0 wraps to index 6, the last of seven rows, and down wraps back.
        GameHost.press(GameHost.UP);
        assertEquals("wraps to 退出", 6, cursor());
        GameHost.press(GameHost.DOWN);
        assertEquals(0, cursor());
        // Row 1 opens page 2, whose items are {2, 5}. Back returns to the main list with the
        // cursor still on row 1.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.menu(2);
        assertArrayEquals(new int[] {2, 5}, items[2]);
        GameHost.press(GameHost.BACK);
        GameHost.menu(4);
        assertEquals("back on 生存模式", 1, cursor());
        GameHost.press(GameHost.BACK);
        GameHost.menu(0);
    }

    @Test
    public void soundOptionCyclesAndIsSavedAtOnce() throws Exception {
        GameHost.mainMenu();
        GameHost.pick(2);
        MenuScreen menu = GameHost.menu(3);
        for (int i = 0; i < 4; i++) {
            // The sound setting in value 0 has four steps. Each confirm advances it by one mod 4,
            // so 3 goes to 0. The label id becomes 10 plus the setting, and byte 3 of the save
            // data is written at once.
            int next = (GameCanvas.getValue(0) + 1) % 4;
            GameHost.press(GameHost.FIRE);
            assertEquals(next, GameCanvas.getValue(0));
            assertEquals("label", 10 + next, ((int[][]) GameHost.get(menu, "menuItems"))[3][0]);
            assertEquals("saved", next, GameUtil.loadSaveData()[3]);
        }
        GameHost.press(GameHost.BACK);
        GameHost.menu(4);
    }

    @Test
    public void textPagesShowWrappedTextAndHelpScrolls() throws Exception {
        // Rows 3 to 5 open text pages whose currentState is row - 2, so 1 to 3. Every wrapped line
        // must fit the panel's text width, and the row-3 page scrolls down one line per press.
        for (int row = 3; row <= 5; row++) {
            GameHost.mainMenu();
            GameHost.pick(row);
            final int state = row - 2;
            GameHost.waitFor("text page", () -> (Integer) GameHost.get(MenuScreen.class, null, "currentState") == state, 5000);
            MenuScreen menu = GameHost.on(MenuScreen.class);
            TextPanel panel = (TextPanel) GameHost.get(menu, "dialog");
            for (String line : (String[]) GameHost.get(panel, "lines")) {
                assertTrue(line, GameUtil.textWidth(line) <= panel.textWidth);
            }
            if (row == 3) {
                assertTrue(panel.scrollable);
                GameHost.press(GameHost.DOWN);
                assertEquals(1, panel.topLine);
            }
            GameHost.press(GameHost.BACK);
            GameHost.menu(4);
        }
    }

    @Test
    public void leaderboardsShowTheCampaignAndSurvivalTables() throws Exception {
        // Modes 0 and 1 open pages 1 and 2, and the last row of each opens NameEntryScreen in
        // state 0. The campaign table starts at value 8 and name 0, the survival table at value 13
        // and name 5 with useTime set.
        for (int mode = 0; mode < 2; mode++) {
            GameHost.mainMenu();
            GameHost.pick(mode);
            GameHost.menu(1 + mode);
            int[][] items = (int[][]) GameHost.get(GameHost.screen(), "menuItems");
            GameHost.pick(items[1 + mode].length - 1);
            NameEntryScreen table = GameHost.on(NameEntryScreen.class);
            assertEquals("table", 0, GameHost.get(NameEntryScreen.class, null, "state"));
            assertEquals(mode == 0 ? 8 : 13, GameHost.get(NameEntryScreen.class, null, "baseIndex"));
            assertEquals(mode == 0 ? 0 : 5, GameHost.get(NameEntryScreen.class, null, "nameBase"));
            assertEquals(mode == 1, GameHost.get(NameEntryScreen.class, null, "useTime"));
            GameHost.press(GameHost.BACK);
            GameHost.on(MenuScreen.class);
        }
    }

    @Test
    public void loadingBarFinishesAndATouchCountsAsAKey() throws Exception {
        GameHost.mainMenu();
        GameHost.press(GameHost.BACK);
        GameHost.menu(0);
        // A touch at (5, 5), held for two frames, unrolls page 0 just as a key does.
        GameCanvas.instance.pointerPressed(5, 5);
        GameHost.frames(2);
        GameCanvas.instance.pointerReleased(5, 5);
        GameHost.menu(4);
        // Starting a battle passes through the loading bar, which must finish at 100 with loading
        // switched off.
        GameHost.battle(0, 0);
        assertFalse("loading ended", (Boolean) GameHost.get(GameCanvas.class, null, "loading"));
        assertEquals(100, GameHost.get(GameCanvas.class, null, "loadProgress"));
    }
}
