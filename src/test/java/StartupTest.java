/*
 * Walks the Startup MIDlet's first run from the tutorial to the menu and through menu moves,
 * ending the MIDlet by Quit from the soft key and from the menu entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start, tutorial, menus and quit of the Startup MIDlet. */
public class StartupTest {
    @Test
    public void firstRunShowsTheTutorialThenTheMenuAndQuitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start("Startup");
        assertEquals("GameCanvas", phone.current().getClass().getName());
        phone.awaitState(32);
        Object game = phone.game();
        assertEquals("Back OK", phone.commands());
        // OK and Fire turn the pages, Back goes back one
        phone.command("OK");
        assertEquals(1, Phone.get(game, "tutorialPage"));
        phone.command("Back");
        assertEquals(0, Phone.get(game, "tutorialPage"));
        // One press per entry of stringValues, at least four, turns through every tutorial page
        // and on to the menu.
        int pages = ((String[]) Phone.get(game.getClass(), "stringValues")).length;
        assertTrue(pages >= 4);
        for (int i = 0; i < pages; i++) {
            phone.press(Canvas.FIRE);
        }
        phone.awaitState(33);
        assertEquals("Quit", phone.commands());
        phone.command("Quit");
        Phone.waitFor("the MIDlet to end", phone::ended);
    }

    @Test
    public void menuMovesWrapAndPickEntriesByStringId() throws Exception {
        Phone phone = Phone.start("Startup");
        phone.awaitState(32);
        phone.command("Back");
        phone.awaitState(33);
        Object game = phone.game();
        phone.press(Canvas.UP);
        // Up gives 9, and two Downs give 1 by way of 0, so the index wraps between 9 and 0.
        assertEquals(9, Phone.get(game, "menuIndex"));
        phone.press(Canvas.DOWN, 2);
        assertEquals(1, Phone.get(game, "menuIndex"));
        // entry 8 is string 27, Quit
        phone.press(Canvas.UP, 3);
        phone.press(Canvas.FIRE);
        Phone.waitFor("the MIDlet to end", phone::ended);
    }
}
