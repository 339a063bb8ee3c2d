/*
 * Plays MIDI data on a background thread started by the constructor. play records one pending
 * request (stream, content type, loop count) under the object lock and wakes the thread. run takes
 * the request, tears down any current Player, then builds, prefetches and starts a new one from
 * the stream's beginning. Only the latest request counts, because a newer play replaces a pending
 * one that run has not yet taken.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable {
    public Thread thread;
    public Player player;
    public String mimeType;
    public ByteArrayInputStream pendingStream;
    public int loopCount;
    /**
     * False while a request set by setPending is waiting, and also at construction before any
     * request; takePending sets it true.
     */
    public boolean consumed;

    public MidiPlayer(MidiSoundManager manager) {
        thread = new Thread(this);
        thread.start();
        consumed = false;
    }

    public final void play(ByteArrayInputStream stream, String mimeType, int loopCount) {
        setPending(stream, mimeType, loopCount);
    }

    private synchronized void setPending(ByteArrayInputStream stream, String mimeType, int loopCount) {
        pendingStream = stream;
        this.mimeType = mimeType;
        this.loopCount = loopCount;
        consumed = false;
        notifyAll();
    }

    private synchronized ByteArrayInputStream takePending() {
        consumed = true;
        return pendingStream;
    }

    private synchronized boolean hasPending() {
        if (consumed) {
            return false;
        }
        return true;
    }

    public final void run() {
        while (true) {
            try {
                // run holds this lock from the wait through player setup, releasing it only inside
                // wait, so play and stopPlayer called from other threads block until the new
                // player has started or failed.
                synchronized (this) {
                    try {
                        // The wait times out every 60 s. Acting only on hasPending means timeouts
                        // and stray wakeups do nothing once a request has been taken, and a request
                        // made while the last one was being set up is taken without waiting.
                        if (!hasPending()) {
                            wait(60000L);
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    if (hasPending()) {
                        if (player != null) {
                            try {
                                player.stop();
                                player.deallocate();
                                player.close();
                                player = null;
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        ByteArrayInputStream stream;
                        (stream = takePending()).reset();
                        player = Manager.createPlayer(stream, mimeType);
                        player.realize();
                        player.prefetch();
                        player.setMediaTime(0L);
                        player.setLoopCount(loopCount);
                        player.start();
                    }
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Nulling player lets run skip its own teardown on the next request; an exception midway
     * leaves player set, so run tries the teardown again then.
     */
    public final synchronized void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
