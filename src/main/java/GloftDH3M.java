/*
 * Runs the game's MIDlet lifecycle: the first start builds one shared GameCanvas, shows it and
 * starts its thread; later starts only reshow it, and pausing calls the canvas's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDH3M extends MIDlet {
    
    
     
    public static GloftDH3M instance = null;
    public static GameCanvas gameCanvas;

    
    public GloftDH3M() {
        instance = this;
    }

    public final void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            GameCanvas.midlet = this;

            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            // Resuming reuses the canvas whose thread is already running, so no second thread
            // starts.
            if (Display.getDisplay(this).getCurrent() != gameCanvas) {
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
        }
    }

    public final void pauseApp() {
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        instance = null;
    }
}
