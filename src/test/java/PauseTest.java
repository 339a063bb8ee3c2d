/*
 * Checks that the Startup MIDlet enters state 16 when its canvas is hidden or pauseApp is called,
 * and that Fire or Back brings the game back. holdEvents blocks MicroEmulator's event thread, and
 * awaitHeldFrame waits until a frame is stuck in serviceRepaints. The second test uses the two
 * together to land pauseApp right after a frame that asked for state 2. It then checks that the
 * pause screen stays up and still leads to the menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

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

        // Showing another screen hides the canvas. paused turns true and the state reads 16.
        phone.display().setCurrent(new Form("other"));
        Phone.waitFor("the pause", () -> Phone.get(game, "paused").equals(Boolean.TRUE));
        assertEquals(16, phone.state());
        phone.display().setCurrent(canvas);
        // Showing the canvas again clears paused, but state 16 stays with only Back until Fire
        // returns to state 5.
        Phone.waitFor("the pause screen", () -> Phone.get(game, "paused").equals(Boolean.FALSE));
        assertEquals(16, phone.state());
        assertEquals("Back", phone.commands());
        phone.press(Canvas.FIRE);
        phone.awaitState(5);
        assertEquals("Exit Down", phone.commands());

        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(16, phone.state());
        assertEquals(true, Phone.get(game, "paused"));
        // startApp clears paused at once and keeps the same canvas current. State 16 still waits
        // for Back to return to the game.
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals(false, Phone.get(game, "paused"));
        assertEquals(canvas, phone.current());
        phone.command("Back");
        phone.awaitState(5);
        assertEquals("Exit Down", phone.commands());
    }

    /**
     * Queues a task that keeps MicroEmulator's event thread until released, so the next frame
     * waits in serviceRepaints for its paint.
     */
    static CountDownLatch holdEvents(Phone phone) {
        final CountDownLatch release = new CountDownLatch(1);
        // The task runs on the event thread and blocks there on the latch, so any paint queued
        // behind it waits too.
        phone.display().getDisplay().callSerially(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return release;
    }

    static void awaitHeldFrame(Phone phone) throws Exception {
        final Thread frames = phone.frameThread();
        // Only WAITING inside serviceRepaints counts. A frame thread sleeping between frames shows
        // TIMED_WAITING instead.
        Phone.waitFor("a frame waiting for its paint", () -> frames.getState() == Thread.State.WAITING
                && Arrays.toString(frames.getStackTrace()).contains("serviceRepaints"));
    }

    @Test
    public void aPauseRightAfterAFrameThatAsksForAnotherStateKeepsThePauseScreen() throws Exception {
        Phone phone = GameTest.menu();
        phone.pick(1);
        phone.awaitState(5);
        Object game = phone.game();
        phone.command("Exit");
        // The first hold stalls paints, so the frame after the Exit prompt waits for its paint.
        CountDownLatch first = holdEvents(phone);
        awaitHeldFrame(phone);
        // Exit on the prompt asks for state 2 in the next frame, whose paint is then held
        phone.display().commandAction(phone.find("Exit"), phone.current());
        // A second hold, released only after pauseApp, stalls the frame that asks for state 2 once
        // the first hold is let go.
        CountDownLatch second = holdEvents(phone);
        first.countDown();
        Phone.waitFor("the frame that asks for state 2", () -> Phone.get(game, "stateChanged").equals(Boolean.TRUE));
        awaitHeldFrame(phone);
        // pauseApp arrives while that frame is still held, so the pause has to outlast the change
        // to state 2 that the frame asked for.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        second.countDown();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        // Two frames after startApp the pause screen is still shown with only Back, and Fire then
        // leaves for state 33.
        phone.frames(2);
        assertEquals(16, phone.state());
        assertEquals("Back", phone.commands());
        phone.press(Canvas.FIRE);
        phone.awaitState(33);
    }
}
