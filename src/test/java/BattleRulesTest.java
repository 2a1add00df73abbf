/*
 * Exercises BattleScreen's private combat rules by calling them directly through GameHost
 * reflection, on a campaign stage that the setup method freezes. The game is held busy, all three
 * sprite lists are emptied and invulnerability is cleared, so each test builds exactly the sprites
 * it needs with add. Each test then runs one rule method by hand, such as checkCollisions,
 * fireWeapons, spawnWaves or updatePickup, and reads the outcome back from BattleScreen fields.
 * Assertions therefore depend on the order in which sprites are added and rule methods are called.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The battle rules the stage jobs rest on, run on a paused campaign stage at level 0. */
public class BattleRulesTest {
    /**
     * Parameter types of BattleScreen.addSprite in the order add passes them: the kind as a byte,
     * then five ints.
     */
    static final Class<?>[] SPRITE = {byte.class, int.class, int.class, int.class, int.class, int.class};
    /**
     * The stage under test, built afresh before every test.
     */
    BattleScreen b;

    @Before
    public void pausedStage() throws Exception {
        // Starts a campaign at level 0 with story and briefing confirmed away, returning once the
        // stage is in play (state 1).
        b = GameHost.stage(0);
        // busy is the flag the pause key sets, and while it is on the stage's own frame counter
        // stands still. The two-frame wait lets any update already under way finish before the
        // lists are replaced.
        GameUtil.busy = true;
        GameHost.frames(2);
        // With all three lists empty, every length asserted below counts only sprites the test
        // itself adds.
        GameHost.set(b, "aircraft", new Sprite[0]);
        GameHost.set(b, "playerShots", new Sprite[0]);
        GameHost.set(b, "hostileMissiles", new Sprite[0]);
        // Cleared so that a hostile hit on the player costs a life; one test turns it on for a
        // single check.
        GameHost.set(b, "invulnerable", false);
    }

    /**
     * x and y are whole pixels shifted into the 8.8 fixed point that posX and posY hold, so 64
     * becomes 16384. Owner 1 lands in playerShots and owner 0 in hostileMissiles, as the list
     * lengths below show.
     */
    Sprite add(int kind, int owner, int x, int y) throws Exception {
        return (Sprite) GameHost.call(b, "addSprite", SPRITE, (byte) kind, 0, 23040, owner, x << 8, y << 8);
    }

    /**
     * Reads the field again on every call, because the lists are replaced by new arrays whenever
     * their length changes, so an array fetched earlier can be stale.
     */
    Sprite[] list(String name) throws Exception {
        return (Sprite[]) GameHost.get(b, name);
    }

    /**
     * One pass of BattleScreen.checkCollisions over whatever the lists hold right now.
     */
    void collide() throws Exception {
        GameHost.call(b, "checkCollisions", new Class<?>[0]);
    }

    @Test
    public void shotsCostHitPointsByKindAndMasksDecideWhatMeets() throws Exception {
        // One aircraft from a six-value row; its hit points in data[7] are then forced to 3 so
        // each hit can be counted.
        GameHost.call(b, "spawnAircraft", new Class<?>[] {int[].class}, (Object) new int[] {0, 0, 1, 0, 0, 30});
        Sprite plane = list("aircraft")[0];
        // Placed at pixel (64, 80) in 8.8 fixed point, the same spot the shots below are added at.
        plane.setPosition(64 << 8, 80 << 8);
        plane.data[7] = 3;
        // A kind-0 main-gun shot takes one point (3 to 2) and is removed by the hit.
        add(0, 1, 64, 80);
        collide();
        assertEquals("main gun does 1", 2, plane.data[7]);
        assertEquals("and is used up", 0, list("playerShots").length);
        // A kind-3 shot takes two points (2 to 0), so the aircraft is removed, one kill is counted
        // and the score goes from 0 to 10.
        add(3, 1, 64, 80);
        collide();
        assertEquals("missile does 2 and kills", 0, list("aircraft").length);
        assertEquals(1, GameHost.num(b, "kills"));
        assertEquals(10, GameHost.num(b, "score"));

        // A kind-2 hostile shot and a main-gun shot on the same spot are expected to ignore each
        // other, so both survive the pass.
        add(2, 0, 30, 40);
        add(0, 1, 30, 40);
        collide();
        assertEquals("main gun passes energy shots", 1, list("hostileMissiles").length);
        assertEquals(1, list("playerShots").length);
        // A kind-8 orb on the same spot removes the hostile shot and stays, so playerShots keeps
        // the main-gun shot at index 0 and the orb at index 1.
        add(8, 1, 30, 40);
        collide();
        assertEquals("an orb stops them", 0, list("hostileMissiles").length);
        assertEquals("and stays", 8, list("playerShots")[1].kind);
    }

