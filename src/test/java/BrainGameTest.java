/*
 * Plays the unnamed.Startup MIDlet through Phone. menu() answers its Continue command, waits for
 * state 32, and backs into state 33, where every test starts by picking menu entries. One test
 * solves a standard game with GameTest's keys, then loses a five-peg game to twelve wrong rows.
 * The other runs a time-attack round, then a practice game that it pauses and resumes through the
 * emulator, and ends the MIDlet with Quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game jobs of the unnamed.Startup MIDlet, whose engine is BrainGame. */
public class BrainGameTest {
    static Phone menu() throws Exception {
        Phone phone = Phone.start("unnamed.Startup");
        // This MIDlet shows Continue before state 32. The Startup MIDlet that GameTest starts goes
        // there without it.
        phone.command("Continue");
        phone.awaitState(32);
        phone.command("Back");
        phone.awaitState(33);
        return phone;
    }

    @Test
    public void standardGameSolvedByKeysCountsAWin() throws Exception {
        Phone phone = menu();
        Object game = phone.game();
        GameTest.solveByKeys(phone);
        assertEquals(1, Phone.get(game, "standardScore"));
        phone.command("Back");
        phone.awaitState(33);
        phone.pick(4);
        phone.awaitState(15);
        phone.command("Back");
        phone.awaitState(33);
        phone.pick(2);
        phone.awaitState(5);
        int[] code = phone.code();
        assertEquals(5, code.length);
        // Twelve rows that miss the first peg end this game in state 9, and Fire then returns to
        // the menu.
        for (int i = 0; i < 12; i++) {
            phone.row(GameTest.wrong(code));
        }
        phone.awaitState(9);
        phone.press(Canvas.FIRE);
        phone.awaitState(33);
    }

    @Test
    public void timeAttackPracticePauseAndQuit() throws Exception {
        Phone phone = menu();
        phone.pick(3);
        phone.awaitState(12);
        Object game = phone.game();
        assertEquals(2, phone.code().length);
        phone.row(phone.code());
        phone.awaitState(18);
        assertEquals(57, Phone.get(game, "bonusPoints"));
        phone.press(Canvas.FIRE);
        phone.awaitState(12);
        assertEquals(3, phone.code().length);
        // Lowering timeLeft from the test skips the rest of the round. The game then reaches state
        // 14 with rank 0 and a score of 1 for the one solved code.
        Phone.set(game, "timeLeft", 2);
        phone.awaitState(14);
        assertEquals(0, Phone.get(game, "rank"));
        assertEquals(1, ((int[]) Phone.get(game, "scores"))[0]);
        phone.command("Back");
        phone.awaitState(33);

        phone.pick(9);
        phone.awaitState(30);
        assertEquals(101, Phone.get(game, "rowCount"));
        // pauseApp is called straight on the MIDlet, as the phone's software does, and the state
        // already reads 16 when it returns.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(16, phone.state());
        // startApp alone leaves state 16 in place. Fire is what brings practice back to state 30.
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.press(Canvas.FIRE);
        phone.awaitState(30);
        phone.command("Back");
        phone.awaitState(33);
        phone.command("Quit");
        // Quit ends the MIDlet, so the test polls until the emulator's current MIDlet is no longer
        // this one.
        Phone.waitFor("the MIDlet to end", phone::ended);
    }
}
