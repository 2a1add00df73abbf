/*
 * Starts the game: it builds the canvas, which loads the save and shows itself, starts the splash
 * timer thread, then runs the game loop on its own thread and destroys the app when the loop
 * returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    public GameMIDlet() {
        GameUtil.midlet = this;
        gameCanvas = new GameCanvas();
        (new Thread(new SplashScreen())).start();
        thread = new Thread(this);
        thread.start();
    }

    public void startApp() {}

    public void pauseApp() {
        GameUtil.busy = true;
    }

    public void destroyApp(boolean flag) {
        thread.interrupt();
        notifyDestroyed();
    }

    public void run() {
        gameCanvas.gameLoop();
        destroyApp(true);
    }

    private GameCanvas gameCanvas;
    public Thread thread;
}
