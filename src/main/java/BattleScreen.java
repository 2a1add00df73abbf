/*
 * Runs one game screen through numbered states: a loadout preview where upgrade points are spent,
 * long text pages, a per-level briefing, and the side-scrolling battle with its respawn,
 * mission-complete and failure phases. The constructor loads all images and builds reusable sprite
 * templates, and buildScreen prepares whichever state is current. Each tick, update first promotes
 * pendingState through applyPendingState and then runs that state's logic, while paint2 draws it.
 * In battle, spawnWaves reads a per-level wave table to launch aircraft and pickups, fireWeapons
 * drives the player's weapon slots and the aircraft guns with one shared burst-counter layout, and
 * checkCollisions settles hits, score, lives and deaths. Live sprites sit in plain arrays that are
 * replaced by a longer or shorter copy on every add or remove. Positions and speeds are fixed
 * point with 256 units per pixel, and angles use 256 units per degree, so 23040 points straight
 * up.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State values as the code uses them: 0 loadout, 1 controllable battle, 2 respawn run-in, 3 stage
 * setup, 4 mission complete, 5 failure, 6 briefing, 7 and 8 text pages. A pendingState of -1 means
 * no change is queued.
 */
public final class BattleScreen implements Screen {
	/**
	 * Offset of the 128x160 play area, copied from GameCanvas in the static block; every sprite
	 * template gets it as its screen origin.
	 */
	private static final int originX;
	private static final int originY;

	// --- Mission / wave script ---
	private int[][][][] stageTables;
	/**
	 * Wave table for endless mode, with the same layout as one stageTables entry. Its later
	 * windows end at Integer.MAX_VALUE to match the endless waveLength, so they never close.
	 */
	private int[][][] endlessStages;
	/**
	 * Per level: the weaponTemplates index shown as the briefing preview, -1 for a briefing
	 * without intel, or 10 for intel text with no preview sprite.
	 */
	private byte[] taskTargets;
	/**
	 * Paired by index with taskTargets and null exactly where taskTargets is -1, so buildScreen
	 * never appends a null entry.
	 */
	private String[] taskTexts;

	// --- Tracked sprites ---
	private Sprite[] playerShots;
	/**
	 * Sprites fired by aircraft or dropped by waves, plus the owner-0 screen-clear sprite of kind
	 * 12. Each carries speed, angle and owner in data[0..2] and remaining hit points in data[3].
	 */
	private Sprite[] hostileMissiles;
	/**
	 * Live aircraft. data[0..4] hold the burst spec copied from the wave entry, data[5] the shots
	 * left in the current burst, data[6] the countdown to the next shot, and data[7] the hit
	 * points.
	 */
	private Sprite[] aircraft;
	/**
	 * Explosion and fade sprites, whose kind is the effect kind. Kinds 2 to 4 are removed on the
	 * next tick; the rest stay until stepFrame returns true.
	 */
	private Sprite[] effects;

	// --- Sprite templates (cloned at spawn time) ---
	private Sprite[] weaponTemplates;
	/**
	 * Indexed by aircraft type 0..5 and copied at every spawn.
	 */
	private Sprite[] aircraftTemplates;
	private Sprite effectTemplate;
	/**
	 * The player's vehicle. Its anim index equals headingSector(heading), which is 0..16 because
	 * heading stays within 0..46080.
	 */
	private Sprite player;
	/**
	 * One pickup sprite reused for every drop. checkCollisions tests it without looking at active,
	 * so an inactive pickup is parked at Integer.MAX_VALUE to keep it out of reach.
	 */
	private Sprite pickup;
	private Sprite preview; // target sprite shown in the stage briefing

	// --- Pickup roster (animation index per pickup kind) ---
	// kind: 0 missile+, 1 main gun+, 2 charge, 3 laser+, 4 beam+, 5 bomb, 6 repair, 7 orb+
	private byte[] pickupTypes;
	/**
	 * Count of valid entries at the front of pickupTypes for the current drop. It is rebuilt from
	 * 0 at each drop and used as the modulus of the random pick; the charge entry is always added,
	 * so it is at least 1.
	 */
	private int pickupCount;

	/**
	 * Indexed by aircraft kind (template 0..5). Hit points go into data[7]. Speed bounds the
	 * random horizontal speed, 256 + nextPositiveInt() % speed; kind 3 (184) gets 256 plus up to 183.
	 */
	private static final int[] aircraftHp = { 5, 10, 20, 40, 30, 20 };
	/**
	 * Type 5 ignores its entry, because spawnAircraft gives it a fixed speed of plus or minus 32.
	 */
	private static final int[] aircraftSpeed = { 552, 552, 368, 184, 737, 184 };
	/**
	 * Score for an aircraft destroyed by a normal player shot, indexed by kind. Screen clears
	 * count kills but add no score.
	 */
	private static final int[] aircraftScore = { 10, 15, 20, 25, 20, 15, 5 };

	/**
	 * Aircraft spawned this stage; it is the divisor of the hit-rate percentage on the
	 * mission-complete panel.
	 */
	private int launched;
	private int kills;

	// --- Per-projectile-kind damage & hit-points (indexed by Sprite.kind) ---
	private static final byte[] shotDamage = { 1, 1, 1, 2, 1, 1, 127, 2, 2, 1, 1, 1, 50, 127 };
	/**
	 * Starting hit points for each weapon template, stored in data[3] of every copy. Player shots
	 * subtract shotDamage from it on hostile missiles.
	 */
	private static final byte[] weaponHits = { 1, 3, 1, 2, 1, 2, 5, 15, 1, 1, 1, 1, 1, 1 };
	/**
	 * Score for a hostile missile destroyed by a player shot, indexed by the missile's kind.
	 */
	private static final byte[] hostileScore = { 1, 2, 1, 1, 1, 2, 5, 5, 1, 1, 1, 1, 1, 1 };

	// --- Player state ---
	private int heading;
	/**
	 * Hit points of the current try, 0..5; reaching 0 costs one of triesLeft and a respawn refills
	 * it to 5.
	 */
	private int lives;
	/**
	 * Set on respawn and cleared by spawnWaves once blinkTimer passes 50. While it is set, hostile
	 * hits and the hostile kind-12 clear are skipped, and paint2 draws the player only on even
	 * blinkTimer values.
	 */
	private boolean invulnerable;
	/**
	 * Ground line for the player in fixed point. update writes it into posY every tick, so the
	 * player is moved vertically through this field and not through posY. State 5 sets it to
	 * Integer.MAX_VALUE, which puts the player out of view.
	 */
	private int targetY;

	private int charge; // 0..3, reaching 4 triggers overheat
	/**
	 * Tries left: 3 in campaign, 1 in endless. The HUD shows triesLeft - 1.
	 */
	private int triesLeft;
	/**
	 * Bomb stock. The HUD draws one icon per bomb, and a drop offers a bomb only while the stock
	 * is below 3.
	 */
	private int bombs;
	/**
	 * While overheated, fireWeapons fires the kind-13 laser every tick instead of the normal
	 * slots. overheatTimer starts at 200 and overheat ends when the timer drops below 0, so it
	 * lasts 201 calls.
	 */
	private boolean overheated;
	private int overheatTimer;

	// --- Stage / session state ---
	private int waveLength;
	/**
	 * Ticks since the stage began. spawnWaves advances it outside states 4 and 5 and clamps it at
	 * waveLength. It drives the wave windows, the HUD progress marker and the endless time.
	 */
	private int timeElapsed;
	/**
	 * Zero-based stage index into stageTables, taskTargets and taskTexts; it is incremented on
	 * entering state 4.
	 */
	private int level;
	private int totalScore;
	/**
	 * Score of the current stage only. buildScreen state 3 adds it to totalScore, and the HUD
	 * shows the sum.
	 */
	private int score;
	private int mode; // 0 = campaign, 1 = endless

	// --- Loadout: [slot][0 weapon kind, 1 shots per burst, 2 shot interval,
	// 3 bursts left, 4 burst interval, 5 shots left in burst, 6 timer] ---
	private int[][] weaponState;
	/**
	 * Slot rows indexed by upgrade level 0..3 and copied into weaponState with the same
	 * seven-field layout. Row 0 is empty, so copying it changes nothing, and fireWeapons skips
	 * that slot anyway because its level is 0.
	 */
	private static final int[][] missileUpgrades;
	private static final int[][] laserUpgrades;
	private static final int[][] orbUpgrades;
	private static final int[][] beamUpgrades;
	/**
	 * Index 0 is the main gun's spread count; indices 1..4 are the levels, 0..3, of the slots
	 * loaded from missileUpgrades, laserUpgrades, orbUpgrades and beamUpgrades. weaponState slot i
	 * fires only while upgradeLevels[i] is nonzero.
	 */
	private byte[] upgradeLevels;

	/**
	 * Loadout descriptions for slots 1..4, indexed by selected - 1.
	 */
	private static final String[] weaponDescriptions = {
		"\u5bfc\u5f39\uff1a\u653b\u51fb\u529b\u8f83\u5f3a\uff0c\u521d\u671f\u91cd\u8981\u7684\u6b66\u5668",
		"\u6fc0\u5149\uff1a\u6301\u7eed\u6740\u4f24\uff0c\u5fc5\u5907\u7684\u6b66\u5668\u88c5\u5907",
		"\u5149\u7403\uff1a\u53ef\u963b\u6321\u654c\u4eba\u70ae\u5f39\u7684\u653b\u51fb",
		"\u5149\u7ebf\uff1aU\u578b\u5149\u7ebf\uff0c\u653b\u51fb\u529b\u8d85\u5f3a" };

	/**
	 * The 66 battle images loaded by the constructor; the sprite templates index frames into it.
	 */
	private ImageList spriteSheet;
	/**
	 * 66 line shapes: 33 directions from 0 to 180 degrees in steps of 1440 units, drawn in two
	 * colours.
	 */
	private ShapeList laserLines;
	private Image arrowImage;
	/**
	 * Loadout icons, loaded by buildScreen state 0 and released by clearBattle.
	 */
	private ImageList iconSheet;
	private ImageList hudSheet;
	private ImageList numberSheet;
	private ImageList failureSheet;
	private ImageList pickupSheet;
	private TextPanel dialog;

	/**
	 * In battle these are the three scrolling layers. In state 0, bgTop instead holds the
	 * pre-drawn loadout panel.
	 */
	private Image bgTop;
	private Image bgMid;
	private Image bgBottom;
	/**
	 * Scroll offsets in fixed point. Top, middle and bottom advance 256, 512 and 1024 per tick (1,
	 * 2 and 4 px), and each wraps at its layer's width.
	 */
	private int scrollTop;
	private int scrollBottom;
	private int scrollMid;

	private static SoundPlayer blastSound;

	private int scale; // U-beam arc radius
	/**
	 * Ticks spent in the current state, reset to 0 by setState and applyPendingState. It times the
	 * loadout unroll, the respawn run-in and the completion panel.
	 */
	private int frame;
	/**
	 * Counts invulnerable ticks, incremented in spawnWaves; its low bit drives the blink.
	 */
	private int blinkTimer;
	/**
	 * The wave table in use, which is the stageTables entry or endlessStages itself rather than a
	 * copy. The wave counters it advances therefore stay in that table.
	 */
	private int[][][] stage;
	/**
	 * State entered at the start of the next update; -1 means none is queued.
	 */
	private byte pendingState;
	/**
	 * Loadout row under the cursor, 1..4.
	 */
	private byte selected;
	/**
	 * Unspent loadout points: level minus the sum of upgradeLevels[1..4].
	 */
	private int remaining;
	private final int[] volumeLevels; // sound volume per setting
	private boolean exitPrompt;
	private byte state;

