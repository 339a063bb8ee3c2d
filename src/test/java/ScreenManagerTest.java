/*
 * Drives the Startup MIDlet's ScreenManager through its start page, a page loaded from bytes, a
 * failing start and a quit, checking screens, commands, sounds and what each page writes to the
 * record store. Page results are read straight from the store's backing table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start of the unnamed.Startup MIDlet through app.ui.ScreenManager, its pages and its exit. */
public class ScreenManagerTest {
    /**
     * Looks a page result up in the store's table by the key "2,session,page".
     */
    static Object stored(Phone phone, int session, int page) throws Exception {
        Object store = Phone.get(phone.type("app.ui.ScreenManager"), "recordStore");
        return ((Hashtable<?, ?>) Phone.get(store, "values")).get("2," + session + "," + page);
    }

    /**
     * Reads alternating UTF name and value strings until the payload ends; the sorted map makes
     * toString list names in order, so "_action" comes before lower-case names.
     */
    static TreeMap<String, String> fields(byte[] payload) throws Exception {
        TreeMap<String, String> values = new TreeMap<String, String>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        while (in.available() > 0) {
            values.put(in.readUTF(), in.readUTF());
        }
        return values;
    }

    @Test
    public void startShowsPageEightOverTheQueuedGameScreenThenTheGame() throws Exception {
        Phone phone = Phone.start("unnamed.Startup");
        Class<?> manager = phone.type("app.ui.ScreenManager");
        assertTrue(phone.current() instanceof Form);
        assertEquals("app.ui.JumpForm", Phone.call(manager, "getPage", 8).getClass().getName());
        Phone.waitFor("the queued game screen", () -> !((Stack<?>) Phone.get(manager, "screenStack")).isEmpty());
        Player start = (Player) Phone.get(phone.type("app.ui.AudioPlayer"), "player");
        assertEquals(Player.STARTED, start.getState());
        assertTrue(phone.current() instanceof Form);
        assertEquals("Continue Cancel", phone.commands());
        phone.command("Continue");
        // Although page 8 is shown, Continue is recorded under session 1, page 1.
        assertEquals("{_action=Continue}", fields((byte[]) stored(phone, 1, 1)).toString());
        Phone.waitFor("the game screen", () -> phone.current().getClass().getName().equals("unnamed.GameCanvas"));
        phone.awaitState(32);
        phone.command("Back");
        phone.awaitState(33);
        assertEquals("Quit", phone.commands());

        // a level of 0 for a sound in the record store keeps that sound off
        Phone.call(Phone.get(manager, "recordStore"), "store", (short) 1, 200, 0, new byte[] {0});
        Phone.call(manager, "playSound", 3);
        // The same player object as at start shows that no player was made for sound 3.
        assertSame(start, Phone.get(phone.type("app.ui.AudioPlayer"), "player"));
    }

    @Test
    public void aPageRecordsItsFieldValuesAndCancelRecordsNothing() throws Exception {
        Phone phone = BrainGameTest.menu();
        // A 4 by 4 PNG embedded in the page, checked below by the image item's width.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The payload yields, in order, a title, a text, the image, a text field prefilled with
        // Ann, a note field, an agree checkbox, a two-way colour choice with Blue selected, and a
        // Send action.
        DataOutputStream page = new DataOutputStream(bytes);
        page.writeUTF("Sign up");
        page.writeShort(0);
        page.writeByte(7);
        page.writeByte(2);
        page.writeUTF("Tell us about you");
        page.writeByte(1);
        page.writeByte(3);
        page.writeShort(png.size());
        page.write(png.toByteArray());
        page.writeByte(7);
        page.writeUTF("name");
        page.writeByte(3);
        page.writeUTF("Name");
        page.writeUTF("Ann");
        page.writeByte(TextField.ANY);
        page.writeByte(9);
        page.writeByte(3);
        page.writeUTF("note");
        page.writeByte(4);
        page.writeUTF("agree");
        page.writeUTF("Send me news");
        page.writeBoolean(false);
        page.writeByte(5);
        page.writeUTF("colour");
        page.writeByte(2);
        page.writeByte(1);
        page.writeUTF("Red");
        page.writeUTF("r");
        page.writeUTF("Blue");
        page.writeUTF("b");
        page.writeByte(6);
        page.writeUTF("Send");
        page.writeByte(2);
        page.writeUTF("send?name=");
        page.writeUTF("\0name");
        final byte[] data = bytes.toByteArray();

        Class<?> manager = phone.type("app.ui.ScreenManager");
        Displayable canvas = phone.current();
        Phone.call(phone.type("app.ui.JumpForm"), "open", 9);
        Object jump = Phone.call(manager, "getPage", 9);
        // Loads the page as session 5, page 2, which is the key its Send result is stored under.
        Phone.call(jump, "load", 9, 5, 2, data, 0, data.length);
        Phone.waitFor("the page", () -> phone.current() instanceof Form);
        Form form = (Form) phone.current();
        assertEquals("Send Cancel", phone.commands());
        assertEquals(6, form.size());
        assertEquals("Tell us about you", ((StringItem) form.get(0)).getText());
        assertEquals(4, ((ImageItem) form.get(1)).getImage().getWidth());
        assertEquals("Ann", ((TextField) form.get(2)).getString());
        ((TextField) form.get(3)).setString("hello");
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
        assertEquals(1, ((ChoiceGroup) form.get(5)).getSelectedIndex());
        phone.command("Send");
        // agree becomes T after the tick, colour records the value b of the selected Blue, and
        // name keeps its prefilled Ann.
        assertEquals("{_action=Send, agree=T, colour=b, name=Ann, note=hello}",
                fields((byte[]) stored(phone, 5, 2)).toString());
        Phone.waitFor("the game screen", () -> phone.current() == canvas);

        // Loaded again under session 6, page 3, so a Cancel can be checked to store nothing under
        // that key.
        Phone.call(jump, "load", 9, 6, 3, data, 0, data.length);
        Phone.waitFor("the page", () -> phone.current() instanceof Form);
        phone.command("Cancel");
        assertNull(stored(phone, 6, 3));
        Phone.waitFor("the game screen", () -> phone.current() == canvas);
    }

    @Test
    public void aStartThatThrowsShowsAnErrorAlert() throws Exception {
        Phone phone = BrainGameTest.menu();
        // With the screen field cleared, the second startApp fails and the MIDlet shows an error
        // alert that stays until dismissed.
        Phone.set(phone.midlet, "screen", null);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Phone.waitFor("the error alert", () -> phone.current() instanceof Alert);
        Alert alert = (Alert) phone.current();
        assertEquals("error", alert.getTitle());
        assertEquals(AlertType.ERROR, alert.getType());
        assertEquals(Alert.FOREVER, alert.getTimeout());
    }

    @Test
    public void quitEndsTheMidletWithTheLoopedExitSoundAndTheRecordsStay() throws Exception {
        Phone phone = BrainGameTest.menu();
        phone.command("Quit");
        Phone.waitFor("the MIDlet to end", phone::ended);
        // the emulator closes the MIDlet's players once it has ended
        assertEquals(-1, Phone.get(Phone.get(phone.type("app.ui.AudioPlayer"), "player"), "iLoopCount"));
        // what page 8 recorded is read back from the record store on the next start
        phone.restart();
        assertEquals("{_action=Continue}", fields((byte[]) stored(phone, 1, 1)).toString());
        // a game still loading would write its first-launch record into the next test's stores
        Phone.waitFor("the game to load", () -> phone.game() != null && (Boolean) Phone.get(phone.game(), "loaded"));
    }
}
