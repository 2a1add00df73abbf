/*
 * Swaps the battle's blast SoundPlayer onto a proxy Player and counts its start calls. Option
 * value 0 picks the volume: 1 must leave SoundPlayer.volume at 0 and playing starts nothing, while
 * 2 gives 33 and a press during a live stage must start the blast. The game loop must still be
 * running afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 15: the blast plays at the options volume, and not at 关. */
public class SoundTest {
    /**
     * Static so the proxy's handler can count starts across every player it makes.
     */
    static int starts;

    /** A player as MicroEmulator's behaves where a sound line exists: it plays, with no VolumeControl. */
    static Player player() {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        starts++;
                    }
                    Class<?> type = method.getReturnType();
                    // Int methods such as getState report PREFETCHED and longs report 0, so the
                    // player looks ready.
                    return type == int.class ? (Object) Player.PREFETCHED : type == long.class ? (Object) 0L : null;
                });
    }

    @Test
    public void killPlaysTheBlastAtTheOptionsVolumeAndOffIsSilent() throws Exception {
        GameHost.start();
        GameHost.waitFor("a screen", GameHost::settled, 30000);
        GameCanvas.setValue(0, 1);
        GameHost.battle(0, 0);
        assertEquals("关", 0, SoundPlayer.volume);
        SoundPlayer blast = (SoundPlayer) GameHost.get(BattleScreen.class, null, "blastSound");
        // Replaced before play so no real audio line is used.
        GameHost.set(blast, "player", player());
        blast.play();
        assertEquals(0, starts);

        GameCanvas.setValue(0, 2);
        // A new stage reads the option again, this time mapping 2 to 33.
        BattleScreen b = GameHost.stage(0);
        assertEquals("中", 33, SoundPlayer.volume);
        GameHost.waitFor("an aircraft", () -> ((Sprite[]) GameHost.get(b, "aircraft")).length > 0, 10000);
        GameHost.press(GameHost.FIVE);
        assertTrue("blast played", starts > 0);
        GameHost.frames(3);
        // A live loop thread shows no exception escaped the frames after the blast.
        assertTrue("game runs on", GameHost.loop.isAlive());
    }
}
