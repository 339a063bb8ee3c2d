/*
 * Acts as the entry MIDlet. startApp hands control to ScreenManager, whose worker thread calls
 * runGame. The first runGame builds the game screen and shows it, and later calls reshow the same
 * screen and unpause its engine.
 */
package unnamed;

import app.ui.ScreenManager;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup
extends MIDlet {
    public static MIDlet midlet;
    private boolean needsSetup;
    private DisplayHost screen;
    private boolean initialized;

    public void resetScreen() {
        this.needsSetup = true;
        this.screen = null;
    }

    /**
     * resetScreen runs only on the first call, which forces the build branch below.
     */
    public void runGame() throws MIDletStateChangeException {
        if (!this.initialized) {
            this.initialized = true;
            this.resetScreen();
        }
        Runtime.getRuntime().gc();
        Display display = Display.getDisplay(this);
        if (this.needsSetup) {
            midlet = this;
            try {
                // use the Nokia full-screen canvas when the device supports it
                Class.forName("com.nokia.mid.ui.FullCanvas");
                // Both class lookups must succeed; any exception, including a missing class, falls
                // back to GameCanvas.
                Class<?> clazz = Class.forName("NokiaGameScreen");
                this.screen = (DisplayHost)clazz.newInstance();
                this.screen.initialize(this);
            } catch (Exception exception) {
                this.screen = new GameCanvas();
                this.screen.initialize(this);
            }
            ScreenManager.showScreen(display, (Displayable)this.screen);
            // Returns without touching paused; only the reshow path below clears it.
            this.needsSetup = false;
            return;
        }
        ScreenManager.showScreen(display, (Displayable)this.screen);
        this.screen.getEngine().paused = false;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        ScreenManager.playLooped(4);
    }

    public final void exit() {
        try { this.destroyApp(true); } catch (Exception exception) {}
        ScreenManager.playLooped(4);
        this.notifyDestroyed();
    }

    public void pauseApp() {
        this.screen.getEngine().pauseGame(false);
    }

    public void startApp() {
        ScreenManager.instance.launch();
    }

    /**
     * Sets ScreenManager.midlet before startApp runs, because launch and run rely on it and cast
     * it back to Startup.
     */
    public Startup() {
        ScreenManager.midlet = this;
    }
}