    @Test
    public void slotsFireInBurstsAndOverheatFreezesThem() throws Exception {
        // Every upgrade level is zeroed except slot 1, which is set to level 2.
        byte[] levels = (byte[]) GameHost.get(b, "upgradeLevels");
        java.util.Arrays.fill(levels, (byte) 0);
        levels[1] = 2;
        int[][] slots = (int[][]) GameHost.get(b, "weaponState");
        // Slot 1 gets row 2 of the static missileUpgrades table. The row is cloned so that changes
        // made through weaponState cannot reach the shared table.
        slots[1] = ((int[][]) GameHost.get(BattleScreen.class, null, "missileUpgrades"))[2].clone();
        List<Integer> fired = new ArrayList<Integer>();
        // One fireWeapons call per simulated frame; a frame is recorded whenever playerShots grew
        // during it.
        for (int frame = 0; frame < 16; frame++) {
            int before = list("playerShots").length;
            GameHost.call(b, "fireWeapons", new Class<?>[0]);
            if (list("playerShots").length > before) {
                fired.add(frame);
            }
        }
        // A burst on frames 0 and 2, then nothing until frame 14.
        assertEquals("[0, 2, 14]", fired.toString());

        // Overheated with one frame left on the timer: each of the next two calls adds exactly one
        // shot, the second of kind 13, and the overheat has ended by then.
        GameHost.set(b, "overheated", true);
        GameHost.set(b, "overheatTimer", 1);
        int shots = list("playerShots").length;
        GameHost.call(b, "fireWeapons", new Class<?>[0]);
        GameHost.call(b, "fireWeapons", new Class<?>[0]);
        assertEquals("a beam a frame", shots + 2, list("playerShots").length);
        assertEquals(13, list("playerShots")[shots + 1].kind);
        assertFalse("cooled down", (Boolean) GameHost.get(b, "overheated"));
    }

    @Test
    public void wavesSpawnByTheTableAndTheStageEndsWithTheSkyClear() throws Exception {
        // Entry [1][0] of every wave row is zeroed before the launch timing is measured.
        int[][][] stage = (int[][][]) GameHost.get(b, "stage");
        for (int[][] wave : stage) {
            wave[1][0] = 0;
        }
        // Elapsed time and the launch counter restart from 0, so the counts below start from
        // nothing.
        GameHost.set(b, "timeElapsed", 0);
        GameHost.set(b, "launched", 0);
        // Thirty calls launch nothing and the thirty-first launches one, a spacing of 31 calls.
        for (int i = 0; i < 30; i++) {
            GameHost.call(b, "spawnWaves", new Class<?>[0]);
        }
        assertEquals(0, GameHost.num(b, "launched"));
        GameHost.call(b, "spawnWaves", new Class<?>[0]);
        assertEquals("every 31 frames", 1, GameHost.num(b, "launched"));

        // With elapsed time at waveLength the stage still waits while any aircraft remains. Once
        // the list is empty, spawnWaves requests state 4, the mission-complete state.
        GameHost.set(b, "timeElapsed", GameHost.num(b, "waveLength"));
        GameHost.call(b, "spawnWaves", new Class<?>[0]);
        assertNotEquals("aircraft left", 4, GameHost.num(b, "pendingState"));
        GameHost.set(b, "aircraft", new Sprite[0]);
        GameHost.call(b, "spawnWaves", new Class<?>[0]);
        assertEquals("complete", 4, GameHost.num(b, "pendingState"));
    }

