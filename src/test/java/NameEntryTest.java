/*
 * Covers the high-score tables, which keep campaign scores in GameCanvas values 8 to 12 and names
 * in strings 0 to 4. findRankIndex inserts value 5 into the table. NameEntryScreen then opens at
 * the chosen rank for entering a name on its letter grid. Before each test the game must settle on
 * a screen, because it keeps running between tests.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 14 and the rank rules of the high-score tables. */
public class NameEntryTest {
    /** Ranks value 5 (the score) into the campaign table (values 8..12, names 0..4) as a failed campaign does. */
    static NameEntryScreen rank(int score) throws Exception {
        GameCanvas.setValue(5, score);
        // The returned index is not used; the tests read the rank from NameEntryScreen's static
        // selected field instead.
        NameEntryScreen.findRankIndex(false, 2, 5, 8, 0, 5, true, false);
        return GameHost.switchTo(4, NameEntryScreen.class);
    }

    @Before
    public void settle() throws Exception {
        GameHost.start();
        GameHost.waitFor("a screen", GameHost::settled, 30000);
    }

    @Test
    public void rankedScoreIsInsertedAndTheNameEnteredOnTheGrid() throws Exception {
        // Table 500, 400, 300, 200, 100 with names NA to NE.
        for (int i = 0; i < 5; i++) {
            GameCanvas.setValue(8 + i, 500 - i * 100);
            GameCanvas.setString(i, "N" + (char) ('A' + i));
        }
        // 350 beats 300, so it takes index 2. The rows below shift down, with 300 to index 3, 200
        // to index 4 and 100 dropped, and their names move with them.
        NameEntryScreen n = rank(350);
        assertEquals(2, GameHost.get(NameEntryScreen.class, null, "selected"));
        assertEquals(1, GameHost.get(NameEntryScreen.class, null, "state"));
        int[] expected = {500, 400, 350, 300, 200};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], GameCanvas.getValue(8 + i));
        }
        assertEquals("NC", GameCanvas.getString(3));
        assertEquals("ND", GameCanvas.getString(4));
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals("A then I", "AI", GameHost.get(n, "nameBuffer").toString());
        GameHost.press(GameHost.CLEAR);
        assertEquals("A", GameHost.get(n, "nameBuffer").toString());
        for (int i = 0; i < 8; i++) {
            GameHost.press(GameHost.FIRE);
        }
        assertEquals("at most six letters", "AIIIII", GameHost.get(n, "nameBuffer").toString());
        // Left soft stores the name at index 2 and returns to the table. The score is saved
        // big-endian at byte 40, the tenth int, which is value 10 = 8 + 2.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("table", () -> (Integer) GameHost.get(NameEntryScreen.class, null, "state") == 0, 5000);
        GameHost.on(NameEntryScreen.class);
        assertEquals("AIIIII", GameCanvas.getString(2));
        assertEquals("saved", 350, java.nio.ByteBuffer.wrap(GameUtil.loadSaveData()).getInt(4 * 10));
        GameHost.press(GameHost.BACK);
        GameHost.on(MenuScreen.class);
    }

    @Test
    public void emptyNameBecomesTheDefaultAndTiesRankBelow() throws Exception {
        for (int i = 0; i < 5; i++) {
            GameCanvas.setValue(8 + i, 100);
        }
        GameCanvas.setValue(5, 100);
        // 100 against a table full of 100s does not rank, so the result is -1. 101 beats them all
        // and takes index 0.
        assertEquals("a tie ranks below", -1, NameEntryScreen.findRankIndex(false, 2, 5, 8, 0, 5, true, false));
        NameEntryScreen n = rank(101);
        assertEquals(0, GameHost.get(NameEntryScreen.class, null, "selected"));
        // Clear on an empty name fills in SOTODO; a second clear removes one letter, and that
        // shorter name is stored.
        GameHost.press(GameHost.CLEAR);
        assertEquals("SOTODO", GameHost.get(n, "nameBuffer").toString());
        GameHost.press(GameHost.CLEAR);
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals("SOTOD", GameCanvas.getString(0));
    }

}
