/*
 * Checks the Startup MIDlet's sound: off when the emulator has no MIDI, the MIDI player's worker
 * starting clips and taking a clip asked for during setup, and the warning clips played through a
 * recording Sound proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound of the Startup MIDlet in MicroEmulator. */
public class SoundTest {
    @Test
    public void theEmulatorReportsNoMidiSoSoundIsOffAndNoSoundCommandShows() throws Exception {
        Phone phone = GameTest.menu();
        assertNull(Phone.get(phone.game(), "sound"));
        assertEquals("Quit", phone.commands());
    }

    @Test
    public void midiPlayerStartsAClipOfMidisDatThroughTheHostsManager() throws Exception {
        Phone phone = GameTest.menu();
        // Each clip in midis.dat starts with its length as an int; only the first clip is read.
        DataInputStream clips = new DataInputStream(phone.midlet.getClass().getResourceAsStream("/midis.dat"));
        byte[] clip = new byte[clips.readInt()];
        clips.readFully(clip);
        // The player is built with a null manager; the test waits for its worker thread to idle
        // before the first play.
        Object player = phone.type("MidiPlayer").getConstructor(phone.type("MidiSoundManager"))
                .newInstance((Object) null);
        Phone.waitFor("the player thread", () -> ((Thread) Phone.get(player, "thread")).getState()
                == Thread.State.TIMED_WAITING);
        Phone.call(player, "play", new ByteArrayInputStream(clip), "audio/midi", 1);
        Phone.waitFor("a started player", () -> Phone.get(player, "player") != null
                && ((Player) Phone.get(player, "player")).getState() == Player.STARTED);
        assertEquals("audio/midi", ((Player) Phone.get(player, "player")).getContentType());

        // a clip asked for while the worker sets up the one before starts without the 60 s wait
        final boolean[] taken = new boolean[1];
        // This stream marks taken when the worker resets it, which shows the second clip was
        // picked up.
        final ByteArrayInputStream next = new ByteArrayInputStream(clip) {
            public synchronized void reset() {
                taken[0] = true;
                super.reset();
            }
        };
        // Resetting this clip during its setup asks for the next clip before the worker is done
        // with this one.
        Phone.call(player, "play", new ByteArrayInputStream(clip) {
            public synchronized void reset() {
                try {
                    Phone.call(player, "play", next, "audio/midi", 1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                super.reset();
            }
        }, "audio/midi", 1);
        Phone.waitFor("the clip asked for during the setup", () -> taken[0]);
    }

    /** Where the host has MIDI: warning clips with three, two and one rows and ten seconds left. */
    @Test
    public void warningClipsPlayWithThreeTwoAndOneRowsAndTenSecondsLeft() throws Exception {
        Phone phone = GameTest.menu();
        final List<String> played = new ArrayList<String>();
        // Records each play call as its two arguments joined by x and reports sound as enabled, so
        // the game plays its clips into the list.
        Object sound = Proxy.newProxyInstance(phone.midlet.getClass().getClassLoader(),
                new Class<?>[] {phone.type("Sound")}, (proxy, method, args) -> {
                    if (method.getName().equals("play")) {
                        played.add(args[0] + "x" + args[1]);
                    }
                    return method.getName().equals("isEnabled") ? Boolean.TRUE : null;
                });
        Phone.set(phone.game(), "sound", sound);
        phone.pick(1);
        phone.awaitState(5);
        int[] code = phone.code();
        for (int i = 0; i < 8; i++) {
            phone.row(GameTest.wrong(code));
        }
        assertEquals("[]", played.toString());
        for (int i = 0; i < 3; i++) {
            phone.row(GameTest.wrong(code));
        }
        // Rows nine, ten and eleven each play one clip, ids 1, 2 and 3 in that order.
        assertEquals("[1x20, 2x20, 3x20]", played.toString());
        phone.command("Exit");
        phone.command("Exit");
        phone.awaitState(33);
        played.clear();
        phone.pick(3);
        phone.awaitState(12);
        // ten seconds are 100 frames at the top speed
        Phone.set(phone.game(), "timeLeft", 104);
        Phone.waitFor("the ten seconds warning", () -> played.contains("0x1"));
        phone.frames(3);
        // Three more frames add nothing, so the warning plays once.
        assertEquals("[0x1]", played.toString());
    }
}