    @Test
    public void pickupsFallRestAndApplyByKind() throws Exception {
        Sprite pickup = (Sprite) GameHost.get(b, "pickup");
        Sprite player = (Sprite) GameHost.get(b, "player");
        // Activated at pixel x 64 and y 0, then updated 40 times: it falls, comes to rest at
        // screenY 120 and keeps velX at -512, which is -2.0 in 8.8.
        pickup.active = true;
        pickup.setPosition(64 << 8, 0);
        for (int i = 0; i < 40; i++) {
            GameHost.call(b, "updatePickup", new Class<?>[0]);
        }
        assertEquals("rests at 120", 120, pickup.screenY);
        assertEquals("slides left", -512, pickup.velX);

        byte[] levels = (byte[]) GameHost.get(b, "upgradeLevels");
        // Start values chosen so that each pickup shows one effect: charge at 3, no bombs, one
        // life, and slots 1 and 3 at level 0.
        GameHost.set(b, "charge", 3);
        GameHost.set(b, "bombs", 0);
        GameHost.set(b, "lives", 1);
        levels[1] = 0;
        levels[3] = 0;
        // An existing kind-8 orb at the origin, which collecting the pickups is expected to
        // remove.
        add(8, 1, 0, 0);
        // Only the combined result is checked. Charge goes from 3 past its limit, overheating and
        // resetting to 0. Bombs go from 0 to 1, lives from 1 to 5, and slot 1 goes to level 1 with
        // its weapon row loaded. Slot 3 goes to 1 and the orb is gone.
        int[] kinds = {2, 5, 6, 0, 7};
        for (int kind : kinds) {
            pickup.setAnim(kind);
            // Moving the pickup onto the player lets the next pass collect it. A collected pickup
            // is parked at x Integer.MAX_VALUE, off any screen.
            pickup.setPosition(player.posX, player.posY);
            collide();
            assertEquals("collected and parked", Integer.MAX_VALUE, pickup.posX);
        }
        assertTrue("fourth charge overheats", (Boolean) GameHost.get(b, "overheated"));
        assertEquals(0, GameHost.num(b, "charge"));
        assertEquals(1, GameHost.num(b, "bombs"));
        assertEquals(5, GameHost.num(b, "lives"));
        assertEquals(1, levels[1]);
        assertEquals("missile row loaded", 3, ((int[][]) GameHost.get(b, "weaponState"))[1][0]);
        assertEquals(1, levels[3]);
        assertEquals("old orbs removed", 0, list("playerShots").length);
    }

    @Test
    public void hitsCostLivesThenTriesThenTheStage() throws Exception {
        Sprite player = (Sprite) GameHost.get(b, "player");
        GameHost.set(b, "lives", 5);
        GameHost.set(b, "triesLeft", 2);
        // A kind-4 hostile sprite on the player's screen position costs one life, 5 to 4.
        add(4, 0, player.screenX, player.screenY);
        collide();
        assertEquals("a bomb hurts", 4, GameHost.num(b, "lives"));
        // With invulnerable set, the same hit costs nothing.
        GameHost.set(b, "invulnerable", true);
        add(4, 0, player.screenX, player.screenY);
        collide();
        assertEquals("not while invulnerable", 4, GameHost.num(b, "lives"));
        GameHost.set(b, "invulnerable", false);
        // An aircraft placed on the player costs one life over two passes (4 to 3), so after the
        // first pass the two no longer overlap.
        GameHost.call(b, "spawnAircraft", new Class<?>[] {int[].class}, (Object) new int[] {5, 0, 0, 0, 0, 0});
        list("aircraft")[0].setPosition(player.posX, player.posY);
        collide();
        collide();
        assertEquals("a ram costs one life and pushes the player clear", 3, GameHost.num(b, "lives"));
        // Lives at 0 with two tries left spends a try and requests state 2, the respawn. Lives at
        // 0 again with one try left requests state 5, the failure.
        GameHost.set(b, "lives", 0);
        collide();
        assertEquals(1, GameHost.num(b, "triesLeft"));
        assertEquals("respawn", 2, GameHost.num(b, "pendingState"));
        GameHost.set(b, "lives", 0);
        collide();
        assertEquals("failure", 5, GameHost.num(b, "pendingState"));
    }
}
