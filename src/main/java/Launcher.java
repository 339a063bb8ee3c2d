import javax.microedition.midlet.MIDlet;

/**
 * Tells Startup how to treat each call from the phone's software. Nothing else in this program
 * takes over an exit, so destroyApp and the game's Quit always end the MIDlet.
 */
public final class Launcher {
    // the MIDlet whose screen is already built
    private static MIDlet started = null;

    /**
     * 0 on the first startApp of a MIDlet, which builds its screen. 2 on every later one, which
     * shows that screen again and unpauses.
     */
    public static int getStartMode(MIDlet midlet) {
        if (started == midlet) {
            return 2;
        }
        started = midlet;
        return 0;
    }

    public static boolean isDestroyBlocked(boolean unconditional) {
        return false;
    }

    public static boolean isExitHandled() {
        return false;
    }
}
