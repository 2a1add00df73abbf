/*
 * Runs the game's single canvas: it keeps a set of persistent ints and strings saved as one record
 * through GameUtil, collects key and pointer events into bit masks, and drives a fixed-rate loop
 * that updates and repaints the current Screen. Key events set bits in pending masks on the event
 * thread, and once per frame gameLoop moves them into the previous-frame masks that isJustPressed
 * and isHeld read. Screen changes are queued by switchScreen or queueSwitch. They run an exit
 * effect, then updateTransition builds or reconfigures the screen and starts an entry effect that
 * paint animates. A separate thread started by startLoading repaints a progress bar until it
 * reaches 100.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so screens call it without a reference; instance keeps the one
 * canvas so startLoading can run it as a thread.
 */
public final class GameCanvas extends Canvas implements Screen, Runnable {

    /**
     * Must run before the game loop thread starts. It loads or creates the save, raises value slot
     * 3 by one and saves at once, then queues screen 1. Because no screen exists yet, no exit
     * effect runs, and the loop's first updateTransition builds that screen.
     */
    public GameCanvas() {
        instance = this;
       
        setFullScreenMode(true);
        // Sizes only grow, here and in sizeChanged, so a later smaller report never shrinks the
        // drawing area.
        width = Math.max(width, getWidth());
        height = Math.max(height, getHeight());
        // Centres the 176 by 208 play area. Subtraction binds before the shift, so a 240 by 320
        // screen gives an origin of (32, 56).
        originX = Math.max(width, getWidth()) - 176 >> 1;
        originY = Math.max(height, getHeight()) - 208 >> 1;
        loadOrInit();
        setValue(3, getValue(3) + 1);
        
        saveState();
        switchScreen(1);
        Display.getDisplay(GameUtil.midlet).setCurrent(this);
    }

    public final void sizeChanged(int x, int y){
        width = Math.max(width, x);
        height = Math.max(height, y);
        originX = width - 176 >> 1;
        originY = height - 208 >> 1;
    }

    /**
     * Sets the same GameUtil.busy flag that GameMIDlet.pauseApp sets.
     */
    public final void hideNotify() {
        GameUtil.busy = true;
    }

    /**
     * Bits stay set in pressedKeys until the next frame copies and clears them, so a press and
     * release that both happen between frames is still seen once.
     */
    public final void keyPressed(int keyCode){
        int mask = keyCodeToMask(keyCode);
        
        pressedKeys |= mask;
        keyState |= mask;
    }

    /**
     * The held bit clears at once, while releasedKeys only records the release until the next
     * frame clears it.
     */
    public final void keyReleased(int keyCode){
        int mask = keyCodeToMask(keyCode);
        
        releasedKeys |= mask;
        keyState &= ~mask;
    }

    /**
     * Any touch counts as one extra key, bit 0x1000000, wherever it lands; coordinates and drags
     * are ignored.
     */
    public final void pointerPressed(int x, int y) {
        pressedKeys |= 0x1000000;
        keyState |= 0x1000000;
    }

    public final void pointerReleased(int x, int y) {
        releasedKeys |= 0x1000000;
        // Clears only the touch bit, because the mask is the complement of 0x1000000.
        keyState &= 0xfeffffff;
    }

    public final void pointerDragged(int x, int y) {}

    /**
     * Zeroes every slot and blanks every string, then writes the starting values. Slots not set
     * here stay 0, and all ten strings get the same default name.
     */
    private static void initDefaults() {
        for(int i = 0; i < values.length; i++)
            values[i] = 0;

        for(int i = 0; i < strings.length; i++)
            strings[i] = "";
        setValue(0, 2);
        setValue(1, 1);
        setValue(6, 2);
        setValue(7, 0);
        setValue(5, 0);
        setValue(22, 0);
        setValue(8, 10000);
        setValue(9, 5000);
        setValue(10, 2000);
        setValue(11, 1000);
        setValue(12, 500);
        setValue(13, 600);
        setValue(14, 480);
        setValue(15, 360);
        setValue(16, 240);
        setValue(17, 120);
        String names[] = {
            "SOTODO", "SOTODO", "SOTODO", "SOTODO", "SOTODO", "SOTODO", "SOTODO", "SOTODO", "SOTODO", "SOTODO"
        };
        for(int i = 0; i < names.length; i++)
            setString(i, names[i]);

    }

