/*
 * Plays the clip /<sound>.mid through javax.microedition.media, one at a time. A level of 0 means
 * that sound is switched off.
 */
package app.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioPlayer {
    private static Player player;

    /**
     * A level of 0 returns before the current clip is touched, so a clip already playing keeps
     * playing.
     */
    public static synchronized void play(int sound, int level, boolean loop) {
        if (level == 0) {
            return;
        }
        // Any earlier clip is stopped and released before a new one is made, so at most one Player
        // is held; errors while releasing are ignored and the field is cleared anyway.
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            }
            catch (Exception exception) {}
            player = null;
        }
        try {
            player = Manager.createPlayer(ScreenManager.midlet.getClass().getResourceAsStream(new StringBuffer("/").append(sound).append(".mid").toString()), "audio/midi");
            player.realize();
            player.prefetch();
            if (loop) {
                // A loop count of -1 repeats the clip until the next play call stops it.
                player.setLoopCount(-1);
            }
            player.start();
        }
        catch (Exception exception) {
            Log.log(new AudioPlayer(), new StringBuffer("cannot play ").append(sound).append(": ").append(exception).toString());
        }
    }
}
