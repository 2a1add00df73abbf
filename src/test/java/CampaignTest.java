/*
 * Plays whole campaign flows through the real key path, sending keys one frame apart and waiting
 * on BattleScreen's state field. In that field 7 is the story, 6 the briefing, 0 the loadout, 1
 * play, 4 mission complete, 8 the ending and 5 failure. Progress is checked in GameCanvas values:
 * 4 is the saved level, 5 the campaign score total, 6 the bombs and 18 the missile level. GameHost
 * starts the game only once per JVM, so each test first reaches a known screen and sets the values
 * it reads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 6 to 11: a campaign from the menu through stages, pause, completion and failure. */
public class CampaignTest {
    /** Saves a level (value 4) and a missile level (value 18), then picks `row` of the campaign page. */
    static BattleScreen fromCampaignPage(int level, int missileLevel, int row) throws Exception {
        GameHost.start();
        GameCanvas.setValue(4, level);
        GameCanvas.setValue(18, missileLevel);
        // From the main list, row 0 opens the campaign page (page 1), where `row` is chosen.
        GameHost.mainMenu();
        GameHost.pick(0);
        GameHost.menu(1);
        GameHost.pick(row);
        return GameHost.on(BattleScreen.class);
    }

    @Test
    public void newCampaignResetsProgressAndOpensWithStoryAndBriefing() throws Exception {
        // Row 1 is a new campaign, so the saved level 3 and missile level 2 must both be reset to
        // 0 before the opening story shows.
        BattleScreen b = fromCampaignPage(3, 2, 1);
        assertEquals(0, GameCanvas.getValue(4));
        assertEquals(0, GameCanvas.getValue(18));
        assertEquals("opening story", 7, GameHost.num(b, "state"));
        GameHost.press(GameHost.FIRE);
        // Confirm leaves the story. The briefing's first line is 任务 1, counting level 0 from one.
        GameHost.waitFor("briefing", () -> GameHost.num(b, "state") == 6, 5000);
        String[] lines = (String[]) GameHost.get(GameHost.get(b, "dialog"), "lines");
        assertEquals("任务 1", lines[0]);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("stage", () -> GameHost.num(b, "state") == 1, 5000);
    }

    @Test
    public void continueShowsTheSavedLevelThenTheLoadoutThatFires() throws Exception {
        // Row 0 continues from saved level 2: the briefing line is 任务 3, and an intel preview is
        // built.
        BattleScreen b = fromCampaignPage(2, 1, 0);
        assertEquals("briefing", 6, GameHost.num(b, "state"));
        String[] lines = (String[]) GameHost.get(GameHost.get(b, "dialog"), "lines");
        assertEquals("任务 3", lines[0]);
        assertNotNull("intel preview", GameHost.get(b, "preview"));
        GameHost.press(GameHost.FIRE);
        // Waits until the loadout has run more than 25 of its frames. With missile level 1 saved,
        // one of its two points is already spent.
        GameHost.waitFor("loadout", () -> GameHost.num(b, "state") == 0 && GameHost.num(b, "frame") > 25, 5000);
        assertEquals("one of two points spent", 1, GameHost.num(b, "remaining"));
        // Down moves to slot 2 and right spends the last point on it. The preview keeps firing,
        // and starting the stage loads slot 2's weapon row, whose first value is 10.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.RIGHT);
        byte[] levels = (byte[]) GameHost.get(b, "upgradeLevels");
        assertEquals(1, levels[2]);
        assertEquals(0, GameHost.num(b, "remaining"));
        GameHost.waitFor("preview fire", () -> ((Sprite[]) GameHost.get(b, "playerShots")).length > 0, 3000);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("stage", () -> GameHost.num(b, "state") == 1, 5000);
        assertEquals("laser row loaded", 10, ((int[][]) GameHost.get(b, "weaponState"))[2][0]);
    }

    @Test
    public void stageScrollsDrivesFiresSpawnsAndBombs() throws Exception {
        // Holds right for five frames with no fire key pressed. The player must move right,
        // heading must drop below 23040, the background must scroll and main-gun shots must
        // appear.
        BattleScreen b = GameHost.stage(0);
        Sprite player = (Sprite) GameHost.get(b, "player");
        int x = player.posX;
        int scroll = GameHost.num(b, "scrollTop");
        GameCanvas.instance.keyPressed(GameHost.RIGHT);
        GameHost.frames(5);
        GameCanvas.instance.keyReleased(GameHost.RIGHT);
        assertTrue("drives right", player.posX > x);
        assertTrue("turret turns", GameHost.num(b, "heading") < 23040);
        assertTrue("background scrolls", GameHost.num(b, "scrollTop") != scroll);
        assertTrue("main gun fires", ((Sprite[]) GameHost.get(b, "playerShots")).length > 0);
        // Once aircraft are up, key 5 drops a bomb: the count falls by one, at least one kill is
        // scored and the loop thread must still be alive afterwards.
        GameHost.waitFor("aircraft", () -> ((Sprite[]) GameHost.get(b, "aircraft")).length > 0, 10000);
        int bombs = GameHost.num(b, "bombs");
        GameHost.press(GameHost.FIVE);
        assertEquals(bombs - 1, GameHost.num(b, "bombs"));
        assertTrue("bomb kills", GameHost.num(b, "kills") > 0);
        assertTrue(GameHost.loop.isAlive());
    }