	/**
	 * Loads all battle art and builds the templates. It then restores saved progress in campaign
	 * mode, or starts with empty upgrades in endless mode, picks the first state and calls
	 * buildScreen for it.
	 */
	public BattleScreen() {
		// Per level, a list of waves, each laid out as { spec, {counter}, window, window, ... }.
		// spec[0] selects aircraft type 0..5, 6 for four falling kind-7 sprites, or 7 for a pickup
		// drop; for aircraft, spec[1..5] become data[0..4]. A window {start, end, gap} is active
		// while start <= timeElapsed < end and launches once the counter exceeds gap. Example: {
		// 0, 500, 30 } launches every 31 ticks for the first 500 ticks.
		this.stageTables = new int[][][][] {
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 1000, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 1000, 60 } },
				{ { 7 }, { 0 }, { 0, 1000, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 1000, 1750, 60 } },
				{ { 0, 2, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 1000, 30 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 1750, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1750, 75 } },
				{ { 7 }, { 0 }, { 0, 1750, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 2500, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 2500, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 2500, 60 } },
				{ { 7 }, { 0 }, { 0, 2500, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 2750, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 2750, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 2750, 60 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 2750, 500 } },
				{ { 6 }, { 0 }, { 0, 2750, 500 } },
				{ { 7 }, { 0 }, { 0, 2750, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 3000, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 3000, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3000, 60 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 3000, 500 } },
				{ { 6 }, { 0 }, { 0, 3000, 500 } },
				{ { 7 }, { 0 }, { 0, 3000, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 3250, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 3250, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3250, 60 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 1500, 500 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 1500, 3250, 500 } },
				{ { 6 }, { 0 }, { 0, 3250, 500 } },
				{ { 7 }, { 0 }, { 0, 3250, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 3500, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 3500, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3500, 60 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 1500, 1000 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 1500, 3500, 1000 } },
				{ { 4, 2, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 2000, 50 } },
				{ { 6 }, { 0 }, { 0, 3500, 500 } },
				{ { 7 }, { 0 }, { 0, 3500, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 3750, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 3750, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3000, 60 } },
				{ { 2, 6, 1, 120, Integer.MAX_VALUE, 40 }, { 0 }, { 3000, 4000, 100 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 1500, 1000 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 1500, 3750, 1000 } },
				{ { 4, 1, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 2000, 50 } },
				{ { 6 }, { 0 }, { 0, 3750, 500 } },
				{ { 7 }, { 0 }, { 0, 3750, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 4000, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 4000, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3500, 60 } },
				{ { 2, 6, 1, 120, Integer.MAX_VALUE, 40 }, { 0 }, { 3500, 4000, 100 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 2000, 1000 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 2000, 4000, 1000 } },
				{ { 4, 10, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 2000, 50 } },
				{ { 6 }, { 0 }, { 0, 4000, 500 } },
				{ { 7 }, { 0 }, { 0, 4000, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, 4250, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 4250, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3500, 60 } },
				{ { 2, 6, 1, 120, Integer.MAX_VALUE, 40 }, { 0 }, { 3500, 4250, 100 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 2000, 1000 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 2000, 4250, 1000 } },
				{ { 4, 2, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 1000, 50 } },
				{ { 4, 1, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 2000, 2500, 50 } },
				{ { 4, 10, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 3500, 4000, 50 } },
				{ { 3, 4, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, 0 }, { 0 }, { 2500, 3500, 50 } },
				{ { 6 }, { 0 }, { 0, 4250, 500 } },
				{ { 7 }, { 0 }, { 0, 4250, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 25 }, { 500, 4500, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 4500, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3500, 60 } },
				{ { 2, 6, 1, 120, Integer.MAX_VALUE, 40 }, { 0 }, { 3500, 4500, 100 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 2000, 1000 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 2000, 4500, 1000 } },
				{ { 4, 2, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 1000, 50 } },
				{ { 4, 1, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 2000, 2500, 50 } },
				{ { 4, 10, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 3500, 4000, 50 } },
				{ { 3, 4, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, 0 }, { 0 }, { 1000, 2000, 50 }, { 2500, 3500, 50 } },
				{ { 6 }, { 0 }, { 0, 4500, 500 } },
				{ { 7 }, { 0 }, { 0, 4500, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 20 }, { 500, 4750, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 4750, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3500, 60 } },
				{ { 2, 6, 1, 120, Integer.MAX_VALUE, 40 }, { 0 }, { 3500, 4750, 100 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 2000, 1000 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 2000, 4750, 1000 } },
				{ { 4, 2, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 1000, 50 } },
				{ { 4, 1, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 2000, 2500, 50 } },
				{ { 4, 10, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 3500, 4000, 50 } },
				{ { 3, 4, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, 0 }, { 0 }, { 1000, 2000, 50 }, { 2500, 3500, 40 }, { 4000, 4750, 40 } },
				{ { 6 }, { 0 }, { 0, 4750, 500 } },
				{ { 7 }, { 0 }, { 0, 4750, 450 } } },
			{
				{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 15 }, { 500, 5000, 60 } },
				{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 5000, 60 } },
				{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
				{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3500, 60 } },
				{ { 2, 6, 1, 120, Integer.MAX_VALUE, 40 }, { 0 }, { 3500, 5000, 100 } },
				{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 0, 2000, 1000 } },
				{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 2000, 5000, 1000 } },
				{ { 4, 2, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 500, 1000, 50 } },
				{ { 4, 1, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 2000, 2500, 50 } },
				{ { 4, 10, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 3500, 4000, 50 } },
				{ { 3, 4, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, 0 }, { 0 }, { 1000, 2000, 50 }, { 2500, 3500, 40 }, { 4000, 5000, 30 } },
				{ { 6 }, { 0 }, { 0, 5000, 500 } },
				{ { 7 }, { 0 }, { 0, 5000, 450 } } } };
		// Every active window of a wave advances that wave's single counter. When a wave's windows
		// do not overlap, at most one window advances it per tick.
		this.endlessStages = new int[][][] {
			{ { 0, 4, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 0, 500, 30 }, { 500, Integer.MAX_VALUE, 60 } },
			{ { 1, 4, 2, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 500, Integer.MAX_VALUE, 60 } },
			{ { 2, 4, 3, 1, Integer.MAX_VALUE, 30 }, { 0 }, { 1000, 1500, 90 } },
			{ { 2, 5, 3, 3, Integer.MAX_VALUE, 30 }, { 0 }, { 1500, 3500, 75 }, { 3500, Integer.MAX_VALUE, 100 } },
			{ { 2, 6, 1, 120, Integer.MAX_VALUE, 40 }, { 0 }, { 3500, Integer.MAX_VALUE, 200 } },
			{ { 5, 9, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 3500, Integer.MAX_VALUE, 1000 } },
			{ { 5, 1, 3, 30, Integer.MAX_VALUE, 60 }, { 0 }, { 4000, Integer.MAX_VALUE, 1000 } },
			{ { 4, 2, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 5000, Integer.MAX_VALUE, 200 } },
			{ { 4, 1, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 5000, Integer.MAX_VALUE, 400 } },
			{ { 4, 10, 1, 0, Integer.MAX_VALUE, 30 }, { 0 }, { 5000, Integer.MAX_VALUE, 600 } },
			{ { 3, 4, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, 0 }, { 0 }, { 2500, 3500, 80 }, { 4000, 5000, 60 }, { 5000, Integer.MAX_VALUE, 100 } },
			{ { 6 }, { 0 }, { 0, Integer.MAX_VALUE, 500 } },
			{ { 7 }, { 0 }, { 0, Integer.MAX_VALUE, 225 } } };
		this.taskTargets = new byte[] { 4, 2, 5, -1, 1, -1, -1, 6, 10, -1, -1, -1, -1 };
		this.taskTexts = new String[] {
			"\u70b8\u5f39||\u654c\u65b9\u6700\u5e38\u7528\u7684\u6b66\u5668",
			"\u80fd\u91cf\u5f39||\u65e0\u6cd5\u7528\u4e00\u822c\u7684\u6b66\u5668\u6253\u6389",
			"\u7206\u70b8\u5f39||\u5f88\u5371\u9669\u7684\u6b66\u5668\uff0c\u6389\u5728\u5730\u4e0a\u4f1a\u4ea7\u751f\u591a\u4e2a\u80fd\u91cf\u5f39",
			null,
			"\u8ddf\u8e2a\u5f39||\u5341\u5206\u96be\u7f20\u7684\u4e00\u79cd\u5bfc\u5f39",
			null,
			null,
			"\u6c22\u5f39||\u4e00\u65e6\u843d\u5730\u4f1a\u4ea7\u751f\u6bc1\u706d\u6027\u7684\u7834\u574f\u529b",
			"\u6fc0\u5149|\uff1f\uff1f\uff1f|\u77ed\u65f6\u95f4\u5185\u53ef\u9020\u6210\u6301\u7eed\u6027\u4f24\u5bb3",
			null, null, null, null };
		this.volumeLevels = new int[] { 100, 0, 33, 66 };
		this.exitPrompt = false;
		this.totalScore = 0;
		this.scrollTop = 0;
		this.scrollBottom = 0;
		this.scrollMid = 0;
		this.upgradeLevels = new byte[5];
		this.scale = 1;
		GameUtil.busy = false;
		// Setting 0 selects the volume through volumeLevels.
		blastSound.setVolume(this.volumeLevels[GameCanvas.getValue(0)]);
		GameUtil.setFontIndex(0);
		GameUtil.loadPak("/imgmain.pak");
		// Loading progress advances one step per image and then jumps straight to 100.
		int progress = 0;
		GameCanvas.startLoading();
		this.spriteSheet = new ImageList();
		for (int i = 0; i < 66; ++i) {
			this.spriteSheet.addImage(GameUtil.loadResourceImage(i));
			GameCanvas.setLoadProgress(++progress);
		}
		this.hudSheet = new ImageList();

		for (int i = 0; i < 5; ++i) {
			this.hudSheet.addImage(GameUtil.loadResourceImage(67 + i));
			GameCanvas.setLoadProgress(++progress);
		}
		GameCanvas.setLoadProgress(100);
		this.numberSheet = new ImageList();
		this.numberSheet.addTiles(GameUtil.loadResourceImage(72), 0, 0, 33, 5, 3, 5);
		this.failureSheet = new ImageList();
		this.failureSheet.addImage(GameUtil.loadResourceImage(66));
		// The eight pickup icons, one per pickup kind.
		this.pickupSheet = new ImageList();

		for (int i = 0; i < 8; ++i) {
			this.pickupSheet.addImage(GameUtil.loadResourceImage(73 + i));
		}
		// Called after the last loadResourceImage from imgmain.pak; later loads use loadImage or
		// another pak.
		GameUtil.clearResources();
		this.arrowImage = GameUtil.loadImage("/arrow.png");
		this.laserLines = new ShapeList();

		// Shape i is a line from the origin out to 272 units at angle i * 1440 (5.625 degrees per
		// step), with the sine negated because screen y grows downward. Indices 0..32 use colour
		// -1 and 33..65 use -13061387. Lasers move 69632, which is 272 px per tick, so segments
		// fired on consecutive ticks at a steady heading join end to end.
		for (int i = 0; i <= 46080; i += 1440) {
			this.laserLines.addShape(new int[] { 0, -1, TrigMath.fixedMul(272, TrigMath.fixedCos(i)), TrigMath.fixedMul(-272, TrigMath.fixedSin(i)) });
		}
		for (int i = 0; i <= 46080; i += 1440) {
			this.laserLines.addShape(new int[] { 0, -13061387, TrigMath.fixedMul(272, TrigMath.fixedCos(i)), TrigMath.fixedMul(-272, TrigMath.fixedSin(i)) });
		}
		// Parts 0 and 1 alternate under each of parts 2..18. Sequences 2k and 2k+1 pair them with
		// part k+2, and anim k groups those two sequences, giving 17 anims.
		this.player = new Sprite(this.spriteSheet, 0, 19, 2);
		this.player.addPart(-10, -7, 0, 0);
		this.player.addPart(-10, -7, 60, 0);
		this.player.addPart(-1, -7, 1, 0);
		this.player.addPart(-1, -9, 2, 0);
		this.player.addPart(-2, -12, 3, 0);
		this.player.addPart(-2, -13, 4, 0);
		this.player.addPart(-2, -14, 5, 0);
		this.player.addPart(-2, -14, 4, 7);
		this.player.addPart(-2, -16, 3, 7);
		this.player.addPart(-3, -16, 2, 7);
		this.player.addPart(-4, -16, 1, 7);
		this.player.addPart(-6, -16, 2, 6);
		this.player.addPart(-8, -16, 3, 6);
		this.player.addPart(-10, -14, 4, 6);
		this.player.addPart(-11, -14, 5, 6);
		this.player.addPart(-11, -12, 4, 2);
		this.player.addPart(-13, -12, 3, 2);
		this.player.addPart(-13, -9, 2, 2);
		this.player.addPart(-13, -7, 1, 2);

		for (byte partNo = 2; partNo < 19; ++partNo) {
			this.player.addSequence(new byte[] { 0, partNo });
			this.player.addSequence(new byte[] { 1, partNo });
		}
		this.player.addFrameSequence(0, new byte[] { 0, 1 });
		for (byte frameNo = 2; frameNo < 34; frameNo += 2) {
			this.player.addGroup(new byte[] { frameNo, (byte) (frameNo + 1) });
		}
		this.player.addBox(17, -8, -5, 16, 10);
		this.player.setOffset(0, 0);
		this.player.setScreenOrigin(BattleScreen.originX, BattleScreen.originY);
		// Types 0 to 3 share one layout: frame 1 is frame 0's image under transform 2, and
		// spawnAircraft selects pose 1 for rightward flight.
		this.aircraftTemplates = new Sprite[6];

		for (int i = 0; i < 4; ++i) {
			this.aircraftTemplates[i] = new Sprite(this.spriteSheet, i, 2, 1);
			this.aircraftTemplates[i].addFrame(6 + i, 0);
			this.aircraftTemplates[i].addFrame(6 + i, 2);
			this.aircraftTemplates[i].setLooping();
			this.aircraftTemplates[i].addGroup(new byte[] { 1 });
		}
		this.aircraftTemplates[4] = new Sprite(this.spriteSheet, 4, 5, 1);
		this.aircraftTemplates[4].addFrame(10, 0);
		this.aircraftTemplates[4].addFrame(11, 0);
		this.aircraftTemplates[4].addFrame(11, 2);
		this.aircraftTemplates[4].addPart(-15, -9, 12, 0);
		this.aircraftTemplates[4].addPart(-14, -9, 13, 0);
		for (int i = 0; i < 3; ++i) {
			this.aircraftTemplates[4].addSequence(new byte[] { 3, (byte) i });
			this.aircraftTemplates[4].addSequence(new byte[] { 4, (byte) i });
		}
		this.aircraftTemplates[4].addFrameSequence(0, new byte[] { 0, 1 });
		this.aircraftTemplates[4].addGroup(new byte[] { 2, 3 });
		this.aircraftTemplates[4].addGroup(new byte[] { 4, 5 });
		this.aircraftTemplates[5] = new Sprite(this.spriteSheet, 5, 4, 1);
		this.aircraftTemplates[5].addFrame(14, 0);
		this.aircraftTemplates[5].addFrame(61, 0);
		this.aircraftTemplates[5].addFrame(14, 2);
		this.aircraftTemplates[5].addFrame(61, 2);
		this.aircraftTemplates[5].setLooping();
		this.aircraftTemplates[5].addFrameSequence(0, new byte[] { 0, 1 });
		this.aircraftTemplates[5].addGroup(new byte[] { 2, 3 });

		// Each aircraft copy gets eight data slots. Slot 7 is the hit points from aircraftHp;
		// spawnAircraft fills slots 0 to 6.
		for (int i = 0; i < 6; ++i) {
			this.aircraftTemplates[i].addFrameAt(0, 17, 0);
			this.aircraftTemplates[i].setScreenOrigin(BattleScreen.originX, BattleScreen.originY);
			this.aircraftTemplates[i].data = new int[8];
			this.aircraftTemplates[i].data[7] = aircraftHp[i];
		}
		// Indexed by Sprite.kind: each template's kind equals its array index (9 and 11 set it
		// after copying). shotDamage, weaponHits and hostileScore all rely on this.
		this.weaponTemplates = new Sprite[14];
		this.weaponTemplates[0] = new Sprite(this.spriteSheet, 0, 32, 1);
		// 32 direction frames built from five images, matched to headingSector for rotation.
		BattleScreen.setEdgeFrames(this.weaponTemplates[0], 15, 0, 32);
		this.weaponTemplates[0].setLooping();
		this.weaponTemplates[0].addFrameSequence(0, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 });
		this.weaponTemplates[0].addFrameHitBox(0, 1, -4, -4, 8, 8);
		this.weaponTemplates[1] = new Sprite(this.spriteSheet, 1, 32, 1);
		BattleScreen.setEdgeFrames(this.weaponTemplates[1], 20, 0, 32);
		this.weaponTemplates[1].setLooping();
		this.weaponTemplates[1].addFrameSequence(0, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 });
		this.weaponTemplates[1].addFrameHitBox(0, 1, -5, -5, 10, 10);
		this.weaponTemplates[2] = new Sprite(this.spriteSheet, 2, 4, 1);
		this.weaponTemplates[2].addFrame(25, 0);
		this.weaponTemplates[2].addFrame(26, 0);
		this.weaponTemplates[2].addFrame(25, 6);
		this.weaponTemplates[2].addFrame(26, 6);
		this.weaponTemplates[2].setLooping();
		this.weaponTemplates[2].addFrameSequence(0, new byte[] { 0, 1, 2, 3 });
		this.weaponTemplates[2].addFrameHitBox(0, 16, -3, -3, 6, 6);
		// Only the first 17 of 32 directions are built. Missiles always fly at the player's
		// heading, 0..46080, whose headingSector is 0..16.
		this.weaponTemplates[3] = new Sprite(this.spriteSheet, 3, 17, 1);
		BattleScreen.setEdgeFrames(this.weaponTemplates[3], 27, 0, 17);
		this.weaponTemplates[3].setLooping();
		this.weaponTemplates[3].addFrameSequence(0, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		this.weaponTemplates[3].addFrameHitBox(0, 1, -5, -5, 10, 10);
		this.weaponTemplates[4] = new Sprite(this.spriteSheet, 4, 9, 1);
		// Nine poses, selected from the velocity by quadrantOf, for the falling kinds 4 to 6.
		BattleScreen.setRingFrames(this.weaponTemplates[4], 32);
		this.weaponTemplates[4].setLooping();
		this.weaponTemplates[4].addFrameSequence(0, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
		this.weaponTemplates[4].addFrameHitBox(0, 1, -5, -5, 10, 10);
		this.weaponTemplates[5] = new Sprite(this.spriteSheet, 5, 9, 1);
		BattleScreen.setRingFrames(this.weaponTemplates[5], 35);
		this.weaponTemplates[5].setLooping();
		this.weaponTemplates[5].addFrameSequence(0, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
		this.weaponTemplates[5].addFrameHitBox(0, 1, -6, -6, 12, 12);
		this.weaponTemplates[6] = new Sprite(this.spriteSheet, 6, 9, 1);
		BattleScreen.setRingFrames(this.weaponTemplates[6], 38);
		this.weaponTemplates[6].setLooping();
		this.weaponTemplates[6].addFrameSequence(0, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
		this.weaponTemplates[6].addFrameHitBox(0, 1, -8, -8, 16, 16);
		this.weaponTemplates[7] = new Sprite(this.spriteSheet, 7, 4, 1);
		for (int i = 0; i < 3; ++i) {
			this.weaponTemplates[7].addFrame(41 + i, 0);
		}
		this.weaponTemplates[7].addFrame(42, 2);
		this.weaponTemplates[7].setLooping();
		this.weaponTemplates[7].addFrameSequence(0, new byte[] { 0, 1, 2, 3 });
		this.weaponTemplates[7].addFrameHitBox(0, 1, -4, -18, 8, 36);
		this.weaponTemplates[8] = new Sprite(this.spriteSheet, 8, 1, 1);
		this.weaponTemplates[8].addFrame(59, 0);
		this.weaponTemplates[8].setLooping();
		this.weaponTemplates[8].addFrameHitBox(0, 17, -4, -4, 8, 8);
		// Kind 9 reuses kind 2's look but has its own kind, so updateSprite gives it gravity and
		// the tables give it its own damage and score.
		this.weaponTemplates[9] = this.weaponTemplates[2].copy();
		this.weaponTemplates[9].kind = 9;
		// 99 parts. Parts 0..32 are the colour -1 lines; 33..65 and 66..98 are the other colour
		// shifted one pixel to either side. For i from 9 to 23 (steep lines) the shift is
		// horizontal, otherwise vertical, so the side lines stay beside the centre line. Sequence
		// i stacks the three parts of direction i.
		this.weaponTemplates[10] = new Sprite(this.laserLines, 10, 99, 1);

		for (int i = 0; i < 33; ++i) {
			this.weaponTemplates[10].addPart(0, 0, i, 0);
		}
		for (int i = 0; i < 33; ++i) {
			if (i > 8 && i < 24) {
				this.weaponTemplates[10].addPart(-1, 0, i + 33, 0);
			} else {
				this.weaponTemplates[10].addPart(0, -1, i + 33, 0);
			}
		}
		for (int i = 0; i < 33; ++i) {
			if (i > 8 && i < 24) {
				this.weaponTemplates[10].addPart(1, 0, i + 33, 0);
			} else {
				this.weaponTemplates[10].addPart(0, 1, i + 33, 0);
			}
		}
		for (byte partNo = 0; partNo < 33; ++partNo) {
			this.weaponTemplates[10].addSequence(new byte[] { partNo, (byte) (partNo + 33), (byte) (partNo + 66) });
		}
		this.weaponTemplates[10].addFrameSequence(0,
				new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 });
		this.weaponTemplates[11] = this.weaponTemplates[10].copy();
		this.weaponTemplates[11].kind = 11;
		// Kind 12 has no image and only a 1x1 box. It is the invisible screen-clear sprite, and
		// drawSprites skips drawing it.
		this.weaponTemplates[12] = new Sprite(null, 12, 0, 1);
		this.weaponTemplates[12].addFrameHitBox(0, 0, 0, 0, 1, 1);
		// Five parts per direction: the centre line and one-pixel neighbours in colour -1, plus
		// two-pixel neighbours in the other colour, giving a wider line than kind 10.
		this.weaponTemplates[13] = new Sprite(this.laserLines, 13, 165, 1);
		for (int i = 0; i < 33; ++i) {
			this.weaponTemplates[13].addPart(0, 0, i, 0);
		}
		for (int i = 0; i < 33; ++i) {
			if (i > 8 && i < 24) {
				this.weaponTemplates[13].addPart(-1, 0, i, 0);
			} else {
				this.weaponTemplates[13].addPart(0, -1, i, 0);
			}
		}
		for (int i = 0; i < 33; ++i) {
			if (i > 8 && i < 24) {
				this.weaponTemplates[13].addPart(1, 0, i, 0);
			} else {
				this.weaponTemplates[13].addPart(0, 1, i, 0);
			}
		}
		for (int i = 0; i < 33; ++i) {
			if (i > 8 && i < 24) {
				this.weaponTemplates[13].addPart(-2, 0, i + 33, 0);
			} else {
				this.weaponTemplates[13].addPart(0, -2, i + 33, 0);
			}
		}
		for (int i = 0; i < 33; ++i) {
			if (i > 8 && i < 24) {
				this.weaponTemplates[13].addPart(2, 0, i + 33, 0);
			} else {
				this.weaponTemplates[13].addPart(0, 2, i + 33, 0);
			}
		}
		for (byte partNo = 0; partNo < 33; ++partNo) {
			this.weaponTemplates[13].addSequence(new byte[] { partNo, (byte) (partNo + 33), (byte) (partNo + 66), (byte) (partNo + 99), (byte) (partNo + 132) });
		}
		this.weaponTemplates[13].addFrameSequence(0,
				new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 });

		// Each weapon copy gets four data slots: speed, angle and owner written by addSprite, and
		// hit points from weaponHits.
		for (int i = 0; i < 14; ++i) {
			this.weaponTemplates[i].setOffset(0, 0);
			this.weaponTemplates[i].setScreenOrigin(BattleScreen.originX, BattleScreen.originY);
			this.weaponTemplates[i].data = new int[4];
			this.weaponTemplates[i].data[3] = weaponHits[i];
		}
		// Effects pick their animation by effect kind through setPose(kind, ...). Kinds 5 and 6
		// get the two 20-entry sequences, which paint2 replaces with full-screen white and black
		// fades.
		this.effectTemplate = new Sprite(this.spriteSheet, 0, 26, 1);
		for (int i = 0; i < 15; ++i) {
			this.effectTemplate.addFrame(44 + i, 0);
		}
		this.effectTemplate.addFrameSequence(0, new byte[] { 0, 1, 2, 3, 4, 5 });
		this.effectTemplate.addGroup(new byte[] { 6, 7, 8, 9, 10, 11 });
		// Frames 15 to 21 are image 49 under transforms 1 to 7. Together with frame 5 (image 49
		// untransformed) they form anim 2, eight variants from which spawnEffect picks one at
		// random for kind 2.
		for (int i = 1; i < 8; ++i) {
			this.effectTemplate.addFrame(49, i);
		}
		this.effectTemplate.addGroup(new byte[] { 5, 15, 16, 17, 18, 19, 20, 21 });
		// Anim 3 is frames 12 to 14; spawnEffect picks one of the three for kind 3.
		this.effectTemplate.addGroup(new byte[] { 12, 13, 14 });
		// Images 62 to 65 become frames 22 to 25, forming anim 4, from which kind 4 picks one of
		// four.
		for (int i = 62; i < 66; ++i) {
			this.effectTemplate.addFrame(i, 0);
		}
		this.effectTemplate.addGroup(new byte[] { 22, 23, 24, 25 });
		this.effectTemplate.addGroup(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 });
		this.effectTemplate.addGroup(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 });
		this.effectTemplate.setLooping();
		this.effectTemplate.setOffset(0, 0);
		this.effectTemplate.setScreenOrigin(BattleScreen.originX, BattleScreen.originY);
		// Frame k is pickup icon k, and every frame after the first also gets a one-frame group.
		// setAnim(pickupTypes[...]) therefore selects the icon, and checkCollisions reads the same
		// number back through sequence.
		this.pickup = new Sprite(this.pickupSheet, 0, this.pickupSheet.getCount(), 1);
		for (int i = 0; i < this.pickupSheet.getCount(); ++i) {
			this.pickup.addFrame(i, 0);
			if (i > 0) {
				this.pickup.addGroup(new byte[] { (byte) i });
			}
		}
		this.pickup.addFrameAt(0, 1, 0);
		this.pickup.setLooping();
		this.pickup.setScreenOrigin(BattleScreen.originX, BattleScreen.originY);
		this.pickup.active = false;
		this.pickup.velX = 0;
		this.pickup.velY = 0;
		this.pickup.setPosition(Integer.MAX_VALUE, Integer.MAX_VALUE);
		// Slot 0 is the main gun: kind 0, unlimited bursts of unlimited shots, with a shot gap of
		// 1. The timer resets to 1 and fires once it drops below 0, so the gun fires every second
		// tick.
		this.weaponState = new int[5][7];
		this.weaponState[0] = new int[] { 0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, 0, 1 };
		this.pickupTypes = new byte[this.pickupSheet.getCount()];
		this.mode = GameCanvas.getValue(2);
		// Endless starts directly at stage setup with no saved progress. This identity fill is
		// overwritten at the first drop.
		if (this.mode != 0) {
			this.state = 3;
			this.pendingState = 3;
			for (int i = 0; i < this.pickupSheet.getCount(); ++i) {
				this.pickupTypes[i] = (byte) i;
			}
		} else {
			this.state = 0;
			this.pendingState = 0;
			// Saved levels are copied into weaponState immediately, so the loadout preview fires
			// the loadout the player already owns.
			this.upgradeLevels[1] = (byte) GameCanvas.getValue(18);
			this.upgradeLevels[2] = (byte) GameCanvas.getValue(19);
			this.upgradeLevels[3] = (byte) GameCanvas.getValue(20);
			this.upgradeLevels[4] = (byte) GameCanvas.getValue(21);
			System.arraycopy(BattleScreen.missileUpgrades[this.upgradeLevels[1]], 0, this.weaponState[1], 0, BattleScreen.missileUpgrades[this.upgradeLevels[1]].length);
			System.arraycopy(BattleScreen.laserUpgrades[this.upgradeLevels[2]], 0, this.weaponState[2], 0, BattleScreen.laserUpgrades[this.upgradeLevels[2]].length);
			System.arraycopy(BattleScreen.orbUpgrades[this.upgradeLevels[3]], 0, this.weaponState[3], 0, BattleScreen.orbUpgrades[this.upgradeLevels[3]].length);
			System.arraycopy(BattleScreen.beamUpgrades[this.upgradeLevels[4]], 0, this.weaponState[4], 0, BattleScreen.beamUpgrades[this.upgradeLevels[4]].length);
			this.level = GameCanvas.getValue(4);
			this.totalScore = GameCanvas.getValue(5);
			this.bombs = GameCanvas.getValue(6);
			this.charge = GameCanvas.getValue(7);
			if (this.level == 0) {
				this.state = 7;
				this.pendingState = 7;
			} else {
				this.state = 6;
				this.pendingState = 6;
			}
		}
		this.buildScreen();
	}

	/**
	 * Drops the previous state's images, panel and sprites, and leaves the four sprite arrays
	 * empty rather than null. Loops over .length and addSprite then work straight away.
	 */
	private final void clearBattle() {
		this.playerShots = null;
		this.hostileMissiles = null;
		this.aircraft = null;
		this.effects = null;
		this.bgTop = null;
		this.bgMid = null;
		this.bgBottom = null;
		this.iconSheet = null;
		this.dialog = null;
		this.preview = null;
		this.playerShots = new Sprite[0];
		this.hostileMissiles = new Sprite[0];
		this.aircraft = new Sprite[0];
		this.effects = new Sprite[0];
	}

	/**
	 * Resets only frame; unlike applyPendingState, it runs no entry code for the new state.
	 */
	public final void setState(int state) {
		this.frame = 0;
		this.state = (byte) state;
	}

	/**
	 * One-time setup for states 0, 3, 6, 7 and 8, chosen by the current state. The other states
	 * rely only on applyPendingState's entry code.
	 */
	public final void buildScreen() {
		switch (state) {
		case 0:
			this.clearBattle();
			GameUtil.loadPak("/frame.pak");
			this.iconSheet = new ImageList();

			for (int i = 0; i < 7; ++i) {
				this.iconSheet.addImage(GameUtil.loadResourceImage(i));
			}
			GameUtil.clearResources();
			this.overheated = false;
			this.invulnerable = false;
			// Loadout preview: player at (29, 58) px, inside the 38x52 clip that paint2 sets.
			// update rewrites y from targetY every frame.
			this.targetY = 14848;
			this.player.setPosition(7424, 14080);
			// Spread grows with level: levels 0 to 2 give 1, levels 3 to 5 give 2, and level 6 and
			// up give 3, since 6 + 3 >= 9.
			this.upgradeLevels[0] = (byte) (this.level + 3 >= 9 ? 3 : this.level / 3 + 1);
			this.selected = 1;
			// Points equal the level number minus what is already spent. Example: level 3 with
			// missiles at 2 and laser at 1 leaves 0.
			this.remaining = this.level;

			for (int i = 1; i < 5; ++i) {
				this.remaining -= this.upgradeLevels[i];
			}
			this.dialog = new TextPanel(0, 110, 52, -1, -13061387, 0, 0);
			this.dialog.edgeFlags = 0;
			this.dialog.anchor = 6;
			this.dialog.setText(BattleScreen.weaponDescriptions[0]);
			// The panel is painted once into bgTop. drawSelectorRow later repaints rows into it,
			// and paint2 only blits it.
			this.bgTop = Image.createImage(117, 142);
			Graphics graphics;
			// Grid lines every 10 px over the filled background. All of this is drawn once, since
			// paint2 only blits bgTop.
			GameUtil.fillRectColor(graphics = this.bgTop.getGraphics(), 0, 0, 117, 142, -15913667);
			graphics.setColor(-15383460); // 网格颜色

			for (int i = 0; i < 117; i += 10) {
				graphics.drawLine(i, 0, i, 142);
			}
			for (int i = 8; i < 142; i += 10) {
				graphics.drawLine(0, i, 117, i);
			}
			Graphics panelGraphics;
			BattleScreen.drawPanel(panelGraphics = this.bgTop.getGraphics(), 4, 3, 40, 55);
			BattleScreen.drawCorners(panelGraphics, 4, 3, 40, 55);

			// One row per unlocked slot, at most four, each 9 px below the previous one. This
			// matches drawSelectorRow's (row - 1) * 9 offsets, so repainting a row lands exactly
			// on it.
			for (int i = 0; i < (this.level > 4 ? 4 : this.level); ++i) {
				int y = 12 + i * 9;
				this.iconSheet.drawImage(panelGraphics, 4, 43, y - 2);
				this.iconSheet.drawImage(panelGraphics, 2, 65, y);
			}
			BattleScreen.drawPanel(panelGraphics, 4, 85, 110, 52);
			BattleScreen.drawCorners(panelGraphics, 4, 85, 110, 52);
			panelGraphics.setColor(-13864551);

			// Same row count as the loop above: it ends at 40 = 13 + 3 * 9 for four rows, or at 13
			// + (level - 1) * 9.
			for (int i = 13; i <= (this.level > 4 ? 40 : (this.level - 1) * 9 + 13); i += 9) {
				panelGraphics.drawLine(48, i, 67, i);
				panelGraphics.drawLine(48, i + 2, 65, i + 2);
			}
			// Row 1 is drawn highlighted to match selected = 1.
			this.drawSelectorRow(panelGraphics, 1, true);
			this.player.setAnim(8);
			// Turret straight up: headingSector(23040) is 8, the anim set just before.
			this.heading = 23040;
			return;

		case 3: {
			this.clearBattle();
			this.triesLeft = 3;
			this.launched = 0; // 统计关卡内的出现数/击落数，用于关卡统计
			this.kills = 0;
			// Adds the finished stage's score to the running total before score is cleared.
			this.totalScore += this.score;
			this.score = 0;
			this.overheated = false;
			this.player.setAnim(8);
			this.heading = 23040;
			if (this.mode == 0) {
				this.triesLeft = 3;
			} else {
				this.triesLeft = 1;
				this.bombs = 2;
				// Endless resets bombs and spread on each run; its four slot levels start at 0 and
				// grow only through pickups.
				this.upgradeLevels[0] = 1;
			}
			// Reloading the rows restores the burst counters. Orb rows have a single burst, so
			// they are emitted again each stage.
			System.arraycopy(BattleScreen.missileUpgrades[this.upgradeLevels[1]], 0, this.weaponState[1], 0, BattleScreen.missileUpgrades[this.upgradeLevels[1]].length);
			System.arraycopy(BattleScreen.laserUpgrades[this.upgradeLevels[2]], 0, this.weaponState[2], 0, BattleScreen.laserUpgrades[this.upgradeLevels[2]].length);
			System.arraycopy(BattleScreen.orbUpgrades[this.upgradeLevels[3]], 0, this.weaponState[3], 0, BattleScreen.orbUpgrades[this.upgradeLevels[3]].length);
			System.arraycopy(BattleScreen.beamUpgrades[this.upgradeLevels[4]], 0, this.weaponState[4], 0, BattleScreen.beamUpgrades[this.upgradeLevels[4]].length);
			// The player starts at x 64 px with the ground line at y 152 px.
			this.targetY = 38912;
			this.player.setPosition(16384, 38912);
			GameUtil.loadPak("/bg.pak");

			int bgScale;
			// Example: levels 0, 1, 2 and 3 give 128, 170, 213 and 256, and the cycle repeats
			// every four levels.
			if (this.level < 13) {
				bgScale = 128 + 128 * (this.level % 4) / 3;
			} else {
				bgScale = 256;
			}
			this.bgBottom = GameUtil.loadResourceImage(4);
			this.timeElapsed = 0;
			if (this.mode == 0) {
				this.bgTop = GameUtil.createImageWithData(0, GameUtil.scaleAlpha(GameUtil.getResourceBytes(0), bgScale));
				// Levels 0 to 3 use middle image 1, levels 4 to 7 image 2, and later levels image
				// 3.
				if (this.level < 4) {
					this.bgMid = GameUtil.createImageWithData(1, GameUtil.scaleAlpha(GameUtil.getResourceBytes(1), bgScale));
				} else if (this.level < 8) {
					this.bgMid = GameUtil.createImageWithData(2, GameUtil.scaleAlpha(GameUtil.getResourceBytes(2), bgScale));
				} else {
					this.bgMid = GameUtil.createImageWithData(3, GameUtil.scaleAlpha(GameUtil.getResourceBytes(3), bgScale));
				}
				// 计算关卡时长
				if (this.level < 3) {
					// Levels 0 to 2 give 1000, 1750 and 2500; level 3 gives 2750 and level 12
					// gives 5000, the end times used in stageTables.
					this.waveLength = 1000 + 750 * this.level;
				} else {
					this.waveLength = 2000 + 250 * this.level;
				}
				// The table itself, not a copy; its wave counters continue from wherever they last
				// stopped.
				this.stage = this.stageTables[this.level];
			} else {
				this.bgTop = GameUtil.createImageWithData(0, GameUtil.scaleAlpha(GameUtil.getResourceBytes(0), 256));
				this.bgMid = GameUtil.createImageWithData(3, GameUtil.scaleAlpha(GameUtil.getResourceBytes(3), 256));
				// timeElapsed can never exceed Integer.MAX_VALUE, so spawnWaves never ends an
				// endless stage.
				this.waveLength = Integer.MAX_VALUE;
				this.stage = this.endlessStages;
			}
			GameUtil.clearResources();
			break;
		}

		case 6:
			// The panel height leaves room for two arrow heights.
			this.dialog = new TextPanel(0, 128, 160 - (this.arrowImage.getHeight() << 1), -1, -13061387, 0, 16);
			this.dialog.anchor = 3;
			// Three outcomes: intel with a preview sprite, intel text only for target 10, or the
			// no-intel line for -1.
			if (this.taskTargets[this.level] != -1) {
				if (this.taskTargets[this.level] != 10) {
					this.dialog.setText(new StringBuffer("\u4efb\u52a1 ").append(this.level + 1).append("|\u60c5\u62a5\uff1a").append(this.taskTexts[this.level]).toString());
					this.preview = this.weaponTemplates[this.taskTargets[this.level]].copy();
					// Places the preview 3.5 text lines below the top of the vertically centred
					// panel, at x 64 px.
					int my = (160 - this.dialog.height >> 1) + GameUtil.fontHeight * 3 + (GameUtil.fontHeight >> 1);
					this.preview.setPosition(16384, my << 8);
					return;
				}
				this.dialog.setText(new StringBuffer("\u4efb\u52a1 ").append(this.level + 1).append("|\u60c5\u62a5\uff1a").append(this.taskTexts[this.level]).toString());
				return;
			}
			this.dialog.setText(new StringBuffer("\u4efb\u52a1 ").append(this.level + 1).append("|\u60c5\u62a5\uff1a\u65e0").toString());
			return;

		case 7:
			this.dialog = new TextPanel(2, 128, 160 - this.arrowImage.getHeight(), -1, -13061387, 0, 0);
			this.dialog.anchor = 6;
			this.dialog.setText(
					"2199\u5e7410\u6708\uff0c\u84c4\u8c0b\u5df2\u4e45\u53cd\u53db\u519b\u5411\u8054\u5408\u519b\u53d1\u52a8\u4e86\u53f2\u65e0\u524d\u4f8b\u7684\u5927\u89c4\u6a21\u7684\u8fdb\u653b\u3002\u9762\u5bf9\u7740\u53cd\u53db\u519b\u7684\u5148\u8fdb\u6b66\u5668\u8054\u5408\u519b\u8282\u8282\u8d25\u9000\uff0c\u773c\u770b\u5c31\u8981\u5931\u5b88\u4e86\uff0c\u5728\u8fd9\u4e2a\u7d27\u8981\u5173\u5934\uff0c\u8054\u5408\u519b\u7684\u7814\u53d1\u7cbe\u82f1\u4eec\u7814\u5236\u51fa\u4e86\u4e00\u79cd\u6838\u52a8\u529b\u7684\u5c0f\u578b\u7684\u6218\u8f66\uff0c\u8fd9\u79cd\u6218\u8f66\u53ef\u4ee5\u6362\u4e0a\u4e0d\u540c\u7684\u6b66\u5668\uff0c\u4f7f\u5b83\u5a01\u529b\u60ca\u4eba\uff0c\u8fd9\u79cd\u62c5\u8d1f\u7740\u91cd\u5927\u4f7f\u547d\u7684\u6218\u8f66\u7684\u540d\u5b57\u5c31\u662f\uff1a\u6838\u5b50\u6218\u8f66\u3002\u800c\u4f60\u5c31\u662f\u9a7e\u9a76\u8fd9\u79cd\u6218\u8f66\u7684\u7cbe\u82f1\u6218\u58eb\uff0c\u7ef4\u62a4\u4e16\u754c\u548c\u5e73\u7684\u4efb\u52a1\u5c31\u4ea4\u7ed9\u4f60\u4e86\u3002");
			return;

		case 8:
			this.dialog = new TextPanel(2, 128, 160 - this.arrowImage.getHeight(), -1, -13061387, 0, 0);
			this.dialog.anchor = 6;
			this.dialog.setText("\u901a\u8fc7\u4e0d\u61c8\u7684\u52aa\u529b\uff0c\u6838\u5b50\u6218\u8f66\u7ec8\u4e8e\u51fb\u8d25\u4e86\u53cd\u53db\u519b\u75af\u72c2\u7684\u8fdb\u653b\uff0c\u634d\u536b\u4e86\u6b63\u4e49\uff0c\u7ef4\u62a4\u4e86\u4e16\u754c\u7684\u548c\u5e73\u3002");
			return;

		default:
			break;
		}
	}

	/**
	 * 切换到待定的状态，并做该状态的初始化
	 */
	private final void applyPendingState() {
		// pendingState is consumed once, so each state's entry code runs exactly once per
		// transition, and frame restarts at 0.
		if (this.pendingState != -1) {
			this.state = this.pendingState;
			this.pendingState = -1;
			this.frame = 0;
			switch (this.state) {
			case 2:
				// Respawn: the player returns to the left edge at its current y, with 5 lives and
				// velX 1024 (4 px per tick). Velocity decay runs only in state 1, so it coasts at
				// full speed through the run-in.
				this.player.setPosition(0, this.player.posY);
				this.lives = 5;
				this.player.velX = 1024;
				this.invulnerable = true;
				this.blinkTimer = 0;
				return;

			case 4:
				// The player-owned screen-clear sprite wipes every remaining aircraft and hostile
				// missile on the next collision pass.
				this.addSprite((byte) 12, Integer.MAX_VALUE, 0, 1, 0, 0);
				this.player.velX = 0;
				// Incremented before the save, so the saved level is the next stage to play.
				this.level++;
				// Progress is saved only while levels remain; after the last level the ending
				// state resets the saved values instead. These setting indices must match the
				// constructor's reads: 4 level, 5 total score, 6 bombs, 7 charge, 18-21 upgrades.
				if (this.level < 13) {
					GameCanvas.setValue(5, GameCanvas.getValue(5) + this.score);
					GameCanvas.setValue(4, this.level);
					GameCanvas.setValue(6, this.bombs);
					GameCanvas.setValue(7, this.charge);
					GameCanvas.setValue(18, this.upgradeLevels[1]);
					GameCanvas.setValue(19, this.upgradeLevels[2]);
					GameCanvas.setValue(20, this.upgradeLevels[3]);
					GameCanvas.setValue(21, this.upgradeLevels[4]);
					GameCanvas.saveState();
					return;
				}
				break;

			case 5:
				// Moves the player's ground line out of reach; update copies it into posY.
				this.targetY = Integer.MAX_VALUE;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Nine frames from three images for quadrantOf's results 0 to 8. i = 0..2 use base+0..2
	 * (transform 3); i = 3, 4 use base+1, base+0 (4); i = 5, 6 use base+1, base+2 (5); i = 7, 8
	 * use base+1, base+0 (1).
	 */
	private static void setRingFrames(Sprite sprite, int base) {
		for (int i = 0; i < 9; ++i) {
			if (i < 3) {
				sprite.addFrame(base + i, 3);
			} else if (i < 5) {
				sprite.addFrame(base + 4 - i, 4);
			} else if (i < 7) {
				sprite.addFrame(base + i - 4, 5);
			} else {
				sprite.addFrame(base + 8 - i, 1);
			}
		}

	}

	/**
	 * Adds direction frames row..row+limit-1 out of 32. Images base..base+4 cover indices 0 to 4,
	 * and each following band of four walks the images down or up under another transform.
	 * Example: i = 6 gives base+2 with transform 7, and i = 10 gives base+2 with transform 6.
	 */
	private static void setEdgeFrames(Sprite sprite, int base, int row, int limit) {
		int edge = row + limit;

		for (int i = row; i < edge; ++i) {
			if (i < 5) {
				sprite.addFrame(base + i, 0);
			} else if (i < 9) {
				sprite.addFrame(base + 8 - i, 7);
			} else if (i < 13) {
				sprite.addFrame(base + i - 8, 6);
			} else if (i < 17) {
				sprite.addFrame(base + 16 - i, 2);
			} else if (i < 21) {
				sprite.addFrame(base + i - 16, 3);
			} else if (i < 25) {
				sprite.addFrame(base + 24 - i, 4);
			} else if (i < 29) {
				sprite.addFrame(base + i - 24, 5);
			} else {
				sprite.addFrame(base + 32 - i, 1);
			}
		}
	}

	/**
	 * Per-tick logic. Freeze and exit-prompt keys are checked first and can end the tick before
	 * anything moves; then pendingState is applied and the current state runs. frame++ and the y
	 * snap run only on ticks that reach the switch.
	 */
	public final void update() {
		// Loadout and text states clear the freeze flag and ignore both keys.
		if (this.state == 0 || this.state == 7 || this.state == 8 || this.state == 6) {
			GameUtil.busy = false;
		} else if (this.exitPrompt) { // 返回主菜单提示
			// Key 2359296 both opens and closes the prompt; key 131072 confirms and leaves for
			// screen 2.
			GameUtil.busy = false;
			if (GameCanvas.isJustPressed(2359296)) {
				this.exitPrompt = false;
				return;
			} else if (GameCanvas.isJustPressed(131072)) { // 返回主菜单
				GameCanvas.setTransitionType(-2);
				GameCanvas.switchScreen(2);
			}
			return;
		} else if (GameUtil.busy) {
			// While frozen, only key 131072 resumes. The early return skips frame++, so nothing
			// animates.
			if (GameCanvas.isJustPressed(131072)) {
				GameUtil.busy = false;
			}
			return;
		} else {
			if (GameCanvas.isJustPressed(131072)) {
				GameUtil.busy = true;
				return;
			}
			if (GameCanvas.isJustPressed(2359296)) {
				this.exitPrompt = true;
				return;
			}
		}

		// Applied before the switch, so a state queued last tick gets its entry code before its
		// first update.
		this.applyPendingState();
		switch (this.state) {
		case 0: {
			int maxOption;
			// Selectable rows equal the unlocked slots, min(level, 4), with at least one row.
			if ((maxOption = this.level > 4 ? 4 : this.level) < 1) {
				maxOption = 1;
			}
			// Input waits until the panel has fully unrolled; paint2 grows it over frames 8..23.
			if (this.frame > 24) {
				byte previousSelected = this.selected;
				int previousRemaining = this.remaining;
				// The cursor wraps in both directions within 1..maxOption.
				if (GameCanvas.isJustPressed(16896)) {
					++this.selected;
					if (this.selected > maxOption) {
						this.selected = 1;
					}
				} else if (GameCanvas.isJustPressed(8200)) {
					--this.selected;
					if (this.selected < 1) {
						this.selected = (byte) maxOption;
					}
				} else if (GameCanvas.isJustPressed(32800)) {
					// Lowering refunds a point; raising needs a spare point and stops at 3.
					if (this.upgradeLevels[this.selected] > 0) {
						this.upgradeLevels[this.selected]--;
						this.remaining++;
					}
				} else if (GameCanvas.isJustPressed(65664)) {
					if (this.remaining > 0 && this.upgradeLevels[this.selected] < 3) {
						this.upgradeLevels[this.selected]++;
						this.remaining--;
					}
				} else if (GameCanvas.isJustPressed(2883648)) {
					GameCanvas.setTransitionType(-2);
					GameCanvas.queueSwitch(3);
				}
				// Only the old and new rows are repainted into bgTop; the rest of the panel stays
				// as buildScreen drew it.
				if (previousSelected != this.selected) {
					Graphics graphics = this.bgTop.getGraphics();
					this.drawSelectorRow(graphics, previousSelected, false);
					this.drawSelectorRow(graphics, this.selected, true);
					this.dialog.setText(BattleScreen.weaponDescriptions[this.selected - 1]);
				}
				// A level change reloads all four slot rows and drops live preview shots, so the
				// preview restarts with the new loadout.
				if (previousRemaining != this.remaining) {
					System.arraycopy(BattleScreen.missileUpgrades[this.upgradeLevels[1]], 0, this.weaponState[1], 0, BattleScreen.missileUpgrades[this.upgradeLevels[1]].length);
					System.arraycopy(BattleScreen.laserUpgrades[this.upgradeLevels[2]], 0, this.weaponState[2], 0, BattleScreen.laserUpgrades[this.upgradeLevels[2]].length);
					System.arraycopy(BattleScreen.orbUpgrades[this.upgradeLevels[3]], 0, this.weaponState[3], 0, BattleScreen.orbUpgrades[this.upgradeLevels[3]].length);
					System.arraycopy(BattleScreen.beamUpgrades[this.upgradeLevels[4]], 0, this.weaponState[4], 0, BattleScreen.beamUpgrades[this.upgradeLevels[4]].length);
					this.playerShots = new Sprite[0];
				}
				// The preview moves and fires like battle, but with no steering input, so the
				// turret stays at heading 23040.
				this.playerShots = this.updateSpriteArray(this.playerShots);
				this.clampPlayer();
				this.fireWeapons();
			}
			break;
		}

		case 3:
			// Setup already ran in buildScreen, so state 3 lasts one frame before the respawn.
			this.pendingState = 2;
			break;

		case 6:
			if (GameCanvas.isJustPressed(2883648)) {
				// Level 0 has no points to spend, so it skips the loadout with spread 1 and queues
				// switch 3; later levels queue switch 0.
				if (this.level == 0) {
					this.upgradeLevels[0] = 1;
					GameCanvas.queueSwitch(3);
				} else {
					GameCanvas.queueSwitch(0);
				}
			}
			this.dialog.handleInput();
			break;

		case 7:
			// Either the key or the dialog's handleInput returning true ends the page.
			if (GameCanvas.isJustPressed(2883648) || this.dialog.handleInput()) {
				GameCanvas.queueSwitch(6);
			}
			break;

		case 8:
			if (GameCanvas.isJustPressed(2883648) || this.dialog.handleInput()) {
				// After the last stage: adds the final stage score to the saved total, then zeroes
				// the saved level, bombs, charge and upgrades so the constructor starts the next
				// campaign from level 0.
				GameCanvas.setValue(5, GameCanvas.getValue(5) + this.score);
				GameCanvas.setValue(4, 0);
				GameCanvas.setValue(6, 0);
				GameCanvas.setValue(7, 0);
				GameCanvas.setValue(18, 0);
				GameCanvas.setValue(19, 0);
				GameCanvas.setValue(20, 0);
				GameCanvas.setValue(21, 0);
				NameEntryScreen.findRankIndex(false, 2, 5, 8, 0, 5, true, false);
				GameCanvas.switchScreen(4);
			}
			break;

		default:
			// States 4 and 5 wait for key 524352; until it is pressed they fall through, and the
			// battle keeps scrolling and animating.
			if (this.state == 4 && GameCanvas.isJustPressed(524352)) { // 任务完成界面
				if (this.level < 13) {
					GameCanvas.queueSwitch(6);
				} else {
					GameCanvas.queueSwitch(8);
				}
				break;
			} else if (this.state == 5 && GameCanvas.isJustPressed(524352)) { // 失败
				// Campaign ranks by saved score. Endless stores timeElapsed / 15 in setting 22 and
				// ranks on that value.
				if (this.mode == 0) {
					GameCanvas.setValue(5, GameCanvas.getValue(5) + this.score);
					NameEntryScreen.findRankIndex(false, 2, 5, 8, 0, 5, true, false);
				} else {
					GameCanvas.setValue(22, this.timeElapsed / 15);
					NameEntryScreen.findRankIndex(false, 2, 5, 13, 5, 22, true, true);
				}
				GameCanvas.setTransitionType(-2);
				GameCanvas.switchScreen(4);
				break;
			}

			// State 2 lasts ten ticks before control returns.
			if (this.state == 2 && this.frame >= 10) {
				this.pendingState = 1;
			}
			// Each layer wraps at its own width, since paint2 draws two pieces around the offset.
			this.scrollTop += 256;
			if (this.scrollTop >= this.bgTop.getWidth() << 8) {
				this.scrollTop = 0;
			}
			this.scrollMid += 512;
			if (this.scrollMid >= this.bgMid.getWidth() << 8) {
				this.scrollMid = 0;
			}
			this.scrollBottom += 1024;
			if (this.scrollBottom >= this.bgBottom.getWidth() << 8) {
				this.scrollBottom = 0;
			}
			// Effects are pruned first, so one-tick effects made last tick were painted exactly
			// once. Collisions run before movement, so a bomb added at the end of a tick acts at
			// the start of the next.
			this.removeDeadEffects();
			this.checkCollisions();
			this.hostileMissiles = this.updateSpriteArray(this.hostileMissiles);
			this.playerShots = this.updateSpriteArray(this.playerShots);
			this.updatePickup();
			// Steering exists only in state 1; states 2, 4 and 5 keep movement but ignore the
			// direction keys.
			if (this.state == 1) {
				// Decays 196 per tick toward 0 and clamps at 0 so it does not overshoot. From 737
				// it stops in four ticks: 541, 345, 149, 0.
				if (!GameCanvas.isHeld(98464)) { // 未按方向键时速度逐渐归零
					if (this.player.velX > 0) {
						this.player.velX -= 196;
						if (this.player.velX < 0) {
							this.player.velX = 0;
						}
					} else if (this.player.velX < 0) {
						this.player.velX += 196;
						if (this.player.velX > 0) {
							this.player.velX = 0;
						}
					}
				}
				// Keys 65664 and 32800 turn by 2880 (one headingSector step) and accelerate up to
				// 737; keys 16896 and 8200 only turn, by 1440. Clamping to 0..46080 keeps the
				// turret level or above.
				if (GameCanvas.isHeld(65664)) {
					this.heading -= 2880;
					if (this.heading < 0) {
						this.heading = 0;
					}
					this.player.setAnim(BattleScreen.headingSector(this.heading));
					this.player.velX += 196;
					if (this.player.velX > 737) {
						this.player.velX = 737;
					}
				} else if (GameCanvas.isHeld(32800)) {
					this.heading += 2880;
					if (this.heading > 46080) {
						this.heading = 46080;
					}
					this.player.setAnim(BattleScreen.headingSector(this.heading));
					this.player.velX -= 196;
					if (this.player.velX < -737) {
						this.player.velX = -737;
					}
				} else if (GameCanvas.isHeld(16896)) {
					this.heading -= 1440;
					if (this.heading < 0) {
						this.heading = 0;
					}
					this.player.setAnim(BattleScreen.headingSector(this.heading));
				} else if (GameCanvas.isHeld(8200)) {
					this.heading += 1440;
					if (this.heading > 46080) {
						this.heading = 46080;
					}
					this.player.setAnim(BattleScreen.headingSector(this.heading));
				}
			}
			this.clampPlayer();
			this.fireWeapons();
			this.spawnWaves();
			// Spends a bomb: the kind-12 sprite is resolved by the next collision pass, and effect
			// 5 gives the screen fade.
			if (GameCanvas.isJustPressed(64) && this.bombs > 0) {
				this.bombs--;
				this.addSprite((byte) 12, Integer.MAX_VALUE, 0, 1, 0, 0);
				this.spawnEffect((byte) 5, 0, 0);
			}
			break;
		}
		this.frame++;
		// y is always taken from targetY; a nonzero frame lifts the sprite by one pixel (256).
		if (this.player.frame == 0) {
			this.player.setPosition(this.player.posX, this.targetY);
			return;
		}
		this.player.setPosition(this.player.posX, this.targetY - 256);
	}

	/**
	 * Moves and animates the player, then clamps x to 0..32768, the 128 px play width.
	 */
	private void clampPlayer() {
		this.player.move();
		this.player.update();
		if (this.player.posX < 0) {
			this.player.setPosition(0, this.player.posY);
			return;
		}
		if (this.player.posX > 32768) {
			this.player.setPosition(32768, this.player.posY);
		}
	}

	public final void paint2() {
		GameCanvas.clearViewport(-16777216);
		Graphics g = GameCanvas.graphics;
		switch (this.state) {
		case 0: {
			int panelHeight;
			// The panel is 3 px tall for frames 0 to 7, then grows 9 px per frame (frame 8 gives
			// 3, frame 23 gives 138), and is the full 142 from frame 24.
			if (this.frame < 8) {
				panelHeight = 3;
			} else if (this.frame < 24) {
				panelHeight = 3 + (this.frame - 8) * 9;
			} else {
				panelHeight = 142;
			}
			GameUtil.drawImageRegion(g, this.bgTop, 0, 0, this.bgTop.getWidth(), panelHeight, BattleScreen.originX + 5, BattleScreen.originY + 11);

			// This icon follows the unrolling bottom edge of the panel.
			this.iconSheet.drawImage(g, 1, BattleScreen.originX + 4, BattleScreen.originY + panelHeight + 12 - 4);
			this.iconSheet.drawImage(g, 0, BattleScreen.originX + 4, BattleScreen.originY + 2);
			// Preview, icons, description and points appear only after the panel is fully open.
			if (this.frame >= 24) {
				g.setClip(BattleScreen.originX + 10, BattleScreen.originY + 16, 38, 52); // 玩家在预览界面的活动区域
				this.drawSprites(this.playerShots);
				this.player.draw(g);
				GameCanvas.clipToViewport();

				// Upgrade icons: row r at y 15 + 9r, one icon per level, 14 px apart.
				for (int row = 1; row <= 4; ++row) {
					int rowY = 15 + row * 9;

					for (int col = 0; col < this.upgradeLevels[row]; ++col) {
						this.iconSheet.drawImage(g, 6, BattleScreen.originX + 72 + col * 14, BattleScreen.originY + rowY);
					}
				}
				this.dialog.paint(g, BattleScreen.originX + 9, BattleScreen.originY + 98);
				GameUtil.drawOutlinedText(g, new StringBuffer("\u5269\u4f59 ").append(this.remaining).toString(), BattleScreen.originX + 55, BattleScreen.originY + 72, -11951158, -13061387, 0);
				// frame << 14 advances 64 degrees per frame; the sine doubled and rounded bobs the
				// arrow by up to 2 px.
				g.drawImage(this.arrowImage, BattleScreen.originX + 128 - 2,
						BattleScreen.originY + 160 - 3 + TrigMath.roundFixedToInt(TrigMath.fixedSin(this.frame << 14) << 1), Graphics.BOTTOM | Graphics.RIGHT);
			}

			break;
		}

		case 6:
			// Centres the dialog in the 128x160 area.
			this.dialog.paint(g, BattleScreen.originX + (128 - this.dialog.width >> 1), BattleScreen.originY + (160 - this.dialog.height >> 1));
			if (this.preview != null) {
				this.preview.draw(g);
			}
			g.drawImage(this.arrowImage, BattleScreen.originX + 128, BattleScreen.originY + 160, Graphics.BOTTOM | Graphics.RIGHT);
			return;

		case 7:
		case 8:
			this.dialog.paint(g, BattleScreen.originX, BattleScreen.originY);
			g.drawImage(this.arrowImage, BattleScreen.originX + 128, BattleScreen.originY + 160, Graphics.BOTTOM | Graphics.RIGHT);
			return;

		default: {
			// Each layer is drawn in two pieces to wrap: source from the offset to the right edge
			// at x 0, then source 0..offset right after it. Example: width 200 with offset 50 px
			// draws 50..200 at x 0 and 0..50 at x 150.
			GameUtil.drawImageRegion(g, this.bgTop, TrigMath.roundFixedToInt(this.scrollTop), 0, this.bgTop.getWidth() - TrigMath.roundFixedToInt(this.scrollTop), this.bgTop.getHeight(), BattleScreen.originX, BattleScreen.originY + 11);
			GameUtil.drawImageRegion(g, this.bgTop, 0, 0, TrigMath.roundFixedToInt(this.scrollTop), this.bgTop.getHeight(), BattleScreen.originX + this.bgTop.getWidth() - TrigMath.roundFixedToInt(this.scrollTop), BattleScreen.originY + 11);
			GameUtil.drawImageRegion(g, this.bgMid, TrigMath.roundFixedToInt(this.scrollMid), 0, this.bgMid.getWidth() - TrigMath.roundFixedToInt(this.scrollMid), this.bgMid.getHeight(), BattleScreen.originX, BattleScreen.originY + this.bgTop.getHeight() + 11);
			GameUtil.drawImageRegion(g, this.bgMid, 0, 0, TrigMath.roundFixedToInt(this.scrollMid), this.bgMid.getHeight(), BattleScreen.originX + this.bgMid.getWidth() - TrigMath.roundFixedToInt(this.scrollMid), BattleScreen.originY + this.bgTop.getHeight() + 11);
			GameUtil.drawImageRegion(g, this.bgBottom, TrigMath.roundFixedToInt(this.scrollBottom), 0, this.bgBottom.getWidth() - TrigMath.roundFixedToInt(this.scrollBottom), this.bgBottom.getHeight(), BattleScreen.originX, BattleScreen.originY + 160 - this.bgBottom.getHeight());
			GameUtil.drawImageRegion(g, this.bgBottom, 0, 0, TrigMath.roundFixedToInt(this.scrollBottom), this.bgBottom.getHeight(), BattleScreen.originX + this.bgBottom.getWidth() - TrigMath.roundFixedToInt(this.scrollBottom), BattleScreen.originY + 160 - this.bgBottom.getHeight());
			// Draw order, back to front: shots, missiles, player, aircraft, effects, fades,
			// pickup, then the HUD.
			this.drawSprites(this.playerShots);
			this.drawSprites(this.hostileMissiles);
			if (!this.invulnerable || (this.blinkTimer & 1) == 0) {
				this.player.draw(g);
			}

			for (int i = 0; i < this.aircraft.length; ++i) {
				this.aircraft[i].draw(g);
			}

			// The fades are drawn in a later pass so they cover every sprite.
			for (int i = 0; i < this.effects.length; ++i) {
				if (this.effects[i].sequence != 5 && this.effects[i].sequence != 6) {
					this.effects[i].draw(g);
				}
			}

			for (int i = 0; i < this.effects.length; ++i) {
				// Alpha is 255 * (20 - frame) / 20: 255 at frame 0, 127 at frame 10.
				if (this.effects[i].sequence == 5) {
					// 白色闪光渐弱
					GameUtil.fillRectColor(g, BattleScreen.originX, BattleScreen.originY, 128, 160, 255 * (20 - this.effects[i].frame) / 20 << 24 | 16777215);
				} else if (this.effects[i].sequence == 6) {
					// 黑屏渐弱
					GameUtil.fillRectColor(g, BattleScreen.originX, BattleScreen.originY, 128, 160, 255 * (20 - this.effects[i].frame) / 20 << 24);
				}
			}
			this.pickup.draw(g);
			this.hudSheet.drawImage(g, 0, BattleScreen.originX, BattleScreen.originY);

			// 剩余生命
			for (int i = 0; i < this.lives; ++i) {
				this.hudSheet.drawImage(g, 1, BattleScreen.originX + 4 + i * 6, BattleScreen.originY + 7);
			}

			// 关卡进度
			if (this.mode == 0) {
				int timeX;
				// Example: waveLength 1000 at timeElapsed 500 gives 13 px. This is campaign only,
				// since endless waveLength is Integer.MAX_VALUE.
				if ((timeX = this.timeElapsed * 27 / this.waveLength) > 27) {
					timeX = 27;
				}
				this.hudSheet.drawImage(g, 2, BattleScreen.originX + 2 + timeX, BattleScreen.originY + 3);
			}

			// 剩余次数的数字
			GameUtil.drawSpriteText(g, this.numberSheet, '0', 0, String.valueOf(this.triesLeft <= 1 ? 0 : this.triesLeft - 1), BattleScreen.originX + 57, BattleScreen.originY + 4);
			// Campaign shows the running score; endless shows elapsed time formatted from
			// timeElapsed / 15.
			String scoreText;
			if (this.mode == 0) {
				scoreText = String.valueOf(this.totalScore + this.score);
			} else {
				scoreText = GameUtil.formatTime(this.timeElapsed / 15);
			}
			GameUtil.drawAlignedSpriteText(g, this.numberSheet, '0', 1, scoreText, BattleScreen.originX + 94, BattleScreen.originY + 4, 31, 5, 8);
			// Charge fills 6 px per point, up to 18. Overheat shows 24 * timer / 225 instead, for
			// example 21 px at 200, shrinking to 0.
			if (this.overheated) {
				GameUtil.drawImageRegion(g, this.hudSheet.getImage(3), 0, 0, 24 * this.overheatTimer / 225, 7, BattleScreen.originX + 66, BattleScreen.originY + 3);
			} else {
				GameUtil.drawImageRegion(g, this.hudSheet.getImage(3), 0, 0, this.charge * 6, 7, BattleScreen.originX + 66, BattleScreen.originY + 3);
			}

			// 炸弹数量
			for (int i = 0; i < this.bombs; ++i) {
				this.hudSheet.drawImage(g, 4, BattleScreen.originX + 2 + i * 10, BattleScreen.originY + 13);
			}

			if (this.state == 4) { // 任务完成统计
				int lineH;
				// lineH covers five text lines and rowH is half a line. Frames 1 to 10 grow a
				// plain panel by rowH per frame, centred on y 64; from frame 11 the framed panel
				// and text appear. Example: fontHeight 12 gives lineH 60 and rowH 6, so frame 5
				// gives height 24 at y 52.
				int rowH = (lineH = GameUtil.fontHeight * 5) / 10;
				int textX = BattleScreen.originX + 4;
				if (this.frame < 11) {
					BattleScreen.drawPanel(g, textX, BattleScreen.originY + 64 - (rowH * (this.frame - 1) >> 1), 120, rowH * (this.frame - 1));
					break;
				}
				int textY = BattleScreen.originY + (160 - lineH >> 1);
				BattleScreen.drawPanel(g, textX, textY - 1, 120, lineH + 2);
				BattleScreen.drawCorners(g, textX, textY - 1, 120, lineH + 2);
				textX += 4;
				GameUtil.drawAlignedText(g, "\u4efb\u52a1\u5b8c\u6210", -11951158, 0, textX, textY, 112, GameUtil.fontHeight, 0, 3);
				int rowTwo = textY + GameUtil.fontHeight;
				GameUtil.drawAlignedText(g, "\u6740\u654c\u6570\uff1a", -11951158, 0, textX, rowTwo, 112, GameUtil.fontHeight, 0, 6);
				GameUtil.drawAlignedText(g, String.valueOf(this.kills), -11951158, 0, textX, rowTwo, 112, GameUtil.fontHeight, 0,
						10);
				int rowThree = rowTwo + GameUtil.fontHeight;
				GameUtil.drawAlignedText(g, "\u51fb\u7834\u7387\uff1a", -11951158, 0, textX, rowThree, 112, GameUtil.fontHeight, 0, 6);
				// Example: 30 kills out of 40 launched gives 75%.
				GameUtil.drawAlignedText(g, new StringBuffer(String.valueOf(this.kills * 100 / this.launched)).append("%").toString(), -11951158, 0, textX, rowThree, 112, GameUtil.fontHeight, 0, 10);
				int rowFour = rowThree + GameUtil.fontHeight;
				GameUtil.drawAlignedText(g, "\u5b8c\u597d\u5ea6\uff1a", -11951158, 0, textX, rowFour, 112, GameUtil.fontHeight, 0, 6);
				// Each spare try is worth 5 and the current try its lives, out of 15. Example:
				// triesLeft 3 with lives 5 gives 100%; triesLeft 2 with lives 3 gives 8 * 100 / 15
				// = 53%.
				GameUtil.drawAlignedText(g, new StringBuffer(String.valueOf(((this.triesLeft - 1) * 5 + this.lives) * 100 / 15)).append("%").toString(), -11951158, 0, textX, rowFour, 112, GameUtil.fontHeight, 0, 10);
				int rowFive = rowFour + GameUtil.fontHeight;
				GameUtil.drawAlignedText(g, "\u672c\u5173\u5f97\u5206\uff1a", -11951158, 0, textX, rowFive, 112, GameUtil.fontHeight, 0, 6);
				GameUtil.drawAlignedText(g, String.valueOf(this.score), -11951158, 0, textX, rowFive, 112, GameUtil.fontHeight, 0, 10);
				break;
			}
			if (this.state == 5) { // 失败
				this.failureSheet.drawImage(g, 0, BattleScreen.originX + (128 - this.failureSheet.getWidth2(0) >> 1), BattleScreen.originY + (160 - this.failureSheet.getHeight2(0) >> 1));
			}
			break;
		}
		}
		// The freeze overlay takes precedence, so only one overlay is drawn per frame.
		if (GameUtil.busy) {
			GameUtil.drawAlignedText(g, "\u6682\u505c", -16777216, -1, BattleScreen.originX, BattleScreen.originY, 128, 160, 495, 3);
			GameUtil.drawAlignedText(g, "\u7ee7\u7eed", -16777216, -1, BattleScreen.originX, BattleScreen.originY, 128, 160, 495, 36);
			return;
		}
		if (this.exitPrompt) {
			GameUtil.drawAlignedText(g, "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", -16777216, -1, BattleScreen.originX, BattleScreen.originY, 128, 160, 495, 3);
			GameUtil.drawAlignedText(g, "\u662f", -16777216, -1, BattleScreen.originX, BattleScreen.originY, 128, 160, 495, 36);
			GameUtil.drawAlignedText(g, "\u5426", -16777216, -1, BattleScreen.originX, BattleScreen.originY, 128, 160, 495, 40);
			return;
		}

	}

	/**
	 * Draws one loadout row into the given Graphics, which is bgTop in every call, with the
	 * highlighted or plain marker, arrow and line colour at the same 9 px row pitch as
	 * buildScreen.
	 */
	private void drawSelectorRow(Graphics graphics, int row, boolean active) {
		int markerFrame = 4;
		int arrowFrame = 2;
		int lineColor = -14657416;
		if (active) {
			markerFrame = 5;
			arrowFrame = 3;
			lineColor = -12083768;
		}

		int y = (row - 1) * 9;
		this.iconSheet.drawImage(graphics, markerFrame, 43, 10 + y);
		this.iconSheet.drawImage(graphics, arrowFrame, 65, 12 + y);
		graphics.setColor(lineColor);
		graphics.drawLine(48, 13 + y, 67, 13 + y);
		graphics.drawLine(48, 15 + y, 65, 15 + y);
	}

	/**
	 * Draws corner brackets just outside a panel rectangle, doubled at the top-left and
	 * bottom-right.
	 */
	private static void drawCorners(Graphics g, int x, int y, int width, int height) {
		g.setColor(-12611396); // 边角颜色

		// 左上角
		g.drawLine(x + 1, y - 1, x + 11, y - 1);
		g.drawLine(x + 2, y - 2, x + 10, y - 2);
		g.drawLine(x - 1, y + 1, x - 1, y + 11);
		g.drawLine(x - 2, y + 2, x - 2, y + 10);

		// 右上角
		g.drawLine(x + width - 8, y - 1, x + width - 2, y - 1);
		g.drawLine(x + width, y + 1, x + width, y + 7);

		// 左下角
		g.drawLine(x - 1, y + height - 8, x - 1, y + height - 2);
		g.drawLine(x + 1, y + height, x + 7, y + height);

		// 右下角
		g.drawLine(x + width - 12, y + height, x + width - 2, y + height);
		g.drawLine(x + width - 11, y + height + 1, x + width - 3, y + height + 1);
		g.drawLine(x + width, y + height - 12, x + width, y + height - 2);
		g.drawLine(x + width + 1, y + height - 11, x + width + 1, y + height - 3);
	}

	/**
	 * A rounded outline, then an inner fill inset by 1 px.
	 */
	private static void drawPanel(Graphics g, int x, int y, int width, int height) {
		GameUtil.fillRoundRect(g, x, y, width, height, 1, -12611396);
		GameUtil.fillRectColor(g, x + 1, y + 1, width - 2, height - 2, -15584426); // 深背景色
	}

	private void drawSprites(Sprite[] sprites) {
		// Set to 0 after the first kind-11 sprite, so its arc is drawn once per call.
		int firstBeam = 1;
		for (int i = 0; i < sprites.length; ++i) {
			// Kind 12 has no image to draw.
			switch (sprites[i].kind) {
			case 12:
				break;
			default:
				sprites[i].draw(GameCanvas.graphics);
				break;
			}
			// only the first U-beam draws its arc
			if (sprites[i].kind == 11 && firstBeam != 0) {
				// The arc centre is the beam base point moved forward by scale along the sprite's
				// angle, which is the midpoint between the two U-beam lines fireWeapons spawns. A
				// 180-degree arc starting at 90 plus the angle in degrees closes the U behind it.
				int xi = this.scale * TrigMath.fixedSin(sprites[i].data[1]);
				int yi = this.scale * TrigMath.fixedCos(sprites[i].data[1]);
				int bx = this.player.posX - 256 + 6 * TrigMath.fixedCos(this.heading);
				int by = this.player.posY - 1536 - 6 * TrigMath.fixedSin(this.heading);
				GameCanvas.graphics.setColor(-13061387);
				// Two arcs at radius scale - 1 and scale + 1 in one colour, then radius scale in
				// -1 over them.
				GameCanvas.graphics.drawArc(BattleScreen.originX + TrigMath.roundFixedToInt(bx + yi) - this.scale + 1, BattleScreen.originY + TrigMath.roundFixedToInt(by - xi) - this.scale + 1, this.scale - 1 << 1, this.scale - 1 << 1, 90 + TrigMath.roundFixedToInt(sprites[i].data[1]), 180);
				GameCanvas.graphics.drawArc(BattleScreen.originX + TrigMath.roundFixedToInt(bx + yi) - this.scale - 1, BattleScreen.originY + TrigMath.roundFixedToInt(by - xi) - this.scale - 1, this.scale + 1 << 1, this.scale + 1 << 1, 90 + TrigMath.roundFixedToInt(sprites[i].data[1]), 180);
				GameCanvas.graphics.setColor(-1);
				GameCanvas.graphics.drawArc(BattleScreen.originX + TrigMath.roundFixedToInt(bx + yi) - this.scale, BattleScreen.originY + TrigMath.roundFixedToInt(by - xi) - this.scale, this.scale << 1, this.scale << 1, 90 + TrigMath.roundFixedToInt(sprites[i].data[1]), 180);
				firstBeam = 0;
			}
		}

	}

	/**
	 * Maps a velocity to one of nine poses over a half turn in 22.5-degree steps. It compares
	 * slope = 256 * y / x with 256 times the tangents of 11.25, 33.75, 56.25 and 78.75 degrees
	 * (51, 171, 383 and 1287). Negative slopes give 0 to 4, positive slopes 8 to 4, and x = 0
	 * gives 4. Example: (256, 256) has slope 256, so 6.
	 */
	private static int quadrantOf(int x, int y) {
		if (x == 0) {
			return 4;
		} else {
			int slope = (y << 8) / x;
			if (slope < 0) {
				if (slope > -51) {
					return 0;
				} else if (slope > -171) {
					return 1;
				} else if (slope > -383) {
					return 2;
				} else {
					return slope > -1287 ? 3 : 4;
				}
			} else if (slope > 0) {
				if (slope < 51) {
					return 8;
				} else if (slope < 171) {
					return 7;
				} else if (slope < 383) {
					return 6;
				} else {
					return slope < 1287 ? 5 : 4;
				}
			} else if (x > 0) {
				return 8;
			} else {
				return x < 0 ? 0 : 4;
			}
		}
	}

	/**
	 * Rounds an angle to the nearest of 32 sectors of 2880 units (11.25 degrees), wrapping into
	 * 0..92160 first. Example: 23040 gives 24480 / 2880 = 8; 1439 gives 0 and 1440 gives 1.
	 */
	private static int headingSector(int heading) {
		int wrapped;
		if ((wrapped = (heading + 1440) % 92160) < 0) {
			wrapped += 92160;
		}

		return wrapped / 2880;
	}

	/**
	 * Same as headingSector with 64 sectors of 1440 units. Example: 46080 gives 46800 / 1440 = 32.
	 */
	private static int headingSectorHalf(int heading) {
		int wrapped;
		if ((wrapped = (heading + 720) % 92160) < 0) {
			wrapped += 92160;
		}

		return wrapped / 1440;
	}

	/**
	 * Besides launching waves, it runs the invulnerability timer and advances the stage clock that
	 * ends the stage.
	 */
	private void spawnWaves() {
		for (int i = 0; i < this.stage.length; ++i) {
			// Windows start at index 2, after the spec and the counter.
			for (int j = 2; j < this.stage[i].length; ++j) {
				if (this.timeElapsed >= this.stage[i][j][0] && this.timeElapsed < this.stage[i][j][1]) {
					this.stage[i][1][0]++; // stage[i][1][0] 为该子波的计时

					// 计时超过间隔时生成，stage[i][0][0] 为生成的种类
					if (this.stage[i][1][0] > this.stage[i][j][2]) {
						// Four sprites at x 22, 66, 110 and 154 px, falling at speed 921 with
						// angle 69120 (270 degrees, straight down).
						if (this.stage[i][0][0] == 6) {
							for (int mx = 5632; mx <= 39424; mx += 11264) {
								this.addSprite((byte) 7, 921, 69120, 0, mx, 0);
							}
						} else if (this.stage[i][0][0] == 7) {
							// A drop replaces any pickup still active and restarts it at the top
							// centre, with a candidate list rebuilt from the current stocks.
							this.pickup.active = true;
							this.pickupCount = 0;
							if (this.bombs < 3) {
								this.pickupTypes[this.pickupCount] = 5;
								++this.pickupCount;
							}
							this.pickupTypes[this.pickupCount] = 2;
							++this.pickupCount;
							if (this.lives < 5) {
								this.pickupTypes[this.pickupCount] = 6;
								++this.pickupCount;
							}

							if (this.mode == 1) {
								if (this.upgradeLevels[0] < 3) {
									this.pickupTypes[this.pickupCount] = 1;
									++this.pickupCount;
								}
								if (this.upgradeLevels[1] < 3) {
									this.pickupTypes[this.pickupCount] = 0;
									++this.pickupCount;
								}
								if (this.upgradeLevels[2] < 3) {
									this.pickupTypes[this.pickupCount] = 3;
									++this.pickupCount;
								}
								if (this.upgradeLevels[3] < 3) {
									this.pickupTypes[this.pickupCount] = 7;
									++this.pickupCount;
								}

								if (this.upgradeLevels[4] < 3) {
									this.pickupTypes[this.pickupCount] = 4;
									++this.pickupCount;
								}
							}

							// pickupCount is at least 1 because the charge entry is always added.
							this.pickup.setAnim(this.pickupTypes[GameUtil.nextPositiveInt() % this.pickupCount]);
							this.pickup.setPosition(16384, 0);
							this.pickup.velY = 0;
							this.pickup.velX = 0;
						} else {
							// Every spec other than 6 and 7 is an aircraft spawn.
							this.spawnAircraft(this.stage[i][0]);
						}

						this.stage[i][1][0] = 0;
					}
				}
			}
		}

		// blinkTimer runs from 0 to 51, so invulnerability lasts 51 ticks.
		if (this.invulnerable) {
			++this.blinkTimer;
			if (this.blinkTimer > 50) {
				this.invulnerable = false;
			}
		}

		// The stage ends only after time runs out and the last aircraft is gone.
		if (this.state != 4 && this.state != 5) {
			++this.timeElapsed;
			if (this.timeElapsed > this.waveLength) {
				this.timeElapsed = this.waveLength;
				if (this.aircraft.length == 0) {
					this.pendingState = 4;
				}
			}
		}
	}

	/**
	 * Falls with gravity 46 per tick. Once screenY passes 120, it rests at y 120 px and slides
	 * left at 2 px per tick.
	 */
	private void updatePickup() {
		if (this.pickup.active) {
			this.pickup.velY += 46;
			this.pickup.move();
			if (this.pickup.screenY > 120) {
				this.pickup.setPosition(this.pickup.posX, 30720);
				this.pickup.velY = 0;
				this.pickup.velX = -512;
			}
		}
	}

	/**
	 * Resolves, in order: the pickup, player shots against hostile missiles and aircraft, hostile
	 * missiles against the player and the ground, ramming aircraft, and finally death. Arrays
	 * shrink mid-loop through removeAt, and the index steps back so the shifted element is still
	 * checked.
	 */
	private void checkCollisions() {
		// The pickup's effect is chosen by its anim, which was set from pickupTypes.
		if (Sprite.collides(this.player, 1, this.pickup, 0)) {
			switch (this.pickup.sequence) {
			case 0:
				this.upgradeLevels[1]++;
				System.arraycopy(BattleScreen.missileUpgrades[this.upgradeLevels[1]], 0, this.weaponState[1], 0, BattleScreen.missileUpgrades[this.upgradeLevels[1]].length);
				break;

			case 1:
				this.upgradeLevels[0]++;
				break;

			case 2:
				// Ignored while overheated; the fourth charge resets charge to 0 and starts a
				// 200-tick overheat.
				if (!this.overheated) {
					this.charge++;
					if (this.charge >= 4) {
						this.charge = 0;
						this.overheated = true;
						this.overheatTimer = 200;
					}
				}
				break;

			case 3:
				this.upgradeLevels[2]++;
				System.arraycopy(BattleScreen.laserUpgrades[this.upgradeLevels[2]], 0, this.weaponState[2], 0, BattleScreen.laserUpgrades[this.upgradeLevels[2]].length);
				break;

			case 4:
				this.upgradeLevels[4]++;
				System.arraycopy(BattleScreen.beamUpgrades[this.upgradeLevels[4]], 0, this.weaponState[4], 0, BattleScreen.beamUpgrades[this.upgradeLevels[4]].length);
				break;

			case 5:
				this.bombs++;
				break;

			case 6:
				this.lives = 5;
				break;

			case 7:
				// Live orbs are removed before the orb row is reloaded, so the new burst rebuilds
				// the full ring at the new count.
				for (int k = 0; k < this.playerShots.length; ++k) {
					if (this.playerShots[k].kind == 8) {
						this.playerShots = BattleScreen.removeAt(this.playerShots, k);
						--k;
					}
				}
				this.upgradeLevels[3]++;
				System.arraycopy(BattleScreen.orbUpgrades[this.upgradeLevels[3]], 0, this.weaponState[3], 0, BattleScreen.orbUpgrades[this.upgradeLevels[3]].length);
				break;

			default:
				break;
			}
			// Parked far away again, since collides does not check active.
			this.pickup.active = false;
			this.pickup.setPosition(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		// 子弹碰撞检测
		int i;
		int j;
		for (i = 0; i < this.playerShots.length; ++i) {
			boolean removedShot = false;
			switch (this.playerShots[i].kind) {
			// The player's screen clear destroys every hostile missile, with no score for them.
			case 12: // 全屏清除
				for (j = 0; j < this.hostileMissiles.length; ++j) {
					this.spawnDeath(this.hostileMissiles[j]);
				}
				this.hostileMissiles = null;
				this.hostileMissiles = new Sprite[0];
				break;

			default:
				for (j = 0; j < this.hostileMissiles.length; ++j) {
					if (Sprite.boxesTouch(this.playerShots[i], 0, this.hostileMissiles[j], 0)) {
						// Damage comes from the shot's kind; hit points come from weaponHits
						// through data[3].
						this.hostileMissiles[j].data[3] -= BattleScreen.shotDamage[this.playerShots[i].kind];
						if (this.hostileMissiles[j].data[3] <= 0) {
							this.score += BattleScreen.hostileScore[this.hostileMissiles[j].kind];
							this.spawnDeath(this.hostileMissiles[j]);
							this.hostileMissiles = BattleScreen.removeAt(this.hostileMissiles, j);
							--j;
						} else if (this.playerShots[i].kind != 10 && this.playerShots[i].kind != 11) {
							this.spawnEffect((byte) 2, this.hostileMissiles[j].posX, this.hostileMissiles[j].posY);
						} else {
							this.spawnEffect((byte) 3, this.hostileMissiles[j].posX, this.hostileMissiles[j].posY);
						}

						// Orbs, lasers and U-beams pass through and keep hitting. Other shots are
						// removed on their first hit, and removedShot stops the aircraft test for
						// the removed index.
						if (this.playerShots[i].kind != 8 && this.playerShots[i].kind != 10 && this.playerShots[i].kind != 11) {
							this.playerShots = BattleScreen.removeAt(this.playerShots, i);
							--i;
							removedShot = true;
							break;
						}
					}
				}
				break;
			}

			if (!removedShot) {
				// The blast sound plays once per shot that destroyed at least one aircraft.
				int aircraftBefore = this.aircraft.length;
				switch (this.playerShots[i].kind) {
				case 8:
					break;

				// A screen clear counts every aircraft as a kill but adds no score.
				case 12:
					for (j = 0; j < this.aircraft.length; ++j) {
						this.spawnEffect((byte) 1, this.aircraft[j].posX, this.aircraft[j].posY);
					}
					this.kills += this.aircraft.length;
					this.aircraft = null;
					this.aircraft = new Sprite[0];
					break;

				default:
					for (j = 0; j < this.aircraft.length; ++j) {
						if (Sprite.collides(this.playerShots[i], 0, this.aircraft[j], 0)) {
							this.aircraft[j].data[7] -= BattleScreen.shotDamage[this.playerShots[i].kind];
							if (this.aircraft[j].data[7] <= 0) {
								this.kills++;
								this.score += BattleScreen.aircraftScore[this.aircraft[j].kind];
								// Type 3 breaks into five hostile kind-9 fragments at speed 737
								// and random angles across the upper half circle.
								if (this.aircraft[j].kind == 3) {
									for (int burst = 0; burst < 5; ++burst) {
										this.addSprite((byte) 9, 737, GameUtil.nextPositiveInt() % 46080, 0, this.aircraft[j].posX, this.aircraft[j].posY);
									}
								}
								// Case 3 falls through: type 3 gets explosions 5 px above and
								// below plus the 15 px left and right pair that type 2 also gets.
								switch (this.aircraft[j].kind) {
								case 3:
									this.spawnEffect((byte) 0, this.aircraft[j].posX, this.aircraft[j].posY - 1280);
									this.spawnEffect((byte) 0, this.aircraft[j].posX, this.aircraft[j].posY + 1280);
								case 2:
									this.spawnEffect((byte) 0, this.aircraft[j].posX - 3840, this.aircraft[j].posY);
									this.spawnEffect((byte) 0, this.aircraft[j].posX + 3840, this.aircraft[j].posY);
									break;
								default:
									break;
								}

								this.spawnEffect((byte) 1, this.aircraft[j].posX, this.aircraft[j].posY);
								this.aircraft = BattleScreen.removeAt(this.aircraft, j);
								--j;
							} else if (this.playerShots[i].kind != 10 && this.playerShots[i].kind != 11) {
								this.spawnEffect((byte) 2, this.playerShots[i].posX, this.playerShots[i].posY);
							} else {
								this.spawnEffect((byte) 3, this.aircraft[j].posX, this.aircraft[j].posY);
							}

							if (this.playerShots[i].kind != 10 && this.playerShots[i].kind != 11) {
								this.playerShots = BattleScreen.removeAt(this.playerShots, i);
								--i;
								break;
							}
						}
					}
					break;
				}

				if (this.aircraft.length < aircraftBefore) {
					blastSound.play();
				}
			}
		}

		// 敌弹 vs 玩家检测
		for (i = 0; i < this.hostileMissiles.length; ++i) {
			boolean removedMissile = false;
			if (!this.invulnerable) {
				// The hostile clear removes every aircraft without kill credit and every hostile
				// missile, and sets lives to -1 so the death check fires whatever the lives were.
				// The emptied array ends this loop.
				if (this.hostileMissiles[i].kind == 12) {
					for (j = 0; j < this.aircraft.length; ++j) {
						this.spawnEffect((byte) 1, this.aircraft[j].posX, this.aircraft[j].posY);
					}

					this.aircraft = null;
					this.aircraft = new Sprite[0];
					for (j = 0; j < this.hostileMissiles.length; ++j) {
						this.spawnDeath(this.hostileMissiles[j]);
					}
					this.hostileMissiles = null;
					this.hostileMissiles = new Sprite[0];
					this.lives = -1;
					removedMissile = true;
				} else if (Sprite.collides(this.hostileMissiles[i], 0, this.player, 1)) { // 碰撞
					// Kind 6 deals 127, more than full lives, and also spawns the hostile clear
					// with the fade effect 6.
					this.lives -= BattleScreen.shotDamage[this.hostileMissiles[i].kind];
					this.spawnDeath(this.hostileMissiles[i]);
					if (this.hostileMissiles[i].kind == 6) { // 核弹命中
						this.addSprite((byte) 12, Integer.MAX_VALUE, 0, 0, 0, 0);
						this.spawnEffect((byte) 6, 0, 0);
					}

					this.hostileMissiles = BattleScreen.removeAt(this.hostileMissiles, i);
					--i;
					removedMissile = true;
				}
			}

			if (!removedMissile) {
				// Kinds 2, 9 and 10 skip the ground test. Others explode once the bottom of box 0
				// passes y 155.
				switch (this.hostileMissiles[i].kind) {
				case 2:
				case 9:
				case 10:
					break;
				default:
					if (this.hostileMissiles[i].screenY + (this.hostileMissiles[i].boxes[0].height >> 1) > 155) {
						this.spawnDeath(this.hostileMissiles[i]);
						switch (this.hostileMissiles[i].kind) {
						case 5: // 落地后散射碎片
							// Four fragments at 60, 80, 100 and 120 degrees, speed 1105, starting
							// from y 150 px.
							for (j = 60; j <= 120; j += 20) {
								this.addSprite((byte) 9, 1105, j << 8, 0, this.hostileMissiles[i].posX, 38400);
							}
							break;

						case 6:
							this.addSprite((byte) 12, Integer.MAX_VALUE, 0, 0, 0, 0);
							this.spawnEffect((byte) 6, 0, 0);
							break;

						default:
							break;
						}
						this.hostileMissiles = BattleScreen.removeAt(this.hostileMissiles, i);
						--i;
					}
					break;
				}
			}
		}

		for (i = 0; i < this.aircraft.length; ++i) {
			// Kind 5 rams. While the player is invulnerable it is destroyed without kill credit.
			// Otherwise the player loses one life and is pushed clear, to the side the aircraft
			// is heading.
			if (this.aircraft[i].kind == 5 && Sprite.collides(this.aircraft[i], 0, this.player, 1)) {
				if (this.invulnerable) {
					this.spawnEffect((byte) 0, this.aircraft[i].posX, this.aircraft[i].posY);
					this.aircraft = BattleScreen.removeAt(this.aircraft, i);
					--i;
				} else {
					this.lives--;
					if (this.aircraft[i].velX > 0) {
						// Moves the player by half the sum of the two anchorY values in pixels,
						// placing it on the side the aircraft is heading.
						this.player.setPosition(this.aircraft[i].posX + ((this.aircraft[i].anchorY << 8) + (this.player.anchorY << 8) >> 1), this.player.posY);
					} else {
						this.player.setPosition(this.aircraft[i].posX - ((this.aircraft[i].anchorY << 8) + (this.player.anchorY << 8) >> 1), this.player.posY);
					}
				}
			}
		}

		// The triesLeft > 0 guard stops repeats after the last try. lives is reset to 0 because
		// damage can push it below.
		if (this.triesLeft > 0 && this.lives <= 0) {
			blastSound.play();
			this.spawnEffect((byte) 1, this.player.posX, this.player.posY);
			this.lives = 0;
			this.triesLeft--;
			this.overheated = false;
			// On the last try this queues failure; otherwise it queues the respawn run-in.
			if (this.triesLeft <= 0) {
				this.pendingState = 5;
				return;
			}
			this.pendingState = 2;
		}

	}

	/**
	 * Drives every player slot, or the overheat laser instead, then steers, animates and fires
	 * each aircraft with the same burst machine. While bursts remain, the timer counts down; below
	 * 0 it fires one shot, decrements the shots left and resets to the shot gap. When shots run
	 * out, they refill, one burst is used up, and the burst gap starts.
	 */
	private void fireWeapons() {
		int i;
		int dx;
		int dy;
		// 若没有过热，武器开火
		if (!this.overheated) {
			for (i = 0; i < this.weaponState.length; ++i) {
				// 武器槽已开启且仍有弹夹
				if (this.upgradeLevels[i] != 0 && this.weaponState[i][3] > 0) {
					if (this.weaponState[i][5] > 0) { // 若弹夹中的子弹未射击完毕
						this.weaponState[i][6]--; // 子弹间隔时间减小
						// 若间隔时间 <0 ，则可以发射下一枚武器
						if (this.weaponState[i][6] < 0) {
							switch ((byte) this.weaponState[i][0]) {
							case 0:
								// Spread example: with three shots the angles are heading - 2560,
								// heading and heading + 2560, 10 degrees apart, all from 13 px
								// ahead of the turret base.
								dx = this.player.posX - 256 + 13 * TrigMath.fixedCos(this.heading);
								dy = this.player.posY - 1280 - 13 * TrigMath.fixedSin(this.heading);

								for (int shot = 0; shot < this.upgradeLevels[0]; ++shot) {
									this.addSprite((byte) 0, 4096, this.heading - (this.upgradeLevels[0] - 1) * 1280 + 2560 * shot, 1, dx, dy);
								}
								break;

							// Each missile is jittered by nextInt() % 5 pixels on both axes.
							case 3:
								this.addSprite((byte) 3, 3072, this.heading, 1, this.player.posX - 256 + 13 * TrigMath.fixedCos(this.heading) + (GameUtil.nextInt() % 5 << 8), this.player.posY - 1280 - 13 * TrigMath.fixedSin(this.heading) + (GameUtil.nextInt() % 5 << 8));
								break;

							// The orb starts 15 px right of the player, where updateSprite's
							// circle puts angle 0.
							case 8:
								this.addSprite((byte) 8, 5120, 0, 1, this.player.posX + 3840, this.player.posY);
								break;

							// The laser's gap is 0, so it fires every tick of its five-shot burst.
							case 10:
								this.addSprite((byte) 10, 69632, this.heading, 1, this.player.posX - 256 + 13 * TrigMath.fixedCos(this.heading), this.player.posY - 1280 - 13 * TrigMath.fixedSin(this.heading));
								break;

							case 11: // U型光线
								// Radius grows through the burst. With three shots per burst,
								// shots left 3, 2 and 1 give 0, 6 and 13.
								this.scale = 20 * (this.weaponState[i][1] - this.weaponState[i][5]) / this.weaponState[i][1];
								dx = this.scale * TrigMath.fixedSin(this.heading);
								dy = this.scale * TrigMath.fixedCos(this.heading);
								this.addSprite((byte) 11, 69632, this.heading, 1, this.player.posX - 256 + 6 * TrigMath.fixedCos(this.heading) - dx + dy, this.player.posY - 1280 - 6 * TrigMath.fixedSin(this.heading) - dy - dx);
								this.addSprite((byte) 11, 69632, this.heading, 1, this.player.posX - 256 + 6 * TrigMath.fixedCos(this.heading) + dx + dy, this.player.posY - 1280 - 6 * TrigMath.fixedSin(this.heading) + dy - dx);
								break;

							default:
								break;
							}

							this.weaponState[i][5]--;
							this.weaponState[i][6] = this.weaponState[i][2]; // 重置冷却时间
						}
					} else {
						this.weaponState[i][5] = this.weaponState[i][1]; // 重置连发数
						this.weaponState[i][3]--;
						this.weaponState[i][6] = this.weaponState[i][4]; // 重置弹夹冷却
					}
				}
			}
		} else {
			// Normal slots keep their timers untouched during overheat and resume afterwards.
			this.addSprite((byte) 13, 69632, this.heading, 1, this.player.posX - 256 + 13 * TrigMath.fixedCos(this.heading), this.player.posY - 1280 - 13 * TrigMath.fixedSin(this.heading));
			--this.overheatTimer;
			if (this.overheatTimer < 0) {
				this.overheated = false;
			}
		}

		for (i = 0; i < this.aircraft.length; ++i) {
			switch (this.aircraft[i].kind) {
			// Type 4 accelerates 64 per tick toward the player's x, clamped to plus or minus 1024,
			// and its anim follows the sign of velX.
			case 4:
				if (this.aircraft[i].posX >= this.player.posX) {
					this.aircraft[i].velX -= 64;
					if (this.aircraft[i].velX < -1024) {
						this.aircraft[i].velX = -1024;
					}
				} else {
					this.aircraft[i].velX += 64;
					if (this.aircraft[i].velX > 1024) {
						this.aircraft[i].velX = 1024;
					}
				}

				if (this.aircraft[i].velX > 0) {
					this.aircraft[i].setAnim(2);
				} else if (this.aircraft[i].velX < 0) {
					this.aircraft[i].setAnim(1);
				} else {
					this.aircraft[i].setAnim(0);
				}
				break;
			default:
				break;
			}

			this.aircraft[i].update();
			this.aircraft[i].move();
			if (this.aircraft[i].data[3] > 0) {
				if (this.aircraft[i].data[5] > 0) {
					this.aircraft[i].data[6]--;
					// Weapon 10 shows warning effect 4 on each of the last 10 ticks of its
					// countdown.
					if (this.aircraft[i].data[0] == 10 && this.aircraft[i].data[6] < 10) {
						this.spawnEffect((byte) 4, this.aircraft[i].posX, this.aircraft[i].posY + 2304);
					}

					if (this.aircraft[i].data[6] < 0) {
						switch ((byte) this.aircraft[i].data[0]) {
						case 1:
							// Type 5 fires its homing shot at a fixed 135 degrees when moving
							// right, or 45 degrees when moving left.
							if (this.aircraft[i].kind == 5) {
								if (this.aircraft[i].velX > 0) {
									this.addSprite((byte) 1, 737, 34560, 0, this.aircraft[i].posX, this.aircraft[i].posY);
								} else {
									this.addSprite((byte) 1, 737, 11520, 0, this.aircraft[i].posX, this.aircraft[i].posY);
								}
							} else {
								// The angle is 90 degrees plus nextInt() % 23040.
								this.addSprite((byte) 1, 737, GameUtil.nextInt() % 23040 + 23040, 0, this.aircraft[i].posX, this.aircraft[i].posY);
							}
							break;

						// atan2 takes the y difference reversed because screen y grows downward
						// while angles count upward.
						case 2: // 瞄准玩家
							this.addSprite((byte) 2, 768, TrigMath.fixedAtan2(this.aircraft[i].posY - this.player.posY, this.player.posX - this.aircraft[i].posX), 0, this.aircraft[i].posX, this.aircraft[i].posY);
							break;

						// Dropped bombs start with the aircraft's velX and no vertical speed;
						// updateSprite then adds gravity.
						case 4:
							this.addSprite((byte) 4, this.aircraft[i].velX, 0, 0, this.aircraft[i].posX, this.aircraft[i].posY);
							break;

						case 5:
							this.addSprite((byte) 5, this.aircraft[i].velX, 0, 0, this.aircraft[i].posX, this.aircraft[i].posY);
							break;

						case 6:
							this.addSprite((byte) 6, this.aircraft[i].velX, 0, 0, this.aircraft[i].posX, this.aircraft[i].posY);
							break;

						case 9:
							if (this.aircraft[i].velX > 0) {
								// Speed grows slightly with shots left: a three-shot burst fires
								// at 771, 770 and 769.
								this.addSprite((byte) 9, this.aircraft[i].data[5] + 768, 15360, 0, this.aircraft[i].posX, this.aircraft[i].posY);
							} else {
								this.addSprite((byte) 9, this.aircraft[i].data[5] + 768, 30720, 0, this.aircraft[i].posX, this.aircraft[i].posY);
							}
							break;

						case 10:
							// Spawned 272 px below the aircraft at 90 degrees; its 272 px line
							// shape reaches up to the aircraft.
							this.addSprite((byte) 10, 256000, 23040, 0, this.aircraft[i].posX, this.aircraft[i].posY + 69632);
							break;

						default:
							break;
						}

						this.aircraft[i].data[5]--;
						this.aircraft[i].data[6] = this.aircraft[i].data[2];
					}
				} else {
					this.aircraft[i].data[5] = this.aircraft[i].data[1];
					this.aircraft[i].data[3]--;
					this.aircraft[i].data[6] = this.aircraft[i].data[4];
				}
			}

			// Aircraft leaving the area are removed without kill credit; type 4 is exempt.
			if (this.aircraft[i].kind != 4 && !Sprite.inside(this.aircraft[i], 0, 0, 0, 128, 160)) {
				this.aircraft = BattleScreen.removeAt(this.aircraft, i);
				--i;
			}
		}

	}

	/**
	 * Kinds 2, 3 and 4 are removed on the next tick, after one paint. Others go when stepFrame
	 * returns true.
	 */
	private void removeDeadEffects() {
		for (int index = 0; index < this.effects.length; ++index) {
			switch (this.effects[index].kind) {
			case 2:
			case 3:
			case 4:
				this.effects = BattleScreen.removeAt(this.effects, index);
				--index;
				break;

			default:
				if (this.effects[index].stepFrame()) {
					this.effects = BattleScreen.removeAt(this.effects, index);
					--index;
				}
				break;
			}
		}
	}

	/**
	 * Returns a possibly shorter array, which the caller must store back.
	 */
	private Sprite[] updateSpriteArray(Sprite[] sprites) { // 移动子弹
		for (int i = 0; i < sprites.length; ++i) {
			this.updateSprite(sprites[i]);
			// Only these kinds animate; the rest keep the pose set by addSprite or updateSprite.
			if (sprites[i].kind == 2 || sprites[i].kind == 9 || sprites[i].kind == 7) {
				sprites[i].update();
			}
			// Homing shots and orbs are kept even outside the area.
			if (sprites[i].kind != 8 && sprites[i].kind != 1 && !Sprite.inside(sprites[i], 0, 0, 0, 128, 160)) {
				sprites = BattleScreen.removeAt(sprites, i);
				--i;
			}
		}

		return sprites;
	}

	private void spawnDeath(Sprite sprite) {
		switch (sprite.kind) {
		case 2:
		case 9:
			this.spawnEffect((byte) 3, sprite.posX, sprite.posY);
			return;

		// Five explosions in a column 10 px apart.
		case 7:
			this.spawnEffect((byte) 0, sprite.posX, sprite.posY);
			this.spawnEffect((byte) 0, sprite.posX, sprite.posY - 2560);
			this.spawnEffect((byte) 0, sprite.posX, sprite.posY + 2560);
			this.spawnEffect((byte) 0, sprite.posX, sprite.posY - 5120);
			this.spawnEffect((byte) 0, sprite.posX, sprite.posY + 5120);
			return;

		// Explodes at the player's height, since the laser line spans down to it.
		case 10:
			this.spawnEffect((byte) 3, sprite.posX, this.player.posY);
			return;

		default:
			this.spawnEffect((byte) 0, sprite.posX, sprite.posY);
			return;
		}
	}

	private void spawnEffect(byte kind, int x, int y) {
		Sprite[] old;
		int length = (old = this.effects).length;
		this.effects = new Sprite[length + 1];
		System.arraycopy(old, 0, this.effects, 0, length);
		this.effects[length] = this.effectTemplate.copy();
		this.effects[length].kind = kind;
		this.effects[length].setPosition(x, y);

		// The random index matches the entry count of each effect's group: 8, 3 and 4 for kinds 2,
		// 3 and 4.
		switch (kind) {
		case 2:
			this.effects[length].setPose(kind, GameUtil.nextPositiveInt() % 8);
			break;

		case 3:
			break;

		case 4:
			this.effects[length].setPose(kind, GameUtil.nextPositiveInt() % 4);
			return;

		default:
			this.effects[length].setPose(kind, 0);
			return;
		}
		this.effects[length].setPose(kind, GameUtil.nextPositiveInt() % 3);
	}

	/**
	 * Counts the launch, appends a copy of the template, picks its direction and start point, then
	 * loads the spec's burst fields.
	 */
	private void spawnAircraft(int[] spec) {
		++this.launched;
		byte type = (byte) spec[0]; // 飞机的种类

		Sprite[] old;
		int length = (old = this.aircraft).length;
		this.aircraft = new Sprite[length + 1];
		System.arraycopy(old, 0, this.aircraft, 0, length);
		this.aircraft[length] = this.aircraftTemplates[type].copy();
		if (type == 5) { // 从玩家对侧飞入
			if (this.player.posX > 16384) {
				this.aircraft[length].velX = 32;
			} else {
				this.aircraft[length].velX = -32;
			}
		} else {
			// Example: type 0 with speed 552 gives 256..807 (1 to 3.15 px per tick), with a random
			// sign.
			this.aircraft[length].velX = GameUtil.nextPositiveInt() % aircraftSpeed[type] + 256; // 飞机移动速度
			if ((GameUtil.nextPositiveInt() & 1) == 0) { // 随机飞机飞行方向
				this.aircraft[length].velX = -this.aircraft[length].velX;
			}
		}
		// Starts half of anchorY off the edge it flies in from.
		if (this.aircraft[length].velX > 0) {
			this.aircraft[length].setPose(1, 0);
			// For any int, nextInt() % 15 + 65 lies in 51..79 px.
			this.aircraft[length].setPosition(0 - (this.aircraft[length].anchorY >> 1) + 1 << 8, GameUtil.nextInt() % 15 + 65 << 8);
		} else {
			this.aircraft[length].setPose(0, 0);
			this.aircraft[length].setPosition(128 + (this.aircraft[length].anchorY >> 1) - 1 << 8, GameUtil.nextInt() % 15 + 65 << 8);
		}
		// Type 5 runs along the ground at y 120 px.
		if (type == 5) {
			this.aircraft[length].posY = 30720;
		}
		// Staggers the first shot by 0 to 5 ticks.
		this.aircraft[length].data[6] = GameUtil.nextPositiveInt() % 6; // 冷却时间
		// Example: spec { 1, 4, 2, 1, MAX, 30 } sets weapon 4, 2 shots per burst, gap 1, unlimited
		// bursts and a 30-tick rest, so data[5] starts at 2.
		System.arraycopy(spec, 1, this.aircraft[length].data, 0, 5);
		this.aircraft[length].data[5] = this.aircraft[length].data[1]; // 连续子弹数
	}

	/**
	 * Returns a new array one shorter without the entry at index; the caller must store it and
	 * step its loop index back.
	 */
	private static Sprite[] removeAt(Sprite[] sprites, int index) {
		sprites[index] = null;
		int length = sprites.length;
		Sprite[] result = new Sprite[length - 1];
		System.arraycopy(sprites, 0, result, 0, index);
		System.arraycopy(sprites, index + 1, result, index, length - index - 1);
		return result;
	}

	/**
	 * Owner 0 appends to hostileMissiles and owner 1 to playerShots; the new array is stored back
	 * after setup.
	 */
	private Sprite addSprite(byte template, int speed, int angle, int owner, int x, int y) {
		Sprite[] source = null;
		if (owner == 0) {
			source = this.hostileMissiles;
		} else if (owner == 1) {
			source = this.playerShots;
		}

		int length;
		Sprite[] grown = new Sprite[(length = source.length) + 1];
		System.arraycopy(source, 0, grown, 0, length);
		grown[length] = this.weaponTemplates[template].copy();
		grown[length].data[0] = speed;
		grown[length].data[1] = angle;
		grown[length].data[2] = owner;
		grown[length].setPosition(x, y);
		// Velocity comes from speed and angle; at 23040 the cosine term is 0, so the sprite moves
		// straight up.
		grown[length].velX = TrigMath.fixedMul(speed, TrigMath.fixedCos(angle));
		grown[length].velY = TrigMath.fixedMul(-speed, TrigMath.fixedSin(angle));
		// Pose by template: 32 directions from the angle, nine poses from the velocity, or 64
		// half-sectors for line weapons.
		switch (template) {
		case 0:
		case 1:
		case 3:
			grown[length].setPose(0, BattleScreen.headingSector(angle));
			break;

		case 4:
		case 5:
		case 6:
			grown[length].setPose(0, BattleScreen.quadrantOf(grown[length].velX, grown[length].velY));
			break;

		case 10:
		case 11:
		case 13: {
			// For a line, box 0 is the shape's bounding box for its sector. Sectors up to 16 (up
			// to 90 degrees) lean up-right from the origin, and the others lean up-left.
			int sector = BattleScreen.headingSectorHalf(angle);
			int w = grown[length].host.getWidth2(sector);
			int h = grown[length].host.getHeight2(sector);
			int boxType = 1;
			if (template == 13) {
				boxType = 17;
			}

			if (sector <= 16) {
				grown[length].setBoxAt(0, CollisionShape.createCompound(boxType, 0, -(h - 1), w, h, 0, h - 1, w - 1, 0));
			} else {
				grown[length].setBoxAt(0, CollisionShape.createCompound(boxType, -(w - 1), -(h - 1), w, h, w - 1, h - 1, 0, 0));
			}

			grown[length].setPose(0, sector);
			break;
		}

		default:
			grown[length].setPose(0, 0);
			break;
		}

		if (owner == 0) {
			this.hostileMissiles = grown;
		} else if (owner == 1) {
			this.playerShots = grown;
		}

		return grown[length];
	}

	/**
	 * Per-kind steering, gravity or orbiting, then movement; orbs are placed directly instead of
	 * moved.
	 */
	private void updateSprite(Sprite sprite) {
		switch (sprite.kind) {
		case 1: {
			// Once falling below y 100 px, homing stops and the shot keeps its last velocity.
			if (sprite.velY > 0 && sprite.posY > 25600) {
				break;
			}

			int side;
			// Turns 2000 units (about 7.8 degrees) per tick, in the direction given by the sign,
			// then rebuilds the velocity from data[0] and the new angle.
			if ((side = BattleScreen.crossSign(this.player.posX, this.player.posY, sprite.posX, sprite.posY, sprite.posX + sprite.velX, sprite.posY + sprite.velY)) > 0) {
				sprite.data[1] -= 2000;
			} else if (side < 0) {
				sprite.data[1] += 2000;
			}

			sprite.setPose(0, BattleScreen.headingSector(sprite.data[1]));
			sprite.velX = TrigMath.fixedMul(sprite.data[0], TrigMath.fixedCos(sprite.data[1]));
			sprite.velY = TrigMath.fixedMul(-sprite.data[0], TrigMath.fixedSin(sprite.data[1]));
			break;
		}

		case 4:
		case 5:
		case 6:
			sprite.velY += 46;
			sprite.setPose(0, BattleScreen.quadrantOf(sprite.velX, sprite.velY));
			break;

		case 8:
			// Orbit step: data[0] is the spawn speed 5120, used here as 20 degrees per tick at
			// radius 15 px around the player.
			sprite.data[1] += sprite.data[0];
			sprite.setPosition(this.player.posX + 15 * TrigMath.fixedCos(sprite.data[1]), this.player.posY - 15 * TrigMath.fixedSin(sprite.data[1]));
			break;

		case 9:
			sprite.velY += 46;
			break;

		default:
			break;
		}

		if (sprite.kind != 8) {
			sprite.move();
		}

	}

	/**
	 * Returns the cross product of (b - a) and (c - a); its sign tells on which side of the line
	 * from a through b the point c lies.
	 */
	private static int crossSign(int ax, int ay, int bx, int by, int cx, int cy) {
		return (cx - ax) * (ay - by) - (ay - cy) * (bx - ax);
	}

	static {
		originX = GameCanvas.originX;
		originY = GameCanvas.originY;
		// Rows use weaponState's layout: kind, shots per burst, shot gap, bursts, burst gap, shots
		// left, timer. Example: laser level 3 is five segments one tick apart followed by a 5-tick
		// rest.
		laserUpgrades = new int[][] {
				new int[0],
				new int[] { 10, 5, 0, Integer.MAX_VALUE, 15, 5, 0 },
				new int[] { 10, 5, 0, Integer.MAX_VALUE, 10, 5, 0 },
				new int[] { 10, 5, 0, Integer.MAX_VALUE, 5, 5, 0 }
		};
		missileUpgrades = new int[][] {
				new int[0],
				new int[] { 3, 1, 1, Integer.MAX_VALUE, 10, 1, 0 },
				new int[] { 3, 2, 1, Integer.MAX_VALUE, 10, 2, 0 },
				new int[] { 3, 3, 1, Integer.MAX_VALUE, 10, 3, 0 },
		};
		// One burst only, so orbs are emitted once per load. Gaps of 8 and 5 ticks release orbs 9
		// and 6 ticks apart, which is 180 and 120 degrees of orbit.
		orbUpgrades = new int[][] {
				new int[0],
				new int[] { 8, 1, 0, 1, 0, 1, 0 },
				new int[] { 8, 2, 8, 1, 0, 2, 0 },
				new int[] { 8, 3, 5, 1, 0, 3, 0 },
		};
		beamUpgrades = new int[][] {
				new int[0],
				new int[] { 11, 3, 0, Integer.MAX_VALUE, 20, 3, 0 },
				new int[] { 11, 3, 0, Integer.MAX_VALUE, 15, 3, 0 },
				new int[] { 11, 3, 0, Integer.MAX_VALUE, 10, 3, 0 },
		};

		// Shared by all instances; the constructor sets its volume.
		BattleScreen.blastSound = new SoundPlayer("/blast.wav", "audio/x-wav", 1);
	}
}
