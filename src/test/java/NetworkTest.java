/*
 * Checks the online scores of both MIDlets against a score server that each test starts as its own
 * Java process. startServer takes a free port, launches stubs/ScoreServer.java on it and waits for
 * its first output line. It then points the JVM's HTTP proxy at that port, so the game's fixed
 * URLs reach the server, and stopServer ends the process. Helpers register players directly and
 * play a game up to the name screen. The tests cover registering and renaming, loading a player by
 * id, uploading after a win, downloading and scrolling the three lists, a stopped server, and a
 * server that refuses every name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Online scores of both MIDlets, against the score server stand-in of stubs/ on this machine. */
public class NetworkTest {
    Process server;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket hands that port
        // to the server process.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // The server runs under the same Java installation as the tests, launched straight from
        // its source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging the error stream makes any startup error appear as the line read next, which
        // then fails the check.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true)
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server prints, so no request goes out before its first line
        // starting with "score server".
        assertTrue(out.readLine().startsWith("score server"));
        // the game's own URLs stay as written; the JVM's proxy settings lead them here
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These properties stay set for later tests in the same JVM, and each startServer replaces
        // the port with its new one.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stopServer() {
        // destroy does not wait for the process to exit. The stopped-server test adds waitFor
        // where the exit matters.
        server.destroy();
    }

    /** Registers a player directly at the server, as an earlier phone did; returns its id. */
    static int register(String name) throws Exception {
        // A=P with N=name asks the server for a new player. The first four bytes of the reply are
        // read as a big-endian int id.
        HttpURLConnection http = (HttpURLConnection) new URL("http://highscores.example/scores?A=P&N=" + name)
                .openConnection();
        DataInputStream in = new DataInputStream(http.getInputStream());
        int id = in.readInt();
        in.close();
        return id;
    }

    /** Types the first letters of a name; entry starts on A then blanks. */
    static void typeBa(Phone phone) throws Exception {
        // Up turns the first A into B, Right moves on, and Up turns the blank into A. The stored
        // name then reads BA_______, nine characters.
        phone.press(Canvas.UP);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.UP);
    }

    @Test
    public void newPlayerRegistersANameThatShowsItsIdAndChangeNameRenamesIt() throws Exception {
        // FIRST____ takes id 1 on the fresh server, so the phone's player gets id 2.
        register("FIRST____");
        Phone phone = GameTest.menu();
        Object game = phone.game();
        phone.pick(6);
        phone.awaitState(23);
        assertEquals("Cancel Update", phone.commands());
        typeBa(phone);
        phone.press(Canvas.FIRE);
        // The name is sent after Fire returns, so the test polls nameSubmitted before checking the
        // state and the id.
        Phone.waitFor("the registration", () -> Phone.get(game, "nameSubmitted").equals(Boolean.TRUE));
        phone.awaitState(23);
        assertEquals(2, Phone.get(game, "userId"));
        // The phone keeps the name padded with underscores to nine characters, as typed.
        assertEquals("BA_______", Phone.call(game.getClass(), "readStoredString", "u"));
        phone.command("Cancel");
        phone.awaitState(3);
        phone.pick(7);
        phone.awaitState(25);
        assertEquals(2, Phone.get(game, "userId"));

        // Change name renames the player at the server
        phone.command("Cancel");
        phone.awaitState(3);
        phone.pick(6);
        phone.awaitState(23);
        // The name screen reopens on the stored name, and one Up before Fire turns BA into BB.
        phone.press(Canvas.UP);
        phone.press(Canvas.FIRE);
        Phone.waitFor("the new name", () -> Phone.get(game, "nameSubmitted").equals(Boolean.TRUE));
        assertEquals("BB_______", Phone.call(game.getClass(), "readStoredString", "u"));
        // A=N with P=2 reads back player 2's name, so the rename reached the server under the same
        // id rather than making a new player.
        DataInputStream player = new DataInputStream(new URL("http://highscores.example/scores?A=N&P=2").openStream());
        assertEquals("BB_______", player.readUTF());
    }

    /** Wins a standard game and presses Update; without an id, Update asks for a name first. */
    static void winAndName(Phone phone) throws Exception {
        // row writes the secret code straight into the current row and fires it, so the win needs
        // no key entry.
        phone.pick(1);
        phone.awaitState(5);
        phone.row(phone.code());
        phone.awaitState(8);
        phone.command("Update");
        phone.awaitState(23);
        typeBa(phone);
        // With no id yet, Update on the name screen sends BA as a new player, and each caller
        // waits for what follows.
        phone.command("Update");
    }

    /** Wins a standard game and uploads it under the name BA. */
    static void winAndUpdate(Phone phone) throws Exception {
        Object game = phone.game();
        winAndName(phone);
        phone.awaitState(20);
        // Names come back padded with spaces to nine characters, while the phone pads with
        // underscores.
        assertEquals(1, ((int[]) Phone.get(game, "standardScores"))[0]);
        assertEquals("BA       ", ((String[]) Phone.get(game, "standardNames"))[0]);
        assertEquals("Get Back", phone.commands());
    }

    @Test
    public void updateAfterAWinUploadsAndTheStandardListShowsTheName() throws Exception {
        Phone phone = GameTest.menu();
        winAndUpdate(phone);
        phone.command("Back");
        phone.awaitState(3);
    }

    @Test
    public void enterIdLoadsAKnownPlayerOnAFreshPhoneAndRefusesAnUnknownOne() throws Exception {
        // ZED______ takes id 1 on the server, while the fresh phone has none.
        register("ZED______");
        Phone phone = GameTest.menu();
        Object game = phone.game();
        phone.pick(7);
        phone.awaitState(25);
        // the first digit starts on the first name letter, 1
        assertEquals(1, ((int[]) Phone.get(game, "nameLetters"))[0]);
        // These presses change the digits to an id the server refuses, so state 26 follows with
        // Retry and Back.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.RIGHT, 8);
        phone.press(Canvas.UP, 2);
        phone.press(Canvas.FIRE);
        phone.awaitState(26);
        assertEquals("Retry Back", phone.commands());
        phone.command("Retry");
        phone.awaitState(25);
        // After Retry, Down and Fire load player 1. State 34 shows the server's name, and uid 1 is
        // stored on the phone.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.awaitState(34);
        assertEquals("ZED______", Phone.get(game, "userName"));
        assertEquals(1, Phone.call(game.getClass(), "readStoredInt", "uid"));
        phone.command("OK");
        phone.awaitState(3);
    }

    @Test
    public void theThreeListsDownloadAndScroll() throws Exception {
        // Players P00 to P29 get ids 1 to 30, and player i+1 uploads i, 2i and 3i to the standard,
        // super and time-attack lists. P29 therefore tops them with 29, 58 and 87.
        for (int i = 0; i < 30; i++) {
            register("P" + (i < 10 ? "0" : "") + i + "______");
            HttpURLConnection upload = (HttpURLConnection) new URL("http://highscores.example/scores?A=S&G=attackbrain&P="
                    + (i + 1) + "&C=STANDARD&S=" + i + "&C=SUPER&S=" + (2 * i) + "&C=TIMEATTACK&S=" + (3 * i))
                    .openConnection();
            assertEquals(200, upload.getResponseCode());
        }
        Phone phone = GameTest.menu();
        Object game = phone.game();
        phone.pick(5);
        phone.awaitState(22);
        // List states, score fields and name fields line up by menu index. Index 0 is the standard
        // list in state 20.
        int[] lists = {20, 21, 17};
        String[] scores = {"standardScores", "superScores", "timeAttackScores"};
        String[] names = {"standardNames", "superNames", "timeAttackNames"};
        for (int list = 0; list < 3; list++) {
            while ((Integer) Phone.get(game, "menuIndex") != list) {
                phone.press(Canvas.DOWN);
            }
            phone.press(Canvas.FIRE);
            phone.awaitState(lists[list]);
            phone.command("Get");
            // Get passes through state 10 while the list downloads, then returns to that list's
            // state.
            phone.awaitState(10);
            phone.awaitState(lists[list]);
            assertEquals(29 * (list + 1), ((int[]) Phone.get(game, scores[list]))[0]);
            assertEquals("P29      ", ((String[]) Phone.get(game, names[list]))[0]);
            // Index 29 holds 0, the score P00 sent to every list. So each list holds at least
            // thirty entries, with the highest first.
            assertEquals(0, ((int[]) Phone.get(game, scores[list]))[29]);
            phone.command("Back");
            phone.awaitState(22);
        }
        phone.pick(0);
        phone.awaitState(20);
        // The key is pressed here without Phone.press, which would release it after two frames.
        // Held down, the list keeps scrolling until scrollOffset reaches 3 << 10, that is 3072.
        phone.display().keyPressed(((Canvas) phone.current()).getKeyCode(Canvas.DOWN));
        Phone.waitFor("the list to scroll", () -> (Integer) Phone.get(game, "scrollOffset") >= 3 << 10);
        phone.display().keyReleased(((Canvas) phone.current()).getKeyCode(Canvas.DOWN));
    }

    @Test
    public void withTheServerStoppedAnActionShowsTheErrorBoxAndReturns() throws Exception {
        Phone phone = GameTest.menu();
        phone.pick(5);
        phone.awaitState(22);
        phone.pick(0);
        phone.awaitState(20);
        server.destroy();
        // Waiting for the process to exit makes sure Get finds no server listening.
        server.waitFor();
        phone.command("Get");
        // State 11 comes up for the failed Get, and the game returns to the list in state 20
        // without further input.
        phone.awaitState(11);
        phone.awaitState(20);
    }

    @Test
    public void theSecondVersionRegistersUploadsAndDownloads() throws Exception {
        Phone phone = BrainGameTest.menu();
        winAndUpdate(phone);
        // Each test starts a new server, so this MIDlet's first registered player gets id 1.
        assertEquals(1, Phone.get(phone.game(), "userId"));
    }

    @Test
    public void aNameTheServerRefusesLeavesTheSecondVersionWithoutAnIdOnTheNameScreen() throws Exception {
        final Vector<String> asked = new Vector<String>();
        // a server that refuses every name with a negative id
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/scores", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            // The reply length is four bytes, the one int -1 written next.
            exchange.sendResponseHeaders(200, 4);
            new DataOutputStream(exchange.getResponseBody()).writeInt(-1);
            exchange.close();
        });
        refusing.start();
        // Only the proxy port changes, which sends the phone's requests to this in-JVM server
        // instead of the process.
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        Phone phone = BrainGameTest.menu();
        Object game = phone.game();
        winAndName(phone);
        // The refusal arrives after Update returns, so the test waits for a recorded query before
        // checking the state.
        Phone.waitFor("the refusal", () -> !asked.isEmpty());
        phone.awaitState(23);
        // Ten more frames still show state 23 and userId -1, so the refusal keeps the player on
        // the name screen without an id.
        phone.frames(10);
        assertEquals(23, phone.state());
        assertEquals(-1, Phone.get(game, "userId"));
        // Exactly one query reached the server: the registration of BA_______, with no score
        // upload after it.
        assertEquals("[A=P&N=BA_______]", asked.toString());
        refusing.stop(0);
    }
}
