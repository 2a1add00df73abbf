/*
 * Enters survival from the menu and checks its single try and unbounded wave length. With
 * GameUtil.busy raised, it edits the stage's last row and fills bombs and lives, then spawns waves
 * directly to see six pickups offered. Last, it forces a loss and checks the recorded time reaches
 * the name entry screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: survival from the menu, its pickup roster and the time it records. */
public class SurvivalTest {
    @Test
    public void survivalIsEndlessOffersEveryPickupAndRecordsTheTime() throws Exception {
        GameHost.mainMenu();
        GameHost.pick(1);
        GameHost.menu(2);
        GameHost.pick(0);
        BattleScreen b = GameHost.on(BattleScreen.class);
        GameHost.waitFor("stage", () -> GameHost.num(b, "state") == 1, 5000);
        assertEquals(1, GameCanvas.getValue(2));
        assertEquals("one try", 1, GameHost.num(b, "triesLeft"));
        // A wave length of Integer.MAX_VALUE keeps the survival run from ending on its wave count.
        assertEquals(Integer.MAX_VALUE, GameHost.num(b, "waveLength"));

        GameUtil.busy = true;
        GameHost.frames(2);
        int[][][] stage = (int[][][]) GameHost.get(b, "stage");
        int[][] drop = stage[stage.length - 1];
        // The last stage row is edited in place, so the next spawn sees the changed entry.
        drop[1][0] = drop[2][2];
        GameHost.set(b, "bombs", 3);
        GameHost.set(b, "lives", 5);
        GameHost.call(b, "spawnWaves", new Class<?>[0]);
        assertTrue(((Sprite) GameHost.get(b, "pickup")).active);
        // Six pickups expected: the charge plus five upgrades, with bombs and lives already set
        // high.
        assertEquals("charge and five upgrades", 6, GameHost.num(b, "pickupCount"));
        GameUtil.busy = false;

        // 15 * 200 = 3000 elapsed; the checks below expect 200 stored, one unit per 15.
        GameHost.set(b, "timeElapsed", 15 * 200);
        GameHost.set(b, "lives", 0);
        // No lives left must bring state 5 within three seconds.
        GameHost.waitFor("failure", () -> GameHost.num(b, "state") == 5, 3000);
        GameHost.press(GameHost.FIRE);
        GameHost.on(NameEntryScreen.class);
        assertEquals(200, GameCanvas.getValue(22));
        // Slot 4 of the table that starts at 13, the same base the name entry screen reports.
        assertEquals(200, GameCanvas.getValue(13 + 4));
        assertEquals(13, GameHost.get(NameEntryScreen.class, null, "baseIndex"));
        assertEquals(true, GameHost.get(NameEntryScreen.class, null, "useTime"));
    }
}
