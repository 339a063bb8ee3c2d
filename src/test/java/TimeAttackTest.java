/*
 * Plays time attack from its first code to time up, checking the clock, the bonus time and extra
 * peg for each solved code, row scrolling, the rank and the local and stored score lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Time attack of the Startup MIDlet: clock, growing codes, bonus screen, rank and local list. */
public class TimeAttackTest {
    @Test
    public void solvedCodesAddTimeAndAPegAndTimeUpRanksTheScore() throws Exception {
        Phone phone = GameTest.menu();
        phone.pick(3);
        phone.awaitState(12);
        Object game = phone.game();
        assertEquals("Exit Down", phone.commands());
        assertEquals(2, phone.code().length);
        int start = (Integer) Phone.get(game, "timeLeft");
        // The clock counts frames, about 30 seconds at 10 frames a second.
        assertTrue(start <= 300 && start > 250);
        phone.frames(3);
        int before = (Integer) Phone.get(game, "timeLeft");
        assertTrue(before < start);

        // solved on the first row: (30 - 1 - 1) * 4 / 3 + 20 = 57 seconds, 570 frames at 10 a second
        phone.row(phone.code());
        phone.awaitState(18);
        assertEquals(1, Phone.get(game, "timeAttackScore"));
        assertEquals(57, Phone.get(game, "bonusSeconds"));
        // A little under 570 frames is allowed, since some frames pass between the two reads.
        assertTrue((Integer) Phone.get(game, "timeLeft") > before + 560);
        assertEquals(3, phone.code().length);
        phone.press(Canvas.FIRE);
        phone.awaitState(12);
        assertEquals(0, Phone.get(game, "currentRow"));

        // rows past a screenful scroll with Down and Up
        int[] code = phone.code();
        // Thirteen wrong rows fill more than a screen, so the Down command appears.
        for (int i = 0; i < 13; i++) {
            phone.row(GameTest.wrong(code));
        }
        phone.command("Down");
        assertTrue((Integer) Phone.get(game, "scrollRows") > 0);
        assertEquals("Exit Up", phone.commands());
        phone.command("Up");
        assertEquals(0, Phone.get(game, "scrollRows"));

        // solved on the 29th row or later earns only the 20 seconds
        Phone.set(game, "currentRow", 28);
        phone.row(code);
        phone.awaitState(18);
        assertEquals(20, Phone.get(game, "bonusSeconds"));
        assertEquals(4, phone.code().length);
        phone.press(Canvas.FIRE);
        phone.awaitState(12);

        Phone.set(game, "timeLeft", 2);
        phone.awaitState(14);
        assertEquals(0, Phone.get(game, "rank"));
        assertEquals("Back Update", phone.commands());
        // Two codes were solved, so the local list's first entry is 2.
        assertEquals(2, ((int[]) Phone.get(game, "localTimeAttackScores"))[0]);
        phone.command("Back");
        phone.awaitState(33);
        phone.pick(4);
        phone.awaitState(15);
        int[] stored = new int[100];
        // Reads the record named ts into 100 slots; its first value matches the local score.
        Phone.call(game.getClass(), "readStoredInts", stored, "ts");
        assertEquals(2, stored[0]);
    }
}
