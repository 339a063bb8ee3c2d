/*
 * Runs a code-breaking peg game on a MIDP device. Each frame, updateFrame dispatches on an integer
 * screen number, and a separate draw call renders whichever screen is current. Input arrives
 * through static key and command flags: a handler reads them during one updateFrame call and
 * clearKeys resets them at its end. changeScreen only records a target, so every switch takes
 * effect at the start of the following frame. Guesses are rows of byte colour indices scored
 * against a hidden solution with exact and colour-only hints. Scores, the player name and the id
 * persist in single-record RMS stores, and blocking HTTP requests for accounts and leaderboards
 * run from the screen-10 handler.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BrainGame {

    /**
     * Selects the blocking request that handleRequest runs on screen 10: 1 registers a name, 2
     * loads a player by id, 3 renames, 4 fetches the leaderboard for gameMode, and 5 uploads
     * scores and then chains into 4.
     */
    private byte requestType;
    private String timeAttackUrl = "http://scores.example/scores?A=R&G=attackbrain&C=timeattack";
    private String standardUrl = "http://scores.example/scores?A=R&G=attackbrain&C=standard";
    private String superUrl = "http://scores.example/scores?A=R&G=attackbrain&C=super";
    /**
     * Set when an upload chains into a leaderboard fetch, so that leaving the fetched list goes to
     * hub screen 2 instead of the online menu on screen 22. The score-list handlers clear it when
     * they use it.
     */
    private boolean returnToMainMenu = false;
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    private static int centerX = -1;
    private static int centerY = -1;
    /**
     * Start index of each string id inside allStrings, with stringEnds holding the matching end;
     * loadString copies the half-open range [start, end) for an id.
     */
    private static int[] stringOffsets;
    private static int[] stringEnds;
    private static String allStrings = null;
    /**
     * Pages read after the packed strings. drawTutorial shows the one at tutorialPage, and
     * handleTutorialPage uses the array length as the page count.
     */
    private static String[] stringTable;
    /**
     * Two-character forms of 0..100, built in the constructor and zero-padded below 10. They let
     * clock fields and the loading percentage draw at a fixed width without building strings each
     * frame.
     */
    private static char[][] twoDigitStrings = new char[101][2];
    private int menuIndex = 0;
    private static final int[] mainMenuColors;
    private static final int[] noIdMenuColors;
    private static final int[] onlineMenuColors;
    /**
     * Each entry is both the string id drawn for a menu item and the action code the menu handler
     * switches on. The no-id list differs from this one only in its seventh entry, 41 instead of
     * 31.
     */
    private static final int[] mainMenuIds;
    private static final int[] noIdMenuIds;
    private static final int[] onlineMenuIds;
    /**
     * Scale bounds in 10-bit fixed point: 10240 stands for 10 and 5120 for 5. setScale clamps
     * every new scale into this range.
     */
    public static final int maxScale;
    private static final int minScale;
    /**
     * Frame length, computed as 1000000 divided by the scale in thousandths. It is 100 at the
     * maximum scale, and drawTime treats a frame count multiplied by this value as milliseconds.
     */
    private static int frameDelay;
    /**
     * Current scale in fixed point. Frame budgets such as timeLeft and countdown are derived from
     * it as fromFixed(seconds * scale).
     */
    private static int scale;
    private int previousScreen = 0;
    /**
     * Screen number that both updateFrame and draw switch on. nextScreen holds the target recorded
     * by changeScreen, and -1 there makes the next switch go back to previousScreen.
     */
    private int screen;
    private int nextScreen = -1;
    private boolean screenChanged;
    private static DisplayHost displayHost;
    private int frame;
    public Command leftCommand;
    public Command rightCommand;
    private static Command backCommand;
    private static Command cancelCommand;
    private static Command retryCommand;
    private static Command quitCommand;
    private static Command downCommand;
    private static Command upCommand;
    private static Command updateCommand;
    private static Command exitCommand;
    private static Command getCommand;
    private static Command soundOffCommand;
    private static Command soundOnCommand;
    private static Command okCommand;
    private int counter;
    /**
     * Integer part of scale. Message screens wait 3 * scaleStep frames.
     */
    private static int scaleStep;
    private boolean speedBoosted = false;
    /**
     * Pulse timing for the flashing text colour: a cycle lasts cycle frames and rises for
     * halfCycle of them in colorStep steps. After setScale, the peak halfCycle * colorStep stays
     * at or below 255.
     */
    private static int halfCycle;
    private static int cycle;
    private static int colorStep;
    public Font font;
    private int fontHeight;
    private int halfFontHeight;
    private DisplayHost display;
    public boolean loaded = false;
    private int loadProgress = 0;
    private boolean showNamePrompt = false;
    private int introTimer = 15;
    /**
     * Menu position to restore the next time a menu screen runs. A nonzero value overwrites
     * menuIndex once and is then cleared.
     */
    public int pendingMenuIndex = 0;
    private static Random random;
    private int columnCount = 4;
    /**
     * Rows on the board. Each start method sets it before initBoard, because the board array is
     * sized from it.
     */
    private int rowCount = 12;
    public int[] solution;
    /**
     * One guess per row. Each byte is a colour index 0..7 into pegColors and is compared column by
     * column with solution.
     */
    public byte[][] board;
    /**
     * Row being edited; rows with smaller indices are submitted guesses. drawSolved and drawBonus
     * also move it, setting it to lastRow for display.
     */
    private int currentRow;
    private static final int[] pegColors;
    /**
     * Frames remaining in time attack, and -1 in the other modes.
     */
    private int timeLeft = -1;
    /**
     * True after a submitted row matched. In time attack it survives the bonus screen, so the
     * first input frame afterwards can reset currentRow.
     */
    private boolean rowSolved = false;
    private int cursorColumn;
    /**
     * Number of rows the board view is shifted toward older guesses, counted back from the current
     * row.
     */
    private int scrollOffset = 0;
    private int lastRow = -1;
    private int tutorialPage = 0;
    /**
     * Index the last time-attack score took in the local table, or 100 when it placed nowhere. A
     * value of 0 offers the Update command.
     */
    private int rank = -1;
    private boolean timeWarning = false;
    private boolean confirmingExit = false;
    private int bonusPoints = 0;
    /**
     * Bonus-screen frames. The initializer reads the static scale at construction time, so at the
     * maximum scale it is 10 * 10240 >> 10 = 100.
     */
    public int countdown = fromFixed(10 * scale);
    private boolean accountUpdated = false;
    /**
     * Online player id, or -1 when none is stored.
     */
    private int userId = -1;
    private String playerName;
    /**
     * Nine indices into the current alphabet string, one per entry slot: string 18 for names and
     * string 35 for ids.
     */
    private int[] nameLetters = new int[9];
    private int letterIndex = 0;
    private String gameMode;
    private String nameBuffer = "";
    private boolean scoresUploaded = false;
    private boolean boardFull = false;
    private int standardScore = 0;
    private int superScore = 0;
    private int timeAttackScore = 0;
    private int tickCount = 0;
    /**
     * Set when the player asks to upload without an id. After registration succeeds,
     * handleNameEntry skips editing and goes straight to the upload.
     */
    public boolean submitAfterRegister = false;
    /**
     * waitTimer counts the message screen down in frames. waitCount lets screens 10 and 19 spend
     * one frame before acting.
     */
    public int waitTimer = 0;
    public int waitCount = 0;
    /**
     * Screen that handleRequest and tickMessage go to when a request ends or its message times
     * out.
     */
    private static int returnScreen;
    /**
     * Score-list scroll in 10-bit fixed-point rows; fromFixed of it gives the first row drawn.
     */
    private int verticalScroll = 0;
    private int visibleRows = 0;
    private int scrollVelocity = 0;
    /**
     * Horizontal list scroll in fixed-point pixels, bounded by toFixed(maxScroll).
     */
    private int horizontalScroll = 0;
    /**
     * How far the widest list line extends past the screen edge. It is only ever raised, by the
     * draw methods of the score lists.
     */
    private int maxScroll = 0;
    private int visibleRowCount = 0;
    private int[] timeAttackScores;
    private int[] standardScores;
    private int[] superScores;
    private static Image digitImage;
    /**
     * Cell width and strip offset for each digit 0..9 plus the group separator in slot 10,
     * matching the cells of digitImage.
     */
    private static int[] digitWidths;
    private static int[] digitOffsets;
    /**
     * Scratch digits for measureNumber and drawNumber, least significant first.
     */
    private static int[] digitValues;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Shared buffer filled by loadString, with stringLength holding the length of the string in
     * it. Every loadString call overwrites both, so a caller must finish with them before the next
     * call.
     */
    private static char[] textChars;
    private static int stringLength;
    /**
     * Pulsing colours recomputed each frame; altColor runs half a cycle out of phase with
     * textColor.
     */
    private static int textColor;
    private static int altColor;
    private int enteredUserId = 0;
    public boolean paused = false;
    /**
     * Soft keys and screen state saved by pauseGame, which resume and changeScreen restore.
     */
    private Command savedLeftCommand = null;
    private Command savedRightCommand = null;
    private int pausedScreen = 0;
    private int pausedNextScreen = 0;
    public boolean externalPause = false;
    /**
     * Holds one word at a time for drawWrappedText.
     */
    private static char[] textBuffer;
    private boolean launchedBefore = false;
    /**
     * Hint values (2, 1 or 0) for the row being drawn, indexing dotColors.
     */
    private int[] rowValues;
    private int rowHeight = 10;
    private int dotHeight = 5;
    private int pegWidth = 10;
    private int dotWidth = 5;
    private int leftPanelWidth = -1;
    private int rightPanelWidth = -1;
    private int boardWidth = -1;
    private int usableWidth = 0;
    private int usableHeight = 0;
    private int rowStep = 0;
    private int spareWidth = 0;
    /**
     * Fixed-point 2/3 and 1/3, that is 682 and 341 out of 1024, used by computeLayout.
     */
    private static final int boardFraction;
    private static final int hintFraction;
    private int fourPegWidth = 0;
    private static final int[] dotColors;
    /**
     * matchedFlags marks board columns already counted for the row being scored; sortedValues is
     * the scratch array for reordering hints.
     */
    private boolean[] matchedFlags;
    private int[] sortedValues;
    /**
     * Held state of the arrow keys. clearKeys leaves these alone, so each stays set until its key
     * setter receives false; the score lists use them for continuous scrolling.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * One-shot key flags. The key setters set them, updateFrame reads them for one frame, and
     * clearKeys resets them at its end.
     */
    public static boolean upKey;
    public static boolean downKey;
    public static boolean leftKey;
    public static boolean rightKey;
    public static boolean selectKey;
    /**
     * Soft-key flags set by onCommand. They are consumed the same way as the one-shot key flags.
     */
    public static boolean okPressed;
    public static boolean backPressed;
    public static boolean cancelPressed;
    public static boolean quitPressed;
    public static boolean retryPressed;
    public static boolean downPressed;
    public static boolean upPressed;
    public static boolean updatePressed;
    public static boolean exitPressed;
    public static boolean getPressed;
    public static boolean soundOffPressed;
    public static boolean soundOnPressed;
    /**
     * Local time-attack table of 100 scores in descending order, maintained by insertScore.
     */
    private int[] scores = new int[100];
    private String[] timeAttackNames;
    private String[] standardNames;
    private String[] superNames;
    private boolean recordsLoaded = false;
    private boolean userLoaded = false;
    /**
     * Null when neither sound API probed by loadSound is available.
     */
    private SoundManager soundManager;
    private boolean soundReady = false;

    static {
        mainMenuColors = new int[]{16711680, 255, 255, 255, 52224, 52224, 10066176, 10066176, 0, 16711680};
        noIdMenuColors = new int[]{16711680, 255, 255, 255, 52224, 52224, 10066176, 10066176, 0, 16711680};
        onlineMenuColors = new int[]{16711680, 52224, 255};
        mainMenuIds = new int[]{0, 20, 21, 22, 23, 29, 31, 17, 27, 45};
        noIdMenuIds = new int[]{0, 20, 21, 22, 23, 29, 41, 17, 27, 45};
        onlineMenuIds = new int[]{24, 25, 26};
        // With 10 fractional bits, maxScale is 10240. toThousandths(10240) = (10240000 + 512) >>
        // 10 = 10000, so frameDelay starts at 1000000 / 10000 = 100 and scaleStep at 10.
        maxScale = toFixed(10);
        minScale = toFixed(5);
        frameDelay = 1000000 / toThousandths(maxScale);
        scale = maxScale;
        scaleStep = fromFixed(scale);
        // Starting pulse values, used until the first setScale call recomputes them.
        halfCycle = 8;
        cycle = 16;
        colorStep = 32;
        pegColors = new int[]{3355443, 16777215, 16711680, 6750054, 255, 16746496, 13369599, 52479};
        returnScreen = 0;
        digitValues = new int[10];
        textChars = new char[64];
        stringLength = 0;
        textBuffer = new char[32];
        // 2048 / 3 = 682 and 1024 / 3 = 341, just under two thirds and one third of 1024.
        boardFraction = toFixed(2) / 3;
        hintFraction = toFixed(1) / 3;
        dotColors = new int[]{0, 16777215, 16711680};
        upKey = false;
        downKey = false;
        leftKey = false;
        rightKey = false;
        selectKey = false;
        okPressed = false;
        backPressed = false;
        cancelPressed = false;
        quitPressed = false;
        retryPressed = false;
        downPressed = false;
        upPressed = false;
        updatePressed = false;
        exitPressed = false;
        getPressed = false;
        soundOffPressed = false;
        soundOnPressed = false;
    }

    /**
     * Registers a new online name and returns the id the service assigns, or -1 when the service
     * refuses it.
     */
    private int registerPlayer(String name) throws Exception {
        // Spaces become underscores for the query string. The encoded form is also what gets
        // stored and kept in playerName.
        String encodedName = name.replace(' ', '_');
        String url = new StringBuffer("http://scores.example/scores?A=P&N=").append(encodedName).toString();
        Runtime runtime = Runtime.getRuntime();
        DataInputStream stream = null;
        int id;
        try {
            // The reply starts with a big-endian int id, and the rest of the body is drained
            // before closing. A negative id counts as a refusal and is turned into -1.
            id = (stream = Connector.openDataInputStream(url)).readInt();
            while (stream.read() != -1) {}
            if (id < 0) {
                id = -1;
            } else {
                // Only a non-negative id stores the name under "u" and the id under "uid".
                saveString(encodedName, "u");
                playerName = encodedName;
                saveUserId(id);
            }
            userId = id;
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeError) {}
            }
            userId = -1;
            // Any failure clears userId and is rethrown as a plain Exception, which handleRequest
            // turns into message screen 11.
            throw new Exception();
        }
        runtime.gc();
        return id;
    }

    /**
     * Looks up an existing player by id and, when found, adopts that account's name and scores
     * locally.
     */
    private void loadPlayer(int id) throws Exception {
        String url = new StringBuffer("http://scores.example/scores?A=N&P=").append(id)
                .append("&G=attackbrain&C=standard&C=super&C=timeattack").toString();
        Runtime runtime = Runtime.getRuntime();
        DataInputStream stream = null;
        try {
            // Reply layout: a UTF name, then the standard, super and time-attack scores as longs
            // narrowed to int.
            String name = (stream = Connector.openDataInputStream(url)).readUTF();
            int standard = (int) stream.readLong();
            int superValue = (int) stream.readLong();
            int timeAttack = (int) stream.readLong();
            while (stream.read() != -1) {}
            // The sentinel name marks an unknown id; that path stores nothing and queues screen
            // 26.
            if (!name.equals("@@UNKNOWN@@")) {
                saveUserName(name);
                saveUserId(id);
                playerName = name;
                userId = id;
                standardScore = standard;
                superScore = superValue;
                // The local time-attack table is wiped and seeded with the server's single
                // time-attack score. insertScore needs a strictly greater value, so a score of 0
                // leaves the table empty.
                for (int n = 0; n < scores.length; n++) {
                    scores[n] = 0;
                }
                insertScore(timeAttack);
                saveRecords();
                // This overrides the returnScreen that handleRequest queued before calling here,
                // since only the last changeScreen before the next frame counts.
                changeScreen(34);
            } else {
                changeScreen(26);
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeError) {}
            }
            throw new Exception();
        }
        runtime.gc();
    }

    private void drawPlayerName(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int x = centerX;
        int y = centerY;
        graphics.setColor(16777215);
        int boxHeight = fontHeight * 2;
        // Stored names use underscores for spaces; they are turned back and trimmed for display.
        String name = playerName.replace('_', ' ').trim();
        int boxWidth = font.charWidth('W') * 12;
        graphics.setColor(0);
        // A black box offset 5 pixels down-right is drawn first as a shadow, then the white box
        // over it. The box is 12 widths of 'W' by two lines.
        graphics.fillRoundRect(5 + (x - boxWidth / 2), 5 + (y - boxHeight / 2), boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        int textY = centerY - halfFontHeight;
        graphics.setColor(textColor);
        graphics.drawString(name, x, textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Screen 34, reached after a successful id lookup. OK or select goes to hub screen 2, which
     * then chooses the menu from the newly stored id.
     */
    private void handlePlayerFound() {
        setCommands(okCommand, null);
        if (selectKey || okPressed) {
            changeScreen(2);
        }
    }

    private void renamePlayer(String name) throws Exception {
        String encodedName = name.replace(' ', '_');
        String url = new StringBuffer("http://scores.example/scores?A=N&P=").append(userId).append("&N=")
                .append(encodedName).toString();
        Runtime runtime = Runtime.getRuntime();
        DataInputStream stream = null;
        try {
            // The new name is stored locally as soon as the connection opens, before the reply is
            // drained. A later read error still throws.
            stream = Connector.openDataInputStream(url);
            playerName = encodedName;
            saveString(playerName, "u");
            while (stream.read() != -1) {}
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeError) {}
            }
            throw new Exception();
        }
        runtime.gc();
    }

    /**
     * Failures are swallowed here; saveInt has already deleted the store when its write failed.
     */
    private void saveUserId(int id) {
        try {
            saveInt(id, "uid");
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void saveUserName(String name) {
        try {
            saveString(name, "u");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fetches the leaderboard for gameMode into the matching arrays and persists every board.
     */
    private void loadScores() throws Exception {
        DataInputStream stream = null;
        try {
            // gameMode is compared by reference. It is only ever assigned string literals or null,
            // and Java interns literals, so identical literals compare equal.
            if (gameMode != "STANDARD") {
                if (gameMode == "SUPER") {
                    stream = Connector.openDataInputStream(superUrl);
                    // The chosen board's entries are reset before reading, so entries past the
                    // server's count stay at 0 with an empty name.
                    for (int n = 0; n < superScores.length; n++) {
                        superScores[n] = 0;
                    }
                    for (int n = 0; n < superNames.length; n++) {
                        superNames[n] = "";
                    }
                } else {
                    if (gameMode != "TIMEATTACK") {
                        throw new Exception("Should never happen -- we don't know what scores to wipe");
                    }
                    stream = Connector.openDataInputStream(timeAttackUrl);
                    for (int n = 0; n < timeAttackScores.length; n++) {
                        timeAttackScores[n] = 0;
                    }
                    for (int n = 0; n < timeAttackNames.length; n++) {
                        timeAttackNames[n] = "";
                    }
                }
            } else {
                stream = Connector.openDataInputStream(standardUrl);
                for (int n = 0; n < standardScores.length; n++) {
                    standardScores[n] = 0;
                }
                for (int n = 0; n < standardNames.length; n++) {
                    standardNames[n] = "";
                }
            }
            // The reply starts with an entry count. A count over 100 overruns the arrays, and that
            // exception lands in the catch below like any network error.
            int count = stream.readInt();
            if (gameMode != "STANDARD") {
                if (gameMode == "SUPER") {
                    for (int n = 0; n < count; n++) {
                        long score = stream.readLong();
                        String name = stream.readUTF().replace('_', ' ');
                        superScores[n] = (int) score;
                        superNames[n] = name;
                    }
                } else {
                    if (gameMode != "TIMEATTACK") {
                        throw new Exception("Should never happen -- we don't know what score to get");
                    }
                    for (int n = 0; n < count; n++) {
                        long score = stream.readLong();
                        String name = stream.readUTF().replace('_', ' ');
                        timeAttackScores[n] = (int) score;
                        timeAttackNames[n] = name;
                    }
                }
            } else {
                for (int n = 0; n < count; n++) {
                    long score = stream.readLong();
                    String name = stream.readUTF().replace('_', ' ');
                    standardScores[n] = (int) score;
                    standardNames[n] = name;
                }
            }
            // After the body is drained, all six boards are saved, not just the one that was
            // refreshed.
            while (stream.read() != -1) {}
            saveLeaderboards();
            if (stream != null) {
                stream.close();
            }
            stream = null;
            Runtime.getRuntime().gc();
            return;
        } catch (Exception e) {
            // Queues the message screen before rethrowing; handleRequest's catch queues screen 11
            // as well.
            changeScreen(11);
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeError) {}
            }
            Runtime.getRuntime().gc();
            throw new Exception("Server not found.");
        }
    }

    private void uploadScores() throws Exception {
        // Needs a stored id; without one the method throws at once.
        if (userId != -1) {
            // One request carries all three category scores, whatever mode started the upload.
            String url = new StringBuffer("http://scores.example/scores?A=S&G=attackbrain&P=").append(userId)
                    .append("&C=").append("STANDARD").append("&S=").append(standardScore).append("&C=").append("SUPER")
                    .append("&S=").append(superScore).append("&C=").append("TIMEATTACK").append("&S=")
                    .append(timeAttackScore).toString();
            Runtime runtime = Runtime.getRuntime();
            InputStream stream = null;
            try {
                stream = Connector.openDataInputStream(url);
                // The reply body is only read to the end; its content is not used.
                while (stream.read() != -1) {}
                if (stream != null) {
                    stream.close();
                }
                stream = null;
                runtime.gc();
                return;
            } catch (Exception e) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception closeError) {}
                }
                runtime.gc();
                throw new Exception();
            }
        }
        throw new Exception();
    }

    // Fixed-point helpers: values carry 10 (or 20) fractional bits.
    private static int toThousandths(int value) {
        // Rounds a fixed-point value to thousandths: 10240 * 1000 = 10240000, plus 512, shifted
        // right by 10 gives 10000.
        return fromFixedRounded(value * 1000);
    }

    private static int toFixed(int value) {
        return value << 10;
    }

    public static long toFixedLong(long value) {
        return value << 10;
    }

    /**
     * 20 fractional bits. Dividing such a value by a 10-bit scale leaves a 10-bit fixed result,
     * which the score lists use to derive their speeds.
     */
    private static int toFixedBig(int value) {
        return value << 20;
    }

    public static long toFixedLongBig(long value) {
        return value << 20;
    }

    /**
     * Arithmetic shift, so negative values round toward minus infinity: -1 stays -1.
     */
    private static int fromFixed(int value) {
        return value >> 10;
    }

    /**
     * Adds half a unit before shifting to round to nearest: 1535 gives 1 and 1536 gives 2.
     */
    private static int fromFixedRounded(int value) {
        value += 512;
        return value >> 10;
    }

    private static void loadStringTable() {
        String path = "/allstr.dat";
        try {
            InputStream resource = Startup.midlet.getClass().getResourceAsStream(path);
            DataInputStream stream;
            int count;
            // Resource layout: an int string count, one UTF text holding every string, a byte page
            // count, then that many UTF pages.
            stringOffsets = new int[count = (stream = new DataInputStream(resource)).readInt()];
            stringEnds = new int[count];
            allStrings = stream.readUTF();
            // Character 0 is skipped: the first string starts at index 1, and each '^' ends one
            // string and starts the next one character later. For "^ab^c", string 0 is "ab" (1 to
            // 3) and string 1 is "c" (4 to 5).
            stringOffsets[0] = 1;
            int index = 1;
            // strings are separated by '^'
            for (int pos = 1; pos < allStrings.length(); pos++) {
                if (allStrings.charAt(pos) == '^') {
                    stringOffsets[index] = pos + 1;
                    stringEnds[index - 1] = pos;
                    index++;
                }
            }
            // The last string runs to the end of the text.
            stringEnds[index - 1] = allStrings.length();
            byte pageCount;
            stringTable = new String[pageCount = stream.readByte()];
            for (int n = 0; n < pageCount; n++) {
                stringTable[n] = stream.readUTF();
            }
            stream.close();
            return;
        } catch (Exception e) {
            // Failures are ignored. While allStrings is still null, updateLoading calls this
            // method again on its next frame.
            return;
        }
    }

    private static void setScale(long value) {
        // Clamps to the range 5120..10240, so setScale(toFixed(20)) ends at 10240.
        if (value < minScale) {
            value = minScale;
        }
        if (value > maxScale) {
            value = maxScale;
        }
        scale = (int) value;
        scaleStep = fromFixed(scale);
        // At 10240 this yields frameDelay 100, halfCycle 10, colorStep 25 and cycle 20. At 5120 it
        // yields 200, 5, 51 and 10.
        frameDelay = 1000000 / toThousandths(scale);
        displayHost.setTargetFrameTime(frameDelay);
        halfCycle = scaleStep * 2 / 2;
        colorStep = 255 / halfCycle;
        cycle = halfCycle * 2;
    }

    /**
     * Reads the screen size from the host, builds the two-digit table and the soft-key commands,
     * picks a small system font and computes the board layout. Strings, records, the digit image
     * and sound are loaded later, one step per frame, by updateLoading on screen 0.
     */
    public BrainGame(DisplayHost host) throws Exception {
        displayHost = host;
        nameLetters[0] = 1;
        screenWidth = host.getScreenWidth();
        screenHeight = host.getScreenHeight();
        centerY = screenHeight / 2;
        centerX = screenWidth / 2;
        random = new Random(System.currentTimeMillis());
        StringBuffer buffer = new StringBuffer();
        // Entries below 10 get a leading zero, so 7 becomes "07". getChars keeps the first two
        // characters, which for 100 is "10".
        for (int n = 0; n < 101; n++) {
            buffer.setLength(0);
            if (n < 10) {
                buffer.append(0);
                buffer.append(n);
            } else {
                buffer.append(n);
            }
            buffer.getChars(0, 2, twoDigitStrings[n], 0);
        }
        // Command types matter to setCommands, which uses OK and EXIT types to decide which
        // command of a pair becomes leftCommand.
        backCommand = new Command("Back", Command.EXIT, 2);
        cancelCommand = new Command("Cancel", Command.OK, 1);
        retryCommand = new Command("Retry", Command.EXIT, 2);
        quitCommand = new Command("Quit", Command.EXIT, 2);
        downCommand = new Command("Down", Command.EXIT, 2);
        upCommand = new Command("Up", Command.EXIT, 2);
        updateCommand = new Command("Update", Command.EXIT, 2);
        exitCommand = new Command("Exit", Command.OK, 1);
        getCommand = new Command("Get", Command.OK, 1);
        soundOffCommand = new Command("Snd:Off", Command.OK, 1);
        soundOnCommand = new Command("Snd:On", Command.OK, 1);
        okCommand = new Command("OK", Command.EXIT, 2);
        leftCommand = null;
        rightCommand = null;
        screenChanged = false;
        nextScreen = 0;
        screen = 0;
        frame = 0;
        try {
            // Falls back to the default font if the small system font cannot be created.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } catch (Exception e) {
            font = Font.getDefaultFont();
        }
        fontHeight = font.getHeight();
        halfFontHeight = fontHeight / 2;
        display = displayHost;
        display.setFont(font);
        // The layout depends on fontHeight, so it must follow the font setup.
        computeLayout();
        clearKeys();
    }

    private void changeScreen(int target) {
        // Leaving the pause screen puts back the soft keys that pauseGame saved.
        if (screen == 16) {
            setCommands(savedLeftCommand, savedRightCommand);
        }
        // Only records the target. updateFrame applies it at the start of its next call, so the
        // last changeScreen within a frame wins.
        nextScreen = target;
        screenChanged = true;
        timeWarning = false;
        // Every switch stops list scrolling and returns the list to its top.
        scrollVelocity = 0;
        verticalScroll = 0;
    }

    private void updateLoading() {
        Runtime runtime = Runtime.getRuntime();
        if (loaded) {
            changeScreen(2);
            displayHost.resetTiming();
            displayHost.setPlaying(false);
            // setScale clamps this to the maximum, 10240.
            setScale(toFixed(20));
        } else {
            // One loading step runs per frame, in a fixed order: strings, records, digit image,
            // sound, user, leaderboards. The digit image must come after the strings because it
            // measures string 16.
            try {
                if (allStrings == null) {
                    loadStringTable();
                    runtime.gc();
                    loadProgress = 5;
                } else if (!recordsLoaded) {
                    loadSettings();
                    runtime.gc();
                    loadProgress = 55;
                } else if (digitWidths == null) {
                    buildDigitImage();
                    runtime.gc();
                    loadProgress = 75;
                } else if (!soundReady) {
                    loadSound();
                    loadProgress = 80;
                } else if (userId == -1 && !userLoaded) {
                    // loadUserIdOnce marks the user as loaded before reading, so this step runs
                    // once even when no id is stored.
                    loadUserIdOnce();
                    loadPlayerName();
                    // On a first launch, where loadSettings found no "r" record, checkUserId is
                    // told to open the tutorial.
                    if (!launchedBefore) {
                        showNamePrompt = true;
                    }
                    loadProgress = 85;
                    runtime.gc();
                } else if (timeAttackNames == null) {
                    loadLeaderboards();
                    loadProgress = 95;
                    runtime.gc();
                } else {
                    runtime.gc();
                    loaded = true;
                    loadProgress = 100;
                }
            } catch (Exception e) {}
        }
        runtime.gc();
    }

    /**
     * Without a stored id, or when the name store cannot be read, the name becomes the
     * nine-underscore placeholder that drawNameEntry tests for.
     */
    private void loadPlayerName() {
        try {
            if (userId != -1) {
                playerName = readString("u");
                if (playerName == null) {
                    playerName = "_________";
                    return;
                }
                return;
            }
            userId = -1;
            playerName = "_________";
            return;
        } catch (Exception e) {
            playerName = "_________";
            userId = -1;
            return;
        }
    }

    private void tickIntro() {
        // Screen 1 counts introTimer down once per frame; select or reaching zero moves on to
        // screen 2.
        if (!selectKey && introTimer > 0) {
            introTimer--;
            return;
        }
        changeScreen(2);
    }

    /**
     * Screen 2 is the hub most flows return to. It rereads the stored id each time and opens the
     * tutorial, the no-id menu or the main menu.
     */
    private void checkUserId() {
        boardFull = false;
        try {
            userId = readIntRecord("uid");
        } catch (Exception e) {
            userId = -1;
        }
        // The first-launch tutorial appears once, because showNamePrompt is cleared on the way.
        if (userId == -1 && showNamePrompt) {
            setCommands(backCommand, okCommand);
            showNamePrompt = false;
            changeScreen(31);
            return;
        }
        if (userId == -1 && !showNamePrompt) {
            setCommands(quitCommand, null);
            changeScreen(33);
            return;
        }
        changeScreen(3);
        setCommands(quitCommand, null);
        // The entry letters are cleared each time the main menu is chosen.
        for (int n = 0; n < nameLetters.length; n++) {
            nameLetters[n] = 0;
        }
    }

    private void handleMainMenu() {
        if (pendingMenuIndex != 0) {
            menuIndex = pendingMenuIndex;
            pendingMenuIndex = 0;
        }
        if (isSoundOn()) {
            setCommands(quitCommand, soundOnCommand);
        } else {
            setCommands(quitCommand, soundOffCommand);
        }
        // menuIndex moves at most one step past either end per frame, so adding the length once
        // before the modulo wraps it: -1 becomes (-1 + 10) % 10 = 9.
        menuIndex += mainMenuIds.length;
        menuIndex %= mainMenuIds.length;
        if (selectKey) {
            // Any selection first sets the scale from the host's measured value.
            setScale(display.measuredScale());
            display.setPlaying(true);
            switch (mainMenuIds[menuIndex]) {
                case 0:
                    // Item 0 starts the tutorial on screen 31.
                    setCommands(backCommand, okCommand);
                    gameMode = null;
                    changeScreen(31);
                    break;
                case 17:
                    gameMode = null;
                    changeScreen(27);
                    return;
                case 20:
                    gameMode = "STANDARD";
                    displayHost.setPlaying(true);
                    // Game modes add 1024, one whole unit, to the measured scale, but only the
                    // first time, because speedBoosted blocks later boosts. A measured 7168
                    // becomes 8192, giving scaleStep 8.
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    columnCount = 4;
                    changeScreen(4);
                    return;
                case 21:
                    gameMode = "SUPER";
                    displayHost.setPlaying(true);
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    changeScreen(4);
                    columnCount = 5;
                    return;
                case 22:
                    gameMode = "TIMEATTACK";
                    displayHost.setPlaying(true);
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    // startTimeAttack calls initBoard(2), which replaces this value with 2.
                    columnCount = 27;
                    changeScreen(13);
                    return;
                case 23:
                    changeScreen(15);
                    return;
                case 27:
                    exitApp();
                    return;
                case 29:
                    // The online menu reuses menuIndex, so the position is saved for when this
                    // menu runs again.
                    pendingMenuIndex = menuIndex;
                    changeScreen(24);
                    return;
                case 31:
                    gameMode = null;
                    changeScreen(28);
                    return;
                case 45:
                    gameMode = "PRACTICE";
                    displayHost.setPlaying(true);
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    columnCount = 4;
                    changeScreen(29);
                    return;
                default:
                    break;
            }
            return;
        }
        if (upKey) {
            menuIndex--;
            return;
        }
        if (downKey) {
            menuIndex++;
            return;
        }
        if (quitPressed) {
            exitApp();
        }
    }

    /**
     * Works like handleMainMenu but switches on noIdMenuIds. Its 41 entry opens name entry (screen
     * 28), and its 17 entry opens id entry; neither clears gameMode.
     */
    private void handleNoIdMenu() {
        if (pendingMenuIndex != 0) {
            menuIndex = pendingMenuIndex;
            pendingMenuIndex = 0;
        }
        if (isSoundOn()) {
            setCommands(quitCommand, soundOnCommand);
        } else {
            setCommands(quitCommand, soundOffCommand);
        }
        menuIndex += noIdMenuIds.length;
        menuIndex %= noIdMenuIds.length;
        if (selectKey) {
            setScale(display.measuredScale());
            display.setPlaying(true);
            switch (noIdMenuIds[menuIndex]) {
                case 0:
                    setCommands(backCommand, okCommand);
                    gameMode = null;
                    changeScreen(31);
                    break;
                case 17:
                    changeScreen(27);
                    return;
                case 20:
                    gameMode = "STANDARD";
                    displayHost.setPlaying(true);
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    columnCount = 4;
                    changeScreen(4);
                    return;
                case 21:
                    gameMode = "SUPER";
                    displayHost.setPlaying(true);
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    changeScreen(4);
                    columnCount = 5;
                    return;
                case 22:
                    gameMode = "TIMEATTACK";
                    displayHost.setPlaying(true);
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    columnCount = 27;
                    changeScreen(13);
                    return;
                case 23:
                    changeScreen(15);
                    return;
                case 27:
                    exitApp();
                    return;
                case 29:
                    pendingMenuIndex = menuIndex;
                    changeScreen(24);
                    return;
                case 41:
                    changeScreen(28);
                    return;
                case 45:
                    gameMode = "PRACTICE";
                    displayHost.setPlaying(true);
                    if (!speedBoosted) {
                        setScale(displayHost.measuredScale() + 1024L);
                        speedBoosted = true;
                    }
                    columnCount = 4;
                    changeScreen(29);
                    return;
                default:
                    break;
            }
            return;
        }
        if (upKey) {
            menuIndex--;
            return;
        }
        if (downKey) {
            menuIndex++;
            return;
        }
        if (quitPressed) {
            exitApp();
        }
    }

    /**
     * Screen 24 only switches to screen 22 and shows Back.
     */
    private void openOnlineMenu() {
        changeScreen(22);
        setCommands(backCommand, null);
    }

    private void handleOnlineMenu() {
        menuIndex += onlineMenuIds.length;
        menuIndex %= onlineMenuIds.length;
        if (selectKey) {
            // Items 24, 25 and 26 open the lists on screens 20, 21 and 17, whose handlers set
            // gameMode to standard, super and time attack.
            switch (onlineMenuIds[menuIndex]) {
                case 24:
                    changeScreen(20);
                    return;
                case 25:
                    changeScreen(21);
                    return;
                case 26:
                    changeScreen(17);
                    break;
                case 30:
                    changeScreen(3);
                    return;
                default:
                    break;
            }
            return;
        }
        if (upKey) {
            menuIndex--;
            return;
        }
        if (downKey) {
            menuIndex++;
            return;
        }
        // Back returns to hub 2, which reopens whichever menu matches the stored id.
        if (backPressed) {
            changeScreen(2);
        }
    }

    private static void exitApp() {
        displayHost.exit();
    }

    /**
     * Solution colours come from this with bound 8. It takes the absolute value of a random int
     * modulo the bound.
     */
    private static int randomBelow(int bound) {
        int value = Math.abs(random.nextInt());
        return value % bound;
    }

    private void startPracticeGame() {
        gameMode = "PRACTICE";
        scoresUploaded = false;
        timeLeft = -1;
        // 101 practice rows. rowCount must be set before initBoard, because the board array is
        // sized from it.
        rowCount = 101;
        initBoard(columnCount);
        displayHost.setPlaying(true);
        counter = 0;
        setCommands(backCommand, null);
        changeScreen(30);
    }

    private void startStandardGame() {
        scoresUploaded = false;
        timeLeft = -1;
        // Twelve rows for standard and super games, set before initBoard sizes the board.
        rowCount = 12;
        initBoard(columnCount);
        displayHost.setPlaying(true);
        counter = 0;
        setCommands(downCommand, upCommand);
        confirmingExit = false;
        changeScreen(5);
    }

    /**
     * Builds the tutorial board: solution 0,1,2,3 and one row guessing 0,2,4,6, which scores one
     * exact peg and one colour-only peg, hints 2,1,0,0. The rowCount that startTutorial set is
     * replaced by 1 here.
     */
    private void initPracticeBoard() {
        columnCount = 4;
        solution = null;
        matchedFlags = null;
        rowValues = null;
        sortedValues = null;
        board = null;
        rowCount = 1;
        Runtime.getRuntime().gc();
        solution = new int[columnCount];
        matchedFlags = new boolean[columnCount];
        rowValues = new int[columnCount];
        sortedValues = new int[columnCount];
        cursorColumn = 0;
        for (int col = 0; col < columnCount; col++) {
            solution[col] = col;
        }
        board = new byte[rowCount][columnCount];
        for (int row = 0; row < rowCount; row++) {
            board[row][0] = 0;
            board[row][1] = 2;
            board[row][2] = 4;
            board[row][3] = 6;
        }
        currentRow = 0;
    }

    private void initBoard(int columns) {
        // The column count is capped at 5. Time attack starts at 2 and gains one column per solve
        // until the cap.
        int count = Math.min(5, columns);
        columnCount = count;
        solution = null;
        matchedFlags = null;
        rowValues = null;
        sortedValues = null;
        board = null;
        Runtime.getRuntime().gc();
        solution = new int[count];
        matchedFlags = new boolean[count];
        rowValues = new int[count];
        sortedValues = new int[count];
        cursorColumn = 0;
        // Each column gets an independent colour 0..7, so a solution may repeat colours.
        for (int col = 0; col < count; col++) {
            int color = randomBelow(8);
            solution[col] = color;
        }
        board = new byte[rowCount][count];
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < count; col++) {
                board[row][col] = 0;
            }
        }
        currentRow = 0;
    }

    private void startTimeAttack() {
        timeAttackScore = 0;
        // Thirty seconds in frames: fromFixed(30 * 10240) = 300 at the maximum scale.
        timeLeft = fromFixed(30 * scale);
        // 400 rows; after each solve play restarts at row 0 on a new board.
        rowCount = 400;
        initBoard(2);
        displayHost.resetTiming();
        displayHost.setPlaying(true);
        counter = 0;
        setCommands(downCommand, quitCommand);
        confirmingExit = false;
        changeScreen(12);
    }

    private void handleGameInput() {
        // While the exit prompt is up, only Back, which dismisses it, and Exit, which goes to the
        // hub, are handled.
        if (confirmingExit) {
            setCommands(backCommand, exitCommand);
            if (backPressed) {
                confirmingExit = false;
                return;
            }
            if (exitPressed) {
                changeScreen(2);
            }
            return;
        }
        // Number of board rows that fit under the status line; for example (208 - 13) / 13 = 15.
        int visible = (screenHeight - fontHeight) / rowHeight;
        try {
            scoresUploaded = false;
            rowSolved = false;
            if (upKey) {
                // Colour changes move one step up or down and are wrapped after the key checks.
                board[currentRow][cursorColumn]++;
                scrollOffset = 0;
            } else if (downKey) {
                board[currentRow][cursorColumn]--;
                scrollOffset = 0;
            } else if (rightKey) {
                cursorColumn++;
                scrollOffset = 0;
            } else if (leftKey) {
                cursorColumn--;
                scrollOffset = 0;
            } else if (downPressed) {
                // Down asks for a full screen of offset to reach the oldest rows; the clamps below
                // cut it to the rows that exist.
                scrollOffset = visible;
            } else if (upPressed) {
                scrollOffset = 0;
            } else if (exitPressed) {
                confirmingExit = true;
            }
            // The clamps keep the offset between 0 and the number of rows hidden below the view.
            // With 10 visible rows and currentRow 15, Down gives min(6, 10) = 6, so rows 0..9
            // show.
            scrollOffset = Math.min(currentRow - visible + 1, scrollOffset);
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, currentRow);
            if (scrollOffset == 0) {
                setCommands(exitCommand, downCommand);
            } else {
                setCommands(exitCommand, upCommand);
            }
            // Cursor and colour wrap around: column -1 becomes the last column, and colour byte -1
            // becomes (-1 + 8) % 8 = 7.
            cursorColumn = (cursorColumn + columnCount) % columnCount;
            board[currentRow][cursorColumn] = (byte) ((board[currentRow][cursorColumn] + 8) % 8);
            // Select submits the row. It counts as solved only if every column equals the
            // solution, and currentRow advances either way.
            if (selectKey) {
                rowSolved = true;
                for (int col = 0; col < columnCount; col++) {
                    rowSolved = rowSolved && board[currentRow][col] == solution[col];
                }
                currentRow++;
            }
            if (rowSolved) {
                setCommands(backCommand, updateCommand);
                lastRow = currentRow - 1;
                // A standard or super win adds one to that mode's running score, which is saved to
                // the record store at once.
                if (gameMode == "STANDARD") {
                    standardScore++;
                } else if (gameMode == "SUPER") {
                    superScore++;
                }
                saveRecords();
                changeScreen(8);
                return;
            }
            // Filling the last row without a match ends the game on screen 9, which reveals the
            // solution.
            if (currentRow != rowCount) {
                return;
            }
            boardFull = true;
            changeScreen(9);
            setCommands(backCommand, null);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void handlePracticeInput() {
        try {
            rowSolved = false;
            if (upKey) {
                board[currentRow][cursorColumn]++;
            } else if (downKey) {
                board[currentRow][cursorColumn]--;
            } else if (rightKey) {
                cursorColumn++;
            } else if (leftKey) {
                cursorColumn--;
            } else if (downPressed) {
                // Practice scrolls one row per press instead of jumping a whole screen.
                scrollOffset++;
            } else if (upPressed) {
                scrollOffset--;
            }
            scrollOffset = Math.min(scrollOffset, currentRow);
            scrollOffset = Math.max(scrollOffset, 0);
            cursorColumn = (cursorColumn + columnCount) % columnCount;
            board[currentRow][cursorColumn] = (byte) ((board[currentRow][cursorColumn] + 8) % 8);
            if (selectKey) {
                rowSolved = true;
                for (int col = 0; col < columnCount; col++) {
                    rowSolved = rowSolved && board[currentRow][col] == solution[col];
                }
                currentRow++;
            } else if (backPressed) {
                setCommands(quitCommand, null);
                changeScreen(2);
            }
            // A solved practice row shows screen 8 without changing any score.
            if (!rowSolved) {
                return;
            }
            setCommands(backCommand, null);
            lastRow = currentRow - 1;
            changeScreen(8);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void startTutorial() {
        scoresUploaded = false;
        timeLeft = -1;
        rowCount = 3;
        initPracticeBoard();
        displayHost.setPlaying(true);
        counter = 0;
        setCommands(backCommand, okCommand);
        // Tutorial pages come from stringTable, starting at page 0.
        tutorialPage = 0;
        changeScreen(32);
    }

    private void handleTutorialPage() {
        // Back steps one page back, or leaves from page 0. Select or OK advances, and after the
        // last page it leaves the same way, to the menu that matches whether an id is stored.
        if (!selectKey && !okPressed) {
            if (backPressed) {
                if (tutorialPage > 0) {
                    tutorialPage--;
                    return;
                }
                setCommands(quitCommand, null);
                if (userId == -1) {
                    changeScreen(33);
                    return;
                }
                changeScreen(3);
            }
            return;
        }
        if (tutorialPage < stringTable.length - 1) {
            tutorialPage++;
            return;
        }
        setCommands(quitCommand, null);
        if (userId == -1) {
            changeScreen(33);
            return;
        }
        changeScreen(3);
    }

    private void handleTimeAttackInput() {
        if (confirmingExit) {
            setCommands(backCommand, exitCommand);
            if (backPressed) {
                confirmingExit = false;
                return;
            }
            if (exitPressed) {
                changeScreen(2);
            }
            return;
        }
        int visible = (screenHeight - fontHeight) / rowHeight;
        try {
            // drawBonus sets currentRow to lastRow for display. The rowSolved flag kept from the
            // solve resets it to 0 on the first frame back.
            if (rowSolved) {
                currentRow = 0;
            }
            rowSolved = false;
            counter++;
            // One frame of time passes per call, whether or not a key was pressed.
            timeLeft--;
            if (upKey) {
                board[currentRow][cursorColumn]++;
                scrollOffset = 0;
            } else if (downKey) {
                board[currentRow][cursorColumn]--;
                scrollOffset = 0;
            } else if (rightKey) {
                cursorColumn++;
                scrollOffset = 0;
            } else if (leftKey) {
                cursorColumn--;
                scrollOffset = 0;
            } else if (downPressed) {
                scrollOffset = visible;
            } else if (upPressed) {
                scrollOffset = 0;
            } else if (exitPressed) {
                confirmingExit = true;
            }
            scrollOffset = Math.min(currentRow - visible + 1, scrollOffset);
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, currentRow);
            if (scrollOffset == 0) {
                setCommands(exitCommand, downCommand);
            } else {
                setCommands(exitCommand, upCommand);
            }
            cursorColumn = (cursorColumn + columnCount) % columnCount;
            board[currentRow][cursorColumn] = (byte) ((board[currentRow][cursorColumn] + 8) % 8);
            // The warning starts at 10 seconds left, in frames fromFixed(10240 * 10) = 100.
            if (!timeWarning && timeLeft <= fromFixed(scale * 10)) {
                timeWarning = true;
            }
            if (selectKey) {
                scrollOffset = 0;
                rowSolved = true;
                for (int col = 0; col < columnCount; col++) {
                    rowSolved = rowSolved && board[currentRow][col] == solution[col];
                }
                currentRow++;
            }
            if (rowSolved) {
                lastRow = currentRow - 1;
                // The bonus favours early solves, and currentRow is already past the solved row.
                // Solving on the first row gives (30 - 1 - 1) * 4 / 3 = 37, plus 20 = 57, and 57 *
                // 10240 >> 10 = 570 frames are added. From currentRow 29 on, the first term is 0.
                bonusPoints = Math.max(0, (30 - currentRow - 1) * 4 / 3);
                bonusPoints += 20;
                int bonusTime = fromFixed(bonusPoints * scale);
                timeLeft += bonusTime;
                // Each solve starts a fresh board with one more column, up to initBoard's cap of
                // 5.
                initBoard(columnCount + 1);
                timeAttackScore++;
                countdown = fromFixed(10 * scale);
                changeScreen(18);
                return;
            }
            if (timeLeft > 0) {
                return;
            }
            // When time runs out, the run's score goes into the local table; rank 0 means a new
            // best and offers Update.
            rank = insertScore(timeAttackScore);
            if (rank == 0) {
                setCommands(backCommand, updateCommand);
            } else {
                setCommands(backCommand, null);
            }
            verticalScroll = Math.max(0, toFixed(rank - 2));
            changeScreen(14);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void tickBonus() {
        // Screen 18 counts countdown frames down, and select skips the wait. Either way time
        // attack resumes on screen 12.
        countdown--;
        if (selectKey || countdown <= 0) {
            changeScreen(12);
        }
    }

    private void drawNameEntry(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int x = centerX;
            int y = centerY - halfFontHeight;
            graphics.setColor(16777215);
            int boxHeight = fontHeight * 7;
            // The box is as wide as the prompt label or nine letter cells, whichever is wider.
            int labelWidth = textWidth(33) + 10;
            if (accountUpdated) {
                labelWidth = textWidth(32) + 10;
            }
            int letterWidth = font.charWidth('W') + 2;
            int boxWidth = Math.max(labelWidth, letterWidth * nameLetters.length);
            int lineY;
            // The placeholder name means there is no account yet, so the box is centred and has no
            // current-name lines.
            if (playerName.equals("_________")) {
                graphics.setColor(0);
                int boxY = centerY - boxHeight / 2;
                graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + boxY, boxWidth, boxHeight, 6, 6);
                graphics.setColor(16777215);
                graphics.fillRoundRect(x - boxWidth / 2, boxY, boxWidth, boxHeight, 6, 6);
                lineY = centerY - boxHeight / 2 + fontHeight;
                graphics.setColor(0);
            } else {
                graphics.setColor(0);
                graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - fontHeight * 3, boxWidth, boxHeight, 6, 6);
                graphics.setColor(16777215);
                graphics.fillRoundRect(x - boxWidth / 2, y - fontHeight * 3, boxWidth, boxHeight, 6, 6);
                int labelY = y - fontHeight * 2;
                graphics.setColor(0);
                drawLabel(graphics, 33, x, labelY, Graphics.TOP | Graphics.HCENTER);
                int nameY = labelY + fontHeight;
                // This rewrites playerName itself with spaces, so a later startNameEntry matches
                // spaces rather than underscores.
                playerName = playerName.replace('_', ' ');
                graphics.drawString(playerName, x, nameY, Graphics.TOP | Graphics.HCENTER);
                lineY = nameY + fontHeight;
            }
            if (!accountUpdated) {
                drawLabel(graphics, 31, x, lineY, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawLabel(graphics, 32, x, lineY, Graphics.TOP | Graphics.HCENTER);
            }
            int lettersY = lineY + fontHeight * 2;
            // Loads the name alphabet, which the nameLetters entries index into.
            loadString(18);
            int letterX = centerX - letterWidth * nameLetters.length / 2;
            letterX++;
            for (int n = 0; n < nameLetters.length; n++) {
                if (n == letterIndex) {
                    // frame % 2 makes the selected letter alternate between colour 0 and 16777215
                    // on every frame.
                    graphics.setColor(16777215 * (frame % 2));
                } else {
                    graphics.setColor(0);
                }
                // A space is drawn as '_' so that empty slots stay visible.
                if (textChars[nameLetters[n]] == ' ') {
                    graphics.drawChar('_', letterX, lettersY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawChar(textChars[nameLetters[n]], letterX, lettersY, Graphics.TOP | Graphics.LEFT);
                }
                letterX += letterWidth;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawUserIdEntry(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int x = centerX;
            int y = centerY - halfFontHeight;
            graphics.setColor(16777215);
            int boxHeight = fontHeight * 7;
            int labelWidth = textWidth(38) + 10;
            int letterWidth = font.charWidth('W') + 2;
            int boxWidth = Math.max(labelWidth, letterWidth * nameLetters.length);
            graphics.setColor(0);
            graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - fontHeight * 3, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(x - boxWidth / 2, y - fontHeight * 3, boxWidth, boxHeight, 6, 6);
            int labelY = y - fontHeight * 2;
            graphics.setColor(0);
            drawLabel(graphics, 36, x, labelY, Graphics.TOP | Graphics.HCENTER);
            int idY = labelY + fontHeight;
            if (userId != -1) {
                // A stored id is shown as nine digits with leading zeros: 1234 appears as
                // 000001234.
                drawNumber(graphics, x - measureNumber(userId, 9, false, true, true) / 2, idY, userId, 9, false, true, true);
                x = centerX;
            } else {
                drawLabel(graphics, 38, x, idY, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setColor(textColor);
            int promptY = idY + fontHeight;
            drawLabel(graphics, 17, x, promptY, Graphics.TOP | Graphics.HCENTER);
            int lettersY = promptY + fontHeight;
            loadString(35);
            int letterX = centerX - letterWidth * nameLetters.length / 2;
            letterX++;
            for (int n = 0; n < nameLetters.length; n++) {
                if (n == letterIndex) {
                    graphics.setColor(16777215 * (frame % 2));
                } else {
                    graphics.setColor(0);
                }
                graphics.drawChar(textChars[nameLetters[n]], letterX, lettersY, Graphics.TOP | Graphics.LEFT);
                letterX += letterWidth;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void startUserIdEntry() {
        try {
            userId = readIntRecord("uid");
        } catch (Exception e) {}
        setCommands(updateCommand, cancelCommand);
        loadString(35);
        // The current nine selections are turned into characters and cleared, then each character
        // is mapped back to the last position in string 35 that holds it.
        String digits = "";
        for (int n = 0; n < 9; n++) {
            digits = new StringBuffer(String.valueOf(digits)).append(textChars[nameLetters[n]]).toString();
        }
        for (int n = 0; n < nameLetters.length; n++) {
            nameLetters[n] = 0;
        }
        for (int n = nameLetters.length - 1; n >= 0; n--) {
            for (int c = 0; c < stringLength; c++) {
                if (textChars[c] == digits.charAt(n)) {
                    nameLetters[n] = c;
                }
            }
        }
        changeScreen(25);
    }

    private void startNameEntry() {
        setCommands(updateCommand, cancelCommand);
        loadString(18);
        // Each character of the current name selects the last alphabet position that holds it; a
        // character not found keeps the slot's old index. The name must have at least nine
        // characters.
        for (int n = 0; n < nameLetters.length; n++) {
            for (int c = 0; c < stringLength; c++) {
                if (textChars[c] == playerName.charAt(n)) {
                    nameLetters[n] = c;
                }
            }
        }
        changeScreen(23);
    }

    private void handleNameEntry() {
        // After a registration that began from an upload prompt, editing is skipped and the score
        // upload starts directly.
        if (accountUpdated && submitAfterRegister) {
            accountUpdated = false;
            submitAfterRegister = false;
            requestType = 5;
            changeScreen(10);
            handleSubmitScores();
            return;
        }
        loadString(18);
        try {
            int letterCount = stringLength;
            if (upKey) {
                nameLetters[letterIndex]++;
            } else if (downKey) {
                nameLetters[letterIndex]--;
            } else if (leftKey) {
                letterIndex--;
            } else if (rightKey) {
                letterIndex++;
            }
            // The cursor stops at slots 0 and 8, while letters wrap around the alphabet length.
            letterIndex = Math.max(0, letterIndex);
            letterIndex = Math.min(8, letterIndex);
            nameLetters[letterIndex] = (nameLetters[letterIndex] + letterCount) % letterCount;
        } catch (Exception e) {}
        if (selectKey || updatePressed) {
            // returnScreen 28 reopens this editor when the request finishes, now showing the
            // updated label.
            returnScreen = 28;
            for (int n = 0; n < 9; n++) {
                if (n == 0) {
                    nameBuffer = new StringBuffer().append(textChars[nameLetters[n]]).toString();
                } else {
                    nameBuffer = new StringBuffer(String.valueOf(nameBuffer)).append(textChars[nameLetters[n]]).toString();
                }
            }
            try {
                // An existing id means a rename (request 3); no id means a registration (request
                // 1).
                if (userId == -1) {
                    requestType = 1;
                } else {
                    requestType = 3;
                }
                // A name made only of blanks is refused, and editing continues.
                if (nameBuffer.replace(' ', '_').equals("_________")) {
                    return;
                }
                changeScreen(10);
                return;
            } catch (Exception e) {
                accountUpdated = false;
                changeScreen(11);
                return;
            }
        }
        // Cancel drops the account-updated state and returns to the hub.
        if (cancelPressed) {
            accountUpdated = false;
            changeScreen(2);
        }
    }

    private void handleSubmitScores() {
        // The first call on screen 19 only counts. The second switches to screen 10 with request 5
        // and resets the counter.
        waitCount++;
        // 3 * scaleStep frames, 30 at the maximum scale, is how long a following message stays up.
        waitTimer = 3 * scaleStep;
        returnScreen = 2;
        if (waitCount > 1) {
            requestType = 5;
            changeScreen(10);
            waitCount = 0;
        }
    }

    private void drawGameScreen(Graphics graphics) {
        // Exit prompt: a 10-pixel grid of lines is drawn without clearing the screen, then label
        // 49 in a shadowed box.
        if (confirmingExit) {
            int boxWidth = textWidth(10) + fontHeight * 2;
            int boxHeight = fontHeight * 2;
            int boxX = centerX - boxWidth / 2;
            int boxY = centerY - fontHeight;
            int lineCount = screenHeight / 10;
            int columnLines = screenWidth / 10;
            graphics.setColor(0);
            for (int n = 0; n < lineCount; n++) {
                graphics.drawLine(0, 5 + 10 * n, screenWidth, 5 + 10 * n);
            }
            for (int n = 0; n < columnLines; n++) {
                graphics.drawLine(5 + 10 * n, 0, 5 + 10 * n, screenHeight);
            }
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.setColor(0);
            graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            int x = centerX;
            int y = centerY - halfFontHeight;
            graphics.setColor(textColor);
            drawLabel(graphics, 49, x, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, fontHeight);
            graphics.setColor(0);
            // Outside time attack, the header shows how many rows are left; a full board shows 0.
            if (screen != 14 && screen != 12) {
                int rowsLeft = rowCount - currentRow;
                int numberStart;
                // The label is placed to the left of the number's measured width at the right
                // edge.
                int labelX = (numberStart = screenWidth - measureNumber(rowsLeft, 4, true, false, false)) - (textWidth(6) + 2);
                drawLabel(graphics, 6, labelX, 0, Graphics.TOP | Graphics.LEFT);
                int numberX = labelX + (textWidth(6) + 2);
                if (boardFull) {
                    drawNumber(graphics, numberX, 0, 0L, 4, false, false, false);
                } else {
                    drawNumber(graphics, numberX, 0, rowsLeft, 4, false, false, false);
                }
            } else {
                // The time-attack header turns remaining frames into milliseconds via frameDelay,
                // so 300 * 100 = 30000 shows as 00:30:00, with the score at the right.
                drawTime(timeLeft * frameDelay, 16711680, 0, 0, 0, graphics);
                int scoreX = screenWidth - measureNumber(timeAttackScore, 4, true, false, false);
                drawNumber(graphics, scoreX, 0, timeAttackScore, 4, true, false, false);
                drawLabel(graphics, 14, scoreX - (textWidth(14) + 2), 0, Graphics.TOP | Graphics.LEFT);
            }
            // Rows fill upward from the bottom: the current row is drawn lowest and older rows
            // above it.
            int visible = (screenHeight - fontHeight) / rowHeight;
            int firstRow = currentRow - visible + 1 - scrollOffset;
            // A full board leaves currentRow equal to rowCount. Clamping it here makes the last
            // row the one drawn as current.
            currentRow = Math.min(currentRow, rowCount - 1);
            int first = Math.max(firstRow, 0);
            int last = Math.min(currentRow, first + visible - 1);
            int boardX;
            int pegsX = (boardX = centerX - boardWidth / 2) + leftPanelWidth;
            int dotOffset = rowHeight / 2 - dotHeight / 2;
            int stripeColor = 13198080;
            int rowY = screenHeight - rowHeight;
            for (int row = first; row <= last; row++) {
                int dotX = boardX;
                // Hints for each row are recomputed on every draw.
                computeHintsSafe(row, rowValues);
                if (row % 2 == 1) {
                    graphics.setColor(stripeColor);
                    graphics.fillRect(boardX, rowY, boardWidth, rowHeight);
                }
                for (int col = 0; col < columnCount; col++) {
                    graphics.setColor(dotColors[rowValues[col]]);
                    // The current row's hints stay hidden until it is submitted, except on failure
                    // screen 9.
                    if (currentRow != row || screen == 9) {
                        graphics.fillRect(dotX, rowY + dotOffset, dotWidth, dotHeight);
                    }
                    dotX += dotWidth;
                    dotX += 2;
                }
                int pegX = pegsX;
                for (int col = 0; col < columnCount; col++) {
                    // The cursor cell's background alternates between 0 and the full colour value
                    // on every frame.
                    if (currentRow == row && cursorColumn == col) {
                        graphics.setColor(16777215 * (frame % 2));
                        graphics.fillRect(pegX, rowY, pegWidth, rowHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(pegX, rowY, pegWidth, rowHeight);
                    }
                    graphics.setColor(pegColors[board[row][col]]);
                    graphics.fillArc(pegX, rowY, pegWidth, rowHeight, 0, 360);
                    pegX += pegWidth;
                    pegX += 2;
                }
                rowY -= rowHeight;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawPracticeScreen(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, fontHeight);
            graphics.setColor(0);
            // Two fewer rows than the game screen leave room for the solution row drawn near the
            // top.
            int visible = (screenHeight - fontHeight) / rowHeight - 2;
            int firstRow = currentRow - visible + 1 - scrollOffset;
            currentRow = Math.min(currentRow, rowCount - 1);
            int first = Math.max(firstRow, 0);
            int last = Math.min(currentRow, first + visible - 1);
            int boardX;
            int pegsX = (boardX = centerX - boardWidth / 2) + leftPanelWidth;
            int dotOffset = rowHeight / 2 - dotHeight / 2;
            int stripeColor = 13198080;
            int rowY = screenHeight - rowHeight;
            for (int row = first; row <= last; row++) {
                int dotX = boardX;
                computeHintsSafe(row, rowValues);
                if (row % 2 == 1) {
                    graphics.setColor(stripeColor);
                    graphics.fillRect(boardX, rowY, boardWidth, rowHeight);
                }
                for (int col = 0; col < columnCount; col++) {
                    graphics.setColor(dotColors[rowValues[col]]);
                    if (currentRow != row) {
                        graphics.fillRect(dotX, rowY + dotOffset, dotWidth, dotHeight);
                    }
                    dotX += dotWidth;
                    dotX += 2;
                }
                int pegX = pegsX;
                for (int col = 0; col < columnCount; col++) {
                    if (currentRow == row && cursorColumn == col) {
                        graphics.setColor(16777215 * (frame % 2));
                        graphics.fillRect(pegX, rowY, pegWidth, rowHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(pegX, rowY, pegWidth, rowHeight);
                    }
                    graphics.setColor(pegColors[board[row][col]]);
                    graphics.fillArc(pegX, rowY, pegWidth, rowHeight, 0, 360);
                    pegX += pegWidth;
                    pegX += 2;
                }
                rowY -= rowHeight;
            }
            // Label 40 and the solution pegs are centred across their combined width.
            int labelX = centerX - (textWidth(40) + fontHeight + rightPanelWidth) / 2;
            int labelY = fontHeight + 1;
            graphics.setColor(16777215);
            int pegX = labelX + (drawLabel(graphics, 40, labelX, labelY, Graphics.TOP | Graphics.LEFT) + fontHeight);
            for (int col = 0; col < columnCount; col++) {
                graphics.setColor(0);
                graphics.fillRect(pegX, labelY, pegWidth, rowHeight);
                graphics.setColor(pegColors[solution[col]]);
                graphics.fillArc(pegX, labelY, pegWidth, rowHeight, 0, 360);
                pegX += pegWidth;
                pegX += 2;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void setCommands(Command first, Command second) {
        // Does nothing if the same pair is already shown in either order, so calling this every
        // frame does not re-add commands.
        if ((leftCommand != first || rightCommand != second) && (leftCommand != second || rightCommand != first)) {
            display.removeCommand(rightCommand);
            display.removeCommand(leftCommand);
            // If first is an OK command or second an EXIT command, first goes left; otherwise the
            // two swap. So setCommands(quitCommand, soundOnCommand) puts soundOn on the left,
            // since quit is EXIT and soundOn is OK.
            if (first != null && first.getCommandType() == Command.OK || second != null && second.getCommandType() == Command.EXIT) {
                leftCommand = first;
                rightCommand = second;
            } else {
                leftCommand = second;
                rightCommand = first;
            }
            if (leftCommand != null) {
                display.addMenuCommand(leftCommand);
            }
            if (rightCommand != null) {
                display.addMenuCommand(rightCommand);
            }
        }
    }

    private void handleFailure() {
        // Screen 9: back or select returns to the hub.
        if (backPressed || selectKey) {
            changeScreen(2);
        }
        tickCount++;
    }

    private void handleTimeUp() {
        // Retry starts a new time-attack run through screen 13.
        if (retryPressed) {
            scoresUploaded = false;
            submitAfterRegister = false;
            setCommands(downCommand, upCommand);
            changeScreen(13);
        } else if (updatePressed) {
            returnScreen = 2;
            if (userId == -1) {
                submitAfterRegister = true;
                changeScreen(28);
            } else {
                changeScreen(19);
            }
        } else if (selectKey || backPressed) {
            scoresUploaded = false;
            submitAfterRegister = false;
            setCommands(quitCommand, null);
            changeScreen(2);
        }
        tickCount++;
    }

    private void tickMessage() {
        // Screen 11 stays for waitTimer frames, or until back or select, and then goes to
        // returnScreen.
        waitTimer--;
        if (waitTimer <= 0 || backPressed || selectKey) {
            changeScreen(returnScreen);
        }
    }

    private void handleRequest() {
        // The first frame on screen 10, whose draw case is drawWaiting, only counts. The blocking
        // request runs on the second frame.
        waitCount++;
        if (waitCount > 1) {
            try {
                // returnScreen is queued first; requests that pick their own next screen call
                // changeScreen later, and the later call wins.
                changeScreen(returnScreen);
                waitTimer = 3 * scaleStep;
                switch (requestType) {
                    case 1:
                        registerPlayer(nameBuffer);
                        // A registration counts as an account update only if it produced an id.
                        accountUpdated = userId != -1;
                        break;
                    case 2:
                        loadPlayer(enteredUserId);
                        accountUpdated = true;
                        break;
                    case 3:
                        renamePlayer(nameBuffer);
                        accountUpdated = true;
                        break;
                    case 4:
                        // After the fetch, the list screen that matches gameMode opens.
                        loadScores();
                        if (gameMode == "STANDARD") {
                            changeScreen(20);
                            break;
                        }
                        if (gameMode == "SUPER") {
                            changeScreen(21);
                            break;
                        }
                        if (gameMode == "TIMEATTACK") {
                            changeScreen(17);
                        }
                        break;
                    case 5:
                        // After an upload, the refreshed list is shown, and leaving it returns to
                        // the hub.
                        returnToMainMenu = true;
                        if (gameMode == "STANDARD") {
                            uploadScores();
                            setCommands(retryCommand, backCommand);
                        } else if (gameMode == "SUPER") {
                            uploadScores();
                            setCommands(retryCommand, backCommand);
                        } else if (gameMode == "TIMEATTACK") {
                            setCommands(retryCommand, backCommand);
                            uploadScores();
                        }
                        // Chains a leaderboard fetch, which runs as request 4 after another frame
                        // on screen 10.
                        requestType = 4;
                        changeScreen(10);
                        scoresUploaded = true;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure shows message screen 11 for 3 * scaleStep frames.
                waitTimer = 3 * scaleStep;
                changeScreen(11);
            }
            // Reset so that the next request again waits a frame.
            waitCount = 0;
        }
    }

    private void handleStandardScores() {
        // returnScreen points back here, so a Get refresh or its error message returns to this
        // list.
        returnScreen = 20;
        gameMode = "STANDARD";
        try {
            setCommands(backCommand, getCommand);
            // Holding Down adds toFixedBig(1) / measured scale to the velocity each frame: at
            // 10240 that is 1048576 / 10240 = 102, about a tenth of a row per frame per frame.
            // Holding the opposite key first drops the velocity to 0.
            if (downHeld) {
                scrollVelocity = (int) (scrollVelocity + toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.max(0, scrollVelocity);
            } else if (upHeld) {
                scrollVelocity = (int) (scrollVelocity - toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.min(0, scrollVelocity);
            } else {
                scrollVelocity = 0;
            }
            // Left and right move at a fixed speed: 52428800 / 10240 = 5120, which is five pixels
            // per frame at that scale.
            if (rightHeld) {
                horizontalScroll = (int) (horizontalScroll + toFixedBig(50) / display.measuredScale());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixedBig(50) / display.measuredScale());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            // maxScroll comes from the widest entry measured by the last draw.
            horizontalScroll = Math.min(toFixed(maxScroll), horizontalScroll);
            verticalScroll += scrollVelocity;
            // Visible rows are capped so that the first row index stays within 0..99 -
            // visibleRows.
            visibleRows = Math.min(99, (screenHeight - fontHeight * 2) / fontHeight);
            verticalScroll = Math.max(0, verticalScroll);
            verticalScroll = Math.min(toFixed(99 - visibleRows), verticalScroll);
            if (selectKey || backPressed) {
                setCommands(backCommand, null);
                verticalScroll = 0;
                // After an upload-triggered fetch, leaving goes to the hub instead of the online
                // menu.
                if (returnToMainMenu) {
                    returnToMainMenu = false;
                    changeScreen(2);
                    return;
                }
                changeScreen(22);
                return;
            }
            // Get fetches this list again through request 4.
            if (!getPressed) {
                return;
            }
            requestType = 4;
            changeScreen(10);
            return;
        } catch (Exception e) {
            setCommands(backCommand, null);
            changeScreen(11);
            return;
        }
    }

    /**
     * Same logic as handleStandardScores, applied to the super list on screen 21.
     */
    private void handleSuperScores() {
        returnScreen = 21;
        gameMode = "SUPER";
        try {
            setCommands(backCommand, getCommand);
            if (downHeld) {
                scrollVelocity = (int) (scrollVelocity + toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.max(0, scrollVelocity);
            } else if (upHeld) {
                scrollVelocity = (int) (scrollVelocity - toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.min(0, scrollVelocity);
            } else {
                scrollVelocity = 0;
            }
            if (rightHeld) {
                horizontalScroll = (int) (horizontalScroll + toFixedBig(50) / display.measuredScale());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixedBig(50) / display.measuredScale());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            horizontalScroll = Math.min(toFixed(maxScroll), horizontalScroll);
            verticalScroll += scrollVelocity;
            visibleRows = Math.min(99, (screenHeight - fontHeight * 2) / fontHeight);
            verticalScroll = Math.max(0, verticalScroll);
            verticalScroll = Math.min(toFixed(99 - visibleRows), verticalScroll);
            if (selectKey || backPressed) {
                setCommands(backCommand, null);
                verticalScroll = 0;
                if (returnToMainMenu) {
                    returnToMainMenu = false;
                    changeScreen(2);
                    return;
                }
                changeScreen(22);
                return;
            }
            if (!getPressed) {
                return;
            }
            requestType = 4;
            changeScreen(10);
            return;
        } catch (Exception e) {
            setCommands(backCommand, null);
            changeScreen(11);
            return;
        }
    }

    /**
     * Same logic for the time-attack list on screen 17. Its catch leaves the soft keys as they
     * are.
     */
    private void handleTimeAttackScores() {
        returnScreen = 17;
        gameMode = "TIMEATTACK";
        try {
            setCommands(backCommand, getCommand);
            if (downHeld) {
                scrollVelocity = (int) (scrollVelocity + toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.max(0, scrollVelocity);
            } else if (upHeld) {
                scrollVelocity = (int) (scrollVelocity - toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.min(0, scrollVelocity);
            } else {
                scrollVelocity = 0;
            }
            if (rightHeld) {
                horizontalScroll = (int) (horizontalScroll + toFixedBig(50) / display.measuredScale());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixedBig(50) / display.measuredScale());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            horizontalScroll = Math.min(toFixed(maxScroll), horizontalScroll);
            verticalScroll += scrollVelocity;
            visibleRows = Math.min(99, (screenHeight - fontHeight * 2) / fontHeight);
            verticalScroll = Math.max(0, verticalScroll);
            verticalScroll = Math.min(toFixed(99 - visibleRows), verticalScroll);
            if (selectKey || backPressed) {
                setCommands(backCommand, null);
                verticalScroll = 0;
                if (returnToMainMenu) {
                    returnToMainMenu = false;
                    changeScreen(2);
                    return;
                }
                changeScreen(22);
                return;
            }
            if (!getPressed) {
                return;
            }
            requestType = 4;
            changeScreen(10);
            return;
        } catch (Exception e) {
            changeScreen(11);
            return;
        }
    }

    /**
     * Screen 15 scrolls the local table like the online lists but reserves four header lines. Back
     * or select returns to the hub.
     */
    private void handleLocalScores() {
        setCommands(backCommand, null);
        try {
            if (downHeld) {
                scrollVelocity = (int) (scrollVelocity + toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.max(0, scrollVelocity);
            } else if (upHeld) {
                scrollVelocity = (int) (scrollVelocity - toFixedBig(1) / display.measuredScale());
                scrollVelocity = Math.min(0, scrollVelocity);
            } else {
                scrollVelocity = 0;
            }
            if (rightHeld) {
                horizontalScroll = (int) (horizontalScroll + toFixedBig(50) / display.measuredScale());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixedBig(50) / display.measuredScale());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            horizontalScroll = Math.min(toFixed(maxScroll), horizontalScroll);
            verticalScroll += scrollVelocity;
            visibleRowCount = (screenHeight - fontHeight * 4) / fontHeight;
            verticalScroll = Math.max(0, verticalScroll);
            verticalScroll = Math.min(toFixed(99 - visibleRowCount), verticalScroll);
            if (!selectKey && !backPressed) {
                return;
            }
            verticalScroll = 0;
            setCommands(quitCommand, null);
            changeScreen(2);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawLocalScores(Graphics graphics) {
        try {
            int gap = textWidth(3);
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Horizontal scroll is applied as a translation, which resetGraphics undoes at the
            // start of the next draw.
            graphics.translate(-fromFixed(horizontalScroll), 0);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // The top lines show the standard and super running scores, followed by label 22 and
            // the local time-attack table.
            int standardX = 1 + gap;
            drawLabel(graphics, 20, standardX, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, standardX + (textWidth(20) + gap), 0, standardScore, 5, true, false, false);
            int superX = 1 + gap;
            int superY = 0 + fontHeight;
            drawLabel(graphics, 21, superX, superY, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, superX + (textWidth(21) + gap), superY, superScore, 5, true, false, false);
            int titleX = 1 + gap;
            int titleY = superY + fontHeight + halfFontHeight;
            drawLabel(graphics, 22, titleX, titleY, Graphics.TOP | Graphics.LEFT);
            int listY = titleY + fontHeight;
            // The rank column holds a two-digit number, string 2 and gaps. Scores are
            // right-aligned at scoreRight.
            int rankWidth = 1 + (measureNumber(99L, 2, false, false, false) + textWidth(2) + gap * 2) + gap;
            int scoreRight = rankWidth + measureNumber(999L, 3, false, true, true);
            int rowY = listY + halfFontHeight;
            graphics.setColor(0);
            int first = fromFixed(verticalScroll);
            int last = Math.min(98, first + visibleRowCount - 1);
            int widest = 0;
            for (int n = first; n <= last; n++) {
                graphics.setColor(0);
                // The rank is drawn as two digits with a leading zero, so rank 5 appears as 05,
                // followed directly by string 2.
                drawLabel(graphics, 2, 1 + drawNumber(graphics, 1, rowY, n + 1, 2, false, true, true), rowY, Graphics.TOP | Graphics.LEFT);
                drawNumber(graphics, scoreRight - measureNumber(scores[n], 3, false, false, false), rowY, scores[n], 3, false, false, false);
                // The widest score feeds maxScroll, which is only ever raised.
                widest = Math.max(widest, measureNumber(scores[n], 14, true, false, false));
                rowY += fontHeight;
            }
            maxScroll = Math.max(maxScroll, rankWidth + widest - screenWidth);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawError(Graphics graphics) {
        try {
            // A centred box with string 46: a shadow 5 pixels down-right, a one-pixel outline,
            // then the white face.
            int boxWidth = textWidth(46) + 10;
            int boxHeight = fontHeight * 2;
            int boxX = centerX - boxWidth / 2;
            int boxY = centerY - boxHeight / 2;
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16711680);
            drawLabel(graphics, 46, centerX - textWidth(46) / 2, centerY - halfFontHeight, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawWaiting(Graphics graphics) {
        try {
            // Same box layout as drawError, with string 5 as the text.
            int boxWidth = textWidth(5) + 10;
            int boxHeight = fontHeight * 2;
            int boxX = centerX - boxWidth / 2;
            int boxY = centerY - boxHeight / 2;
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16711680);
            drawLabel(graphics, 5, centerX - textWidth(5) / 2, centerY - halfFontHeight, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawOnlineScores(Graphics graphics) {
        try {
            int gap = textWidth(3);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.translate(-fromFixed(horizontalScroll), 0);
            int scoreRight = 0 + (measureNumber(99L, 2, false, false, false) + textWidth(2) + gap * 2) + gap;
            // Java evaluates arguments left to right, so loadString(15) runs before stringLength
            // is read, and the width measured is string 15's.
            int nameX = scoreRight + font.charsWidth(loadString(15), 0, stringLength) + gap * 2;
            graphics.setColor(textColor);
            drawLabel(graphics, 15, scoreRight - gap, 0, Graphics.TOP | Graphics.LEFT);
            drawLabel(graphics, 28, nameX, 0, Graphics.TOP | Graphics.LEFT);
            int rowY = 0 + fontHeight + halfFontHeight;
            graphics.setColor(0);
            visibleRows = Math.min(99, (screenHeight - fontHeight * 2) / fontHeight);
            int first = fromFixed(verticalScroll);
            int last = Math.min(99, first + visibleRows - 1);
            int widest = 0;
            int score = 0;
            String name = null;
            for (int n = first; n <= last; n++) {
                graphics.setColor(0);
                // The board shown depends on the screen: 17 is time attack, 20 standard and 21
                // super.
                switch (screen) {
                    case 17:
                        score = timeAttackScores[n];
                        name = timeAttackNames[n].replace('_', ' ');
                        break;
                    case 20:
                        score = standardScores[n];
                        name = standardNames[n].replace('_', ' ');
                        break;
                    case 21:
                        score = superScores[n];
                        name = superNames[n].replace('_', ' ');
                        break;
                    default:
                        break;
                }
                drawLabel(graphics, 2, 0 + drawNumber(graphics, 0, rowY, n + 1, 2, false, true, true), rowY, Graphics.TOP | Graphics.LEFT);
                // Scores are right-aligned two gaps to the left of the name column.
                drawNumber(graphics, nameX - gap * 2 - measureNumber(score, 3, false, false, false), rowY, score, 3, false, false, false);
                graphics.drawString(name, nameX, rowY, Graphics.TOP | Graphics.LEFT);
                widest = Math.max(widest, measureNumber(score, 14, true, false, false));
                rowY += fontHeight;
            }
            maxScroll = Math.max(maxScroll, nameX + widest - screenWidth);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Renders the digits 0-9 and the group separator into one strip image.
    private void buildDigitImage() throws Exception {
        // Built once; later calls return immediately.
        if (digitImage != null) {
            return;
        }
        int offset = 0;
        digitWidths = new int[11];
        digitOffsets = new int[11];
        for (int digit = 0; digit < 10; digit++) {
            // twoDigitStrings entry d holds "0d" for d below 10, so index 1 is the digit itself.
            // Each cell is one pixel wider than its glyph.
            digitWidths[digit] = font.charsWidth(twoDigitStrings[digit], 1, 1) + 1;
            digitOffsets[digit] = offset;
            offset += digitWidths[digit];
        }
        // Slot 10 holds the group separator, drawn from string 16 after the ten digits.
        digitOffsets[10] = offset;
        digitWidths[10] = textWidth(16) + 1;
        int imageWidth = offset + digitWidths[10];
        int height = font.getHeight();
        digitImage = Image.createImage(imageWidth, height);
        Graphics graphics;
        (graphics = digitImage.getGraphics()).setFont(font);
        for (int digit = 0; digit < 10; digit++) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, digitWidths[digit], height);
            graphics.setColor(0);
            graphics.drawChars(twoDigitStrings[digit], 1, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Translating by each cell width lets every digit be drawn at 0,0 in its own cell.
            graphics.translate(digitWidths[digit], 0);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, digitWidths[10], height);
        graphics.setColor(0);
        drawLabel(graphics, 16, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the pixel width that drawNumber would use for the same arguments, walking the digits
     * the same way without drawing. Only the low min(digits, 10) digits are considered.
     */
    private static int measureNumber(long value, int digits, boolean grouped, boolean leadingZeros, boolean padded) {
        int count = Math.min(digits, 10);
        for (int n = 0; n < count; n++) {
            digitValues[n] = (int) (value % 10L);
            value /= 10L;
        }
        int width = 0;
        boolean leading = true;
        boolean noneBefore = true;
        // Positions above 0 are taken from most significant down. Leading zeros that are
        // suppressed take no width unless padded is set, and position 0 is always counted, so 0
        // measures as one digit.
        for (int n = count - 1; n > 0; n--) {
            if (digitValues[n] != 0) {
                leading = false;
            }
            if (leadingZeros || !leading) {
                // A separator goes before positions 2, 5 and 8 once a nonzero digit has come
                // earlier. So 12345 over 5 digits groups as 12, separator, 345, while 345 gets no
                // separator.
                if ((!leading || leadingZeros) && (!noneBefore || leadingZeros) && grouped && n % 3 == 2 && n < count - 1) {
                    width += digitWidths[10];
                }
                if (leadingZeros || !leading) {
                    width += digitWidths[digitValues[n]];
                }
            }
            if (leading && padded && !leadingZeros) {
                width += digitWidths[digitValues[n]];
            }
            if (digitValues[n] != 0) {
                noneBefore = false;
            }
        }
        return width + digitWidths[digitValues[0]];
    }

    private int drawNumber(Graphics graphics, int x, int y, long value, int digits, boolean grouped, boolean leadingZeros, boolean padded) {
        // Negative values draw nothing and report width 0.
        if (value < 0L) {
            return 0;
        }
        int count = Math.min(digits, 10);
        // With digits set to 4, the value 12345 keeps only 2345.
        for (int n = 0; n < count; n++) {
            digitValues[n] = (int) (value % 10L);
            value /= 10L;
        }
        // The clip is narrowed to one cell per glyph and restored afterwards.
        saveClip(graphics);
        int drawX = x;
        boolean leading = true;
        boolean noneBefore = true;
        for (int n = count - 1; n > 0; n--) {
            if (digitValues[n] != 0) {
                leading = false;
            }
            if (leadingZeros || !leading) {
                if ((!leading || leadingZeros) && (!noneBefore || leadingZeros) && grouped && n % 3 == 2 && n < count - 1) {
                    graphics.setClip(drawX, y, digitWidths[10], fontHeight);
                    // Shifting the strip left by the cell's offset puts that glyph under the clip.
                    graphics.drawImage(digitImage, drawX - digitOffsets[10], y, Graphics.TOP | Graphics.LEFT);
                    drawX += digitWidths[10];
                }
                if (leadingZeros || !leading) {
                    graphics.setClip(drawX, y, digitWidths[digitValues[n]], fontHeight);
                    graphics.drawImage(digitImage, drawX - digitOffsets[digitValues[n]], y, Graphics.TOP | Graphics.LEFT);
                    drawX += digitWidths[digitValues[n]];
                }
            }
            // padded reserves the width of suppressed leading zeros, which right-aligns numbers
            // drawn with the same digit count.
            if (leading && padded && !leadingZeros) {
                drawX += digitWidths[digitValues[n]];
            }
            if (digitValues[n] != 0) {
                noneBefore = false;
            }
        }
        graphics.setClip(drawX, y, digitWidths[digitValues[0]], fontHeight);
        graphics.drawImage(digitImage, drawX - digitOffsets[digitValues[0]], y, Graphics.TOP | Graphics.LEFT);
        int endX = drawX + digitWidths[digitValues[0]];
        restoreClip(graphics);
        return endX - x;
    }

    private void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    private void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Copies string id into the shared textChars buffer and sets stringLength. The returned array
     * is that same buffer, so its contents change on the next call.
     */
    private static char[] loadString(int id) {
        allStrings.getChars(stringOffsets[id], stringEnds[id], textChars, 0);
        stringLength = stringEnds[id] - stringOffsets[id];
        return textChars;
    }

    // Words in the text are separated by '$'; a word equal to string 7 forces a line break.
    private int drawWrappedText(Graphics graphics, String text, int left, int top, int right, int start, int limit) {
        int pos = 0;
        int x = left;
        int y = top;
        int lineStart = left;
        int clipTop;
        int clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight();
        int lineHeight = font.getHeight() + 1;
        boolean lineEmpty = true;
        // start skips into the text, and a positive limit shortens it.
        if (start > 0) {
            pos = start;
        }
        int length = text.length();
        if (limit > 0) {
            length = Math.min(length, limit);
        }
        while (pos < length) {
            int wordStart = pos;
            // Each word runs from just after the current position to the next '$', so the
            // character at the starting position is not drawn. For "$one$two" the words are "one"
            // and "two".
            if ((pos = text.indexOf('$', wordStart + 1)) == -1) {
                pos = length;
            }
            if (pos > length) {
                pos = length;
            }
            int wordLength = pos - (wordStart + 1);
            text.getChars(wordStart + 1, pos, textBuffer, 0);
            int wordWidth = font.charsWidth(textBuffer, 0, wordLength);
            boolean lineBreak = false;
            // A word equal to string 7 only starts a new line and is not drawn.
            if (textBuffer[0] == '/' && matchesString(textBuffer, wordLength, 7)) {
                lineBreak = true;
            }
            // A word wraps when it would pass right, unless it is the first on its line; that word
            // is drawn even if it is too wide.
            if (lineBreak || !lineEmpty && x + wordWidth > right) {
                x = lineStart;
                y += lineHeight;
                lineEmpty = true;
            }
            if (!lineBreak) {
                // Lines outside the clip are not drawn but still advance y, so the returned height
                // includes them.
                if (y + lineHeight > clipTop && y < clipBottom) {
                    graphics.drawChars(textBuffer, 0, wordLength, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += wordWidth;
                lineEmpty = false;
                // A space (string 3) follows a word only if it fits before right.
                int spaceWidth = font.charsWidth(loadString(3), 0, stringLength);
                if (x + spaceWidth <= right) {
                    if (y + lineHeight > clipTop && y < clipBottom) {
                        graphics.drawChars(loadString(3), 0, stringLength, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    x += spaceWidth;
                }
            }
        }
        // The returned height includes the last line.
        return y + lineHeight - top;
    }

    /**
     * Per-frame entry point: computes the pulsing colours, applies any pending screen change, runs
     * the current screen's handler and clears the one-shot keys.
     */
    public final void updateFrame(int frame) {
        this.frame = frame;
        int phase;
        int level;
        // Triangle wave: level rises from 0 to halfCycle * colorStep and falls back over cycle
        // frames. With cycle 20, halfCycle 10 and colorStep 25, frame 13 gives phase 13 and level
        // (20 - 13) * 25 = 175.
        if ((phase = this.frame % cycle) > halfCycle) {
            level = (cycle - phase) * colorStep;
        } else {
            level = phase * colorStep;
        }
        int altPhase;
        int altLevel;
        // altColor uses the opposite phase: frame 13 gives (13 + 10) % 20 = 3, which is level 75.
        if ((altPhase = (this.frame + halfCycle) % cycle) > halfCycle) {
            altLevel = (cycle - altPhase) * colorStep;
        } else {
            altLevel = altPhase * colorStep;
        }
        // The level goes into the red and green bytes. The top byte is also set here, but
        // setColor(int) ignores it.
        textColor = level << 8;
        textColor += level << 16;
        textColor += level << 24;
        altColor = altLevel << 8;
        altColor += altLevel << 16;
        altColor += altLevel << 24;
        // A target still pending when the game pauses waits in screen 16 and is applied after resume.
        if (screenChanged && screen != 16) {
            screenChanged = false;
            // -1 means going back to the screen shown before the current one.
            if (nextScreen == -1) {
                nextScreen = previousScreen;
            }
            previousScreen = screen;
            screen = nextScreen;
        }
        // Starter screens such as 4, 13, 24, 29 and 31 run for a single frame and queue their
        // follow-up screen.
        switch (screen) {
            case 0:
                updateLoading();
                break;
            case 1:
                tickIntro();
                break;
            case 2:
                checkUserId();
                break;
            case 3:
                handleMainMenu();
                break;
            case 4:
                startStandardGame();
                break;
            case 5:
                handleGameInput();
                break;
            case 8:
                handleSolved();
                break;
            case 9:
                handleFailure();
                break;
            case 10:
                handleRequest();
                break;
            case 11:
                tickMessage();
                break;
            case 12:
                handleTimeAttackInput();
                break;
            case 13:
                startTimeAttack();
                break;
            case 14:
                handleTimeUp();
                break;
            case 15:
                handleLocalScores();
                break;
            case 16:
                handlePaused();
                break;
            case 17:
                handleTimeAttackScores();
                break;
            case 18:
                tickBonus();
                break;
            case 19:
                handleSubmitScores();
                break;
            case 20:
                handleStandardScores();
                break;
            case 21:
                handleSuperScores();
                break;
            case 22:
                handleOnlineMenu();
                break;
            case 23:
                handleNameEntry();
                break;
            case 24:
                openOnlineMenu();
                break;
            case 25:
                handleUserIdEntry();
                break;
            case 26:
                handleUnknownPlayer();
                break;
            case 27:
                startUserIdEntry();
                break;
            case 28:
                startNameEntry();
                break;
            case 29:
                startPracticeGame();
                break;
            case 30:
                handlePracticeInput();
                break;
            case 31:
                startTutorial();
                break;
            case 32:
                handleTutorialPage();
                break;
            case 33:
                handleNoIdMenu();
                break;
            case 34:
                handlePlayerFound();
                break;
            default:
                break;
        }
        // Clearing after the handler makes each press count for one frame only; the held flags are
        // kept.
        clearKeys();
    }

    private void handleUnknownPlayer() {
        // Screen 26: Retry reopens id entry (27), and Back goes to the hub.
        setCommands(retryCommand, backCommand);
        if (retryPressed) {
            changeScreen(27);
            return;
        }
        if (backPressed) {
            changeScreen(2);
        }
    }

    private void drawUnknownPlayer(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int x = centerX;
            int y = centerY;
            graphics.setColor(16777215);
            int boxHeight = fontHeight * 2;
            // The box is sized from string 39 and has a 5-pixel shadow; the message pulses in
            // textColor.
            int boxWidth = textWidth(39) + 10;
            graphics.setColor(0);
            graphics.fillRoundRect(5 + (x - boxWidth / 2), 5 + (y - boxHeight / 2), boxWidth, boxHeight, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
            int textY = centerY - halfFontHeight;
            graphics.setColor(textColor);
            drawLabel(graphics, 39, x, textY, Graphics.TOP | Graphics.HCENTER);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void handleUserIdEntry() {
        loadString(35);
        try {
            int letterCount = stringLength;
            if (upKey) {
                nameLetters[letterIndex]++;
            } else if (downKey) {
                nameLetters[letterIndex]--;
            } else if (leftKey) {
                letterIndex--;
            } else if (rightKey) {
                letterIndex++;
            }
            letterIndex = Math.max(0, letterIndex);
            letterIndex = Math.min(8, letterIndex);
            // The slot cursor stops at 0 and 8, while the digit choice wraps around string 35's
            // length.
            nameLetters[letterIndex] = (nameLetters[letterIndex] + letterCount) % letterCount;
        } catch (Exception e) {}
        if (!selectKey && !updatePressed) {
            if (cancelPressed) {
                changeScreen(2);
            }
            return;
        }
        returnScreen = 25;
        String digits = "";
        for (int n = 0; n < 9; n++) {
            digits = new StringBuffer(String.valueOf(digits)).append(textChars[nameLetters[n]]).toString();
        }
        // The nine characters are parsed as a decimal id, so 000001234 gives 1234. The lookup runs
        // as request 2, and returnScreen 25 brings the editor back after a failure message.
        enteredUserId = Integer.parseInt(digits);
        requestType = 2;
        changeScreen(10);
    }

    public final void pauseGame(boolean externalPause) {
        // Already on the pause screen: only the flag is set, and the state saved first is kept.
        if (screen == 16) {
            paused = true;
            return;
        }
        if (paused) {
            return;
        }
        this.externalPause = externalPause;
        // Saves the screen, the pending target and the soft keys. screen is set directly, not
        // through changeScreen, so previousScreen is left untouched.
        pausedScreen = screen;
        pausedNextScreen = nextScreen;
        paused = true;
        savedLeftCommand = leftCommand;
        savedRightCommand = rightCommand;
        setCommands(backCommand, null);
        screen = 16;
        // One-shot and held flags are dropped so that no key pressed before pausing acts after
        // resume.
        clearKeys();
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
    }

    /**
     * Restores the saved screen and pending target. screenChanged was left set during the pause,
     * so a change pending at pause time applies on the next updateFrame.
     */
    private void resume() {
        paused = false;
        screen = pausedScreen;
        nextScreen = pausedNextScreen;
        setCommands(savedLeftCommand, savedRightCommand);
        externalPause = false;
    }

    private void handlePaused() {
        if (selectKey || backPressed) {
            resume();
        }
    }

    private void handleSolved() {
        // Retry starts another game on screen 4, keeping the current gameMode and columnCount.
        if (retryPressed) {
            setCommands(downCommand, upCommand);
            changeScreen(4);
            return;
        }
        // Update uploads the score, registering first when no id is stored.
        if (updatePressed) {
            returnScreen = 2;
            if (userId == -1) {
                submitAfterRegister = true;
                changeScreen(28);
                return;
            }
            setCommands(retryCommand, backCommand);
            changeScreen(19);
            return;
        }
        if (selectKey || backPressed) {
            setCommands(quitCommand, null);
            changeScreen(2);
        }
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Text needs the string table, so until it loads only the white screen shows.
        if (allStrings != null) {
            int x = centerX;
            int blockHeight = font.getHeight() * 5;
            int titleY = centerY - blockHeight / 2;
            graphics.setColor(255);
            graphics.drawChars(loadString(9), 0, stringLength, x, titleY, Graphics.TOP | Graphics.HCENTER);
            int subtitleY = titleY + (font.getHeight() + 2);
            graphics.setColor(47872);
            graphics.drawChars(loadString(8), 0, stringLength, x, subtitleY, Graphics.TOP | Graphics.HCENTER);
            int creditY = subtitleY + (font.getHeight() + 2);
            graphics.drawChars(loadString(13), 0, stringLength, x, creditY, Graphics.TOP | Graphics.HCENTER);
            int progressY = creditY + (font.getHeight() + 2);
            graphics.setColor(0);
            // The percentage is measured as "99", which keeps the line width fixed.
            int lineWidth = font.charsWidth(loadString(5), 0, stringLength) + font.charsWidth(twoDigitStrings[99], 0, 2)
                    + font.charsWidth(loadString(4), 0, stringLength);
            int lineX = centerX - lineWidth / 2;
            graphics.drawChars(loadString(5), 0, stringLength, lineX, progressY, Graphics.TOP | Graphics.LEFT);
            int percentX = lineX + font.charsWidth(loadString(5), 0, stringLength);
            // Capped at 99 to keep two digits, so the final 100 shows as 99.
            loadProgress = Math.min(99, loadProgress);
            graphics.drawChars(twoDigitStrings[loadProgress], 0, 2, percentX, progressY, Graphics.TOP | Graphics.LEFT);
            int suffixX = percentX + font.charsWidth(twoDigitStrings[99], 0, 2);
            graphics.drawChars(loadString(4), 0, stringLength, suffixX, progressY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawIntro(Graphics graphics) {
        drawLoading(graphics);
    }

    /**
     * Compares a buffer with string id, first by length and then character by character. It calls
     * loadString, so textChars is overwritten.
     */
    private static boolean matchesString(char[] chars, int length, int id) {
        char[] expected = loadString(id);
        if (length != stringLength) {
            return false;
        }
        for (int n = 0; n < length; n++) {
            if (chars[n] != expected[n]) {
                return false;
            }
        }
        return true;
    }

    private static void drawBlank(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        resetGraphics(graphics);
        int lineHeight = fontHeight;
        int count;
        // An even item count is reduced by one so the selection sits in the middle: 10 items show
        // 9, four above and four below menuIndex.
        if ((count = mainMenuIds.length) % 2 == 0) {
            count--;
        }
        int visible = Math.max(count, 1);
        int widest = 0;
        int boxHeight = (lineHeight + halfFontHeight) * visible;
        for (int n = 0; n < mainMenuIds.length; n++) {
            widest = Math.max(widest, textWidth(mainMenuIds[n]));
        }
        int boxWidth = widest + 10;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - boxHeight / 2;
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int firstItem = menuIndex - visible / 2;
        int lastItem = menuIndex + visible / 2;
        // top places the middle row's text at centerY - halfFontHeight.
        int top = centerY - visible / 2 * (fontHeight + halfFontHeight) - halfFontHeight;
        for (int n = firstItem; n <= lastItem; n++) {
            // Indices wrap, so the list appears circular.
            int item = (mainMenuIds.length + n) % mainMenuIds.length;
            int x = centerX;
            int y = top + (n - firstItem) * (fontHeight + halfFontHeight);
            // The selected item is drawn one pixel down-right and framed in the pulsing textColor.
            if (item == menuIndex) {
                graphics.setColor(mainMenuColors[item]);
                drawLabel(graphics, mainMenuIds[item], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(textColor);
                graphics.drawRect(x - 1 - textWidth(mainMenuIds[item]) / 2, y - 1, textWidth(mainMenuIds[item]) + 2, fontHeight + 2);
            } else {
                graphics.setColor(mainMenuColors[item]);
                drawLabel(graphics, mainMenuIds[item], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Same layout as drawMainMenu, using the no-id item and colour lists.
     */
    private void drawNoIdMenu(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        resetGraphics(graphics);
        int lineHeight = fontHeight;
        int count;
        if ((count = noIdMenuIds.length) % 2 == 0) {
            count--;
        }
        int visible = Math.max(count, 1);
        int widest = 0;
        int boxHeight = (lineHeight + halfFontHeight) * visible;
        for (int n = 0; n < noIdMenuIds.length; n++) {
            widest = Math.max(widest, textWidth(noIdMenuIds[n]));
        }
        int boxWidth = widest + 10;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - boxHeight / 2;
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int firstItem = menuIndex - visible / 2;
        int lastItem = menuIndex + visible / 2;
        int top = centerY - visible / 2 * (fontHeight + halfFontHeight) - halfFontHeight;
        for (int n = firstItem; n <= lastItem; n++) {
            int item = (noIdMenuIds.length + n) % noIdMenuIds.length;
            int x = centerX;
            int y = top + (n - firstItem) * (fontHeight + halfFontHeight);
            if (item == menuIndex) {
                graphics.setColor(noIdMenuColors[item]);
                drawLabel(graphics, noIdMenuIds[item], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(textColor);
                graphics.drawRect(x - 1 - textWidth(noIdMenuIds[item]) / 2, y - 1, textWidth(noIdMenuIds[item]) + 2, fontHeight + 2);
            } else {
                graphics.setColor(noIdMenuColors[item]);
                drawLabel(graphics, noIdMenuIds[item], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Same layout with three items, all of them visible.
     */
    private void drawOnlineMenu(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        resetGraphics(graphics);
        int lineHeight = fontHeight;
        int count;
        if ((count = onlineMenuIds.length) % 2 == 0) {
            count--;
        }
        int visible = Math.max(count, 1);
        int widest = 0;
        int boxHeight = (lineHeight + halfFontHeight) * visible;
        for (int n = 0; n < onlineMenuIds.length; n++) {
            widest = Math.max(widest, textWidth(onlineMenuIds[n]));
        }
        int boxWidth = widest + 10;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - boxHeight / 2;
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int firstItem = menuIndex - visible / 2;
        int lastItem = menuIndex + visible / 2;
        int top = centerY - visible / 2 * (fontHeight + halfFontHeight) - halfFontHeight;
        for (int n = firstItem; n <= lastItem; n++) {
            int item = (onlineMenuIds.length + n) % onlineMenuIds.length;
            int x = centerX;
            int y = top + (n - firstItem) * (fontHeight + halfFontHeight);
            if (item == menuIndex) {
                graphics.setColor(onlineMenuColors[item]);
                drawLabel(graphics, onlineMenuIds[item], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(textColor);
                graphics.drawRect(x - 1 - textWidth(onlineMenuIds[item]) / 2, y - 1, textWidth(onlineMenuIds[item]) + 2, fontHeight + 2);
            } else {
                graphics.setColor(onlineMenuColors[item]);
                drawLabel(graphics, onlineMenuIds[item], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private static void drawBlackScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
    }

    private void computeLayout() {
        // Example for a 176 by 208 screen and a 13-pixel font: usableWidth is 176 * 682 >> 10 =
        // 117, usableHeight 195, rowStep 16, with panels of 38 and 79. Pegs are min(79 / 5 - 2,
        // 16) = 13 pixels square, and dots max(6, 5) = 6.
        usableWidth = screenWidth * boardFraction;
        usableWidth = fromFixed(usableWidth);
        usableHeight = screenHeight - fontHeight;
        rowStep = usableHeight / 12;
        leftPanelWidth = usableWidth * hintFraction;
        leftPanelWidth = fromFixed(leftPanelWidth);
        rightPanelWidth = usableWidth - leftPanelWidth;
        rowHeight = usableHeight / 12;
        pegWidth = Math.min(rightPanelWidth / 5 - 2, rowStep);
        rowHeight = pegWidth;
        dotWidth = leftPanelWidth / 5 - 2;
        dotHeight = Math.max(rowHeight / 2, dotWidth);
        dotWidth = dotHeight;
        // The panels are rebuilt from five cells each, giving 40 and 75 in the example. The 2
        // spare pixels go to the left panel, so boardWidth stays 117.
        leftPanelWidth = (dotWidth + 2) * 5;
        rightPanelWidth = (pegWidth + 2) * 5;
        spareWidth = usableWidth - leftPanelWidth - rightPanelWidth;
        leftPanelWidth += spareWidth;
        boardWidth = leftPanelWidth + rightPanelWidth;
        // Width of four peg cells, 60 in the example, used to centre a four-peg solution.
        fourPegWidth = rightPanelWidth * 4 / 5;
    }

    // Fills hints with 2 for right colour in right place, 1 for right colour only, sorted descending.
    private void computeHints(int row, int[] hints) {
        // Clears the per-row scratch arrays. sortedValues must start at 0 because only the counted
        // slots are written later.
        for (int col = 0; col < columnCount; col++) {
            hints[col] = 0;
            matchedFlags[col] = false;
            sortedValues[col] = 0;
        }
        if (row > rowCount) {
            return;
        }
        // The first pass marks exact matches with 2 and flags those board columns as used.
        for (int col = 0; col < columnCount; col++) {
            if (board[row][col] == solution[col]) {
                hints[col] = 2;
                matchedFlags[col] = true;
            }
        }
        // For each solution column without an exact match, one unused board peg of that colour
        // earns a 1 and is flagged, so each guess peg counts once. Solution 1,2,3,4 against
        // 2,1,3,0 gives 2 for column 2 and 1 for columns 0 and 1.
        for (int col = 0; col < columnCount; col++) {
            int match;
            if (hints[col] == 0 && (match = findUnmatched(row, solution[col])) >= 0) {
                hints[col] = 1;
                matchedFlags[match] = true;
            }
        }
        // The hints are rewritten as all 2s, then all 1s, then 0s, so the example becomes 2,1,1,0
        // and the dot order carries no position.
        int count = 0;
        for (int col = 0; col < columnCount; col++) {
            if (hints[col] == 2) {
                sortedValues[count] = 2;
                count++;
            }
        }
        for (int col = 0; col < columnCount; col++) {
            if (hints[col] == 1) {
                sortedValues[count] = 1;
                count++;
            }
        }
        for (int col = 0; col < columnCount; col++) {
            hints[col] = sortedValues[col];
        }
    }

    /**
     * Same hint calculation as computeHints, used by the game and practice screens. Errors while
     * clearing are ignored, and rows at or beyond rowCount get all zeros.
     */
    private void computeHintsSafe(int row, int[] hints) {
        try {
            for (int col = 0; col < columnCount; col++) {
                hints[col] = 0;
                matchedFlags[col] = false;
                sortedValues[col] = 0;
            }
        } catch (Exception e) {}
        if (row >= rowCount) {
            return;
        }
        for (int col = 0; col < columnCount; col++) {
            if (board[row][col] == solution[col]) {
                hints[col] = 2;
                matchedFlags[col] = true;
            }
        }
        for (int col = 0; col < columnCount; col++) {
            int match;
            if (hints[col] == 0 && (match = findUnmatched(row, solution[col])) >= 0) {
                hints[col] = 1;
                matchedFlags[match] = true;
            }
        }
        int count = 0;
        for (int col = 0; col < columnCount; col++) {
            if (hints[col] == 2) {
                sortedValues[count] = 2;
                count++;
            }
        }
        for (int col = 0; col < columnCount; col++) {
            if (hints[col] == 1) {
                sortedValues[count] = 1;
                count++;
            }
        }
        for (int col = 0; col < columnCount; col++) {
            hints[col] = sortedValues[col];
        }
    }

    /**
     * Returns the first board column in the row that holds the colour and is not yet flagged, or
     * -1.
     */
    private int findUnmatched(int row, int color) {
        for (int col = 0; col < columnCount; col++) {
            if (!matchedFlags[col] && board[row][col] == color) {
                return col;
            }
        }
        return -1;
    }

    private void drawBonus(Graphics graphics) {
        // Sets currentRow back to the solved row; handleTimeAttackInput resets it to 0 when play
        // resumes.
        currentRow = lastRow;
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // The remaining bonus wait in clock form: 100 frames at frameDelay 100 shows as 00:10:00.
        drawTime(countdown * frameDelay, 16777215, 0, 0, 0, graphics);
        int x = centerX;
        int y = centerY;
        int boxHeight = fontHeight * 3;
        int boxWidth = textWidth(19) + 10;
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - fontHeight, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - fontHeight, boxWidth, boxHeight, 6, 6);
        graphics.setColor(textColor);
        int titleY = y - halfFontHeight;
        drawLabel(graphics, 19, x, titleY, Graphics.TOP | Graphics.HCENTER);
        int lineY = titleY + fontHeight;
        // The line is centred from the label widths and a two-digit measure, then drawn as label
        // 48, the points and label 42.
        int lineWidth = textWidth(48) + textWidth(42) + measureNumber(bonusPoints, 2, false, false, false) + font.charWidth(' ');
        int lineX = centerX - lineWidth / 2;
        graphics.setColor(0);
        int numberX;
        int suffixX = (numberX = lineX + drawLabel(graphics, 48, lineX, lineY, Graphics.TOP | Graphics.LEFT))
                + (drawNumber(graphics, numberX, lineY, bonusPoints, 3, false, false, false) + font.charWidth(' '));
        graphics.setColor(30464);
        drawLabel(graphics, 42, suffixX, lineY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSolved(Graphics graphics) {
        // Draws the board with the solved row as current, then the result box over it.
        currentRow = lastRow;
        if (gameMode == "PRACTICE") {
            drawPracticeScreen(graphics);
        } else {
            drawGameScreen(graphics);
        }
        int x = centerX;
        int y = centerY;
        int boxHeight = fontHeight * 4;
        int boxWidth = fontHeight + (measureNumber(0L, 4, false, true, true) + textWidth(43)) + fontHeight;
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(textColor);
        int titleY = y - boxHeight / 2 + halfFontHeight;
        int lineY;
        // Standard and super show the running score followed by string 43; practice shows string
        // 47 instead.
        if (gameMode == "STANDARD") {
            drawLabel(graphics, 12, x, titleY, Graphics.TOP | Graphics.HCENTER);
            lineY = titleY + fontHeight;
            int numberX;
            x = (numberX = centerX - (fontHeight + (measureNumber(standardScore, 4, false, false, false) + textWidth(43))) / 2)
                    + drawNumber(graphics, numberX, lineY, standardScore, 4, false, false, false);
        } else if (gameMode == "SUPER") {
            drawLabel(graphics, 12, x, titleY, Graphics.TOP | Graphics.HCENTER);
            lineY = titleY + fontHeight;
            int numberX;
            x = (numberX = centerX - (fontHeight + (measureNumber(superScore, 4, false, false, false) + textWidth(43))) / 2)
                    + drawNumber(graphics, numberX, lineY, superScore, 4, false, false, false);
        } else {
            int messageY = titleY + fontHeight;
            drawLabel(graphics, 47, x, messageY, Graphics.TOP | Graphics.HCENTER);
            lineY = messageY + fontHeight;
        }
        if (gameMode != "PRACTICE") {
            drawLabel(graphics, 43, x + fontHeight, lineY, Graphics.TOP | Graphics.LEFT);
            int middle = centerX;
            int hintY = lineY + fontHeight;
            // The upload hint, string 44, shows until the scores are uploaded.
            if (!scoresUploaded) {
                drawLabel(graphics, 44, middle, hintY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Width in pixels of string id in the current font.
     */
    private int textWidth(int id) {
        char[] chars = loadString(id);
        return font.charsWidth(chars, 0, stringLength);
    }

    /**
     * Draws string id and returns its width, so callers can place the next item after it.
     */
    private int drawLabel(Graphics graphics, int id, int x, int y, int anchor) {
        char[] chars = loadString(id);
        graphics.drawChars(chars, 0, stringLength, x, y, anchor);
        return font.charsWidth(chars, 0, stringLength);
    }

    // Draws mm:ss:hh and returns the drawn width.
    private int drawTime(int millis, int digitColor, int separatorColor, int x, int y, Graphics graphics) {
        int totalSeconds;
        // 30000 ms gives 30 total seconds: minutes 0, seconds 30 and hundredths 0, drawn as 00, 30
        // and 00 with strings 2 and 1 between them.
        int minutes = (totalSeconds = millis / 1000) / 60;
        int seconds = totalSeconds - minutes * 60;
        int hundredths = millis % 1000 / 10;
        int startX = x;
        graphics.setColor(digitColor);
        graphics.drawChars(twoDigitStrings[minutes], 0, 2, x + 1, y, Graphics.TOP | Graphics.LEFT);
        // Each two-digit field is measured as "99", so the layout does not shift as the digits
        // change.
        int firstSeparatorX = x + 1 + font.charsWidth(twoDigitStrings[99], 0, 2);
        graphics.setColor(separatorColor);
        graphics.drawChars(loadString(2), 0, stringLength, firstSeparatorX + 1, y, Graphics.TOP | Graphics.LEFT);
        int secondsX = firstSeparatorX + 1 + font.charsWidth(loadString(2), 0, stringLength);
        graphics.setColor(digitColor);
        graphics.drawChars(twoDigitStrings[seconds], 0, 2, secondsX + 1, y, Graphics.TOP | Graphics.LEFT);
        int secondSeparatorX = secondsX + 1 + font.charsWidth(twoDigitStrings[99], 0, 2);
        graphics.setColor(separatorColor);
        graphics.drawChars(loadString(1), 0, stringLength, secondSeparatorX + 1, y, Graphics.TOP | Graphics.LEFT);
        int hundredthsX = secondSeparatorX + 1 + font.charsWidth(loadString(1), 0, stringLength);
        graphics.setColor(digitColor);
        graphics.drawChars(twoDigitStrings[hundredths], 0, 2, hundredthsX + 1, y, Graphics.TOP | Graphics.LEFT);
        int endX = hundredthsX + 1 + font.charsWidth(twoDigitStrings[99], 0, 2);
        return endX - startX;
    }

    private void drawFailure(Graphics graphics) {
        drawGameScreen(graphics);
        int x = centerX;
        // The box fits either the label or one peg row, whichever is larger.
        int boxHeight = Math.max(fontHeight * 3 + 10, rowHeight + fontHeight + 5 + 10);
        int boxWidth = Math.max(textWidth(11) + 20, (pegWidth + 4) * columnCount + 20);
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + (centerY - boxHeight / 2), boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16711680);
        drawLabel(graphics, 11, x, centerY - boxHeight / 2, Graphics.TOP | Graphics.HCENTER);
        int rowY = centerY + boxHeight / 2 - 15 - rowHeight;
        int pegX = centerX - boxWidth / 2 + 10;
        graphics.setColor(10040064);
        graphics.fillRoundRect(pegX, rowY, boxWidth - 20, rowHeight + 10, 6, 6);
        // Five pegs are centred on the full peg panel and four on fourPegWidth; other counts start
        // at the box's inner left edge.
        if (columnCount == 5) {
            pegX = centerX - rightPanelWidth / 2;
        } else if (columnCount == 4) {
            pegX = centerX - fourPegWidth / 2;
        }
        rowY += 5;
        for (int col = 0; col < columnCount; col++) {
            graphics.setColor(0);
            graphics.fillRect(pegX, rowY, pegWidth, rowHeight);
            graphics.setColor(pegColors[solution[col]]);
            graphics.fillArc(pegX, rowY, pegWidth, rowHeight, 0, 360);
            pegX += pegWidth;
            pegX += 2;
        }
    }

    private void drawTimeUp(Graphics graphics) {
        drawGameScreen(graphics);
        int x = centerX;
        int y = centerY;
        int boxHeight = fontHeight * 2;
        // A new best that is not yet uploaded adds a line for the upload hint.
        if (!scoresUploaded && rank == 0) {
            boxHeight += fontHeight;
        }
        int boxWidth = textWidth(44) + 10;
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16711680);
        int titleY = y - boxHeight / 2 + halfFontHeight;
        drawLabel(graphics, 11, x, titleY, Graphics.TOP | Graphics.HCENTER);
        int hintY = titleY + fontHeight;
        if (!scoresUploaded && rank == 0) {
            drawLabel(graphics, 44, x, hintY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void resetGraphics(Graphics graphics) {
        // Undoes any translation and clip left by an earlier draw; the score lists translate and
        // the menus clip.
        graphics.translate(-1 * graphics.getTranslateX(), -1 * graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Renders the current screen only. Screens without a case here, such as the one-frame starter
     * screens, draw nothing.
     */
    public final void draw(Graphics graphics) {
        resetGraphics(graphics);
        switch (screen) {
            case 0:
                drawLoading(graphics);
                return;
            case 1:
                drawIntro(graphics);
                return;
            case 2:
                drawBlank(graphics);
                return;
            case 3:
                drawMainMenu(graphics);
                return;
            case 4:
                drawBlackScreen(graphics);
                return;
            case 5:
                drawGameScreen(graphics);
                return;
            case 8:
                drawSolved(graphics);
                return;
            case 9:
                drawFailure(graphics);
                return;
            case 10:
                drawWaiting(graphics);
                return;
            case 11:
                drawError(graphics);
                return;
            case 12:
                drawGameScreen(graphics);
                return;
            case 14:
                drawTimeUp(graphics);
                return;
            case 15:
                drawLocalScores(graphics);
                return;
            case 16:
                drawPaused(graphics);
                return;
            case 17:
            case 20:
            case 21:
                drawOnlineScores(graphics);
                return;
            case 18:
                drawBonus(graphics);
                return;
            case 19:
                drawWaiting(graphics);
                return;
            case 22:
                drawOnlineMenu(graphics);
                return;
            case 23:
                drawNameEntry(graphics);
                return;
            case 25:
                drawUserIdEntry(graphics);
                return;
            case 26:
                drawUnknownPlayer(graphics);
                return;
            case 29:
                return;
            case 30:
                drawPracticeScreen(graphics);
                return;
            case 32:
                drawTutorial(graphics);
                return;
            case 33:
                drawNoIdMenu(graphics);
                return;
            case 34:
                drawPlayerName(graphics);
                break;
            default:
                break;
        }
    }

    private void drawTutorial(Graphics graphics) {
        try {
            int x = centerX;
            int boxWidth = screenWidth - 10;
            int boxX = x - boxWidth / 2;
            // The first call only measures: it draws at y 0, and the background fill right after
            // covers it.
            int boxHeight = fontHeight + drawWrappedText(graphics, stringTable[tutorialPage], boxX + 5, 0, boxWidth - 10, 0, 0);
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int boxY;
            // The box is kept below the top status line and one row of pegs.
            if ((boxY = centerY - boxHeight / 2) < rowHeight + fontHeight + 1) {
                boxY = rowHeight + fontHeight + 2;
            }
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            graphics.setColor(0);
            boxX += 5;
            int textY = boxY + halfFontHeight;
            drawWrappedText(graphics, stringTable[tutorialPage], boxX, textY, boxWidth - 10, 0, 0);
            // One row fewer than the game screen, to leave room for the solution line.
            int visible = (screenHeight - fontHeight) / rowHeight - 1;
            int firstRow = currentRow - visible + 1 - scrollOffset;
            currentRow = Math.min(currentRow, rowCount - 1);
            int first = Math.max(firstRow, 0);
            int last = Math.min(currentRow, first + visible - 1);
            int boardX;
            int pegsX = (boardX = centerX - boardWidth / 2) + leftPanelWidth;
            int dotOffset = rowHeight / 2 - dotHeight / 2;
            int stripeColor = 13198080;
            int rowY = screenHeight - rowHeight;
            for (int row = first; row <= last; row++) {
                int dotX = boardX;
                computeHints(row, rowValues);
                if (row % 2 == 1) {
                    graphics.setColor(stripeColor);
                    graphics.fillRect(boardX, rowY, boardWidth, rowHeight);
                }
                for (int col = 0; col < columnCount; col++) {
                    graphics.setColor(dotColors[rowValues[col]]);
                    // Unlike the game screen, the tutorial also shows the current row's hints.
                    graphics.fillRect(dotX, rowY + dotOffset, dotWidth, dotHeight);
                    dotX += dotWidth;
                    dotX += 2;
                }
                int pegX = pegsX;
                for (int col = 0; col < columnCount; col++) {
                    graphics.setColor(0);
                    graphics.fillRect(pegX, rowY, pegWidth, rowHeight);
                    graphics.setColor(pegColors[board[row][col]]);
                    graphics.fillArc(pegX, rowY, pegWidth, rowHeight, 0, 360);
                    pegX += pegWidth;
                    pegX += 2;
                }
                rowY -= rowHeight;
            }
            int labelX = centerX - (textWidth(40) + fontHeight + rightPanelWidth) / 2;
            int labelY = fontHeight + 1;
            graphics.setColor(16777215);
            int pegX = labelX + (drawLabel(graphics, 40, labelX, labelY, Graphics.TOP | Graphics.LEFT) + fontHeight);
            for (int col = 0; col < columnCount; col++) {
                graphics.setColor(0);
                graphics.fillRect(pegX, labelY, pegWidth, rowHeight);
                graphics.setColor(pegColors[solution[col]]);
                graphics.fillArc(pegX, labelY, pegWidth, rowHeight, 0, 360);
                pegX += pegWidth;
                pegX += 2;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, fontHeight);
            graphics.setColor(0);
            // The header is label 37, the page number, label 34 and the page count, centred from
            // their measured widths.
            int pageX = centerX - measureNumber(tutorialPage + 1, 2, false, false, false) / 2 - textWidth(34) / 2
                    - measureNumber(stringTable.length, 2, false, false, false) / 2 - textWidth(37) / 2;
            drawLabel(graphics, 37, pageX, 0, Graphics.TOP | Graphics.LEFT);
            int numberX;
            int ofX = (numberX = pageX + textWidth(37)) + drawNumber(graphics, numberX, 0, tutorialPage + 1, 2, false, false, false);
            drawLabel(graphics, 34, ofX, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, ofX + textWidth(34), 0, stringTable.length, 2, false, false, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawPaused(Graphics graphics) {
        // Draws a 10-pixel grid of lines offset by 5 without clearing the screen first, then the
        // boxed label 10 in the pulsing colour.
        int boxWidth = textWidth(10) + fontHeight * 2;
        int boxHeight = fontHeight * 2;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - fontHeight;
        int lineCount = screenHeight / 10;
        int columnLines = screenWidth / 10;
        graphics.setColor(0);
        for (int n = 0; n < lineCount; n++) {
            graphics.drawLine(0, 5 + 10 * n, screenWidth, 5 + 10 * n);
        }
        for (int n = 0; n < columnLines; n++) {
            graphics.drawLine(5 + 10 * n, 0, 5 + 10 * n, screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(0);
        graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        int x = centerX;
        int y = centerY - halfFontHeight;
        graphics.setColor(textColor);
        drawLabel(graphics, 10, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Sets both the one-shot flag and the held flag; only the held flag survives clearKeys.
     */
    public static void setUpKeys(boolean pressed) {
        upKey = pressed;
        upHeld = pressed;
    }

    public static void setDownKeys(boolean pressed) {
        downKey = pressed;
        downHeld = pressed;
    }

    public static void setLeftKeys(boolean pressed) {
        leftKey = pressed;
        leftHeld = pressed;
    }

    public static void setRightKeys(boolean pressed) {
        rightKey = pressed;
        rightHeld = pressed;
    }

    public static void setSelectKey(boolean pressed) {
        selectKey = pressed;
    }

    /**
     * Resets every one-shot flag at the end of each frame. The held flags are left for the key
     * setters.
     */
    private static void clearKeys() {
        upKey = false;
        downKey = false;
        leftKey = false;
        rightKey = false;
        selectKey = false;
        backPressed = false;
        cancelPressed = false;
        quitPressed = false;
        retryPressed = false;
        downPressed = false;
        upPressed = false;
        updatePressed = false;
        exitPressed = false;
        getPressed = false;
        soundOnPressed = false;
        soundOffPressed = false;
        okPressed = false;
    }

    /**
     * Maps a soft-key command to its flag by object identity. The flag is read and cleared on the
     * next updateFrame.
     */
    public static void onCommand(Command command) {
        if (command == backCommand) {
            backPressed = true;
            return;
        }
        if (command == cancelCommand) {
            cancelPressed = true;
            return;
        }
        if (command == quitCommand) {
            quitPressed = true;
            return;
        }
        if (command == retryCommand) {
            retryPressed = true;
            return;
        }
        if (command == downCommand) {
            downPressed = true;
            return;
        }
        if (command == upCommand) {
            upPressed = true;
            return;
        }
        if (command == updateCommand) {
            updatePressed = true;
            return;
        }
        if (command == exitCommand) {
            exitPressed = true;
            return;
        }
        if (command == getCommand) {
            getPressed = true;
            return;
        }
        if (command == okCommand) {
            okPressed = true;
            return;
        }
        if (command == soundOffCommand) {
            soundOffPressed = true;
            return;
        }
        if (command == soundOnCommand) {
            soundOnPressed = true;
        }
    }

    /**
     * Finds the first entry the score strictly beats, shifts the rest down one, stores the score
     * and saves. A tie goes below existing equal scores: 40 inserted into 50, 40, 40, 10 lands at
     * index 3. Returns that index, or 100 when the score beats nothing, leaving the table
     * unchanged.
     */
    private int insertScore(int score) {
        for (int n = 0; n < 100; n++) {
            if (score > scores[n]) {
                shiftScores(n);
                scores[n] = score;
                saveRecords();
                return n;
            }
        }
        return 100;
    }

    /**
     * Saves all six online board arrays, each in its own store.
     */
    private void saveLeaderboards() {
        saveInts(timeAttackScores, "ots");
        saveStrings(timeAttackNames, "otn");
        saveInts(standardScores, "osts");
        saveStrings(standardNames, "ostn");
        saveInts(superScores, "osus");
        saveStrings(superNames, "osun");
    }

    /**
     * Saves the local time-attack table and the two running scores.
     */
    private void saveRecords() {
        saveInts(scores, "ts");
        saveInt(standardScore, "sts");
        saveInt(superScore, "sus");
    }

    /**
     * Each store holds a single record: the first save adds it, and later saves overwrite record
     * 1.
     */
    private static void saveInt(int value, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(bytes)).writeInt(value);
            stream.flush();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                // A write failure closes the store and falls through to the outer catch.
                store.closeRecordStore();
                throw e;
            }
            try {
                stream.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {}
            return;
        } catch (Exception e) {
            try {
                // On any failure the whole store is deleted, so the next read throws and its
                // caller takes its default path.
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception deleteError) {
                return;
            }
        }
    }

    /**
     * Same single-record scheme. The record takes four bytes per value, and loadInts reads it back
     * into an array of the same length.
     */
    private static void saveInts(int[] values, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            for (int n = 0; n < values.length; n++) {
                stream.writeInt(values[n]);
            }
            stream.flush();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                store.closeRecordStore();
                throw e;
            }
            try {
                stream.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception deleteError) {
                return;
            }
        }
    }

    /**
     * Same single-record scheme, storing one value in writeUTF form.
     */
    private static void saveString(String value, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(bytes)).writeUTF(value);
            stream.flush();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                store.closeRecordStore();
                throw e;
            }
            try {
                stream.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {}
            return;
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception deleteError) {
                return;
            }
        }
    }

    /**
     * Same single-record scheme, storing the strings back to back in writeUTF form, which
     * loadStrings reads in order.
     */
    private static void saveStrings(String[] values, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            for (int n = 0; n < values.length; n++) {
                stream.writeUTF(values[n]);
            }
            stream.flush();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                store.closeRecordStore();
                throw e;
            }
            try {
                stream.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception deleteError) {
                return;
            }
        }
    }

    /**
     * Moves entries from..98 down one slot each; entry 99 is overwritten and lost.
     */
    private void shiftScores(int from) {
        for (int n = 98; n >= from; n--) {
            scores[n + 1] = scores[n];
        }
    }

    private void loadSettings() {
        try {
            // On a first run the "r" store is created empty, so getRecord(1) throws. The catch
            // then zeroes every score, and launchedBefore stays false.
            launchedBefore = readIntRecord("r") == 1;
            loadInts(scores, "ts");
            standardScore = readIntRecord("sts");
            superScore = readIntRecord("sus");
        } catch (Exception e) {
            standardScore = 0;
            superScore = 0;
            for (int n = 0; n < scores.length; n++) {
                scores[n] = 0;
            }
        }
        // Marks later runs as not the first.
        if (!launchedBefore) {
            saveInt(1, "r");
        }
        // Set even after a failure, so that loading moves on.
        recordsLoaded = true;
    }

    private void loadLeaderboards() {
        timeAttackScores = new int[100];
        timeAttackNames = new String[100];
        standardScores = new int[100];
        standardNames = new String[100];
        superNames = new String[100];
        superScores = new int[100];
        for (int n = 0; n < 100; n++) {
            timeAttackScores[n] = 0;
            // Nine-underscore placeholder names stand for empty entries.
            timeAttackNames[n] = "_________";
            standardScores[n] = 0;
            standardNames[n] = "_________";
            superScores[n] = 0;
            superNames[n] = "_________";
        }
        try {
            loadInts(timeAttackScores, "ots");
            loadStrings(timeAttackNames, "otn");
            loadInts(standardScores, "osts");
            loadStrings(standardNames, "ostn");
            loadInts(superScores, "osus");
            loadStrings(superNames, "osun");
            return;
        } catch (Exception e) {
            // A failure on any store resets all six arrays, including those already read.
            for (int n = 0; n < 100; n++) {
                timeAttackScores[n] = 0;
                timeAttackNames[n] = "_________";
                standardScores[n] = 0;
                standardNames[n] = "_________";
                superScores[n] = 0;
                superNames[n] = "_________";
            }
            return;
        }
    }

    /**
     * userLoaded is set before the read, so loading never repeats this step, even when no id is
     * stored.
     */
    private void loadUserIdOnce() {
        try {
            userLoaded = true;
            userId = readIntRecord("uid");
            return;
        } catch (Exception e) {
            userId = -1;
            return;
        }
    }

    /**
     * Opens the store, creating it if it is missing, and reads an int from record 1. A missing
     * record closes the store and rethrows.
     */
    private static int readIntRecord(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream stream;
        int value = (stream = new DataInputStream(bytes)).readInt();
        try {
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {}
        return value;
    }

    /**
     * Fills values in place from record 1. A short record throws partway through, leaving the
     * earlier slots filled.
     */
    private static void loadInts(int[] values, String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream stream = new DataInputStream(bytes);
        for (int n = 0; n < values.length; n++) {
            values[n] = stream.readInt();
        }
        try {
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadStrings(String[] values, String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream stream = new DataInputStream(bytes);
        for (int n = 0; n < values.length; n++) {
            values[n] = stream.readUTF();
        }
        try {
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads one UTF string from record 1 of the store, closing the store and rethrowing if the
     * record is missing.
     */
    private static String readString(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream stream;
        String value = (stream = new DataInputStream(bytes)).readUTF();
        try {
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {}
        return value;
    }

    private void loadSound() {
        // Marked as done first, so loading moves on whatever the probes find.
        soundReady = true;
        try {
            // Probes for one sound API by class name, then creates the matching SoundManager
            // implementation by name. If that fails, it tries the media API and its
            // implementation.
            Class.forName("com.nokia.mid.sound.Sound");
            soundManager = (SoundManager) Class.forName("NokiaSoundManager").newInstance();
            return;
        } catch (Exception e) {
            soundManager = null;
            try {
                Class.forName("javax.microedition.media.Manager");
                soundManager = (SoundManager) Class.forName("MidiSoundManager").newInstance();
            } catch (Exception midiError) {
                soundManager = null;
            }
            // With no sound manager the sound toggle commands are set to null, so the menus show
            // only Quit.
            if (soundManager == null) {
                soundOnCommand = null;
                soundOffCommand = null;
            }
            return;
        }
    }

    /**
     * False when no sound manager was found; otherwise the manager's own enabled state.
     */
    private boolean isSoundOn() {
        if (soundManager == null) {
            return false;
        }
        return soundManager.isEnabled();
    }
}
