/*
 * Stand-in for the game's online score server, which can't be had. It is not the real server:
 * it keeps players and scores in memory only and answers the requests both engines send to
 * http://highscores.example/scores and http://scores.example/scores. The game's URLs stay as
 * written; start the MIDlet with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> so that the
 * emulator's Connector reaches this server.
 *
 * Run: java stubs/ScoreServer.java [port]   (default port 8099)
 *
 * Requests (names are nine characters, '_' for a space):
 *   A=P&N=name                       register; replies an int, the new player's id
 *   A=N&P=id&G=..&C=..&C=..&C=..     load; replies the name (UTF) and three longs (standard wins,
 *                                    super wins, time attack score); an unknown id gets @@UNKNOWN@@
 *   A=N&P=id&N=name                  rename; replies nothing
 *   A=R&G=..&C=standard|super|timeattack
 *                                    list; replies an int count (at most 100), then count times a
 *                                    long score and a UTF name, best first
 *   A=S&G=..&P=id&C=STANDARD&S=n&C=SUPER&S=n&C=TIMEATTACK&S=n
 *                                    upload; keeps the higher of the stored and the sent score in
 *                                    each category, replies nothing
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final String[] CATEGORIES = {"standard", "super", "timeattack"};

    static class Player {
        String name;
        // scores by category, set on the first upload
        Map<String, Long> scores = new HashMap<>();
    }

    private final List<Player> players = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/scores", scores::handle);
        server.start();
        System.out.println("score server on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<String[]> query = new ArrayList<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.add(new String[] {pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int status;
        synchronized (this) {
            status = answer(query, new DataOutputStream(bytes));
        }
        System.out.println(status + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(status, bytes.size() == 0 ? -1 : bytes.size());
        try (OutputStream body = exchange.getResponseBody()) {
            bytes.writeTo(body);
        }
    }

    private static String first(List<String[]> query, String key) {
        for (String[] pair : query) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return null;
    }

    private Player player(String id) {
        try {
            int index = Integer.parseInt(id) - 1;
            return index >= 0 && index < players.size() ? players.get(index) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int answer(List<String[]> query, DataOutputStream out) throws IOException {
        String action = first(query, "A");
        String name = first(query, "N");
        Player player = player(first(query, "P"));
        if ("P".equals(action) && name != null) {
            Player added = new Player();
            added.name = name;
            players.add(added);
            out.writeInt(players.size());
            return 200;
        }
        if ("N".equals(action) && name != null) {
            if (player == null) {
                return 404;
            }
            player.name = name;
            return 200;
        }
        if ("N".equals(action)) {
            out.writeUTF(player == null ? "@@UNKNOWN@@" : player.name);
            for (String category : CATEGORIES) {
                out.writeLong(player == null ? 0 : player.scores.getOrDefault(category, 0L));
            }
            return 200;
        }
        if ("S".equals(action)) {
            if (player == null) {
                return 404;
            }
            // each C names a category and the S after it is its score
            String category = null;
            for (String[] pair : query) {
                if (pair[0].equals("C")) {
                    category = pair[1].toLowerCase();
                } else if (pair[0].equals("S") && category != null) {
                    player.scores.merge(category, Long.parseLong(pair[1]), Math::max);
                }
            }
            return 200;
        }
        if ("R".equals(action)) {
            String category = first(query, "C");
            List<Player> ranked = new ArrayList<>();
            for (Player each : players) {
                if (each.scores.containsKey(category)) {
                    ranked.add(each);
                }
            }
            ranked.sort((a, b) -> Long.compare(b.scores.get(category), a.scores.get(category)));
            int count = Math.min(100, ranked.size());
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeLong(ranked.get(i).scores.get(category));
                out.writeUTF(ranked.get(i).name);
            }
            return 200;
        }
        return 400;
    }
}
