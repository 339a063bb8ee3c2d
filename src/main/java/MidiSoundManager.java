/*
 * Loads four MIDI tunes from the /midis.dat resource into memory and plays them through one
 * MidiPlayer thread. load must succeed before play is used; if it fails, sound is disabled and the
 * exception is passed on. onFrame counts frames so that play accepts at most one request per
 * skipInterval frames.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;

public class MidiSoundManager implements Sound {

    public boolean enabled = true;

    /**
     * Indexed by soundIndex in play, so valid indexes are 0 to 3; the array length also sets how
     * many records load reads.
     */
    public ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[4];

    private MidiPlayer player;
    public int skipCounter = 0;
    public static int skipInterval = 1;

    public MidiSoundManager() {
    }

    public final void load() throws Exception {
        try {
            if (Manager.getSupportedProtocols("audio/midi").length == 0) {
                throw new Exception("midi not supported");
            }
            InputStream stream = Startup.midlet.getClass().getResourceAsStream("/midis.dat");
            DataInputStream dis = new DataInputStream(stream);

            // For each soundIndex: read int length, read that many bytes into buffer
            for (int idx = 0; idx < midiStreams.length; idx++) {
                // Each record is a big-endian int length followed by that many bytes; a short file
                // makes readInt or readByte throw, which disables sound.
                int length = dis.readInt();
                byte[] buffer = new byte[length];

                for (int bytePos = 0; bytePos < length; bytePos++) {
                    buffer[bytePos] = dis.readByte();
                }

                midiStreams[idx] = new ByteArrayInputStream(buffer);
            }

            player = new MidiPlayer(this);
            dis.close();
        } catch (Exception ex) {
            // stop returns at once here if the player was not yet created.
            setEnabled(false);
            throw ex;
        }
    }

    public final void onFrame() {
        skipCounter++;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            stop();
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void play(int soundIndex, int loopCount) {
        if (!enabled) {
            return;
        }
        // Example with skipInterval 1: before any onFrame the counter is 0 and play is ignored;
        // after one onFrame the first play is accepted and resets it, and a second play in the
        // same frame is ignored.
        if (skipCounter < skipInterval) {
            return;
        }
        skipCounter = 0;
        try {
            player.stopPlayer();
        } catch (Exception ex) {
            // ignore
        }
        player.play(midiStreams[soundIndex], "audio/midi", loopCount);
    }

    public final void stop() {
        try {
            if (player == null) {
                return;
            }
            player.stopPlayer();
        } catch (Exception ex) {
            // ignore
        }
    }
}
