/*
 * Runs the title and main menu screen plus three text panels, chosen by a static state that
 * setState stores and buildScreen reads, so setState must come before buildScreen. In the menu
 * state, each page is a list of action ids that index menuLabels, and pageOpeners links an action
 * id to the page it opens. update animates the list closing and opening through scrollState. Once
 * the list has closed, update either switches page or runs the chosen action through
 * runMenuAction, which writes settings via GameCanvas and switches screens. paint2 draws from the
 * same scroll fields, revealing rows upward from menuBottomY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen
{
    /**
     * currentState, menuPage and cursor are static, so the state, page and cursor survive a
     * rebuild or a new instance.
     */
    private static int  currentState;
    /**
     * Off-screen 176x208 image that buildScreen draws the background into once and paint2 copies
     * each frame.
     */
    private Image       buffer;
    private Graphics    bufferGraphics;
    private TextPanel   dialog;
    private int         menuX = GameCanvas.originX + 40;
    /**
     * Rows are stacked upward from this line, and the list's top edge listY sits scrollOffset
     * above it.
     */
    private int         menuBottomY = GameCanvas.originY + 180;
    private int         itemWidth;
    /**
     * Replaced by the font height when the menu state is built.
     */
    private int         itemHeight = 32;
    /**
     * pageOpeners[p] holds the action id of the entry that opens page p. Page 0 holds -1, which
     * matches no entry, so there is no way back from page 0.
     */
    private int[]       pageOpeners;
    /**
     * Indexed by page, with each row listing action ids in display order. buildMenuLayout refills
     * it whenever a setting that changes a label is written.
     */
    private int[][]     menuItems;
    private static final String[] menuLabels;
    /**
     * Page shown by the menu; page 0 is the title page.
     */
    private static int  menuPage;
    private static int  cursor;
    private Image       arrowImage;
    /**
     * 0 = idle, 1 = closing (scrollOffset shrinks to 0), 2 = opening (scrollOffset grows to the
     * page's full height).
     */
    private int         scrollState;
    /**
     * Page to open after the close finishes; −1 means no page, so the chosen action runs instead.
     */
    private int         targetPage;
    private int         targetCursor;
    private int         listY;
    /**
     * Height of the list currently revealed, in pixels: 0 when closed, and row count × itemHeight
     * when fully open.
     */
    private int         scrollOffset;
    private ImageList   menuList;
    private int         scrollSpeed;
    /**
     * Set when a close ends with no target page, so the action runs on the next update while the
     * list stays closed.
     */
    private boolean     pendingAction;
    
    private void buildMenuLayout() {
        // Page 0 holds only entry 17, which pageOpeners maps to page 4, the main list.
        this.menuItems[0] = new int[] { 17 };
        this.menuItems[4] = new int[] { 0, 1, 9, 6, 7, 8, 16 };
        // "Continue game" is offered only while setting 4 holds a positive value
        if (GameCanvas.getValue(4) > 0) {
            this.menuItems[1] = new int[] { 3, 2, 5 };
        }
        else {
            this.menuItems[1] = new int[] { 2, 5 };
        }
        // Page 2 never offers the continue entry, so only page 1 depends on setting 4.
        this.menuItems[2] = new int[] { 2, 5 };
        // The single entry on page 3 is one of ids 10 to 13, picked by setting 0. Each of those
        // actions advances the setting, so selecting the entry cycles 10 → 11 → 12 → 13 → 10.
        this.menuItems[3] = new int[] { 10 + GameCanvas.getValue(0) };
    }
    
    /**
     * Ids that open pages (0, 1, 9) do nothing here, and id 17 has no case, because update handles
     * their selection by switching page.
     */
    private void runMenuAction(final int action) {
        switch (action) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                // The same new-game id behaves differently per page. On page 1 it sets setting 2
                // to 0 and clears settings 5, 4 and 18 to 21; on page 2 it sets setting 2 to 1 and
                // clears 22. The state is saved before the screen switch.
                switch (MenuScreen.menuPage) {
                    case 1: {
                        GameCanvas.setValue(2, 0);
                        GameCanvas.setValue(5, 0);
                        GameCanvas.setValue(4, 0);
                        GameCanvas.setValue(18, 0);
                        GameCanvas.setValue(19, 0);
                        GameCanvas.setValue(20, 0);
                        GameCanvas.setValue(21, 0);
                        break;
                    }
                    case 2: {
                        GameCanvas.setValue(2, 1);
                        GameCanvas.setValue(22, 0);
                        break;
                    }
                }
                GameCanvas.saveState();
                GameCanvas.switchScreen(6);
                return;
            }
            case 3: {
                GameCanvas.setValue(2, 0);
                GameCanvas.switchScreen(6);
                return;
            }
            case 4: {
                GameCanvas.setValue(2, 4);
                GameCanvas.switchScreen(10);
                return;
            }
            case 5: {
                // Setting 2 records the page as 0 or 1 before the ranking lookup and the switch to
                // screen 4.
                switch (MenuScreen.menuPage) {
                    case 1: {
                        GameCanvas.setValue(2, 0);
                        NameEntryScreen.findRankIndex(false, 2, 5, 8, 0, -1, false, false);
                        break;
                    }
                    case 2: {
                        GameCanvas.setValue(2, 1);
                        NameEntryScreen.findRankIndex(false, 2, 5, 13, 5, -1, false, true);
                        break;
                    }
                }
                GameCanvas.switchScreen(4);
                return;
            }
            case 6: {
                GameCanvas.queueSwitch(1);
                return;
            }
            case 7: {
                GameCanvas.queueSwitch(2);
                return;
            }
            case 8: {
                GameCanvas.queueSwitch(3);
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                GameCanvas.setValue(0, 1);
                GameCanvas.saveState();
                // The layout is rebuilt right after saving so the page 3 entry shows the label for
                // the new value.
                this.buildMenuLayout();
                return;
            }
            case 11: {
                GameCanvas.setValue(0, 2);
                GameCanvas.saveState();
                this.buildMenuLayout();
                return;
            }
            case 12: {
                GameCanvas.setValue(0, 3);
                GameCanvas.saveState();
                this.buildMenuLayout();
                return;
            }
            case 13: {
                GameCanvas.setValue(0, 0);
                GameCanvas.saveState();
                this.buildMenuLayout();
                return;
            }
            case 14: {
                GameCanvas.setValue(1, 1);
                GameCanvas.saveState();
                this.buildMenuLayout();
                return;
            }
            case 15: {
                GameCanvas.setValue(1, 0);
                GameCanvas.saveState();
                this.buildMenuLayout();
                return;
            }
            case 16: {
                GameCanvas.switchScreen(0);
                break;
            }
        }
    }
    
    public MenuScreen() {
        this.itemWidth = 96;
        (this.pageOpeners = new int[5])[0] = -1;
        // pageOpeners[1] keeps the array default 0, so entry 0 opens page 1; entry 1 opens page 2,
        // entry 9 opens page 3 and entry 17 opens page 4.
        this.pageOpeners[2] = 1;
        this.pageOpeners[3] = 9;
        this.pageOpeners[4] = 17;
        this.menuItems = null;
        // Loaded before buildScreen, because two of the text panels size themselves from its
        // height.
        this.arrowImage = GameUtil.loadImage("/arrow.png");
        this.buildScreen();
    }
    
    public final void setState(final int state) {
        MenuScreen.currentState = state;
    }
    
    public final void buildScreen() {
        // Everything from the previous state is dropped first, so only the current state's
        // resources stay referenced.
        this.buffer = null;
        this.bufferGraphics = null;
        this.menuList = null;
        this.menuItems = null;
        this.dialog = null;
        switch (MenuScreen.currentState) {
            case 0: {
                GameUtil.setFontIndex(1);
                this.buffer = Image.createImage(176, 208);
                this.bufferGraphics = this.buffer.getGraphics();
                // One row per page opener, so page indices and pageOpeners share the same range.
                this.menuItems = new int[this.pageOpeners.length][];
                this.buildMenuLayout();
                GameUtil.loadPak("/menu.pak");
                (this.menuList = new ImageList()).addImage(GameUtil.loadResourceImage(1));
                this.menuList.addImage(GameUtil.loadResourceImage(2));
                final Image background = GameUtil.loadResourceImage(0);
                // All three images are read from the pak loaded above, so they are fetched before
                // clearResources.
                GameUtil.clearResources();
                // The offsets centre the background in the 176x208 buffer.
                this.bufferGraphics.drawImage(background, this.buffer.getWidth() - background.getWidth() >> 1, this.buffer.getHeight() - background.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // Starting in the opening state makes the list unfold from closed each time the
                // menu is built.
                this.scrollState = 2;
                this.itemHeight = GameUtil.fontHeight;
                // Moves three quarters of a row per frame. With a 16-pixel font that is 12, so a
                // 7-row page opens in 10 frames (120, clamped to 112).
                this.scrollSpeed = (this.itemHeight >> 2) * 3;
                this.scrollOffset = 0;
                this.listY = this.menuBottomY - this.scrollOffset;
                this.pendingAction = false;
                break;
            }
            case 1: {
                GameUtil.setFontIndex(0);
                (this.dialog = new TextPanel(0, 176, 208 - this.arrowImage.getHeight(), -1, -16777216, -0xdfdfe0, 0)).setText("帮助信息|每关开始前可以根据自己的喜好配置武器的等级。进入游戏后，控制战车左右移动避开敌人的攻击同时攻击，向左移动时炮管会同时逆时针转动，向右移动时炮管会同时顺时针转动。也可以在原地不动控制炮管转动。||操作指南：|左键/4键：向左移动|右键/6键：向右移动|上键/2键：逆时针移动炮管|方向键/8键：顺时针移动炮管|确定键/5键：保险|左软键：暂停/继续|返回键：返回主菜单");
                break;
            }
            case 2: {
                GameUtil.setFontIndex(1);
                (this.dialog = new TextPanel(0, 176, 208 - this.arrowImage.getHeight(), -1, -16777216, -0xdfdfe0, 0)).setText("关于信息||示例工作室荣誉出品||示例游戏公司|客服:010-00000000|13000000000|support@publisher.example");
                // anchor 3 is set on this panel and on the credits panel, while the help panel
                // keeps the constructor's value.
                this.dialog.anchor = 3;
                break;
            }
            case 3: {
                GameUtil.setFontIndex(1);
                // This panel takes the full 208 height, so the arrow paint2 draws in the corner
                // lies over it.
                this.dialog = new TextPanel(0, 176, 208, -1, -16777216, -0xdfdfe0, 0);
                this.dialog.setText("开发群||制作人|张三||策划|王五||程序|王五||美术|赵六|孙七");
                this.dialog.anchor = 3;
                break;
            }
        }
    }
    
    public final void update() {
        // No input or animation is handled while a screen transition runs.
        if (GameCanvas.isTransitioning()) {
            return;
        }
        switch (MenuScreen.currentState) {
            case 0: {
                if (this.scrollState != 0) {
                    if (this.scrollState == 1) {
                        // When the offset reaches 0, either the target page opens with its cursor
                        // and starts expanding, or the list stays closed and the action is flagged
                        // for the next frame.
                        this.scrollOffset -= this.scrollSpeed;
                        if (this.scrollOffset <= 0) {
                            this.scrollOffset = 0;
                            if (this.targetPage != -1) {
                                MenuScreen.menuPage = this.targetPage;
                                cursor = this.targetCursor;
                                this.scrollState = 2;
                            }
                            else {
                                this.scrollState = 0;
                                this.pendingAction = true;
                            }
                        }
                    }
                    else if (this.scrollState == 2) {
                        this.scrollOffset += this.scrollSpeed;
                        // Opening stops at the page's full height, and the offset is clamped so
                        // the last step cannot overshoot.
                        if (this.scrollOffset >= this.menuItems[MenuScreen.menuPage].length * this.itemHeight) {
                            this.scrollState = 0;
                            this.scrollOffset = this.menuItems[MenuScreen.menuPage].length * this.itemHeight;
                        }
                    }
                    // listY is recomputed on each animated frame so paint2 draws the current
                    // height.
                    this.listY = this.menuBottomY - this.scrollOffset;
                    break;
                }
                if (this.pendingAction) {
                    this.pendingAction = false;
                    // cursor still points to the entry chosen before closing, since only a page
                    // change moves it.
                    this.runMenuAction(this.menuItems[MenuScreen.menuPage][cursor]);
                    break;
                }
                if (GameCanvas.isJustPressed(2359296)) {
                    // Go back: find the page containing the entry that opened the current one
                    for (int i = 0; i < this.menuItems.length; ++i) {
                        if (this.menuItems[i] != null) {
                            for (int j = 0; j < this.menuItems[i].length; ++j) {
                                // Rows are searched in page order and the first hit wins, and the
                                // cursor returns to the row of the entry that opened the current
                                // page. For example, backing out of page 1 lands on entry 0, which
                                // is row 0 of page 4.
                                if (this.menuItems[i][j] == this.pageOpeners[MenuScreen.menuPage]) {
                                    this.targetPage = i;
                                    this.targetCursor = j;
                                    this.scrollState = 1;
                                    // The close starts from the full height of the page being
                                    // left.
                                    this.scrollOffset = this.menuItems[MenuScreen.menuPage].length * this.itemHeight;
                                    return;
                                }
                            }
                        }
                    }
                    break;
                }
                if ((MenuScreen.menuPage == 0 && GameCanvas.isJustPressed(-1)) || GameCanvas.isJustPressed(655424)) {
                    this.targetPage = -1;
                    // This looks for the page opened by the chosen entry, and the new page starts
                    // on its first row. Null pages are skipped. If nothing matches, targetPage stays
                    // -1, so the action runs after the collapse.
                    for (int k = 0; k < this.pageOpeners.length; ++k) {
                        if (this.menuItems[MenuScreen.menuPage][cursor] == this.pageOpeners[k] && this.menuItems[k] != null) {
                            this.targetPage = k;
                            this.targetCursor = 0;
                            break;
                        }
                    }
                    // Page 3's entry runs at once without the close animation, so the list stays
                    // open and shows the relabelled entry.
                    if (MenuScreen.menuPage == 3) {
                        this.runMenuAction(this.menuItems[MenuScreen.menuPage][cursor]);
                        return;
                    }
                    this.scrollState = 1;
                    this.scrollOffset = this.menuItems[MenuScreen.menuPage].length * this.itemHeight;
                    return;
                }
                else if (GameCanvas.isJustPressed(8200)) {
                    --cursor;
                    if (cursor < 0) {
                        // The cursor wraps: moving up from row 0 goes to the last row, and moving
                        // down past the last row goes to row 0.
                        cursor = this.menuItems[MenuScreen.menuPage].length - 1;
                        return;
                    }
                }
                else if (GameCanvas.isJustPressed(16896)) {
                    ++cursor;
                    if (cursor >= this.menuItems[MenuScreen.menuPage].length) {
                        cursor = 0;
                        return;
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 3: {
                // The panel gets the keys first, and the back key then queues switch 0.
                this.dialog.handleInput();
                if (GameCanvas.isJustPressed(2359296)) {
                    GameCanvas.queueSwitch(0);
                    break;
                }
                break;
            }
        }
    }
    
    public final void paint2() {
        switch (MenuScreen.currentState) {
            case 0: {
                // The background copy covers the whole 176x208 area, and the list is drawn over
                // it.
                GameCanvas.graphics.drawImage(this.buffer, GameCanvas.originX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                // Image 0 is placed so its bottom touches listY and rides up with the list, while
                // image 1 stays at menuBottomY.
                this.menuList.drawImage(GameCanvas.graphics, 0, GameCanvas.originX + 48, this.listY - this.menuList.getHeight2(0));
                this.menuList.drawImage(GameCanvas.graphics, 1, GameCanvas.originX + 48, this.menuBottomY);
                // Fills the revealed part of the list, which the two vertical lines below then
                // edge.
                GameUtil.fillRectColor(GameCanvas.graphics, GameCanvas.originX + 50, this.listY, 76, this.scrollOffset, -16777216);
                GameCanvas.graphics.setColor(-1);
                GameCanvas.graphics.drawLine(GameCanvas.originX + 50, this.listY + 1, GameCanvas.originX + 50, this.menuBottomY - 2);
                GameCanvas.graphics.drawLine(GameCanvas.originX + 125, this.listY + 1, GameCanvas.originX + 125, this.menuBottomY - 2);
                // Clipping to the revealed height hides rows that the animation has not uncovered
                // yet.
                GameCanvas.graphics.setClip(this.menuX, this.listY, this.itemWidth, this.scrollOffset);
                for (int i = 0; i < this.menuItems[MenuScreen.menuPage].length; ++i) {
                    if (MenuScreen.menuPage != 0 && MenuScreen.cursor == i) {
                        // Row i's top is menuBottomY − (n − i) × itemHeight, so with 7 rows of 16
                        // pixels, row 0 starts 112 above the bottom. Page 0 gets no highlight.
                        GameUtil.fillRectColor(GameCanvas.graphics, GameCanvas.originX + 53, this.menuBottomY + (i - this.menuItems[MenuScreen.menuPage].length) * this.itemHeight, 70, this.itemHeight, -16762998);
                    }
                    // The title page's "press any key" label blinks
                    if (this.scrollState != 0 || MenuScreen.menuPage != 0 || GameCanvas.getFrameCount() % 20 < 15) {
                        // The label is looked up by action id, so every id placed in menuItems
                        // must stay below the 18 labels.
                        GameUtil.drawAlignedText(GameCanvas.graphics, MenuScreen.menuLabels[this.menuItems[MenuScreen.menuPage][i]], -1, -16777216, this.menuX, this.menuBottomY + (i - this.menuItems[MenuScreen.menuPage].length) * this.itemHeight, this.itemWidth, this.itemHeight, 0, 3);
                    }
                }
                // Restores the full viewport clip after the list clip.
                GameCanvas.clipToViewport();
                break;
            }
            case 1:
            case 2:
            case 3: {
                GameCanvas.clearViewport(-0xdfdfe0);
                this.dialog.paint(GameCanvas.graphics, GameCanvas.originX, GameCanvas.originY);
                // The arrow sits in the bottom-right corner of the 176x208 area.
                GameCanvas.graphics.drawImage(this.arrowImage, GameCanvas.originX + 176 - this.arrowImage.getWidth(), GameCanvas.originY + 208 - this.arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }
    
    static {
        // Indexed by action id 0 to 17, and read only through the ids in menuItems, so ids and
        // positions must stay in step.
        menuLabels = new String[] { "一般模式", "生存模式", "新的游戏", "继续游戏", "选择关卡", "排行榜", "帮助", "关于", "开发群", "选项", "声音 关", "声音 小", "声音 中", "声音 大", "振动 开", "振动 关", "退出", "按任意键" };
    }
}
