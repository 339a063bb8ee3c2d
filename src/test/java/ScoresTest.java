/*
 * Plays a standard game to a win and a time attack game to one solved code, quits, restarts the
 * MIDlet and checks the win counts and the first local time attack score read back after the
 * restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** My scores of the Startup MIDlet are kept in record stores across restarts. */
public class ScoresTest {
    @Test
    public void winsAndTimeAttackScoresSurviveARestart() throws Exception {
        Phone phone = GameTest.menu();
        phone.pick(1);
        phone.awaitState(5);
        // Entering the secret code as the first row wins the game, which leads to state 8.
        phone.row(phone.code());
        phone.awaitState(8);
        phone.command("Back");
        phone.awaitState(33);
        phone.pick(3);
        phone.awaitState(12);
        phone.row(phone.code());
        phone.awaitState(18);
        // Two frames left makes the clock run out almost at once, ending the round in state 14.
        Phone.set(phone.game(), "timeLeft", 2);
        phone.awaitState(14);
        phone.command("Back");
        phone.awaitState(33);
        phone.command("Quit");
        Phone.waitFor("the MIDlet to end", phone::ended);

        // The values checked below are read by the restarted MIDlet, so they must have come from
        // its record stores.
        phone.restart();
        // no tutorial on a later start
        phone.awaitState(33);
        phone.pick(4);
        phone.awaitState(15);
        Object game = phone.game();
        assertEquals(1, Phone.get(game, "standardWins"));
        assertEquals(0, Phone.get(game, "superWins"));
        assertEquals(1, ((int[]) Phone.get(game, "localTimeAttackScores"))[0]);
    }
}
