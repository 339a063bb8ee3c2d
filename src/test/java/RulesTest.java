/*
 * Runs rules of the game engine directly through reflection on one started, paused MIDlet: the
 * hint dots of a single row, the pairing of soft-key commands, and the speed clamp. Each test sets
 * the fields a rule reads, calls the rule, then checks the array or fields it filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of AttackBrain that the game jobs rest on, run on the engine of a started MIDlet. */
public class RulesTest {
    /**
     * Static and shared by every test in the class, so each test must set all the fields its rule
     * reads rather than rely on what an earlier test left.
     */
    static Phone phone;
    static Object game;

    @BeforeClass
    public static void startAndPause() throws Exception {
        phone = GameTest.menu();
        game = phone.game();
        // a paused engine runs no frames, so the rules below run alone
        Phone.call(game, "pushState", false);
    }

    /**
     * Builds a one-row board of the code's width, calls scoreRowSafe on row 0 and returns the hint
     * array as text. Fresh matched and hintBuffer arrays on each call keep marks from a previous
     * call out of the count.
     */
    static String hints(int[] code, int[] guess) throws Exception {
        int cols = code.length;
        Phone.set(game, "numCols", cols);
        Phone.set(game, "numRows", 1);
        Phone.set(game, "secretCode", code);
        byte[][] guesses = new byte[1][cols];
        for (int i = 0; i < cols; i++) {
            // Guesses are held as bytes, so colour values must fit in a byte.
            guesses[0][i] = (byte) guess[i];
        }
        Phone.set(game, "guesses", guesses);
        Phone.set(game, "matched", new boolean[cols]);
        Phone.set(game, "hintBuffer", new int[cols]);
        int[] result = new int[cols];
        Phone.call(game, "scoreRowSafe", 0, result);
        return Arrays.toString(result);
    }

    @Test
    public void hintDotsCountRightPlacesThenRightColoursOncePerPeg() throws Exception {
        // The results list right places as 2 first, then right colours as 1, then 0: here position
        // 2 matches, guess 1 and guess 0 find code pegs 1 and 0, and the last 2 finds its code 2
        // already used.
        assertEquals("[2, 1, 1, 0]", hints(new int[] {0, 1, 2, 3}, new int[] {1, 0, 2, 2}));
        assertEquals("[2, 2, 2, 2]", hints(new int[] {5, 5, 7, 7}, new int[] {5, 5, 7, 7}));
        // repeated colours: each guess peg counts once, and a right place wins over a colour
        assertEquals("[2, 0, 0, 0]", hints(new int[] {3, 3, 3, 3}, new int[] {3, 0, 0, 0}));
        // Position 0 is right; the guess 2 and one guess 1 pair with the free code 2 and 1, and
        // the second guess 1 finds no free 1 left.
        assertEquals("[2, 1, 1, 0]", hints(new int[] {1, 1, 2, 2}, new int[] {1, 2, 1, 1}));
        // The code has only two 4s, so the three guessed 4s earn just two colour dots.
        assertEquals("[1, 1, 0, 0, 0]", hints(new int[] {4, 4, 0, 0, 0}, new int[] {1, 1, 4, 4, 4}));
        assertEquals("[0, 0, 0, 0]", hints(new int[] {0, 0, 0, 0}, new int[] {1, 2, 3, 4}));
    }

    @Test
    public void setCommandsKeepsAnOkTypeLeftOrExitTypeRightElseSwaps() throws Exception {
        Class<?> type = game.getClass();
        Command quit = (Command) Phone.get(type, "cmdQuit");
        Command get = (Command) Phone.get(type, "cmdGet");
        Command exit = (Command) Phone.get(type, "cmdExit");
        Command down = (Command) Phone.get(type, "cmdDown");
        Command back = (Command) Phone.get(type, "cmdBack");
        Command ok = (Command) Phone.get(type, "cmdOk");
        // The first two pairs keep their given order while quit and get are swapped, putting get
        // on the left.
        Phone.call(game, "setCommands", exit, down);
        assertSame(exit, Phone.get(game, "leftCommand"));
        assertSame(down, Phone.get(game, "rightCommand"));
        Phone.call(game, "setCommands", back, ok);
        assertSame(back, Phone.get(game, "leftCommand"));
        assertSame(ok, Phone.get(game, "rightCommand"));
        Phone.call(game, "setCommands", quit, get);
        assertSame(get, Phone.get(game, "leftCommand"));
        assertSame(quit, Phone.get(game, "rightCommand"));
        assertEquals("Get Quit", phone.commands());
        // the same pair in either order changes nothing
        Phone.call(game, "setCommands", get, quit);
        assertSame(get, Phone.get(game, "leftCommand"));
        // A null second command clears the left slot and leaves only Quit shown.
        Phone.call(game, "setCommands", quit, null);
        assertSame(null, Phone.get(game, "leftCommand"));
        assertEquals("Quit", phone.commands());
    }

    @Test
    public void speedIsClampedToFiveToTenFramesASecond() throws Exception {
        Class<?> type = game.getClass();
        Object canvas = phone.current();
        // Speeds are passed scaled by 1024: 20 frames a second is clamped down to 10 (10240),
        // giving 1000 / 10 = 100 ms ticks and frame time.
        Phone.call(type, "setSpeed", 20L << 10);
        assertEquals(10240, Phone.get(type, "speedLevel"));
        assertEquals(100, Phone.get(type, "speedTicks"));
        assertEquals(100L, Phone.get(canvas, "targetFrameTime"));
        // 1 frame a second is raised to the floor of 5 (5120), giving 200 ms per frame.
        Phone.call(type, "setSpeed", 1L << 10);
        assertEquals(5120, Phone.get(type, "speedLevel"));
        assertEquals(200, Phone.get(type, "speedTicks"));
        assertEquals(5, Phone.get(type, "blinkTicks"));
        assertEquals(200L, Phone.get(canvas, "targetFrameTime"));
        // A value inside the range is kept, and 1000 / 7 truncates to 142 ticks.
        Phone.call(type, "setSpeed", 7L << 10);
        assertEquals(7168, Phone.get(type, "speedLevel"));
        assertEquals(142, Phone.get(type, "speedTicks"));
    }
}
