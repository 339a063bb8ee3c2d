/*
 * Drives the Startup MIDlet through Phone to check standard, super and practice games. menu()
 * waits out state 32 and backs into state 33, where pick moves menuIndex down to an entry and
 * fires. solveByKeys enters the secret code with the arrow keys, and BrainGameTest reuses it.
 * wrong builds a row that misses the code at its first peg. Each test reads the game's fields and
 * the shown command labels by name to check wins, rows left and exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Standard and super games of the Startup MIDlet, played through its keys and commands. */
public class GameTest {
    static Phone menu() throws Exception {
        Phone phone = Phone.start("Startup");
        phone.awaitState(32);
        phone.command("Back");
        phone.awaitState(33);
        return phone;
    }

    /**
     * The clone keeps the code itself unchanged. Adding 1 modulo 8 changes only the first peg, so
     * {7,2,5,1} gives {0,2,5,1}.
     */
    static int[] wrong(int[] code) {
        int[] guess = (int[]) code.clone();
        guess[0] = (guess[0] + 1) % 8;
        return guess;
    }

    /** Starts a standard game from the menu and solves it with the keys. */
    static void solveByKeys(Phone phone) throws Exception {
        phone.pick(1);
        phone.awaitState(5);
        assertEquals("Exit Down", phone.commands());
        int[] code = phone.code();
        assertEquals(4, code.length);
        for (int col = 0; col < code.length; col++) {
            // Pressing Up code[col] times sets the peg, then Right moves to the next one. For a
            // peg of 3, that is three Up presses and then Right.
            phone.press(Canvas.UP, code[col]);
            phone.press(Canvas.RIGHT);
        }
        phone.press(Canvas.LEFT);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.UP);
        phone.press(Canvas.FIRE);
        // State 8 follows only once the fired row matches the code.
        phone.awaitState(8);
    }

    @Test
    public void solvingAStandardCodeByKeysCountsAWinThatMyScoresShows() throws Exception {
        Phone phone = menu();
        Object game = phone.game();
        solveByKeys(phone);
        // The win is counted in standardWins, and the commands change to Back and Update.
        assertEquals(1, Phone.get(game, "standardWins"));
        assertEquals("Back Update", phone.commands());
        phone.command("Back");
        phone.awaitState(33);
        phone.pick(4);
        phone.awaitState(15);
        assertEquals(1, Phone.get(game, "standardWins"));
        // readStoredInt is a static method of the game class, called by name. The value stored
        // under sts also reads 1, so the win is kept beyond the field.
        assertEquals(1, Phone.call(game.getClass(), "readStoredInt", "sts"));
    }

    @Test
    public void superGameHasFivePegsAndCountsSuperWins() throws Exception {
        Phone phone = menu();
        phone.pick(2);
        phone.awaitState(5);
        Object game = phone.game();
        int[] code = phone.code();
        assertEquals(5, code.length);
        // A wrong row leaves state 5, so the game stays open for the correct row that follows.
        phone.row(wrong(code));
        assertEquals(5, phone.state());
        phone.row(code);
        phone.awaitState(8);
        assertEquals(1, Phone.get(game, "superWins"));
        assertEquals(0, Phone.get(game, "standardWins"));
    }

    @Test
    public void twelveWrongRowsEndTheGameWithTheCodeShown() throws Exception {
        Phone phone = menu();
        phone.pick(1);
        phone.awaitState(5);
        Object game = phone.game();
        int[] code = phone.code();
        // Eleven wrong rows still leave state 5; only the twelfth brings state 9 with outOfGuesses
        // set.
        for (int i = 0; i < 11; i++) {
            phone.row(wrong(code));
        }
        assertEquals(5, phone.state());
        phone.row(wrong(code));
        phone.awaitState(9);
        assertEquals(true, Phone.get(game, "outOfGuesses"));
        assertEquals("Back", phone.commands());
        // The code shown after the loss is the same array content the test read before the first
        // row.
        assertArrayEquals(code, phone.code());
        phone.press(Canvas.FIRE);
        phone.awaitState(33);
        assertEquals(0, Phone.get(game, "standardWins"));
    }

    @Test
    public void exitAsksFirstThenLeavesTheGame() throws Exception {
        Phone phone = menu();
        phone.pick(1);
        phone.awaitState(5);
        Object game = phone.game();
        phone.command("Exit");
        assertEquals(true, Phone.get(game, "exitPrompt"));
        assertEquals("Exit Back", phone.commands());
        phone.command("Back");
        assertEquals(false, Phone.get(game, "exitPrompt"));
        assertEquals(5, phone.state());
        // The first Exit opens the prompt again and the second confirms it, leaving for the menu
        // in state 33.
        phone.command("Exit");
        phone.command("Exit");
        phone.awaitState(33);
    }

    @Test
    public void practiceShowsTheCodeOnAHundredAndOneRowsAndBackLeaves() throws Exception {
        Phone phone = menu();
        // Up and Fire from the menu's starting entry open practice in state 30.
        phone.press(Canvas.UP);
        phone.press(Canvas.FIRE);
        phone.awaitState(30);
        Object game = phone.game();
        assertEquals("PRACTICE", Phone.get(game, "mode"));
        assertEquals(101, Phone.get(game, "numRows"));
        assertEquals("Back", phone.commands());
        int[] code = phone.code();
        // Twenty wrong rows, more than the twelve that end a standard game, still leave practice
        // in state 30 out of its 101 rows.
        for (int i = 0; i < 20; i++) {
            phone.row(wrong(code));
        }
        assertEquals(30, phone.state());
        phone.command("Back");
        phone.awaitState(33);
    }
}
