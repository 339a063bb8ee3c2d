/*
 * MIDlet entry point that builds and shows the game screen and routes exit. startApp asks Launcher
 * for a start mode: 0 discards any screen and builds a new one, 2 shows the existing one again and
 * resumes the game, and other modes do nothing. exit runs the prepareExit hook and then ends the
 * MIDlet unless Launcher reports that it handles exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup extends MIDlet {
    /**
     * Set on the first showScreen; MidiSoundManager loads its resource through it.
     */
    public static MIDlet midlet;
    private boolean firstStart;
    private GameScreen screen;

    public void showScreen() throws MIDletStateChangeException {
        Runtime.getRuntime().gc();
        Display display = Display.getDisplay(this);
        if (firstStart) {
            midlet = this;
            try {
                // Throws when the class is absent, and any failure building the alternate screen
                // also falls back to GameCanvas.
                Class.forName("com.nokia.mid.ui.FullCanvas");
                screen = (GameScreen) Class.forName("NokiaGameScreen").newInstance();
                screen.initialize(this);
            } catch (Exception e) {
                screen = new GameCanvas();
                screen.initialize(this);
            }
            display.setCurrent((Displayable) screen);
            firstStart = false;
            return;
        }
        display.setCurrent((Displayable) screen);
        // Clears the pause so drawFrame redraws again.
        screen.getGame().paused = false;
    }

    /**
     * Empty hook called before exit and destroy; subclasses may override it.
     */
    public void prepareExit(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void exit() {
        try {
            prepareExitSafely(false);
        } catch (Exception e) {
        }
        exitIfAllowed();
    }

    public void pauseApp() {
        screen.getGame().pushState(false);
    }

    public void resetScreen() {
        firstStart = true;
        screen = null;
    }

    protected final void startApp() throws MIDletStateChangeException {
        int launchMode = Launcher.getStartMode(this);
        if (launchMode == 0) {
            resetScreen();
            showScreen();
        } else if (launchMode == 2) {
            showScreen();
        }
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        prepareExit(unconditional);
        // Launcher decides whether to refuse; under MIDP, throwing this is honoured only when
        // unconditional is false.
        if (Launcher.isDestroyBlocked(unconditional)) {
            throw new MIDletStateChangeException();
        }
    }

    public final void prepareExitSafely(boolean isUnloading) {
        try {
            prepareExit(isUnloading);
        } catch (MIDletStateChangeException e) {
        }
    }

    public final void exitIfAllowed() {
        // notifyDestroyed does not call destroyApp, so exit runs prepareExit first.
        if (!Launcher.isExitHandled()) {
            notifyDestroyed();
        }
    }
}