    /**
     * Returns false when there is no save data or reading stops early, so the caller resets to
     * the defaults.
     */
    private static boolean loadState() {
        byte data[];
        if((data = GameUtil.loadSaveData()) == null)
            return false;
        try {
            // Reads the exact layout saveState writes: all the ints, then all the strings, in
            // index order. A short or damaged record throws, and the partly filled arrays are then
            // replaced by the defaults.
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < values.length; i++)
                values[i] = is.readInt();

            for(int i = 0; i < strings.length; i++)
                strings[i] = is.readUTF();

            is.close();
        }
        catch(IOException io) {
            return false;
        }
        
        return true;
    }

    /**
     * Turns the arrays into bytes and hands them to GameUtil.saveSaveData. An IOException is
     * swallowed and whatever bytes were written are still saved. It needs the arrays, so it cannot
     * run after saveAndRelease.
     */
    public static void saveState() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);
        try {
            for(int i = 0; i < values.length; i++)
                ds.writeInt(values[i]);

            for(int i = 0; i < strings.length; i++)
                ds.writeUTF(strings[i]);

            ds.close();
        }
        catch(IOException ex) {}
        GameUtil.saveSaveData(os.toByteArray());
    }

    /**
     * Only a failed load writes the defaults back, so the next start finds a readable record.
     */
    private static void loadOrInit() {
        if(!loadState()) {
            initDefaults();
            saveState();
        }
    }

    /**
     * Reached when a screen id has no screen. Afterwards every access to values or strings throws.
     */
    private static void saveAndRelease() {
        saveState();
        values = null;
        strings = null;
    }

    /**
     * Ids index the arrays directly: 0 to 22 for values and 0 to 9 for strings; any other id
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getValue(int id) {
        return values[id];
    }

    public static void setValue(int id, int value) {
        values[id] = value;
    }

    public static String getString(int id) {
        return strings[id];
    }

    public static void setString(int id, String value) {
        strings[id] = value;
    }

    /**
     * Negative codes are device-specific keys; unknown codes map to 0. Bit 2 is
     * never produced.
     */
    private static final int keyCodeToMask(int keyCode) {
        switch(keyCode) {
        default:
            return 0;

        case KEY_NUM0:
            return 1;

        case KEY_NUM1:
            return 4;

        case KEY_NUM2:
            return 8;

        case KEY_NUM3:
            return 16;

        case KEY_NUM4:
            return 32;

        case KEY_NUM5:
            return 64;

        case KEY_NUM6:
            return 128;

        case KEY_NUM7:
            return 256;

        case KEY_NUM8:
            return 512;

        case KEY_NUM9:
            return 1024;

        case KEY_POUND:
            return 2048;

        case KEY_STAR:
            return 4096;

        // Each negative code gets its own bit. They run from 8192 up to 65536, -6 and -7 take bits
        // 17 and 18, -5 takes bit 19, and -10, -11, -8 and -50 take bits 20 to 23, all below the
        // touch bit.
        case -1:
            return 8192;

        case -2:
            return 16384;

        case -3:
            return 32768;

        case -4:
            return 65536;

        case -5:
            return 524288;

        case -6:
            return 131072;

        case -7:
            return 262144;

        case -10:
            return 1048576;

        case -11:
            return 2097152;

        case -8:
            return 4194304;

        case -50:
            return 8388608;
        }
    }

    /**
     * Called once per frame before update. Presses collected since the last frame become what
     * isJustPressed reports for this whole frame, and then they are cleared. keyState is copied
     * but kept, so a held key stays held.
     */
    private static final void advanceKeyState() {
        prevPressedKeys = pressedKeys;
        prevKeyState = keyState;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Runs on every frame of a transition, so input during a transition is dropped and no press
     * carries into the next screen.
     */
    private static final void resetKeyState() {
        pressedKeys = 0;
        keyState = 0;
        releasedKeys = 0;
        prevPressedKeys = 0;
        prevKeyState = 0;
    }

    /**
     * True only in the frame after the press arrived.
     */
    public static final boolean isJustPressed(int keyMask) {
        return (prevPressedKeys & keyMask) != 0;
    }

    public static final boolean isHeld(int keyMask) {
        return (prevKeyState & keyMask) != 0;
    }

    /**
     * Limits drawing to the centred 176 by 208 play area.
     */
    public static final void clipToViewport() {
        graphics.setClip(originX, originY, 176, 208);
    }

    private static void fillViewport(int color) {
        graphics.setColor(color);
        graphics.fillRect(originX, originY, 176, 208);
    }

    public static final void clearViewport(int color) {
        clipToViewport();
        fillViewport(color);
    }

    /**
     * Counts every loop pass, transition frames included.
     */
    public static final int getFrameCount() {
        return frameCount;
    }

    /**
     * Runs on GameMIDlet's thread until GameUtil.paused is set or any exception escapes, after
     * which GameMIDlet destroys the app. Each pass applies queued screen changes, latches or
     * clears input, updates the screen unless it is leaving, then paints synchronously.
     */
    public final void gameLoop() {
        long lastTime = System.currentTimeMillis();
        try {
            do {
                if(GameUtil.paused)
                    return;
                updateTransition();
                if(!transitioning)
                    advanceKeyState();
                else
                    resetKeyState();
                
                // Screen logic freezes during an exit effect but keeps running while the new
                // screen enters.
                if((!transitioning || transitionDirection != 1) && currentScreen != null)
                    currentScreen.update();
                // redrawEnabled is false during an exit, but a running transition still forces a
                // repaint so the effect animates.
                if(redrawEnabled || transitioning) {
                    repaint();
                    serviceRepaints();
                }
                frameCount++;
                long elapsed = System.currentTimeMillis() - lastTime;
                // Keeps a fixed frame period. With speed 66 and 20 ms spent, it sleeps 46 ms; an
                // overlong frame still sleeps 1 ms.
                long sleepMs = elapsed < GameUtil.speed ? GameUtil.speed - elapsed : 1L;
                Thread.sleep(sleepMs);
                lastTime = System.currentTimeMillis();
            } while(true);
        }
        catch(Exception ex) {}
    }

    /**
     * These Screen methods have no body here; the canvas draws in paint instead.
     */
    public final void setState(int screenId) {}

    public final void update() {}

    public final void buildScreen() {}

    public final void paint2() {}

    public static final boolean isTransitioning() {
        return transitioning;
    }

    /**
     * -2 picks a random effect at each transition, -1 keeps the previous step count and draws no
     * effect, and 0 to 6 fix one effect.
     */
    public static final void setTransitionType(int type) {
        autoTransition = type == -2;
        transitionType = type;
    }

    /**
     * Progress grows by this amount on each paint; the floor of 1 means every transition ends.
     */
    public static final void setTransitionSpeed(int speed) {
        transitionSpeed = Math.max(1, speed);
    }

    /**
     * Acts only when no transition runs, that is after the exit effect has finished. A queued
     * start drops the old screen and builds a new one by id, while an unknown id saves, releases
     * the data and pauses, which ends gameLoop. A queued switch keeps the screen and passes it the
     * new state. Both start the entry effect.
     */
    private static final void updateTransition() {
        if(!transitioning) {
            if(pendingStart) {
                pendingStart = false;
                currentScreen = null;
                // Each new screen starts at the default period frameTime, whatever GameUtil.speed
                // the last screen used.
                GameUtil.speed = frameTime;
                redrawEnabled = true;                
                switch(pendingScreenId) {
                case 1:
                    currentScreen = new SplashScreen2();
                    break;

                case 2:
                    currentScreen = new MenuScreen();
                    break;

                case 4:
                    currentScreen = new NameEntryScreen();
                    break;

                case 6:
                    currentScreen = new BattleScreen();
                    break;

                default:
                    saveAndRelease();
                    GameUtil.paused = true;
                    break;
                }
                beginTransition(0);
            } else if(pendingSwitch) {
                pendingSwitch = false;
                GameUtil.speed = frameTime;
                redrawEnabled = true;
                currentScreen.setState(pendingSwitchArg);
                currentScreen.buildScreen();
                beginTransition(0);
            }
        }
    }

    /**
     * With no screen yet there is nothing to leave, so the new screen is built on the next frame
     * without an exit effect.
     */
    public static final void switchScreen(int screenId) {
        pendingStart = true;
        pendingScreenId = screenId;
        if(currentScreen != null)
            beginTransition(1);
    }

    /**
     * Unlike switchScreen, this always runs an exit effect and later calls setState on the current
     * screen, so a screen must exist when it is called.
     */
    public static final void queueSwitch(int state) {
        pendingSwitch = true;
        pendingSwitchArg = state;
        beginTransition(1);//动画退出
    }

    /**
     * Direction 1 is the exit and 0 the entry. The step count comes from stepLengths: type 5 runs
     * 16 steps, which at speed 1 takes 16 paints plus a final one.
     */
    private static final void beginTransition(int direction) {
        transitionDirection = direction;
        transitioning = true;
        transitionProgress = 0;
        if(autoTransition)
            transitionType = GameUtil.nextPositiveInt() % 7;
        if(transitionType != -1)
            transitionSteps = stepLengths[transitionType];
            
        // Stops the screen painting during the exit; updateTransition turns it back on for the
        // entry.
        if(transitionDirection == 1)
            redrawEnabled = false;
    }

    /**
     * Shows the loading bar from a top-priority thread running run below. The caller then raises
     * the target with setLoadProgress and must reach 100 to end loading.
     */
    public static void startLoading() {
        loadTarget = 0;
        loadProgress = 0;
        loading = true;
        Thread loadThread;
        (loadThread = new Thread(instance)).setPriority(Thread.MAX_PRIORITY);
        loadThread.start();
    }

    public static void setLoadProgress(int progress) {
        loadTarget = progress;
    }

    /**
     * The bar fill is scaled to 154 pixels inside a 156 pixel frame, so at 50 percent it is 77
     * pixels wide.
     */
    private static void drawLoading() {
        clearViewport(0xff000000);
        GameUtil.drawAlignedText(graphics, "载入中...", 0xff00ff00, 0, originX, originY, 176, 208, 0, 3);
        GameUtil.fillRoundRect(graphics, originX + 10, originY + 114, 156, 10, 1, 0xff202020);
        GameUtil.fillRectColor(graphics, originX + 11, originY + 114 + 1, (loadProgress * 154) / 100, 8, 0xff00ff00);
    }

    /**
     * Eases loadProgress toward loadTarget by a quarter of the gap, at least 1, then clamps. At 60
     * of 100 it moves to 70; when the two are equal it rises by 1 and is clamped back. It loops
     * until paint sees 100 and clears loading.
     */
    public final void run() {
        long lastTime = System.currentTimeMillis();
        while(loading) {
            loadProgress += Math.max(1, (loadTarget - loadProgress) >> 2);
            if(loadProgress > loadTarget)
                loadProgress = loadTarget;
            repaint();
            serviceRepaints();
            try {
                long elapsed = System.currentTimeMillis() - lastTime;
                Thread.sleep(Math.max(1L, GameUtil.speed - elapsed));
            }
            catch(InterruptedException e) {}
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * While loading, only the bar is drawn. Otherwise the screen paints if redrawEnabled is on,
     * and the active effect is drawn over it. Each paint moves the effect one step, so its speed
     * follows the repaint rate.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if(loading) {
            drawLoading();
            if(loadProgress >= 100)
                loading = false;
            return;
        }
    
        if(currentScreen != null && redrawEnabled)
            currentScreen.paint2();
        
        if(!transitioning)
            return;
        switch(transitionType) {
        default:
            // Type -1, or any other type outside 0 to 6, finishes on this paint.
            transitionProgress = transitionSteps;
            break;

        case 0:
            int size;
            // Entry shrinks the squares and exit grows them. With 8 steps at progress 2 on exit,
            // each 16 pixel cell holds a 4 pixel square, 6 pixels in from its corner.
            if(transitionDirection == 0)
                size = 16 * (transitionSteps - transitionProgress) / transitionSteps;
            else
                size = 16 * transitionProgress / transitionSteps;
            // Covers the whole canvas, not just the play area, with one extra row and column for
            // partial cells.
            for(int x = width / 16; x >= 0; x--) {
                for(int y = height / 16; y >= 0; y--)
                    GameUtil.fillRectColor(g, x * 16 + (16 - size) / 2, y * 16 + (16 - size) / 2, size, size, transitionColor);

            }

            break;

        case 1:
            int hh;
            // Bars from the top and bottom meet in the middle. Height 208 with 10 steps at
            // progress 5 on exit gives two 52 pixel bars.
            if(transitionDirection == 0)
                hh = height * (transitionSteps - transitionProgress) / (transitionSteps << 1);
            else
                hh = height * transitionProgress / (transitionSteps << 1);
            GameUtil.fillRectColor(g, 0, 0, width, hh, transitionColor);
            GameUtil.fillRectColor(g, 0, height - hh, width, hh, transitionColor);
            break;

        case 2:
            int ww;
            // Same as type 1, with bars from the left and right sides.
            if(transitionDirection == 0)
                ww = width * (transitionSteps - transitionProgress) / (transitionSteps << 1);
            else
                ww = width * transitionProgress / (transitionSteps << 1);
            GameUtil.fillRectColor(g, 0, 0, ww, height, transitionColor);
            GameUtil.fillRectColor(g, width - ww, 0, ww, height, transitionColor);
            break;

        case 3:
            int alpha;
            // Fades by alpha alone over the colour's RGB. With 8 steps at progress 4 on exit,
            // alpha is 127.
            if(transitionDirection == 0)
                alpha = (255 * (transitionSteps - transitionProgress)) / transitionSteps;
            else
                alpha = (255 * transitionProgress) / transitionSteps;
            GameUtil.fillRectColor(g, 0, 0, width, height, (alpha << 24) | (transitionColor & 0xffffff));
            break;

        case 4:
            int arc_w;
            int arc_h;
            if(transitionDirection == 0) {
                // The ellipse grows to 1.5 times the screen size so it also covers the corners; on
                // 176 by 208 it ends at 264 by 312.
                arc_w = (width * 3 * (transitionSteps - transitionProgress)) / (transitionSteps << 1);
                arc_h = (height * 3 * (transitionSteps - transitionProgress)) / (transitionSteps << 1);
            }
            else {
                arc_w = (width * 3 * transitionProgress) / (transitionSteps << 1);
                arc_h = (height * 3 * transitionProgress) / (transitionSteps << 1);
            }
            g.setColor(transitionColor);
            g.fillArc(width - arc_w >> 1, height - arc_h >> 1, arc_w, arc_h, 0, 360);
            break;

        case 5:
            int steps = 10;
            int steph;
            // Splits the height into bands of height / 10 pixels, adding an 11th band when ten
            // fall short, as with 208. Each band starts i steps later, so the fill sweeps
            // downward. With 16 steps the divisor is 5, so band 2 at progress 7 is a full 20
            // pixels.
            if((steph = height / 10) * 10 < height)
                steps++;
            for(int i = 0; i <= steps; i++) {
                int _h = (steph * (transitionProgress - i)) / (transitionSteps - steps);
                if(transitionDirection == 0)
                    GameUtil.fillRectColor(g, 0, i * steph + _h, width, steph - _h, transitionColor);
                else
                    GameUtil.fillRectColor(g, 0, i * steph, width, _h, transitionColor);
            }

            break;

        case 6:
            // Same staggered sweep, in vertical strips moving left to right.
            int strips = 10;
            int stepw;
            if((stepw = width / 10) * 10 < width)
                strips++;
            for(int i = 0; i <= strips; i++) {
                int _w = (stepw * (transitionProgress - i)) / (transitionSteps - strips);
                if(transitionDirection == 0)
                    GameUtil.fillRectColor(g, i * stepw + _w, 0, stepw - _w, height, transitionColor);
                else
                    GameUtil.fillRectColor(g, i * stepw, 0, _w, height, transitionColor);
            }

            break;
        }
        // Progress advances after drawing, so the last frame drawn uses the full step count.
        if(transitionProgress >= transitionSteps) {            
            transitioning = false;
        }
        else {
            transitionProgress += transitionSpeed;
        }
    }

    static {
        // These sizes fix the save layout at 23 ints and 10 strings. autoTransition with type -2
        // makes effects random from the start.
        values = new int[23];
        strings = new String[10];
        pressedKeys = 0;
        keyState = 0;
        releasedKeys = 0;
        prevPressedKeys = 0;
        prevKeyState = 0;
        instance = null;
        frameTime = 66;
        currentScreen = null;
        graphics = null;
        frameCount = 0;
        redrawEnabled = true;
        // One step count for each transition type, 0 to 6.
        stepLengths = new int[] {
            8, 10, 10, 8, 8, 16, 16
        };
        pendingStart = false;
        pendingSwitch = false;
        pendingScreenId = 0;
        pendingSwitchArg = 0;
        autoTransition = true;
        transitioning = false;
        transitionType = -2;
        transitionSteps = 16;
        transitionSpeed = 1;
        transitionColor = 0xff000000;
        loading = false;
        loadTarget = 0;
        loadProgress = 0;
    }

    private static int values[];
    private static String strings[];
    private static int pressedKeys;
    private static int keyState;
    private static int releasedKeys;
    private static int prevPressedKeys;
    private static int prevKeyState;
    public static GameCanvas instance;
    /**
     * Default frame period in milliseconds, copied to GameUtil.speed whenever a screen starts or
     * switches state.
     */
    public static int frameTime;
    private static Screen currentScreen;
    /**
     * Set at the start of each paint. Static helpers such as clearViewport draw through it, so
     * they work only during paint.
     */
    public static Graphics graphics;
    private static int frameCount;
    public static int originX;
    public static int originY;
    public static int width;
    public static int height;
    /**
     * When false and no transition runs, gameLoop skips repainting.
     */
    public static boolean redrawEnabled;
    private static final int stepLengths[];
    private static boolean pendingStart;
    private static boolean pendingSwitch;
    private static int pendingScreenId;
    private static int pendingSwitchArg;
    private static boolean autoTransition;
    private static boolean transitioning;
    private static int transitionType;
    private static int transitionDirection;
    private static int transitionSteps;
    private static int transitionSpeed;
    private static int transitionColor;
    private static int transitionProgress;
    private static boolean loading;
    private static int loadTarget;
    private static int loadProgress;
}
