import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause and resume of the Startup MIDlet. */
public class PauseTest {
    @Test
    public void hidingTheCanvasOrPauseAppPausesAndFireOrBackResumes() throws Exception {
        Phone phone = GameTest.menu();
        phone.pick(1);
        phone.awaitState(5);
        Object game = phone.game();
        Displayable canvas = phone.current();

        phone.display().setCurrent(new Form("other"));
        Phone.waitFor("the pause", () -> Phone.get(game, "paused").equals(Boolean.TRUE));
        assertEquals(16, phone.state());
        phone.display().setCurrent(canvas);
        Phone.waitFor("the pause screen", () -> Phone.get(game, "paused").equals(Boolean.FALSE));
        assertEquals(16, phone.state());
        assertEquals("Back", phone.commands());
        phone.press(Canvas.FIRE);
        phone.awaitState(5);
        assertEquals("Exit Down", phone.commands());

        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(16, phone.state());
        assertEquals(true, Phone.get(game, "paused"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals(false, Phone.get(game, "paused"));
        assertEquals(canvas, phone.current());
        phone.command("Back");
        phone.awaitState(5);
        assertEquals("Exit Down", phone.commands());
    }
}