    @Test
    public void leftSoftPausesAndBackAsksBeforeLeaving() throws Exception {
        BattleScreen b = GameHost.stage(0);
        // Left soft pauses by setting GameUtil.busy, and the stage's frame counter then stays
        // still over five frames; a second press resumes.
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue(GameUtil.busy);
        int frame = GameHost.num(b, "frame");
        GameHost.frames(5);
        assertEquals("frozen", frame, GameHost.num(b, "frame"));
        GameHost.press(GameHost.LEFT_SOFT);
        assertFalse(GameUtil.busy);
        // Back opens the exit prompt and a second back cancels it. Back followed by left soft
        // confirms and leads to the menu.
        GameHost.press(GameHost.BACK);
        assertTrue((Boolean) GameHost.get(b, "exitPrompt"));
        GameHost.press(GameHost.BACK);
        assertFalse("cancelled", (Boolean) GameHost.get(b, "exitPrompt"));
        GameHost.press(GameHost.BACK);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.on(MenuScreen.class);
    }

    @Test
    public void completedStageSavesProgressAndLeadsToTheNextBriefing() throws Exception {
        BattleScreen b = GameHost.stage(0);
        // Value 5 holds the running campaign total, read before the stage ends.
        int total = GameCanvas.getValue(5);
        // After one launch, elapsed time is set to the wave length and a bomb (key 5) is expected
        // to clear the sky, completing the stage.
        GameHost.waitFor("an aircraft", () -> GameHost.num(b, "launched") > 0, 10000);
        GameHost.set(b, "score", 40);
        GameHost.set(b, "timeElapsed", GameHost.num(b, "waveLength"));
        GameHost.press(GameHost.FIVE);
        GameHost.waitFor("mission complete", () -> GameHost.num(b, "state") == 4, 3000);
        // Completion saves level 1, adds the stage score to the earlier total and stores the
        // remaining bombs in value 6.
        assertEquals(1, GameCanvas.getValue(4));
        assertEquals(total + GameHost.num(b, "score"), GameCanvas.getValue(5));
        assertEquals(GameHost.num(b, "bombs"), GameCanvas.getValue(6));
        GameHost.frames(12);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("next briefing", () -> GameHost.num(b, "state") == 6, 5000);
        String[] lines = (String[]) GameHost.get(GameHost.get(b, "dialog"), "lines");
        assertEquals("任务 2", lines[0]);
    }

    @Test
    public void lastStageLeadsToTheEndingThenNameEntry() throws Exception {
        BattleScreen b = GameHost.stage(0);
        GameHost.waitFor("an aircraft", () -> GameHost.num(b, "launched") > 0, 10000);
        // With level set to 12, completion leads to the ending (state 8) and then name entry. The
        // saved level is reset to 0, and 20000 takes rank 0.
        GameHost.set(b, "level", 12);
        GameHost.set(b, "score", 20000);
        GameHost.set(b, "timeElapsed", GameHost.num(b, "waveLength"));
        GameHost.press(GameHost.FIVE);
        GameHost.waitFor("mission complete", () -> GameHost.num(b, "state") == 4, 3000);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("ending", () -> GameHost.num(b, "state") == 8, 5000);
        GameHost.press(GameHost.FIRE);
        NameEntryScreen n = GameHost.on(NameEntryScreen.class);
        assertEquals(0, GameCanvas.getValue(4));
        assertEquals("top rank", 0, GameHost.get(NameEntryScreen.class, null, "selected"));
    }

    @Test
    public void lastTryLostShowsFailureThenRanksTheCampaignScore() throws Exception {
        BattleScreen b = GameHost.stage(0);
        // Campaign total 0 and a stage score of 700 on the last try: losing the last life shows
        // failure. Name entry then ranks 700 at index 4 of the campaign table, values 8 to 12, so
        // value 12 holds it.
        GameCanvas.setValue(5, 0);
        GameHost.set(b, "score", 700);
        GameHost.set(b, "triesLeft", 1);
        GameHost.set(b, "lives", 0);
        GameHost.waitFor("failure", () -> GameHost.num(b, "state") == 5, 3000);
        GameHost.press(GameHost.FIRE);
        GameHost.on(NameEntryScreen.class);
        assertEquals(700, GameCanvas.getValue(8 + 4));
        assertEquals(4, GameHost.get(NameEntryScreen.class, null, "selected"));
    }
}
