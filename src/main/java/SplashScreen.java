/*
 * Runs on its own thread as a timed closing screen. After ten seconds, or earlier once
 * GameUtil.paused is set, it deletes the GameSave record store and takes over the display. It
 * shows the Demo_Description_ application properties as centred lines, then waits five seconds and
 * after that for any key. Finally it asks the platform to open the Release_URL property and
 * destroys the app.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SplashScreen extends Canvas implements Runnable {

    public SplashScreen() {
        demoDescriptions = new String[0];
        skipRequested = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * Polls once a second, so the switch can come up to a second after the time limit or the
     * pause.
     */
    public final void run() {
        do {
            try {
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedexception) {}
        } while(System.currentTimeMillis() - startTime <= 10000L && !GameUtil.paused);

        try {
            RecordStore.deleteRecordStore("GameSave");
        }
        catch(Exception exception) {}
        
        Display.getDisplay(GameUtil.midlet).setCurrent(this);
        // Reads Demo_Description_0, _1 and onward until one is missing, using the current array
        // length as the next index.
        for(String s; (s = GameUtil.midlet.getAppProperty((new StringBuffer("Demo_Description_")).append(demoDescriptions.length).toString())) != null;) {
            String as[] = new String[demoDescriptions.length + 1];
            System.arraycopy(demoDescriptions, 0, as, 0, demoDescriptions.length);
            as[demoDescriptions.length] = s;
            demoDescriptions = as;
        }

        repaint();
        serviceRepaints();
        try {
            // A key pressed during this five second pause also sets skipRequested, so the wait
            // that follows ends at once.
            Thread.sleep(5000L);
        }
        catch(InterruptedException interruptedexception1) {}
        do {
            if(skipRequested)
                break;
            try {
                Thread.sleep(66L);
            }
            catch(InterruptedException interruptedexception2) {}
        } while(true);

        try {
            GameUtil.midlet.platformRequest(GameUtil.midlet.getAppProperty("Release_URL"));
        }
        catch(ConnectionNotFoundException connectionnotfoundexception) {}
        ((GameMIDlet)GameUtil.midlet).destroyApp(true);
    }

    /**
     * Lines are spaced fontHeight + 3 apart and the block is centred; three lines with a 12 pixel
     * font take 45 pixels.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        GameUtil.setFontIndex(0);        
        for(int i = 0; i < demoDescriptions.length; i++)
            GameUtil.drawOutlinedText(g, demoDescriptions[i], GameCanvas.width - GameUtil.textWidth(demoDescriptions[i]) >> 1, (GameCanvas.height - (GameUtil.fontHeight + 3) * demoDescriptions.length >> 1) + (GameUtil.fontHeight + 3) * i, 0xff000000, 0xffbfbfbf, 256);
    }

    public final void keyPressed(int keyCode) {
            skipRequested = true;
    }

    public long startTime;
    public String demoDescriptions[];
    public boolean skipRequested;
}
