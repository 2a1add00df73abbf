/*
 * Shows a 176x208 high-score screen in two states held in the static state field. State 1 lets the
 * player spell a name for a newly ranked score on a 7x4 letter grid, and state 0 lists the
 * rankings with the selected row highlighted. findRankIndex must run before construction: it
 * stores the table layout in static fields and finds where the score at slot ranks. The
 * constructor loads sprites and calls buildScreen, which inserts the score and pre-renders the
 * static background into an off-screen image. update then handles keys and paint2 copies that
 * image plus the moving parts each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameEntryScreen implements Screen {

    /**
     * Alternating fills for the letter grid cells, chosen by (x + y) % 2.
     */
    private static final int[] stripeColors = {-13218177, -14732188};
    /**
     * One fill per ranking row, so entryCount must not exceed 5.
     */
    private static final int[] rowColors = {-13218177, -15649980, -13218177, -15649980, -13218177};

    /**
     * Set by findRankIndex and read by instances; being static, they carry the caller's table
     * layout into the constructor.
     */
    private static boolean returnToStage;
    private static int stageId;
    private static int entryCount;
    private static int baseIndex;
    private static int nameBase;
    private static int slot;
    private static boolean saveScores;
    private static boolean useTime;

    /**
     * Rank position of the new score, or -1 when it did not place or no slot was given.
     */
    private static int selected = -1;

    /**
     * 1 means name entry and 0 means the ranking list.
     */
    private static int state = 1;

    /**
     * Grid column, 0 to 6.
     */
    private int cursorX = 0;

    /**
     * Grid row, 0 to 3.
     */
    private int cursorY = 0;

    /**
     * Pre-rendered background; buildScreen replaces it.
     */
    private Image buffer = Image.createImage(176, 208);
    private Graphics canvas = buffer.getGraphics();
    private StringBuffer nameBuffer;
    private ImageList headerSprite;
    private ImageList cursorSprite;
    private ImageList letterFont;
    private ImageList digitFont;
    private ImageList arrowSprite;
    private ImageList frameSprite;

    private void loadSprites() {
        // Reads from the pak currently loaded: letters 0-25, cursor 26, header 30 then 29, and
        // digits 31-41. Progress grows by 2 per image, to 80 after the 40 pak images, and the
        // constructor then sets 100.
        int progress = 0;
        this.cursorSprite = new ImageList();
        this.cursorSprite.addImage(GameUtil.loadResourceImage(26));
        progress += 2;
        GameCanvas.setLoadProgress(progress);
        this.letterFont = new ImageList();
        for (int i = 0; i < 26; i++) {
            this.letterFont.addImage(GameUtil.loadResourceImage(i));
            progress += 2;
            GameCanvas.setLoadProgress(progress);
        }
        this.digitFont = new ImageList();
        // Eleven digit images: with offset '0', '0' to '9' map to 0-9 and ':' (the next character
        // after '9') maps to 10, which formatTime output needs.
        for (int i = 0; i < 11; i++) {
            this.digitFont.addImage(GameUtil.loadResourceImage(i + 31));
            progress += 2;
            GameCanvas.setLoadProgress(progress);
        }
        this.headerSprite = new ImageList();
        this.headerSprite.addImage(GameUtil.loadResourceImage(30));
        progress += 2;
        GameCanvas.setLoadProgress(progress);
        // headerSprite is reassigned here, so only image 29 stays in it.
        this.headerSprite = new ImageList();
        this.headerSprite.addImage(GameUtil.loadResourceImage(29));
        progress += 2;
        GameCanvas.setLoadProgress(progress);
        this.arrowSprite = new ImageList();
        this.arrowSprite.addImage(GameUtil.loadImage("/arrow.png"));
    }

    /**
     * Scans from the top for the first entry strictly below the slot's value. Equal scores
     * therefore rank below existing ones, and a negative slotIndex skips the scan.
     */
    public static int findRankIndex(boolean returnFlag, int stage, int count, int base, int nameStart, int slotIndex, boolean saveFlag, boolean useTimeFlag) {
        state = 1;
        returnToStage = returnFlag;
        stageId = stage;
        entryCount = count;
        baseIndex = base;
        nameBase = nameStart;
        slot = slotIndex;
        saveScores = saveFlag;
        useTime = useTimeFlag;
        selected = -1;
        if (slotIndex >= 0) {
            for (int i = 0; i < count; i++) {
                if (GameCanvas.getValue(slotIndex) > GameCanvas.getValue(base + i)) {
                    selected = i;
                    break;
                }
            }
        }
        return selected;
    }

    public NameEntryScreen() {
        // frameSprite ends up holding four images at indices 0-3 for buildScreen. loadSprites must
        // run while frame2.pak is still loaded, and the clearResources that follows frees it.
        GameCanvas.startLoading();
        this.frameSprite = new ImageList();
        GameUtil.loadPak("/frame.pak");
        this.frameSprite.addImage(GameUtil.loadResourceImage(0));
        this.frameSprite.addImage(GameUtil.loadResourceImage(1));
        GameUtil.clearResources();
        GameUtil.loadPak("/frame2.pak");
        this.frameSprite.addImage(GameUtil.loadResourceImage(28));
        this.frameSprite.addImage(GameUtil.loadResourceImage(27));
        loadSprites();
        GameUtil.clearResources();
        buildScreen();
        GameCanvas.setLoadProgress(100);
    }

    /**
     * Writes the shared static state, not a per-instance one.
     */
    public final void setState(int state) {
        this.state = state;
    }

    public final void buildScreen() {
        switch (this.state) {
            case 1:
                if (selected >= 0) {
                    // Shifts entries down from the bottom so each row copies the one above before
                    // that one is overwritten. With 5 entries and selected 2: row 4 takes row 3,
                    // row 3 takes row 2, then row 2 gets the new score. The name is stored only on
                    // confirm in update.
                    for (int i = entryCount - 1; i > selected; i--) {
                        GameCanvas.setValue(baseIndex + i, GameCanvas.getValue((baseIndex + i) - 1));
                        GameCanvas.setString(nameBase + i, GameCanvas.getString((nameBase + i) - 1));
                    }
                    GameCanvas.setValue(baseIndex + selected, GameCanvas.getValue(slot));
                    this.nameBuffer = new StringBuffer("");
                    this.buffer = Image.createImage(176, 208);
                    this.canvas = this.buffer.getGraphics();
                    this.canvas.setColor(-16777216);
                    this.canvas.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                    this.canvas.setColor(-15649980);
                    this.canvas.fillRect(8, 12, 160, 188);
                    this.frameSprite.drawImage(this.canvas, 0, 4, 2);
                    this.frameSprite.drawImage(this.canvas, 1, 4, 196);
                    this.canvas.setColor(-16777216);
                    this.canvas.drawLine(22, 79, 153, 79);
                    this.canvas.drawLine(22, 156, 153, 156);
                    this.canvas.drawLine(22, 158, 153, 158);
                    this.canvas.setColor(-6899236);
                    this.canvas.drawLine(22, 78, 153, 78);
                    this.canvas.drawLine(22, 157, 153, 157);
                    this.frameSprite.drawImage(this.canvas, 2, 22, 76);
                    this.frameSprite.drawImage(this.canvas, 3, 127, 156);
                    this.headerSprite.drawAligned(this.canvas, 0, 0, 17, 176, 31, 0, 3);
                    // The score shows as mm:ss when useTime is set, otherwise as a plain integer.
                    String text = this.useTime ? GameUtil.formatTime(GameCanvas.getValue(slot)) : String.valueOf(GameCanvas.getValue(slot));
                    GameUtil.drawAlignedSpriteText(this.canvas, this.digitFont, '0', 1, text, 0, 48, 176, 28, 3);
                    // Draws 19-pixel cells from (21,80), and cell p = y*7 + x matches the index
                    // used in update. Only the first 26 of the 28 cells get letters.
                    for (int x = 0; x < 7; x++) {
                        for (int y = 0; y < 4; y++) {
                            this.canvas.setColor(stripeColors[(x + y) % 2]);
                            this.canvas.fillRect(21 + (x * 19), 80 + (y * 19), 19, 19);
                            int p = (y * 7) + x;
                            if (p < this.letterFont.getCount()) {
                                this.letterFont.drawAligned(this.canvas, p, 21 + (x * 19), 80 + (y * 19), 19, 19, 0, 3);
                            }
                        }
                    }
                    // Both labels are bottom-aligned in a 198-high box: anchor 36 puts one
                    // bottom-left and 40 the other bottom-right. edgeMask 0 means no outline.
                    GameUtil.setFontIndex(0);
                    GameUtil.drawAlignedText(this.canvas, "\u786e\u5b9a", -8126466, -1, 10, 0, 176, 198, 0, 36);
                    GameUtil.setFontIndex(0);
                    GameUtil.drawAlignedText(this.canvas, "\u6d88\u9664", -8126466, -1, 0, 0, 166, 198, 0, 40);
                    return;
                }
                // No rank was reached, so the state switches to the list and deliberately falls
                // through into case 0.
                this.state = 0;
            case 0:
                // Resets the slot's value to 0.
                if (this.saveScores) {
                    GameCanvas.setValue(slot, 0);
                }
                this.buffer = Image.createImage(176, 208);
                this.canvas = this.buffer.getGraphics();
                this.canvas.setColor(-16777216);
                this.canvas.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                this.canvas.setColor(-15649980);
                this.canvas.fillRect(8, 12, 160, 188);
                this.frameSprite.drawImage(this.canvas, 0, 4, 2);
                this.frameSprite.drawImage(this.canvas, 1, 4, 196);
                this.canvas.setColor(-16777216);
                this.canvas.drawLine(9, 64, 167, 64);
                this.canvas.drawLine(9, 180, 167, 180);
                this.canvas.drawLine(9, 182, 167, 182);
                this.canvas.setColor(-6899236);
                this.canvas.drawLine(9, 63, 167, 63);
                this.canvas.drawLine(9, 181, 167, 181);
                this.frameSprite.drawImage(this.canvas, 2, 8, 61);
                this.frameSprite.drawImage(this.canvas, 3, 140, 180);
                this.headerSprite.drawAligned(this.canvas, 0, 0, 21, 176, 31, 0, 3);
                // Draws one 23-pixel row per entry from y 65, with the name left-aligned and the
                // score right-aligned in the same box.
                for (int row = 0; row < entryCount; row++) {
                    this.canvas.setColor(rowColors[row]);
                    this.canvas.fillRect(9, 65 + (23 * row), 158, 23);
                    GameUtil.drawAlignedSpriteText(this.canvas, this.letterFont, 'A', 1, GameCanvas.getString(nameBase + row), 14, 65 + (23 * row), 148, 22, 36);
                    String text = this.useTime ? GameUtil.formatTime(GameCanvas.getValue(baseIndex + row)) : String.valueOf(GameCanvas.getValue(baseIndex + row));
                    GameUtil.drawAlignedSpriteText(this.canvas, this.digitFont, '0', 1, text, 14, 65 + (23 * row), 148, 22, 40);
                }
                // Draws the arrow in the bottom-right corner.
                this.arrowSprite.drawAligned(this.canvas, 0, 0, 0, 166, 198, 0, 40);
                return;
            default:
                return;
        }
    }

    public final void update() {
        switch (this.state) {
            case 0:
                // Any key in this mask leaves for the stage screen.
                if (GameCanvas.isJustPressed(2359296)) {
                    GameCanvas.switchScreen(stageId);
                    return;
                }
                return;
            case 1:
                if (GameCanvas.isJustPressed(32800)) {
                    // Cursor moves wrap around: column 0 to 6, row 0 to 3.
                    this.cursorX--;
                    if (this.cursorX < 0) {
                        this.cursorX = 6;
                        return;
                    }
                    return;
                } else if (GameCanvas.isJustPressed(65664)) {
                    this.cursorX++;
                    if (this.cursorX >= 7) {
                        this.cursorX = 0;
                        return;
                    }
                    return;
                } else if (GameCanvas.isJustPressed(8200)) {
                    this.cursorY--;
                    if (this.cursorY < 0) {
                        this.cursorY = 3;
                        return;
                    }
                    return;
                } else if (GameCanvas.isJustPressed(16896)) {
                    this.cursorY++;
                    if (this.cursorY >= 4) {
                        this.cursorY = 0;
                        return;
                    }
                    return;
                } else if (GameCanvas.isJustPressed(524352)) {
                    // Same cell index as the grid: cursor (4,2) gives 18, which appends 'S'. Blank
                    // cells 26 and 27 are ignored, and names stop at 6 letters.
                    int c = this.cursorX + (this.cursorY * 7);
                    if (this.nameBuffer.length() < 6 && c < 26) {
                        this.nameBuffer.append((char) (c + 'A'));
                        return;
                    }
                    return;
                } else if (GameCanvas.isJustPressed(6553600)) {
                    // Removes the last letter, or fills in the default name when the buffer is
                    // empty.
                    if (this.nameBuffer.length() == 0) {
                        this.nameBuffer.append("SOTODO");
                        return;
                    } else {
                        this.nameBuffer.setLength(this.nameBuffer.length() - 1);
                        return;
                    }
                } else if (GameCanvas.isJustPressed(131072)) {
                    // An empty name is replaced by the default and needs a second press. Otherwise
                    // the name is stored at the rank position and the state saved before leaving.
                    if (this.nameBuffer.length() == 0) {
                        this.nameBuffer.append("SOTODO");
                        return;
                    }
                    GameCanvas.setString(nameBase + selected, this.nameBuffer.toString());
                    GameCanvas.saveState();
                    if (this.returnToStage) {
                        GameCanvas.switchScreen(stageId);
                        return;
                    } else {
                        GameCanvas.queueSwitch(0);
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    public final void paint2() {
        switch (this.state) {
            case 0:
                if (selected >= 0 && selected < entryCount) {
                    // i runs as a triangle wave 0,1,2,3,3,2,1,0 over 8 frames. The fill moves from
                    // RGB (33,63,112) at i=0 to (0,147,184) at i=3.
                    int i = (GameCanvas.getFrameCount() / 4) % 2 == 0 ? GameCanvas.getFrameCount() % 4 : 3 - (GameCanvas.getFrameCount() % 4);
                    this.canvas.setColor(33 + (((-33) * i) / 3), 63 + ((84 * i) / 3), 112 + ((72 * i) / 3));
                    // Repaints the row and its text into the buffer itself, so the buffer keeps
                    // the latest shade.
                    this.canvas.fillRect(9, 65 + (23 * selected), 158, 23);
                    GameUtil.drawAlignedSpriteText(this.canvas, this.letterFont, 'A', 1, GameCanvas.getString(nameBase + selected), 14, 65 + (23 * selected), 148, 22, 36);
                    String text = this.useTime ? GameUtil.formatTime(GameCanvas.getValue(baseIndex + selected)) : String.valueOf(GameCanvas.getValue(baseIndex + selected));
                    GameUtil.drawAlignedSpriteText(this.canvas, this.digitFont, '0', 1, text, 14, 65 + (23 * selected), 148, 22, 40);
                }
                GameCanvas.graphics.drawImage(this.buffer, GameCanvas.originX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                GameCanvas.graphics.drawImage(this.buffer, GameCanvas.originX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                // The name and the animated cursor go straight onto the screen graphics, so they
                // change each frame without rebuilding the buffer.
                GameUtil.drawAlignedSpriteText(GameCanvas.graphics, this.letterFont, 'A', 1, this.nameBuffer.toString(), GameCanvas.originX, GameCanvas.originY + 168, 176, 28, 3);
                this.cursorSprite.drawAligned(GameCanvas.graphics, GameCanvas.getFrameCount() % this.cursorSprite.getCount(), GameCanvas.originX + 21 + (this.cursorX * 19), GameCanvas.originY + 80 + (this.cursorY * 19), 19, 19, 0, 3);
                return;
            default:
                return;
        }
    }
}
