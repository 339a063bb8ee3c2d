/*
 * Runs a code-breaking peg game as a frame-driven state machine. The host calls tick once per
 * frame to run the current state's handler, and paint to draw that state's screen; both switch on
 * the same integer state. Key presses arrive through the static setters and handleCommand as flags
 * that last until the end of the next tick, and setState only records a target that tick applies
 * at the start of the following frame. Text is drawn by id from a resource string table through
 * one shared char buffer, and numbers are blitted from a prebuilt digit image. Wins, scores, the
 * player's name and the player's id persist in one-record record stores, and online high scores
 * are exchanged over HTTP as binary data streams.
 */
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

/**
 * Class that gets fed every frame, but gets to decide what to do each frame
 */
public final class AttackBrain {
    // network action to run: 1 register name, 2 load user, 3 rename user,
    // 4 download scores, 5 upload scores
    private byte actionType;

    // score lists on the server
    private String timeAttackUrl = "http://highscores.example/scores?A=R&G=attackbrain&C=timeattack";
    /**
     * All three lists share one response format, read by downloadScores according to mode: an int
     * count followed by that many score and name pairs.
     */
    private String standardUrl = "http://highscores.example/scores?A=R&G=attackbrain&C=standard";
    private String superUrl = "http://highscores.example/scores?A=R&G=attackbrain&C=super";

    // set after uploading scores; leaving the score list then returns to the resume screen
    private boolean saveDone = false;

    // screen width
    public static int screenWidth = -1;
    // screen height
    public static int screenHeight = -1;
    // centered x, for writing from center
    private static int centerX = -1;
    // centered y, for writing from center
    private static int centerY = -1;
    // start and end of each string in the string table
    private static int[] stringStarts;
    /**
     * Exclusive end index in allStrings for each id, so string id spans stringStarts[id] up to but
     * not including stringEnds[id].
     */
    private static int[] stringEnds;
    // the string data
    private static String allStrings = null;
    // pages of tutorial text
    private static String[] stringValues;
    // we use strings for numbers from 0 to 100
    private static char[][] digitChars = new char[101][2];

    /**
     * Selected entry in whichever menu is showing; the main, alternate and score menus all share
     * it, and each update handler wraps it into its own option count.
     */
    private int menuIndex = 0;

    // colors of the main menu entries
    private static final int[] standardColors = new int[] {
        16711680, 255, 255, 255, 52224, 52224, 10066176, 10066176, 0, 16711680
    };
    // colors of the menu shown without a user id
    private static final int[] altColors = new int[] {
        16711680, 255, 255, 255, 52224, 52224, 10066176, 10066176, 0, 16711680
    };
    // colors of the score menu entries
    private static final int[] menuColors = new int[] {16711680, 52224, 255};

    // string ids of the main menu entries
    private static final int[] mainOptions = new int[] {0, 20, 21, 22, 23, 29, 31, 17, 27, 45};
    /**
     * Same entries as mainOptions except the seventh, whose string id 41 also leads to name entry;
     * used while no user id is stored.
     */
    private static final int[] altOptions = new int[] {0, 20, 21, 22, 23, 29, 41, 17, 27, 45};
    /**
     * String ids of the three online score lists; updateScoresMenu maps 24, 25 and 26 to states
     * 20, 21 and 17.
     */
    private static final int[] modeOptions = new int[] {24, 25, 26};

    /**
     * Ten in fixed point with 10 fractional bits (10240), the highest speed setSpeed allows; speed
     * values here are frames per second times 1024.
     */
    public static final int maxDelayUnits = toFixed(10);
    // min units
    private static final int minDelayUnits = toFixed(5);

    // frame time in microseconds
    private static int speedTicks = 1000000 / fixedToMillis(maxDelayUnits);
    /**
     * Current speed in that fixed point; timers multiply a count of seconds by it and shift back
     * down, so 30 seconds at 10240 gives 300 frames.
     */
    private static int speedLevel = maxDelayUnits;
    // frames per second
    private static int speedUnits = fromFixed(speedLevel);

    /**
     * Half a blink cycle in frames; setSpeed sets it to speedUnits, so one full dark-light-dark
     * cycle of shade lasts two seconds.
     */
    private static int blinkTicks = 8;
    /**
     * Full blink cycle length in frames, twice blinkTicks once setSpeed has run.
     */
    private static int blinkFrames = 16;
    /**
     * Brightness added per frame of the cycle; 255 / blinkTicks keeps the peak at or below 255,
     * for example 25 per frame giving a peak of 250.
     */
    private static int blinkSteps = 32;

    /**
     * State active before the last switch; tick falls back to it when the requested target is -1.
     */
    private int previousState = 0;
    /**
     * Current state number; tick and paint both switch on it to pick the handler and the screen.
     */
    private int state;
    /**
     * State requested by setState and applied by tick at the start of the next frame.
     */
    private int targetState = -1;
    /**
     * True while a requested state switch has not yet been applied.
     */
    private boolean stateChanged;

    /**
     * Host screen used by the static helpers such as setSpeed and quit; the constructor assigns
     * it, and the field screen refers to the same object.
     */
    private static GameScreen gameScreen;
    /**
     * Frame number passed to the latest tick; drawing code uses its parity to blink the edited
     * cell between white and black.
     */
    private int frame;

    /**
     * Commands currently added to the screen; setCommands compares against these to skip redundant
     * remove and add calls.
     */
    public Command leftCommand;
    public Command rightCommand;
    /**
     * Created once in the constructor and compared by identity in handleCommand, so each must stay
     * the same object while it can be on screen.
     */
    private static Command cmdBack;
    private static Command cmdCancel;
    private static Command cmdRetry;
    private static Command cmdQuit;
    private static Command cmdDown;
    private static Command cmdUp;
    private static Command cmdUpdate;
    private static Command cmdExit;
    private static Command cmdGet;
    private static Command cmdSoundOn;
    private static Command cmdSoundOff;
    private static Command cmdOk;

    /**
     * Counts frames of the current time attack game; game starts reset it to zero.
     */
    private int turnCount;

    /**
     * Set by the first game start, so the extra unit is added to the host speed only once; later
     * starts use the host speed unchanged.
     */
    private boolean speedIsSet = false;

    /** user interface font. */
    public Font font;

    /** The height of a line. */
    private int lineHeight;
    // half that, for writing when centering at middle of text
    private int lineHalf;

    /**
     * Same object as gameScreen, used by the instance methods.
     */
    private GameScreen screen;

    /**
     * Set by the final loading stage; the next updateLoading call then leaves the loading state.
     */
    public boolean loadingDone = false;
    /**
     * Percentage shown on the loading screen, raised as each stage finishes; drawLoading caps it
     * at 99.
     */
    private int loadProgress = 0;

    // show the tutorial on the first run
    private boolean showTutorial = false;
    // time to show load screen
    private int initCount = 15;
    // menu entry to return to from the score menu
    public int savedMenuIndex = 0;

    /**
     * Seeded from the clock in the constructor, so codes differ between runs.
     */
    private static Random rand;
    /**
     * Pegs per row of the current board; newCode caps it at 5.
     */
    private int numCols = 4;
    /**
     * Rows of the guesses array and so the guess limit: 12 for standard and super, 101 for
     * practice, 400 for time attack.
     */
    private int numRows = 12;

    /**
     * Hidden code, one color index 0 to 7 per column, used as an index into pegColors.
     */
    public int[] secretCode;
    /**
     * Guess colors by row and column; only currentRow is edited, and earlier rows are scored again
     * each time they are drawn.
     */
    public byte[][] guesses;

    /**
     * Row being edited; it advances on every submitted guess and equals numRows once the guesses
     * run out.
     */
    private int currentRow;

    /**
     * Eight peg colors; color edits wrap modulo 8 so indices stay within this table.
     */
    private static final int[] pegColors = new int[] {
        3355443, 16777215, 16711680, 6750054, 255, 16746496, 13369599, 52479
    };

    // remaining time in time attack, in frames
    private int timeLeft = -1;
    /**
     * True when the last submitted row matched the code; in time attack it stays true through the
     * bonus screen, so the next play frame resets currentRow.
     */
    private boolean solved = false;
    /**
     * Column being edited in currentRow, wrapped modulo numCols.
     */
    private int cursorColumn;
    /**
     * How many rows the board is scrolled back from the newest row.
     */
    private int scrollRows = 0;
    /**
     * Index of the row that solved the code; drawSolved and drawBonus show the board ending at it.
     */
    private int lastRow = -1;
    /**
     * Index into stringValues of the tutorial page being shown.
     */
    private int tutorialPage = 0;
    // local rank of the last time attack game
    private int rank = -1;
    /**
     * Keeps the ten-second warning from repeating within a game; setState clears it on each state
     * request.
     */
    private boolean warningPlayed = false;
    // showing the "really exit?" box
    private boolean exitPrompt = false;
    /**
     * Seconds added by the last time attack solve, shown on the bonus screen.
     */
    private int bonusSeconds = 0;
    /**
     * Frames left on the bonus screen; ten seconds at the starting speed of 10240 gives 100.
     */
    public int bonusTimer = fromFixed(10 * speedLevel);
    /**
     * Set once a name or id request succeeds; it switches the prompt on the name screen and,
     * together with uploadAfterName, starts the pending upload.
     */
    private boolean nameSubmitted = false;
    /**
     * Server-assigned player id, or -1 when none is known.
     */
    private int userId = -1;
    /**
     * Player name with underscores in place of spaces; nine underscores mean no name has been set.
     */
    private String userName;
    /**
     * One character-set index per name or id position; both entry screens edit these nine slots.
     */
    private int[] nameLetters = new int[9];
    /**
     * Slot being edited, kept between 0 and 8.
     */
    private int nameCursor = 0;
    /**
     * Current game or score list: STANDARD, SUPER, TIMEATTACK, PRACTICE or null. It is only ever
     * assigned string literals, which the language interns, so the == comparisons elsewhere match
     * them.
     */
    private String mode;
    /**
     * Name built from nameLetters when entry is confirmed; registerName or renameUser sends it.
     */
    private String enteredName = "";
    /**
     * Hides the upload prompt once the scores have been sent.
     */
    private boolean scoresUploaded = false;
    /**
     * Set when the last row is used without a solve; the header then shows zero guesses left.
     */
    private boolean outOfGuesses = false;
    /**
     * Lifetime wins in standard and super, kept in the sts and sus stores and sent with each
     * upload.
     */
    private int standardWins = 0;
    private int superWins = 0;
    /**
     * Codes solved in the current or last time attack game; this is the time attack value
     * uploadScores sends.
     */
    private int timeAttackScore = 0;
    /**
     * Counts frames spent on the end-of-game screens.
     */
    private int idleFrames = 0;
    // upload the scores once the name is entered
    public boolean uploadAfterName = false;
    /**
     * Frames left before updateError returns; set to three seconds of frames, 30 at 10 frames per
     * second.
     */
    public int messageTimer = 0;
    /**
     * Frames spent in the current network wait; the action runs once it passes 1.
     */
    public int networkWait = 0;
    /**
     * State that updateNetwork and updateError go back to; setting it before entering state 10
     * decides where a request ends up.
     */
    private static int returnState = 0;
    /**
     * First visible list row in 10-bit fixed point, so smooth scrolling can move by fractions of a
     * row.
     */
    private int scrollOffset = 0;
    /**
     * Rows that fit on an online score list below its header, at most 99.
     */
    private int visibleRows = 0;
    /**
     * Scroll velocity in the same fixed point; it grows each frame an arrow is held and drops to
     * zero when released.
     */
    private int scrollSpeed = 0;
    /**
     * Sideways scroll in fixed-point pixels, clamped to horizontalLimit.
     */
    private int horizontalScroll = 0;
    /**
     * Largest overflow seen past the right edge, in pixels; the list drawing methods only ever
     * raise it.
     */
    private int horizontalLimit = 0;
    /**
     * Rows that fit on the local score list, which reserves four lines for its header.
     */
    private int localVisibleRows = 0;
    /**
     * Online lists of 100 entries each, created by loadOnlineScores and filled from the record
     * stores or a download.
     */
    private int[] timeAttackScores;
    private int[] standardScores;
    private int[] superScores;
    /**
     * Strip of the ten digit glyphs followed by the separator glyph, built once by
     * buildDigitImage.
     */
    private static Image digitImage;
    /**
     * Width of each glyph in digitImage; index 10 is the separator. Null until the loading stage
     * builds it.
     */
    private static int[] digitWidths;
    /**
     * Left x of each glyph inside digitImage.
     */
    private static int[] digitOffsets;
    /**
     * Digits of the number being measured or drawn, lowest first; shared by numberWidth and
     * drawNumber.
     */
    private static int[] digitBuffer = new int[10];
    /**
     * Clip saved by saveClip and restored by restoreClip around digit blitting.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Shared output of getString; it holds up to 64 chars, and each getString call overwrites it.
     */
    private static char[] charBuf = new char[64];
    private static int charLen = 0;
    /**
     * Blinking color recomputed by tick each frame; altShade runs half a cycle out of phase with
     * it.
     */
    private static int shade;
    private static int altShade;
    /**
     * Id typed on the id screen, sent by loadUser.
     */
    private int enteredUserId = 0;
    /**
     * True while the game is in the pause state 16.
     */
    public boolean paused = false;
    /**
     * Commands saved by pushState and put back by resume or by a state request made during the
     * pause.
     */
    private Command savedLeft = null;
    private Command savedRight = null;
    /**
     * State and pending target saved by pushState and restored by resume.
     */
    private int savedState = 0;
    private int savedTarget = 0;
    /**
     * Records whether the last pause came from outside the game; resume clears it.
     */
    public boolean externalPause = false;
    /**
     * Holds one word at a time for drawText; 32 chars.
     */
    private static char[] textBuf = new char[32];
    /**
     * Whether the r store showed an earlier launch; if not, the hub shows the tutorial before any
     * menu.
     */
    private boolean launchedBefore = false;
    /**
     * Hint codes for the row being drawn: 2 right place, 1 right color, 0 none, sorted with the 2s
     * first.
     */
    private int[] rowResult;
    /**
     * Layout sizes in pixels, recomputed by layoutBoard from the screen size and line height.
     */
    private int cellHeight = 10;
    private int dotHeight = 5;
    private int cellWidth = 10;
    private int dotWidth = 5;
    /**
     * Widths of the hint column, the peg column and the whole board; -1 until layoutBoard runs.
     */
    private int hintAreaWidth = -1;
    private int pegAreaWidth = -1;
    private int boardWidth = -1;
    /**
     * Two thirds of the screen width, the space layoutBoard shares between hints and pegs.
     */
    private int gameWidth = 0;
    private int boardHeight = 0;
    /**
     * Height of one of 12 rows in the space below the header line.
     */
    private int rowHeight = 0;
    /**
     * Pixels left after hints and pegs take whole multiples; layoutBoard adds them to the hint
     * area.
     */
    private int extraWidth = 0;
    /**
     * Two thirds in 10-bit fixed point: 2048 / 3 = 682.
     */
    private static final int widthFactor = toFixed(2) / 3;
    /**
     * One third in the same fixed point: 1024 / 3 = 341.
     */
    private static final int hintFactor = toFixed(1) / 3;
    /**
     * Width of four pegs with their gaps, used to center a four-peg code on the game-over screen.
     */
    private int fourPegWidth = 0;
    // colors of the hint dots: none, right color, right place
    private static final int[] hintColors = new int[] {0, 16777215, 16711680};
    /**
     * Marks guess positions already counted while scoring a row, so one guess peg is never counted
     * for two code columns.
     */
    private boolean[] matched;
    /**
     * Scratch space for sorting the hints of a row while scoring.
     */
    private int[] hintBuffer;

    // input state
    public static boolean upHeld;
    /**
     * Held flags stay set until the matching key setter is called with false; the score screens
     * read them to keep scrolling.
     */
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * One-shot flags: set by a key setter or handleCommand, read by the handler during one tick,
     * then cleared by clearInput at the end of that tick.
     */
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static boolean firePressed = false;
    public static boolean okPressed = false;
    public static boolean backPressed = false;
    public static boolean cancelPressed = false;
    public static boolean quitPressed = false;
    public static boolean retryPressed = false;
    public static boolean downCmdPressed = false;
    public static boolean upCmdPressed = false;
    public static boolean updatePressed = false;
    public static boolean exitPressed = false;
    public static boolean getPressed = false;
    public static boolean soundOffPressed = false;
    public static boolean soundOnPressed = false;

    /**
     * Best 100 local time attack scores, highest first, with zeros filling the unused places.
     */
    private int[] localTimeAttackScores = new int[100];
    /**
     * Names matching the online score arrays by index.
     */
    private String[] timeAttackNames;
    private String[] standardNames;
    private String[] superNames;
    /**
     * Set by loadLocalData so that loading stage runs once.
     */
    private boolean scoresLoaded = false;
    /**
     * Set when no stored id could be read, so the user loading stage runs once.
     */
    private boolean noUserRecord = false;
    /**
     * Sound backend chosen by initSound, or null when neither backend is available.
     */
    private Sound sound;
    private boolean soundInitialized = false;

    /**
     * Asks the server for a new player id under name, with spaces turned into underscores for the
     * query. The response starts with an int id; the rest is read and discarded before closing. A
     * negative id becomes -1 and nothing is saved; otherwise the name goes to store u and the id
     * to store uid. Any failure sets userId to -1 and throws a plain Exception, so updateNetwork
     * shows its error screen.
     */
    private int registerName(String name) throws Exception {
        String urlName = name.replace(' ', '_');
        String url = new StringBuffer("http://highscores.example/scores?A=P&N=").append(urlName).toString();
        Runtime runtime = Runtime.getRuntime();
        DataInputStream stream = null;
        int newId;
        try {
            stream = Connector.openDataInputStream(url);
            // Reads a four-byte big-endian int, as DataInputStream does.
            newId = stream.readInt();
            // Drains the rest of the response before closing the stream.
            while (stream.read() != -1) {}
            if (newId < 0) {
                newId = -1;
            } else {
                storeString(urlName, "u");
                userName = urlName;
                saveUserId(newId);
            }
            userId = newId;
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e1) {}
            }
            userId = -1;
            throw new Exception();
        }
        runtime.gc();
        return newId;
    }

    /**
     * Loads an existing player by id. The response is a UTF name followed by three longs, in the
     * order the C parameters list them: standard wins, super wins, time attack best. A known
     * player replaces the local wins and the whole local time attack list and goes to the welcome
     * screen; the sentinel name leads to the unknown-id screen. These setState calls win over the
     * one updateNetwork makes before the request, since the last request in a frame is the one
     * applied.
     */
    private void loadUser(int id) throws Exception {
        String url = new StringBuffer("http://highscores.example/scores?A=N&P=").append(id)
                .append("&G=attackbrain&C=standard&C=super&C=timeattack").toString();
        Runtime runtime = Runtime.getRuntime();
        DataInputStream stream = null;
        try {
            stream = Connector.openDataInputStream(url);
            String name = stream.readUTF();
            int standard = (int) stream.readLong();
            int superScore = (int) stream.readLong();
            int timeAttack = (int) stream.readLong();
            while (stream.read() != -1) {}
            // The server answers an unknown id with this name rather than with an error.
            if (!name.equals("@@UNKNOWN@@")) {
                saveUserName(name);
                saveUserId(id);
                userName = name;
                this.userId = id;
                standardWins = standard;
                superWins = superScore;
                // Clears the local list; insertLocalScore then puts the server score first, or
                // leaves the list all zeros when that score is 0.
                for (int i = 0; i < localTimeAttackScores.length; i++) {
                    localTimeAttackScores[i] = 0;
                }
                insertLocalScore(timeAttack);
                saveLocalScores();
                setState(34);
            } else {
                setState(26);
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e1) {}
            }
            throw new Exception();
        }
        runtime.gc();
    }

    /**
     * Shows the loaded name in a white box with a black drop shadow offset by 5 pixels,
     * underscores shown as spaces and the text in the blinking color.
     */
    private void drawWelcome(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int x = centerX;
        int y = centerY;
        graphics.setColor(16777215);
        int boxHeight = lineHeight * 2;
        String name = userName.replace('_', ' ').trim();
        int boxWidth = font.charWidth('W') * 12;
        graphics.setColor(0);
        graphics.fillRoundRect(5 + (x - boxWidth / 2), 5 + (y - boxHeight / 2), boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        int textY = centerY - lineHalf;
        graphics.setColor(shade);
        graphics.drawString(name, x, textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Waits on the welcome screen until fire or OK, then returns to the hub state 2.
     */
    private void updateWelcome() {
        setCommands(cmdOk, null);
        if (firePressed || okPressed) {
            setState(2);
        }
    }

    /**
     * Renames the current player on the server. The name is stored locally as soon as the
     * connection opens, before the response is read, and the response body is ignored. Failures
     * throw a plain Exception for updateNetwork to report.
     */
    private void renameUser(String name) throws Exception {
        String urlName = name.replace(' ', '_');
        String url = new StringBuffer("http://highscores.example/scores?A=N&P=").append(userId).append("&N=")
                .append(urlName).toString();
        Runtime runtime = Runtime.getRuntime();
        DataInputStream stream = null;
        try {
            stream = Connector.openDataInputStream(url);
            userName = urlName;
            storeString(userName, "u");
            while (stream.read() != -1) {}
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e1) {}
            }
            throw new Exception();
        }
        runtime.gc();
    }

    /**
     * Writes the id to store uid; storeInt already deletes the store when writing fails, and any
     * other error is ignored here.
     */
    private void saveUserId(int id) {
        try {
            storeInt(id, "uid");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the name to store u, ignoring errors in the same way as saveUserId.
     */
    private void saveUserName(String name) {
        try {
            storeString(name, "u");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Downloads the online list for the current mode into the matching arrays, which are cleared
     * first. The response is an int count, then that many pairs of a long score and a UTF name,
     * with underscores shown as spaces. The arrays hold 100 entries, so a count above 100 ends in
     * the failure path. On success all three online lists are saved to their stores; on failure
     * the error state is requested and an exception is thrown.
     */
    private void downloadScores() throws Exception {
        DataInputStream stream = null;
        try {
            // Reference comparison matches because mode only ever holds string literals.
            if (mode != "STANDARD") {
                if (mode == "SUPER") {
                    stream = Connector.openDataInputStream(superUrl);
                    for (int i = 0; i < superScores.length; i++) {
                        superScores[i] = 0;
                    }
                    for (int i = 0; i < superNames.length; i++) {
                        superNames[i] = "";
                    }
                } else {
                    if (mode != "TIMEATTACK") {
                        throw new Exception("Should never happen -- we don't know what scores to wipe");
                    }
                    stream = Connector.openDataInputStream(timeAttackUrl);
                    for (int i = 0; i < timeAttackScores.length; i++) {
                        timeAttackScores[i] = 0;
                    }
                    for (int i = 0; i < timeAttackNames.length; i++) {
                        timeAttackNames[i] = "";
                    }
                }
            } else {
                stream = Connector.openDataInputStream(standardUrl);
                for (int i = 0; i < standardScores.length; i++) {
                    standardScores[i] = 0;
                }
                for (int i = 0; i < standardNames.length; i++) {
                    standardNames[i] = "";
                }
            }
            // The count applies to whichever list was chosen above.
            int count = stream.readInt();
            if (mode != "STANDARD") {
                if (mode == "SUPER") {
                    for (int i = 0; i < count; i++) {
                        long score = stream.readLong();
                        String name = stream.readUTF().replace('_', ' ');
                        superScores[i] = (int) score;
                        superNames[i] = name;
                    }
                } else {
                    if (mode != "TIMEATTACK") {
                        throw new Exception("Should never happen -- we don't know what score to get");
                    }
                    for (int i = 0; i < count; i++) {
                        long score = stream.readLong();
                        String name = stream.readUTF().replace('_', ' ');
                        timeAttackScores[i] = (int) score;
                        timeAttackNames[i] = name;
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    long score = stream.readLong();
                    String name = stream.readUTF().replace('_', ' ');
                    standardScores[i] = (int) score;
                    standardNames[i] = name;
                }
            }
            while (stream.read() != -1) {}
            // Persists all three lists, not only the one just downloaded.
            saveOnlineScores();
            if (stream != null) {
                stream.close();
            }
            stream = null;
            Runtime.getRuntime().gc();
            return;
        } catch (Exception e) {
            setState(11);
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e1) {}
            }
            Runtime.getRuntime().gc();
            throw new Exception("Server not found.");
        }
    }

    /**
     * Sends all three of the player's scores in one request whatever the mode: standard wins,
     * super wins and the latest time attack score. Without a user id it throws at once, and any
     * network failure also throws, so updateNetwork shows the error screen.
     */
    private void uploadScores() throws Exception {
        if (userId != -1) {
            String url = new StringBuffer("http://highscores.example/scores?A=S&G=attackbrain&P=").append(userId)
                    .append("&C=").append("STANDARD").append("&S=").append(standardWins).append("&C=").append("SUPER")
                    .append("&S=").append(superWins).append("&C=").append("TIMEATTACK").append("&S=")
                    .append(timeAttackScore).toString();
            Runtime runtime = Runtime.getRuntime();
            InputStream stream = null;
            try {
                stream = Connector.openDataInputStream(url);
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
                    } catch (Exception e1) {}
                }
                runtime.gc();
                throw new Exception();
            }
        }
        throw new Exception();
    }

    /**
     * Turns a fixed-point rate into thousandths, rounded: 10240 becomes 10000, so 1000000 divided
     * by it gives 100 milliseconds per frame at 10 frames per second.
     */
    private static int fixedToMillis(int value) {
        return roundFromFixed(value * 1000);
    }

    /**
     * Converts a whole number to fixed point with 10 fractional bits: 5 becomes 5120.
     */
    private static int toFixed(int value) {
        return value << 10;
    }

    /**
     * Long form of the 10-bit conversion.
     */
    public static long toFixed(long value) {
        return value << 10;
    }

    /**
     * Converts to fixed point with 20 fractional bits; dividing such a value by a 10-bit speed
     * leaves a 10-bit result, as the score screens do.
     */
    private static int toFixed20(int value) {
        return value << 20;
    }

    /**
     * Long form of the 20-bit conversion, used by the score screens before dividing by the host
     * speed.
     */
    public static long toFixed20(long value) {
        return value << 20;
    }

    /**
     * Drops the 10 fractional bits with an arithmetic shift, rounding toward negative infinity:
     * 10239 gives 9.
     */
    private static int fromFixed(int value) {
        return value >> 10;
    }

    /**
     * Adds one half (512) before shifting so the result rounds to nearest: 1536 gives 2 and 1535
     * gives 1.
     */
    private static int roundFromFixed(int value) {
        value += 512;
        return value >> 10;
    }

    /**
     * Reads the string table resource: an int count, one UTF string holding every entry, a byte
     * page count and that many UTF tutorial pages. Entries are cut at each ^ and entry 0 starts at
     * index 1, so the first character belongs to no entry; for example ^AB^C gives entry 0 as AB
     * and entry 1 as C. The count must cover every entry. Exceptions are swallowed; if allStrings
     * was never read it stays null and updateLoading repeats this stage.
     */
    private static void loadStringTable() {
        String path = "/allstr.dat";
        try {
            InputStream resource = Startup.midlet.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resource);
            int count = stream.readInt();
            stringStarts = new int[count];
            stringEnds = new int[count];
            allStrings = stream.readUTF();
            stringStarts[0] = 1;
            int index = 1;
            // strings are separated by '^'
            for (int pos = 1; pos < allStrings.length(); pos++) {
                if (allStrings.charAt(pos) == '^') {
                    stringStarts[index] = pos + 1;
                    stringEnds[index - 1] = pos;
                    index++;
                }
            }
            // The last entry runs to the end of the data.
            stringEnds[index - 1] = allStrings.length();
            byte pages = stream.readByte();
            stringValues = new String[pages];
            for (int i = 0; i < pages; i++) {
                stringValues[i] = stream.readUTF();
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clamps the speed to 5..10 in fixed point, derives the per-frame values from it and passes
     * the frame time to the host. At the maximum 10240: speedUnits 10, speedTicks 100, blinkTicks
     * 10, blinkSteps 25 and blinkFrames 20.
     */
    private static void setSpeed(long speed) {
        if (speed < minDelayUnits) {
            speed = minDelayUnits;
        }
        if (speed > maxDelayUnits) {
            speed = maxDelayUnits;
        }
        speedLevel = (int) speed;
        speedUnits = fromFixed(speedLevel);
        speedTicks = 1000000 / fixedToMillis(speedLevel);
        gameScreen.setFrameTime(speedTicks);
        blinkTicks = speedUnits * 2 / 2;
        blinkSteps = 255 / blinkTicks;
        blinkFrames = blinkTicks * 2;
    }

    /**
     * Builds the game for a host screen: records the screen size and center, seeds the random
     * source, fills the two-digit table, creates the commands, picks the font and sizes the board.
     * Strings, scores and sound are not loaded here; state 0 loads them one stage per frame.
     */
    public AttackBrain(GameScreen owner) throws Exception {
        gameScreen = owner;
        nameLetters[0] = 1;
        screenWidth = owner.getScreenWidth();
        screenHeight = owner.getScreenHeight();
        centerY = screenHeight / 2;
        centerX = screenWidth / 2;
        rand = new Random(System.currentTimeMillis());
        StringBuffer buffer = new StringBuffer();
        // Builds two-character labels 00 to 99 so numbers can be drawn without allocating; entry
        // 100 keeps only the first two characters of 100.
        for (int i = 0; i < 101; i++) {
            buffer.setLength(0);
            if (i < 10) {
                buffer.append(0);
                buffer.append(i);
            } else {
                buffer.append(i);
            }
            buffer.getChars(0, 2, digitChars[i], 0);
        }
        // setCommands uses the EXIT and OK types to decide which side each command goes on.
        cmdBack = new Command("Back", Command.EXIT, 2);
        cmdCancel = new Command("Cancel", Command.OK, 1);
        cmdRetry = new Command("Retry", Command.EXIT, 2);
        cmdQuit = new Command("Quit", Command.EXIT, 2);
        cmdDown = new Command("Down", Command.EXIT, 2);
        cmdUp = new Command("Up", Command.EXIT, 2);
        cmdUpdate = new Command("Update", Command.EXIT, 2);
        cmdExit = new Command("Exit", Command.OK, 1);
        cmdGet = new Command("Get", Command.OK, 1);
        cmdSoundOff = new Command("Snd:Off", Command.OK, 1);
        cmdSoundOn = new Command("Snd:On", Command.OK, 1);
        cmdOk = new Command("OK", Command.EXIT, 2);
        leftCommand = null;
        rightCommand = null;
        stateChanged = false;
        targetState = 0;
        state = 0;
        frame = 0;
        try {
            // Falls back to the default font if the small system font cannot be had; lineHeight
            // and layoutBoard depend on the font, so it must be set first.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } catch (Exception e) {
            font = Font.getDefaultFont();
        }
        lineHeight = font.getHeight();
        lineHalf = lineHeight / 2;
        screen = gameScreen;
        screen.setGameFont(font);
        // Needs screenWidth, screenHeight and lineHeight, all set above.
        layoutBoard();
        clearInput();
    }

    /**
     * Requests a move to another state, which tick applies at the start of the next frame. The
     * warning flag, scroll speed and scroll offset reset at once, and any playing sound stops.
     * Called while paused, it first restores the commands saved by pushState; the target still
     * waits until the pause ends.
     */
    private void setState(int next) {
        if (state == 16) {
            setCommands(savedLeft, savedRight);
        }
        this.targetState = next;
        stateChanged = true;
        warningPlayed = false;
        scrollSpeed = 0;
        scrollOffset = 0;
        if (isSoundOn()) {
            sound.stop();
        }
    }

    /**
     * Runs one loading stage per frame, in order: string table, local scores, digit image, sound,
     * stored user, online score caches, then done. Each stage is picked by testing whether its
     * result exists yet, so a stage whose result is still missing runs again next frame. The order
     * matters: later stages measure text by string id, and the digit image needs string 16 and the
     * font. When done it requests the hub state and sets the speed, which clamps the requested 20
     * down to 10.
     */
    private void updateLoading() {
        Runtime runtime = Runtime.getRuntime();
        if (loadingDone) {
            setState(2);
            gameScreen.resetTiming();
            gameScreen.setGameActive(false);
            setSpeed(toFixed(20));
        } else {
            try {
                if (allStrings == null) {
                    loadStringTable();
                    runtime.gc();
                    loadProgress = 5;
                } else if (!scoresLoaded) {
                    loadLocalData();
                    runtime.gc();
                    loadProgress = 55;
                } else if (digitWidths == null) {
                    buildDigitImage();
                    runtime.gc();
                    loadProgress = 75;
                } else if (!soundInitialized) {
                    initSound();
                    loadProgress = 80;
                } else if (userId == -1 && !noUserRecord) {
                    loadUserId();
                    loadUserName();
                    // A first launch makes the hub show the tutorial before any menu.
                    if (!launchedBefore) {
                        showTutorial = true;
                    }
                    loadProgress = 85;
                    runtime.gc();
                } else if (timeAttackNames == null) {
                    loadOnlineScores();
                    loadProgress = 95;
                    runtime.gc();
                } else {
                    runtime.gc();
                    loadingDone = true;
                    loadProgress = 100;
                }
            } catch (Exception e) {}
        }
        runtime.gc();
    }

    /**
     * Reads the stored name only when an id is known; otherwise, or when reading fails, it falls
     * back to nine underscores, the no-name marker.
     */
    private void loadUserName() {
        try {
            if (userId != -1) {
                userName = readStoredString("u");
                if (userName == null) {
                    userName = "_________";
                    return;
                }
                return;
            }
            userId = -1;
            userName = "_________";
            return;
        } catch (Exception e) {
            userName = "_________";
            userId = -1;
            return;
        }
    }

    /**
     * Counts initCount down once per frame, so the splash stays about 15 frames unless fire skips
     * it.
     */
    private void updateSplash() {
        if (!firePressed && initCount > 0) {
            initCount--;
            return;
        }
        setState(2);
    }

    /**
     * Hub state 2 that games, lists and entry screens return to. It rereads the stored id each
     * time, so a registration or id load made meanwhile takes effect here. Without an id it shows
     * the tutorial once if pending, else the alternate menu; with an id it goes to the main menu
     * and clears the name slots.
     */
    private void updateResume() {
        outOfGuesses = false;
        try {
            userId = readStoredInt("uid");
        } catch (Exception e) {
            userId = -1;
        }
        if (userId == -1 && showTutorial) {
            setCommands(cmdBack, cmdOk);
            showTutorial = false;
            setState(31);
            return;
        }
        if (userId == -1 && !showTutorial) {
            setCommands(cmdQuit, null);
            setState(33);
            return;
        }
        setState(3);
        setCommands(cmdQuit, null);
        for (int i = 0; i < nameLetters.length; i++) {
            nameLetters[i] = 0;
        }
    }

    /**
     * Main menu handler. savedMenuIndex, set when opening the score menu, restores the selection
     * on return. The right command shows the current sound state and toggles it.
     */
    private void updateMainMenu() {
        if (savedMenuIndex != 0) {
            menuIndex = savedMenuIndex;
            savedMenuIndex = 0;
        }
        if (isSoundOn()) {
            setCommands(cmdQuit, cmdSoundOn);
        } else {
            setCommands(cmdQuit, cmdSoundOff);
        }
        // Wraps a step past either end: with ten options -1 becomes 9 and 10 becomes 0. The wrap
        // runs before input is read, so a step made this frame is wrapped on the next one.
        menuIndex += mainOptions.length;
        menuIndex %= mainOptions.length;
        // Switches on the string id of the selected entry rather than its position, so reordering
        // mainOptions needs no change here.
        if (firePressed) {
            // Each selection first resets the speed to the host's current value.
            setSpeed(screen.getSpeed());
            screen.setGameActive(true);
            switch (mainOptions[menuIndex]) {
                case 0:
                    setCommands(cmdBack, cmdOk);
                    mode = null;
                    setState(31);
                    break;
                case 17:
                    mode = null;
                    setState(27);
                    return;
                case 20:
                    mode = "STANDARD";
                    gameScreen.setGameActive(true);
                    // Only the first game start adds one unit (1024) to the host speed.
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    numCols = 4;
                    setState(4);
                    return;
                case 21:
                    mode = "SUPER";
                    gameScreen.setGameActive(true);
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    setState(4);
                    // Set after setState, which still works because the switch, and so startGame
                    // reading numCols, happens on the next tick.
                    numCols = 5;
                    return;
                case 22:
                    mode = "TIMEATTACK";
                    gameScreen.setGameActive(true);
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    // startTimeAttack resets the column count to 2 through newCode, so this value
                    // is replaced.
                    numCols = 27;
                    setState(13);
                    return;
                case 23:
                    setState(15);
                    return;
                case 27:
                    quit();
                    return;
                case 29:
                    // Remembered so the main menu reopens on this entry after the score lists.
                    savedMenuIndex = menuIndex;
                    setState(24);
                    return;
                case 31:
                    mode = null;
                    setState(28);
                    return;
                case 45:
                    mode = "PRACTICE";
                    gameScreen.setGameActive(true);
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    numCols = 4;
                    setState(29);
                    return;
                default:
                    break;
            }
            return;
        }
        if (upPressed) {
            menuIndex--;
            return;
        }
        if (downPressed) {
            menuIndex++;
            return;
        }
        if (quitPressed) {
            quit();
            return;
        }
        // Snd:On is shown while sound is on, so pressing it turns sound off, and Snd:Off turns it
        // back on.
        if (soundOnPressed) {
            setSoundEnabled(false);
            return;
        }
        if (soundOffPressed) {
            setSoundEnabled(true);
        }
    }

    // main menu shown while there is no user id
    private void updateAltMenu() {
        // Same flow as updateMainMenu over altOptions; entry 41 opens name entry, and entry 17
        // leaves mode as it was.
        if (savedMenuIndex != 0) {
            menuIndex = savedMenuIndex;
            savedMenuIndex = 0;
        }
        if (isSoundOn()) {
            setCommands(cmdQuit, cmdSoundOn);
        } else {
            setCommands(cmdQuit, cmdSoundOff);
        }
        menuIndex += altOptions.length;
        menuIndex %= altOptions.length;
        if (firePressed) {
            setSpeed(screen.getSpeed());
            screen.setGameActive(true);
            switch (altOptions[menuIndex]) {
                case 0:
                    setCommands(cmdBack, cmdOk);
                    mode = null;
                    setState(31);
                    break;
                case 17:
                    setState(27);
                    return;
                case 20:
                    mode = "STANDARD";
                    gameScreen.setGameActive(true);
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    numCols = 4;
                    setState(4);
                    return;
                case 21:
                    mode = "SUPER";
                    gameScreen.setGameActive(true);
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    setState(4);
                    numCols = 5;
                    return;
                case 22:
                    mode = "TIMEATTACK";
                    gameScreen.setGameActive(true);
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    numCols = 27;
                    setState(13);
                    return;
                case 23:
                    setState(15);
                    return;
                case 27:
                    quit();
                    return;
                case 29:
                    savedMenuIndex = menuIndex;
                    setState(24);
                    return;
                case 41:
                    setState(28);
                    return;
                case 45:
                    mode = "PRACTICE";
                    gameScreen.setGameActive(true);
                    if (!speedIsSet) {
                        setSpeed(gameScreen.getSpeed() + 1024L);
                        speedIsSet = true;
                    }
                    numCols = 4;
                    setState(29);
                    return;
                default:
                    break;
            }
            return;
        }
        if (upPressed) {
            menuIndex--;
            return;
        }
        if (downPressed) {
            menuIndex++;
            return;
        }
        if (quitPressed) {
            quit();
            return;
        }
        if (soundOnPressed) {
            setSoundEnabled(false);
            return;
        }
        if (soundOffPressed) {
            setSoundEnabled(true);
        }
    }

    /**
     * One-frame state 24: requests the score menu and shows only Back.
     */
    private void openScoresMenu() {
        setState(22);
        setCommands(cmdBack, null);
    }

    /**
     * Chooses one of the three online lists, or returns to the hub on Back.
     */
    private void updateScoresMenu() {
        menuIndex += modeOptions.length;
        menuIndex %= modeOptions.length;
        if (firePressed) {
            switch (modeOptions[menuIndex]) {
                case 24:
                    setState(20);
                    return;
                case 25:
                    setState(21);
                    return;
                case 26:
                    setState(17);
                    break;
                case 30:
                    setState(3);
                    return;
                default:
                    break;
            }
            return;
        }
        if (upPressed) {
            menuIndex--;
            return;
        }
        if (downPressed) {
            menuIndex++;
            return;
        }
        if (backPressed) {
            setState(2);
        }
    }

    private static void quit() {
        gameScreen.exit();
    }

    /**
     * Returns the absolute value of nextInt modulo bound; called with bound 8 to pick peg colors.
     */
    private static int randomInt(int bound) {
        return Math.abs(rand.nextInt()) % bound;
    }

    /**
     * One-frame state 29: a practice board of 101 rows with the current column count, then the
     * practice state 30.
     */
    private void startPractice() {
        mode = "PRACTICE";
        scoresUploaded = false;
        timeLeft = -1;
        numRows = 101;
        newCode(numCols);
        gameScreen.setGameActive(true);
        turnCount = 0;
        setCommands(cmdBack, null);
        setState(30);
    }

    /**
     * One-frame state 4: a fresh 12-row board for standard or super, with numCols set by the menu,
     * then the play state 5.
     */
    private void startGame() {
        scoresUploaded = false;
        timeLeft = -1;
        numRows = 12;
        newCode(numCols);
        gameScreen.setGameActive(true);
        turnCount = 0;
        setCommands(cmdDown, cmdUp);
        exitPrompt = false;
        setState(5);
    }

    // fixed board for the tutorial
    private void setupTutorialBoard() {
        // Rebuilds every board array at four columns with code 0,1,2,3 and one guess row 0,2,4,6.
        // Scoring that row gives one right place (column 0) and one right color (the 2 in column
        // 1), so the hints read 2,1,0,0. numRows ends as 1 whatever the caller set.
        numCols = 4;
        // Drops the old arrays before gc so the old and new boards are not held at the same time.
        secretCode = null;
        matched = null;
        rowResult = null;
        hintBuffer = null;
        guesses = null;
        numRows = 1;
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        secretCode = new int[numCols];
        matched = new boolean[numCols];
        rowResult = new int[numCols];
        hintBuffer = new int[numCols];
        cursorColumn = 0;
        for (int i = 0; i < numCols; i++) {
            secretCode[i] = i;
        }
        guesses = new byte[numRows][numCols];
        for (int row = 0; row < numRows; row++) {
            guesses[row][0] = 0;
            guesses[row][1] = 2;
            guesses[row][2] = 4;
            guesses[row][3] = 6;
        }
        currentRow = 0;
    }

    /**
     * Starts a new code with min(5, columns) columns, which also becomes numCols. Old arrays are
     * released and collected first to keep peak memory low. Colors are picked independently, so a
     * code may repeat a color. The guess array gets numRows rows, so callers set numRows before
     * calling.
     */
    private void newCode(int columns) {
        int count = Math.min(5, columns);
        numCols = count;
        secretCode = null;
        matched = null;
        rowResult = null;
        hintBuffer = null;
        guesses = null;
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        secretCode = new int[count];
        matched = new boolean[count];
        rowResult = new int[count];
        hintBuffer = new int[count];
        cursorColumn = 0;
        for (int i = 0; i < count; i++) {
            int color = randomInt(8);
            secretCode[i] = color;
        }
        guesses = new byte[numRows][count];
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < count; col++) {
                guesses[row][col] = 0;
            }
        }
        currentRow = 0;
    }

    /**
     * One-frame state 13: 30 seconds of frames (300 at 10 frames per second), a 400-row board
     * starting at two columns and a zero score, then the play state 12.
     */
    private void startTimeAttack() {
        timeAttackScore = 0;
        timeLeft = fromFixed(30 * speedLevel);
        numRows = 400;
        newCode(2);
        gameScreen.resetTiming();
        gameScreen.setGameActive(true);
        turnCount = 0;
        setCommands(cmdDown, cmdQuit);
        exitPrompt = false;
        setState(12);
    }

    /**
     * Play handler for standard and super games. While the exit box is up only Back and Exit are
     * read. Otherwise one key per frame is taken, the edit is wrapped into range, and fire scores
     * the row.
     */
    private void updateGame() {
        if (exitPrompt) {
            setCommands(cmdBack, cmdExit);
            if (backPressed) {
                exitPrompt = false;
                return;
            }
            if (exitPressed) {
                setState(2);
            }
            return;
        }
        // Number of board rows that fit under the header line.
        int rowsOnScreen = (screenHeight - lineHeight) / cellHeight;
        try {
            scoresUploaded = false;
            solved = false;
            if (upPressed) {
                guesses[currentRow][cursorColumn]++;
                scrollRows = 0;
            } else if (downPressed) {
                guesses[currentRow][cursorColumn]--;
                scrollRows = 0;
            } else if (rightPressed) {
                cursorColumn++;
                scrollRows = 0;
            } else if (leftPressed) {
                cursorColumn--;
                scrollRows = 0;
            } else if (downCmdPressed) {
                scrollRows = rowsOnScreen;
            } else if (upCmdPressed) {
                scrollRows = 0;
            } else if (exitPressed) {
                exitPrompt = true;
            }
            // Clamps the scroll so it stops at the oldest row: with 10 rows on screen and
            // currentRow 12 it can go back at most 3; with fewer rows than fit it stays 0.
            scrollRows = Math.min(currentRow - rowsOnScreen + 1, scrollRows);
            scrollRows = Math.max(scrollRows, 0);
            scrollRows = Math.min(scrollRows, currentRow);
            if (scrollRows == 0) {
                setCommands(cmdExit, cmdDown);
            } else {
                setCommands(cmdExit, cmdUp);
            }
            // Adding the count before the modulo wraps -1 to the last column.
            cursorColumn = (cursorColumn + numCols) % numCols;
            // Wraps the color edit into 0..7: a decrement from 0 stores -1, and (-1 + 8) % 8 gives
            // 7.
            guesses[currentRow][cursorColumn] = (byte) ((guesses[currentRow][cursorColumn] + 8) % 8);
            if (firePressed) {
                solved = true;
                // A row solves only if every column equals the code.
                for (int col = 0; col < numCols; col++) {
                    solved = solved && guesses[currentRow][col] == secretCode[col];
                }
                // The row advances whether or not it solved, so currentRow points past the
                // submitted row.
                currentRow++;
                // Sound cues when three, two and one rows remain.
                if (currentRow == numRows - 3) {
                    playSound(1, 20);
                } else if (currentRow == numRows - 2) {
                    playSound(2, 20);
                } else if (currentRow == numRows - 1) {
                    playSound(3, 20);
                }
            }
            if (solved) {
                setCommands(cmdBack, cmdUpdate);
                // Remembers the solving row so drawSolved can show the board ending there.
                lastRow = currentRow - 1;
                if (mode == "STANDARD") {
                    standardWins++;
                } else if (mode == "SUPER") {
                    superWins++;
                }
                saveLocalScores();
                setState(8);
                return;
            }
            // Game over once currentRow reaches numRows; drawBoard clamps currentRow back to the
            // last row for display.
            if (currentRow != numRows) {
                return;
            }
            outOfGuesses = true;
            setState(9);
            setCommands(cmdBack, null);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Play handler for practice: like updateGame without the exit box, scrolling one row per
     * command and leaving for the hub on Back.
     */
    private void updatePractice() {
        try {
            solved = false;
            if (upPressed) {
                guesses[currentRow][cursorColumn]++;
            } else if (downPressed) {
                guesses[currentRow][cursorColumn]--;
            } else if (rightPressed) {
                cursorColumn++;
            } else if (leftPressed) {
                cursorColumn--;
            } else if (downCmdPressed) {
                scrollRows++;
            } else if (upCmdPressed) {
                scrollRows--;
            }
            // Keeps the scroll between 0 and currentRow.
            scrollRows = Math.min(scrollRows, currentRow);
            scrollRows = Math.max(scrollRows, 0);
            cursorColumn = (cursorColumn + numCols) % numCols;
            guesses[currentRow][cursorColumn] = (byte) ((guesses[currentRow][cursorColumn] + 8) % 8);
            if (firePressed) {
                solved = true;
                for (int col = 0; col < numCols; col++) {
                    solved = solved && guesses[currentRow][col] == secretCode[col];
                }
                currentRow++;
            } else if (backPressed) {
                setCommands(cmdQuit, null);
                setState(2);
            }
            if (!solved) {
                return;
            }
            setCommands(cmdBack, null);
            lastRow = currentRow - 1;
            setState(8);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * One-frame state 31: the fixed tutorial board and the first page, then state 32.
     */
    private void startTutorial() {
        scoresUploaded = false;
        timeLeft = -1;
        numRows = 3;
        setupTutorialBoard();
        gameScreen.setGameActive(true);
        turnCount = 0;
        setCommands(cmdBack, cmdOk);
        tutorialPage = 0;
        setState(32);
    }

    /**
     * Fire or OK moves to the next page and Back to the previous one. Back from the first page, or
     * fire on the last, leaves for the alternate menu without an id or the main menu with one.
     */
    private void updateTutorial() {
        if (!firePressed && !okPressed) {
            if (backPressed) {
                if (tutorialPage > 0) {
                    tutorialPage--;
                    return;
                }
                setCommands(cmdQuit, null);
                if (userId == -1) {
                    setState(33);
                    return;
                }
                setState(3);
            }
            return;
        }
        if (tutorialPage < stringValues.length - 1) {
            tutorialPage++;
            return;
        }
        setCommands(cmdQuit, null);
        if (userId == -1) {
            setState(33);
            return;
        }
        setState(3);
    }

    /**
     * Play handler for time attack. The timer loses one frame each tick; a solve adds bonus time,
     * grows the code by one column up to 5 and shows the bonus screen; when time runs out the
     * score is ranked locally and the end screen follows.
     */
    private void updateTimeAttack() {
        if (exitPrompt) {
            setCommands(cmdBack, cmdExit);
            if (backPressed) {
                exitPrompt = false;
                return;
            }
            if (exitPressed) {
                setState(2);
            }
            return;
        }
        int rowsOnScreen = (screenHeight - lineHeight) / cellHeight;
        try {
            // Back from the bonus screen, whose drawing set currentRow to the solved row; the new
            // code needs row 0.
            if (solved) {
                currentRow = 0;
            }
            solved = false;
            turnCount++;
            timeLeft--;
            if (upPressed) {
                guesses[currentRow][cursorColumn]++;
                scrollRows = 0;
            } else if (downPressed) {
                guesses[currentRow][cursorColumn]--;
                scrollRows = 0;
            } else if (rightPressed) {
                cursorColumn++;
                scrollRows = 0;
            } else if (leftPressed) {
                cursorColumn--;
                scrollRows = 0;
            } else if (downCmdPressed) {
                scrollRows = rowsOnScreen;
            } else if (upCmdPressed) {
                scrollRows = 0;
            } else if (exitPressed) {
                exitPrompt = true;
            }
            scrollRows = Math.min(currentRow - rowsOnScreen + 1, scrollRows);
            scrollRows = Math.max(scrollRows, 0);
            scrollRows = Math.min(scrollRows, currentRow);
            if (scrollRows == 0) {
                setCommands(cmdExit, cmdDown);
            } else {
                setCommands(cmdExit, cmdUp);
            }
            cursorColumn = (cursorColumn + numCols) % numCols;
            guesses[currentRow][cursorColumn] = (byte) ((guesses[currentRow][cursorColumn] + 8) % 8);
            // warn once when ten seconds are left
            if (!warningPlayed && timeLeft <= fromFixed(speedLevel * 10)) {
                warningPlayed = true;
                playSound(0, 1);
            }
            if (firePressed) {
                scrollRows = 0;
                solved = true;
                for (int col = 0; col < numCols; col++) {
                    solved = solved && guesses[currentRow][col] == secretCode[col];
                }
                currentRow++;
            }
            if (solved) {
                lastRow = currentRow - 1;
                // Solving in fewer rows earns more. currentRow was already advanced, so a solve on
                // the first row gives (30 - 1 - 1) * 4 / 3 = 37, plus 20 makes 57 seconds, which
                // adds 570 frames at 10 frames per second. A solve on the 29th row or later earns
                // only the 20.
                bonusSeconds = Math.max(0, (30 - currentRow - 1) * 4 / 3);
                bonusSeconds += 20;
                int bonusTicks = fromFixed(bonusSeconds * speedLevel);
                timeLeft += bonusTicks;
                // Codes grow by one column per solve, from 2 up to the cap of 5 in newCode.
                newCode(numCols + 1);
                timeAttackScore++;
                // Ten seconds of bonus screen, 100 frames at 10 frames per second.
                bonusTimer = fromFixed(10 * speedLevel);
                setState(18);
                return;
            }
            if (timeLeft > 0) {
                return;
            }
            // Place 0 is a new local best, the only case that offers the upload command.
            rank = insertLocalScore(timeAttackScore);
            if (rank == 0) {
                setCommands(cmdBack, cmdUpdate);
            } else {
                setCommands(cmdBack, null);
            }
            scrollOffset = Math.max(0, toFixed(rank - 2));
            setState(14);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Counts the bonus screen down and returns to play; the time attack clock stands still
     * meanwhile because only updateTimeAttack lowers it.
     */
    private void updateBonus() {
        bonusTimer--;
        if (firePressed || bonusTimer <= 0) {
            setState(12);
        }
    }

    /**
     * Draws the name editor: without a name, a shorter layout; with one, the current name first.
     * Below come a prompt, string 31 before and string 32 after submitting, and the nine letters
     * from character set 18, with the edited one blinking between white and black each frame.
     */
    private void drawNameEntry(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int x = centerX;
            int midY = centerY - lineHalf;
            graphics.setColor(16777215);
            int boxHeight = lineHeight * 7;
            int titleWidth = stringWidth(33) + 10;
            if (nameSubmitted) {
                titleWidth = stringWidth(32) + 10;
            }
            int charWidth = font.charWidth('W') + 2;
            // Wide enough for the title or nine letter cells, whichever is larger.
            int boxWidth = Math.max(titleWidth, charWidth * nameLetters.length);
            int textY;
            if (userName.equals("_________")) {
                graphics.setColor(0);
                int boxY = centerY - boxHeight / 2;
                graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + boxY, boxWidth, boxHeight, 6, 6);
                graphics.setColor(16777215);
                graphics.fillRoundRect(x - boxWidth / 2, boxY, boxWidth, boxHeight, 6, 6);
                textY = centerY - boxHeight / 2 + lineHeight;
                graphics.setColor(0);
            } else {
                graphics.setColor(0);
                graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + midY - lineHeight * 3, boxWidth, boxHeight, 6, 6);
                graphics.setColor(16777215);
                graphics.fillRoundRect(x - boxWidth / 2, midY - lineHeight * 3, boxWidth, boxHeight, 6, 6);
                int titleY = midY - lineHeight * 2;
                graphics.setColor(0);
                drawString(graphics, 33, x, titleY, Graphics.TOP | Graphics.HCENTER);
                int nameY = titleY + lineHeight;
                // Stores the space form back into userName, so code that reads it later sees
                // spaces here.
                userName = userName.replace('_', ' ');
                graphics.drawString(userName, x, nameY, Graphics.TOP | Graphics.HCENTER);
                textY = nameY + lineHeight;
            }
            if (!nameSubmitted) {
                drawString(graphics, 31, x, textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawString(graphics, 32, x, textY, Graphics.TOP | Graphics.HCENTER);
            }
            int lettersY = textY + lineHeight * 2;
            // Loads character set 18 into charBuf; the letter loop below indexes it directly, so
            // no call that reuses charBuf may come between.
            getString(18);
            int letterX = centerX - charWidth * nameLetters.length / 2;
            letterX++;
            for (int i = 0; i < nameLetters.length; i++) {
                if (i == nameCursor) {
                    // White times 0 or 1: white on odd frames, black on even ones.
                    graphics.setColor(16777215 * (this.frame % 2));
                } else {
                    graphics.setColor(0);
                }
                // A space is shown as an underscore so empty slots stay visible.
                if (charBuf[nameLetters[i]] == ' ') {
                    graphics.drawChar('_', letterX, lettersY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawChar(charBuf[nameLetters[i]], letterX, lettersY, Graphics.TOP | Graphics.LEFT);
                }
                letterX += charWidth;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the id editor: the known id zero-padded to nine digits, or string 38 without one, then
     * a hint and the nine slots drawn from character set 35.
     */
    private void drawIdEntry(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int x = centerX;
            int midY = centerY - lineHalf;
            graphics.setColor(16777215);
            int boxHeight = lineHeight * 7;
            int titleWidth = stringWidth(38) + 10;
            int charWidth = font.charWidth('W') + 2;
            int boxWidth = Math.max(titleWidth, charWidth * nameLetters.length);
            graphics.setColor(0);
            graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + midY - lineHeight * 3, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(x - boxWidth / 2, midY - lineHeight * 3, boxWidth, boxHeight, 6, 6);
            int titleY = midY - lineHeight * 2;
            graphics.setColor(0);
            drawString(graphics, 36, x, titleY, Graphics.TOP | Graphics.HCENTER);
            int idY = titleY + lineHeight;
            if (userId != -1) {
                drawNumber(graphics, x - numberWidth(userId, 9, false, true, true) / 2, idY, userId, 9, false, true,
                        true);
                x = centerX;
            } else {
                drawString(graphics, 38, x, idY, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setColor(shade);
            int hintY = idY + lineHeight;
            drawString(graphics, 17, x, hintY, Graphics.TOP | Graphics.HCENTER);
            int digitsY = hintY + lineHeight;
            // As in drawNameEntry, set 35 must still be in charBuf when the loop reads it.
            getString(35);
            int letterX = centerX - charWidth * nameLetters.length / 2;
            letterX++;
            for (int i = 0; i < nameLetters.length; i++) {
                if (i == nameCursor) {
                    graphics.setColor(16777215 * (this.frame % 2));
                } else {
                    graphics.setColor(0);
                }
                graphics.drawChar(charBuf[nameLetters[i]], letterX, digitsY, Graphics.TOP | Graphics.LEFT);
                letterX += charWidth;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rebuilds the digit indices from what the id screen showed, searching all of string 35. Any
     * other character resets its slot to index 0.
     */
    private void startIdEntry() {
        try {
            // Refreshes userId, which drawIdEntry shows; if the read fails the old value is kept.
            userId = readStoredInt("uid");
        } catch (Exception e) {}
        setCommands(cmdUpdate, cmdCancel);
        getString(35);
        String digits = "";
        // Reads the slots before zeroing them, so the characters from the last visit survive.
        for (int i = 0; i < 9; i++) {
            digits = new StringBuffer(String.valueOf(digits)).append(charBuf[nameLetters[i]]).toString();
        }
        for (int i = 0; i < nameLetters.length; i++) {
            nameLetters[i] = 0;
        }
        // Only the last matching index survives each search.
        for (int i = nameLetters.length - 1; i >= 0; i--) {
            for (int c = 0; c < charLen; c++) {
                if (charBuf[c] == digits.charAt(i)) {
                    nameLetters[i] = c;
                }
            }
        }
        setState(25);
    }

    /**
     * One-frame state 28: loads the current name into the slots by looking up each of its first
     * nine characters in character set 18, then shows the editor. A character not in the set
     * leaves that slot unchanged; userName must hold at least nine characters.
     */
    private void startNameEntry() {
        setCommands(cmdUpdate, cmdCancel);
        getString(18);
        for (int i = 0; i < nameLetters.length; i++) {
            for (int c = 0; c < charLen; c++) {
                if (charBuf[c] == userName.charAt(i)) {
                    nameLetters[i] = c;
                }
            }
        }
        setState(23);
    }

    /**
     * Name editor handler. Up and down cycle the edited letter through character set 18, left and
     * right move the cursor, and fire or Update sends the name.
     */
    private void updateNameEntry() {
        // A name request finished while an upload was waiting: go straight to uploading.
        if (nameSubmitted && uploadAfterName) {
            nameSubmitted = false;
            uploadAfterName = false;
            actionType = 5;
            setState(10);
            // Sets returnState to the hub and primes networkWait, so the upload runs on the next
            // frame.
            startUpload();
            return;
        }
        getString(18);
        try {
            int letterCount = charLen;
            if (upPressed) {
                nameLetters[nameCursor]++;
            } else if (downPressed) {
                nameLetters[nameCursor]--;
            } else if (leftPressed) {
                nameCursor--;
            } else if (rightPressed) {
                nameCursor++;
            }
            nameCursor = Math.max(0, nameCursor);
            nameCursor = Math.min(8, nameCursor);
            // Wraps the letter index into the set's length, so -1 becomes the last character.
            nameLetters[nameCursor] = (nameLetters[nameCursor] + letterCount) % letterCount;
        } catch (Exception e) {}
        if (firePressed || updatePressed) {
            // After the network request the editor comes back, now showing the submitted prompt.
            returnState = 28;
            for (int i = 0; i < 9; i++) {
                if (i == 0) {
                    enteredName = new StringBuffer().append(charBuf[nameLetters[i]]).toString();
                } else {
                    enteredName = new StringBuffer(String.valueOf(enteredName)).append(charBuf[nameLetters[i]]).toString();
                }
            }
            try {
                // Without an id a new player is registered; with one, the name is changed.
                if (userId == -1) {
                    actionType = 1;
                } else {
                    actionType = 3;
                }
                // An all-blank name is not sent; the editor stays open.
                if (enteredName.replace(' ', '_').equals("_________")) {
                    return;
                }
                setState(10);
                return;
            } catch (Exception e) {
                nameSubmitted = false;
                setState(11);
                return;
            }
        }
        if (cancelPressed) {
            nameSubmitted = false;
            setState(2);
        }
    }

    /**
     * State 19 handler: waits one frame so the waiting box is painted, then starts upload action 5
     * with the hub as the return state.
     */
    private void startUpload() {
        networkWait++;
        messageTimer = 3 * speedUnits;
        returnState = 2;
        if (networkWait > 1) {
            actionType = 5;
            setState(10);
            networkWait = 0;
        }
    }

    /**
     * Draws a play board: the header line, then as many rows as fit, the oldest visible at the
     * bottom and the current row on top. Each row shows its hint dots on the left, right-place
     * dots first, and its pegs on the right; the current row hides its hints and blinks the
     * background of the edited peg.
     */
    private void drawBoard(Graphics graphics) {
        if (exitPrompt) {
            int textWidth = stringWidth(10);
            int boxWidth = textWidth + lineHeight * 2;
            int boxHeight = lineHeight * 2;
            int boxX = centerX - boxWidth / 2;
            int boxY = centerY - lineHeight;
            int lines = screenHeight / 10;
            int columns = screenWidth / 10;
            graphics.setColor(0);
            for (int i = 0; i < lines; i++) {
                graphics.drawLine(0, 5 + 10 * i, screenWidth, 5 + 10 * i);
            }
            for (int i = 0; i < columns; i++) {
                graphics.drawLine(5 + 10 * i, 0, 5 + 10 * i, screenHeight);
            }
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.setColor(0);
            graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            int x = centerX;
            int textY = centerY - lineHalf;
            graphics.setColor(shade);
            drawString(graphics, 49, x, textY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, lineHeight);
            graphics.setColor(0);
            // Outside time attack the header shows the rows left; in time attack it shows the
            // clock and score.
            if (state != 14 && state != 12) {
                int remaining = numRows - currentRow;
                int labelX = screenWidth - numberWidth(remaining, 4, true, false, false) - (stringWidth(6) + 2);
                drawString(graphics, 6, labelX, 0, Graphics.TOP | Graphics.LEFT);
                int numberX = labelX + (stringWidth(6) + 2);
                if (outOfGuesses) {
                    drawNumber(graphics, numberX, 0, 0L, 4, false, false, false);
                } else {
                    drawNumber(graphics, numberX, 0, remaining, 4, false, false, false);
                }
            } else {
                // timeLeft frames times the frame time in milliseconds: 300 frames at 100 ms each
                // shows 30 seconds.
                drawTime(timeLeft * speedTicks, 16711680, 0, 0, 0, graphics);
                int scoreX = screenWidth - numberWidth(timeAttackScore, 4, true, false, false);
                drawNumber(graphics, scoreX, 0, timeAttackScore, 4, true, false, false);
                drawString(graphics, 14, scoreX - (stringWidth(14) + 2), 0, Graphics.TOP | Graphics.LEFT);
            }
            int rowsOnScreen = (screenHeight - lineHeight) / cellHeight;
            // Scrolling moves the window back from the newest row by scrollRows rows.
            int firstRow = currentRow - rowsOnScreen + 1 - scrollRows;
            // Keeps currentRow inside the array after the last guess, when it equals numRows; this
            // writes the field itself.
            currentRow = Math.min(currentRow, numRows - 1);
            int first = Math.max(firstRow, 0);
            int last = Math.min(currentRow, first + rowsOnScreen - 1);
            int boardX = centerX - boardWidth / 2;
            int pegStartX = boardX + hintAreaWidth;
            int dotOffset = cellHeight / 2 - dotHeight / 2;
            int stripeColor = 13198080;
            // Rows are drawn upward from the bottom edge.
            int rowY = screenHeight - cellHeight;
            for (int row = first; row <= last; row++) {
                int hintX = boardX;
                scoreRowSafe(row, rowResult);
                if (row % 2 == 1) {
                    graphics.setColor(stripeColor);
                    graphics.fillRect(boardX, rowY, boardWidth, cellHeight);
                }
                for (int col = 0; col < numCols; col++) {
                    graphics.setColor(hintColors[rowResult[col]]);
                    // The row under edit shows no hints, except on the game-over screen where it
                    // is the last guess.
                    if (currentRow != row || state == 9) {
                        graphics.fillRect(hintX, rowY + dotOffset, dotWidth, dotHeight);
                    }
                    hintX += dotWidth;
                    hintX += 2;
                }
                int pegX = pegStartX;
                for (int col = 0; col < numCols; col++) {
                    if (currentRow == row && cursorColumn == col) {
                        graphics.setColor(16777215 * (this.frame % 2));
                        graphics.fillRect(pegX, rowY, cellWidth, cellHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(pegX, rowY, cellWidth, cellHeight);
                    }
                    graphics.setColor(pegColors[guesses[row][col]]);
                    graphics.fillArc(pegX, rowY, cellWidth, cellHeight, 0, 360);
                    pegX += cellWidth;
                    pegX += 2;
                }
                rowY -= cellHeight;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same board as drawBoard with two fewer rows, leaving room to show the code near the top, and
     * with no header counters.
     */
    private void drawPracticeBoard(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, lineHeight);
            graphics.setColor(0);
            int rowsOnScreen = (screenHeight - lineHeight) / cellHeight - 2;
            int firstRow = currentRow - rowsOnScreen + 1 - scrollRows;
            currentRow = Math.min(currentRow, numRows - 1);
            int first = Math.max(firstRow, 0);
            int last = Math.min(currentRow, first + rowsOnScreen - 1);
            int boardX = centerX - boardWidth / 2;
            int pegStartX = boardX + hintAreaWidth;
            int dotOffset = cellHeight / 2 - dotHeight / 2;
            int stripeColor = 13198080;
            int rowY = screenHeight - cellHeight;
            for (int row = first; row <= last; row++) {
                int hintX = boardX;
                scoreRowSafe(row, rowResult);
                if (row % 2 == 1) {
                    graphics.setColor(stripeColor);
                    graphics.fillRect(boardX, rowY, boardWidth, cellHeight);
                }
                for (int col = 0; col < numCols; col++) {
                    graphics.setColor(hintColors[rowResult[col]]);
                    if (currentRow != row) {
                        graphics.fillRect(hintX, rowY + dotOffset, dotWidth, dotHeight);
                    }
                    hintX += dotWidth;
                    hintX += 2;
                }
                int pegX = pegStartX;
                for (int col = 0; col < numCols; col++) {
                    if (currentRow == row && cursorColumn == col) {
                        graphics.setColor(16777215 * (frame % 2));
                        graphics.fillRect(pegX, rowY, cellWidth, cellHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(pegX, rowY, cellWidth, cellHeight);
                    }
                    graphics.setColor(pegColors[guesses[row][col]]);
                    graphics.fillArc(pegX, rowY, cellWidth, cellHeight, 0, 360);
                    pegX += cellWidth;
                    pegX += 2;
                }
                rowY -= cellHeight;
            }
            // the secret code is shown in practice mode
            int labelX = centerX - (stringWidth(40) + lineHeight + pegAreaWidth) / 2;
            int codeY = lineHeight + 1;
            graphics.setColor(16777215);
            int codeX = labelX + (drawString(graphics, 40, labelX, codeY, Graphics.TOP | Graphics.LEFT) + lineHeight);
            for (int col = 0; col < numCols; col++) {
                graphics.setColor(0);
                graphics.fillRect(codeX, codeY, cellWidth, cellHeight);
                graphics.setColor(pegColors[secretCode[col]]);
                graphics.fillArc(codeX, codeY, cellWidth, cellHeight, 0, 360);
                codeX += cellWidth;
                codeX += 2;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Puts a left and right command on the screen. Many handlers call it each frame, so the first
     * test skips removing and adding when the same pair is already shown in either order.
     */
    private void setCommands(Command left, Command right) {
        if ((this.leftCommand != left || this.rightCommand != right)
                && (this.leftCommand != right || this.rightCommand != left)) {
            screen.removeCommand(this.rightCommand);
            screen.removeCommand(this.leftCommand);
            // The given order is kept when the left one is OK-type or the right one is EXIT-type;
            // otherwise the pair is swapped.
            // For example, (cmdQuit, cmdSoundOn) ends with cmdSoundOn in leftCommand.
            if (left != null && left.getCommandType() == Command.OK || right != null && right.getCommandType() == Command.EXIT) {
                this.leftCommand = left;
                this.rightCommand = right;
            } else {
                this.leftCommand = right;
                this.rightCommand = left;
            }
            if (this.leftCommand != null) {
                screen.addMenuCommand(this.leftCommand);
            }
            if (this.rightCommand != null) {
                screen.addMenuCommand(this.rightCommand);
            }
        }
    }

    /**
     * Waits for Back or fire to return to the hub.
     */
    private void updateGameOver() {
        if (backPressed || firePressed) {
            setState(2);
        }
        idleFrames++;
    }

    /**
     * Retry starts a new time attack; Update uploads, going through name entry first when there is
     * no id; fire or Back return to the hub.
     */
    private void updateTimeAttackOver() {
        if (retryPressed) {
            scoresUploaded = false;
            uploadAfterName = false;
            setCommands(cmdDown, cmdUp);
            setState(13);
        } else if (updatePressed) {
            returnState = 2;
            if (userId == -1) {
                uploadAfterName = true;
                setState(28);
            } else {
                setState(19);
            }
        } else if (firePressed || backPressed) {
            scoresUploaded = false;
            uploadAfterName = false;
            setCommands(cmdQuit, null);
            setState(2);
        }
        idleFrames++;
    }

    /**
     * Shows the error until messageTimer runs out or the player dismisses it, then goes to
     * returnState.
     */
    private void updateError() {
        messageTimer--;
        if (messageTimer <= 0 || backPressed || firePressed) {
            setState(returnState);
        }
    }

    /**
     * Network state 10: runs the action in actionType once the wait passes. It requests
     * returnState first, so any state an action requests afterwards replaces it; any exception
     * leads to the error screen, which then goes back to the same return state.
     */
    private void updateNetwork() {
        networkWait++;
        // wait one frame so the waiting box is drawn first
        if (networkWait > 1) {
            try {
                setState(returnState);
                messageTimer = 3 * speedUnits;
                switch (actionType) {
                    case 1:
                        {
                            registerName(enteredName);
                            // A negative id from the server leaves nameSubmitted false.
                            nameSubmitted = userId != -1;
                            break;
                        }
                    case 2:
                        loadUser(enteredUserId);
                        nameSubmitted = true;
                        break;
                    case 3:
                        renameUser(enteredName);
                        nameSubmitted = true;
                        break;
                    case 4:
                        // On success, shows the list for the current mode.
                        downloadScores();
                        if (mode == "STANDARD") {
                            setState(20);
                            break;
                        }
                        if (mode == "SUPER") {
                            setState(21);
                            break;
                        }
                        if (mode == "TIMEATTACK") {
                            setState(17);
                        }
                        break;
                    case 5:
                        // Marks that the list about to be shown was reached by an upload, so
                        // leaving it returns to the hub instead of the score menu.
                        saveDone = true;
                        if (mode == "STANDARD") {
                            uploadScores();
                            setCommands(cmdRetry, cmdBack);
                        } else if (mode == "SUPER") {
                            uploadScores();
                            setCommands(cmdRetry, cmdBack);
                        } else if (mode == "TIMEATTACK") {
                            setCommands(cmdRetry, cmdBack);
                            uploadScores();
                        }
                        // Chains straight into a download of the current mode's list; this request
                        // replaces the one made above.
                        actionType = 4;
                        setState(10);
                        scoresUploaded = true;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                messageTimer = 3 * speedUnits;
                setState(11);
            }
            networkWait = 0;
        }
    }

    /**
     * Online standard list handler. Held arrows speed up vertical scrolling and pan sideways, fire
     * or Back leave, and Get downloads a fresh list that comes back here through returnState.
     */
    private void updateStandardScores() {
        returnState = 20;
        mode = "STANDARD";
        try {
            setCommands(cmdBack, cmdGet);
            if (downHeld) {
                // Velocity grows by one row divided by the speed each frame: at 10240 that is
                // 1048576 / 10240 = 102, about a tenth of a row in 10-bit fixed point. Reversing
                // direction clamps it to zero first.
                scrollSpeed = (int) (scrollSpeed + toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.max(0, scrollSpeed);
            } else if (upHeld) {
                scrollSpeed = (int) (scrollSpeed - toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.min(0, scrollSpeed);
            } else {
                scrollSpeed = 0;
            }
            if (rightHeld) {
                // Pans 50 pixels per second: 52428800 / 10240 = 5120, five pixels a frame in fixed
                // point at 10 frames per second.
                horizontalScroll = (int) (horizontalScroll + toFixed20(50) / screen.getSpeed());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixed20(50) / screen.getSpeed());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            horizontalScroll = Math.min(toFixed(horizontalLimit), horizontalScroll);
            scrollOffset += scrollSpeed;
            visibleRows = Math.min(99, (screenHeight - lineHeight * 2) / lineHeight);
            scrollOffset = Math.max(0, scrollOffset);
            // Stops the scroll once the last rows are in view.
            scrollOffset = Math.min(toFixed(99 - visibleRows), scrollOffset);
            if (firePressed || backPressed) {
                setCommands(cmdBack, null);
                scrollOffset = 0;
                // Reached right after an upload: back to the hub, not the score menu.
                if (saveDone) {
                    saveDone = false;
                    setState(2);
                    return;
                }
                setState(22);
                return;
            }
            if (!getPressed) {
                return;
            }
            actionType = 4;
            setState(10);
            return;
        } catch (Exception e) {
            setCommands(cmdBack, null);
            setState(11);
            return;
        }
    }

    /**
     * Same as updateStandardScores for the super list.
     */
    private void updateSuperScores() {
        returnState = 21;
        mode = "SUPER";
        try {
            setCommands(cmdBack, cmdGet);
            if (downHeld) {
                scrollSpeed = (int) (scrollSpeed + toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.max(0, scrollSpeed);
            } else if (upHeld) {
                scrollSpeed = (int) (scrollSpeed - toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.min(0, scrollSpeed);
            } else {
                scrollSpeed = 0;
            }
            if (rightHeld) {
                horizontalScroll = (int) (horizontalScroll + toFixed20(50) / screen.getSpeed());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixed20(50) / screen.getSpeed());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            horizontalScroll = Math.min(toFixed(horizontalLimit), horizontalScroll);
            scrollOffset += scrollSpeed;
            visibleRows = Math.min(99, (screenHeight - lineHeight * 2) / lineHeight);
            scrollOffset = Math.max(0, scrollOffset);
            scrollOffset = Math.min(toFixed(99 - visibleRows), scrollOffset);
            if (firePressed || backPressed) {
                setCommands(cmdBack, null);
                scrollOffset = 0;
                if (saveDone) {
                    saveDone = false;
                    setState(2);
                    return;
                }
                setState(22);
                return;
            }
            if (!getPressed) {
                return;
            }
            actionType = 4;
            setState(10);
            return;
        } catch (Exception e) {
            setCommands(cmdBack, null);
            setState(11);
            return;
        }
    }

    /**
     * Same as updateStandardScores for the time attack list; its error path leaves the commands
     * unchanged.
     */
    private void updateTimeAttackScores() {
        returnState = 17;
        mode = "TIMEATTACK";
        try {
            setCommands(cmdBack, cmdGet);
            if (downHeld) {
                scrollSpeed = (int) (scrollSpeed + toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.max(0, scrollSpeed);
            } else if (upHeld) {
                scrollSpeed = (int) (scrollSpeed - toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.min(0, scrollSpeed);
            } else {
                scrollSpeed = 0;
            }
            if (rightHeld) {
                horizontalScroll = (int) (horizontalScroll + toFixed20(50) / screen.getSpeed());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixed20(50) / screen.getSpeed());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            horizontalScroll = Math.min(toFixed(horizontalLimit), horizontalScroll);
            scrollOffset += scrollSpeed;
            visibleRows = Math.min(99, (screenHeight - lineHeight * 2) / lineHeight);
            scrollOffset = Math.max(0, scrollOffset);
            scrollOffset = Math.min(toFixed(99 - visibleRows), scrollOffset);
            if (firePressed || backPressed) {
                setCommands(cmdBack, null);
                scrollOffset = 0;
                if (saveDone) {
                    saveDone = false;
                    setState(2);
                    return;
                }
                setState(22);
                return;
            }
            if (!getPressed) {
                return;
            }
            actionType = 4;
            setState(10);
            return;
        } catch (Exception e) {
            setState(11);
            return;
        }
    }

    /**
     * Local time attack list handler with the same scrolling; fire or Back go to the hub.
     */
    private void updateLocalScores() {
        setCommands(cmdBack, null);
        try {
            if (downHeld) {
                scrollSpeed = (int) (scrollSpeed + toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.max(0, scrollSpeed);
            } else if (upHeld) {
                scrollSpeed = (int) (scrollSpeed - toFixed20(1) / screen.getSpeed());
                scrollSpeed = Math.min(0, scrollSpeed);
            } else {
                scrollSpeed = 0;
            }
            if (rightHeld) {
                horizontalScroll = (int) (horizontalScroll + toFixed20(50) / screen.getSpeed());
            } else if (leftHeld) {
                horizontalScroll = (int) (horizontalScroll - toFixed20(50) / screen.getSpeed());
            }
            horizontalScroll = Math.max(0, horizontalScroll);
            horizontalScroll = Math.min(toFixed(horizontalLimit), horizontalScroll);
            scrollOffset += scrollSpeed;
            localVisibleRows = (screenHeight - lineHeight * 4) / lineHeight;
            scrollOffset = Math.max(0, scrollOffset);
            scrollOffset = Math.min(toFixed(99 - localVisibleRows), scrollOffset);
            if (!firePressed && !backPressed) {
                return;
            }
            scrollOffset = 0;
            setCommands(cmdQuit, null);
            setState(2);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the player's wins in both modes, then the local time attack places, shifted left by
     * the sideways scroll. Each row shows its place zero-padded to two digits and its score
     * right-aligned to three digits.
     */
    private void drawLocalScores(Graphics graphics) {
        try {
            int spaceWidth = stringWidth(3);
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Translates before the white fill, so the white area moves with the scroll;
            // resetGraphics undoes the shift on the next paint.
            graphics.translate(-fromFixed(horizontalScroll), 0);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            int labelX = 1 + spaceWidth;
            drawString(graphics, 20, labelX, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, labelX + (stringWidth(20) + spaceWidth), 0, standardWins, 5, true, false, false);
            int lineY = 0 + lineHeight;
            drawString(graphics, 21, labelX, lineY, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, labelX + (stringWidth(21) + spaceWidth), lineY, superWins, 5, true, false, false);
            int headerY = lineY + lineHeight + lineHalf;
            drawString(graphics, 22, labelX, headerY, Graphics.TOP | Graphics.LEFT);
            int listY = headerY + lineHeight;
            int scoreX = 1 + (numberWidth(99L, 2, false, false, false) + stringWidth(2) + spaceWidth * 2) + spaceWidth;
            int scoreRight = scoreX + numberWidth(999L, 3, false, true, true);
            int rowY = listY + lineHalf;
            graphics.setColor(0);
            int first = fromFixed(scrollOffset);
            int last = Math.min(98, first + localVisibleRows - 1);
            int widest = 0;
            for (int row = first; row <= last; row++) {
                graphics.setColor(0);
                // Draws the place number, then string 2 right after the width it returned.
                drawString(graphics, 2, 1 + drawNumber(graphics, 1, rowY, row + 1, 2, false, true, true), rowY, Graphics.TOP | Graphics.LEFT);
                drawNumber(graphics, scoreRight - numberWidth(localTimeAttackScores[row], 3, false, false, false), rowY,
                        localTimeAttackScores[row], 3, false, false, false);
                widest = Math.max(widest, numberWidth(localTimeAttackScores[row], 14, true, false, false));
                rowY += lineHeight;
            }
            // Widens the pan limit by however far a 14-digit grouped score would pass the right
            // edge.
            horizontalLimit = Math.max(horizontalLimit, scoreX + widest - screenWidth);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Red error text in a white box with a shadow; no background is filled.
     */
    private void drawError(Graphics graphics) {
        try {
            int boxWidth = stringWidth(46) + 10;
            int boxHeight = lineHeight * 2;
            int boxX = centerX - boxWidth / 2;
            int boxY = centerY - boxHeight / 2;
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16711680);
            drawString(graphics, 46, centerX - stringWidth(46) / 2, centerY - lineHalf, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Red waiting text in a white box with a shadow, shown while a network request or upload is
     * pending; no background is filled.
     */
    private void drawWaiting(Graphics graphics) {
        try {
            int boxWidth = stringWidth(5) + 10;
            int boxHeight = lineHeight * 2;
            int boxX = centerX - boxWidth / 2;
            int boxY = centerY - boxHeight / 2;
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16711680);
            drawString(graphics, 5, centerX - stringWidth(5) / 2, centerY - lineHalf, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws one of the online lists, chosen by state 17, 20 or 21: headers, then for each row its
     * place, the score right-aligned before the name column, and the name with underscores shown
     * as spaces.
     */
    private void drawScores(Graphics graphics) {
        try {
            int spaceWidth = stringWidth(3);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.translate(-fromFixed(horizontalScroll), 0);
            int scoreX = 0 + (numberWidth(99L, 2, false, false, false) + stringWidth(2) + spaceWidth * 2) + spaceWidth;
            // The name column starts after the width of header string 15.
            int nameX = scoreX + font.charsWidth(getString(15), 0, charLen) + spaceWidth * 2;
            graphics.setColor(shade);
            drawString(graphics, 15, scoreX - spaceWidth, 0, Graphics.TOP | Graphics.LEFT);
            drawString(graphics, 28, nameX, 0, Graphics.TOP | Graphics.LEFT);
            int rowY = 0 + lineHeight + lineHalf;
            graphics.setColor(0);
            visibleRows = Math.min(99, (screenHeight - lineHeight * 2) / lineHeight);
            int first = fromFixed(scrollOffset);
            int last = Math.min(99, first + visibleRows - 1);
            int widest = 0;
            int score = 0;
            String name = null;
            for (int row = first; row <= last; row++) {
                graphics.setColor(0);
                switch (state) {
                    case 17:
                        score = timeAttackScores[row];
                        name = timeAttackNames[row].replace('_', ' ');
                        break;
                    case 20:
                        score = standardScores[row];
                        name = standardNames[row].replace('_', ' ');
                        break;
                    case 21:
                        score = superScores[row];
                        name = superNames[row].replace('_', ' ');
                        break;
                    default:
                        break;
                }
                drawString(graphics, 2, 0 + drawNumber(graphics, 0, rowY, row + 1, 2, false, true, true), rowY, Graphics.TOP | Graphics.LEFT);
                drawNumber(graphics, nameX - spaceWidth * 2 - numberWidth(score, 3, false, false, false), rowY, score, 3,
                        false, false, false);
                graphics.drawString(name, nameX, rowY, Graphics.TOP | Graphics.LEFT);
                widest = Math.max(widest, numberWidth(score, 14, true, false, false));
                rowY += lineHeight;
            }
            horizontalLimit = Math.max(horizontalLimit, nameX + widest - screenWidth);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // renders the digits 0-9 and the group separator into one image
    private void buildDigitImage() throws Exception {
        // Built once; the stored widths and offsets serve every later drawNumber and numberWidth
        // call.
        if (digitImage != null) {
            return;
        }
        int offset = 0;
        digitWidths = new int[11];
        digitOffsets = new int[11];
        for (int digit = 0; digit < 10; digit++) {
            // Index 1 of a two-digit label is the digit itself: the label for 7 is 07.
            digitWidths[digit] = font.charsWidth(digitChars[digit], 1, 1) + 1;
            digitOffsets[digit] = offset;
            offset += digitWidths[digit];
        }
        digitOffsets[10] = offset;
        digitWidths[10] = stringWidth(16) + 1;
        int imageWidth = offset + digitWidths[10];
        int height = font.getHeight();
        digitImage = Image.createImage(imageWidth, height);
        Graphics graphics = digitImage.getGraphics();
        graphics.setFont(font);
        for (int digit = 0; digit < 10; digit++) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, digitWidths[digit], height);
            graphics.setColor(0);
            graphics.drawChars(digitChars[digit], 1, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Moves the origin to the next glyph's cell, so each digit is drawn at 0,0.
            graphics.translate(digitWidths[digit], 0);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, digitWidths[10], height);
        graphics.setColor(0);
        drawString(graphics, 16, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the width drawNumber would use for the same arguments, walking the same digit rules
     * without drawing.
     */
    private static int numberWidth(long value, int digits, boolean grouped, boolean zeroPad, boolean spacePad) {
        int count = Math.min(digits, 10);
        for (int i = 0; i < count; i++) {
            digitBuffer[i] = (int) (value % 10L);
            value /= 10L;
        }
        int width = 0;
        int blank = 1;
        int blankBefore = 1;
        for (int pos = count - 1; pos > 0; pos--) {
            if (digitBuffer[pos] != 0) {
                blank = 0;
            }
            if (zeroPad || blank == 0) {
                if ((blank == 0 || zeroPad) && (blankBefore == 0 || zeroPad) && grouped && pos % 3 == 2
                        && pos < count - 1) {
                    width += digitWidths[10];
                }
                if (zeroPad || blank == 0) {
                    width += digitWidths[digitBuffer[pos]];
                }
            }
            if (blank != 0 && spacePad && !zeroPad) {
                width += digitWidths[digitBuffer[pos]];
            }
            if (digitBuffer[pos] != 0) {
                blankBefore = 0;
            }
        }
        return width + digitWidths[digitBuffer[0]];
    }

    /**
     * Draws value in at most 10 digits by clipping the glyph strip to one glyph and drawing it
     * shifted so that glyph lands at drawX. Leading zeros are drawn with zeroPad, skipped as blank
     * space with spacePad, or dropped; the units digit is drawn in every case, so 0 shows as 0.
     * grouped puts the separator before each group of three: 1234567 in 7 digits gives 1,
     * separator, 234, separator, 567. Returns the width used; a negative value draws nothing and
     * returns 0.
     */
    private int drawNumber(Graphics graphics, int x, int y, long value, int digits, boolean grouped, boolean zeroPad,
            boolean spacePad) {
        if (value < 0L) {
            return 0;
        }
        int count = Math.min(digits, 10);
        // Fills digitBuffer lowest digit first; digits above count are cut off.
        for (int i = 0; i < count; i++) {
            digitBuffer[i] = (int) (value % 10L);
            value /= 10L;
        }
        // Saves the clip since each glyph narrows it.
        saveClip(graphics);
        int drawX = x;
        int blank = 1;
        int blankBefore = 1;
        for (int pos = count - 1; pos > 0; pos--) {
            if (digitBuffer[pos] != 0) {
                blank = 0;
            }
            if (zeroPad || blank == 0) {
                if ((blank == 0 || zeroPad) && (blankBefore == 0 || zeroPad) && grouped && pos % 3 == 2
                        && pos < count - 1) {
                    graphics.setClip(drawX, y, digitWidths[10], lineHeight);
                    // Shifts the strip left by the glyph's offset so the wanted glyph sits under
                    // the clip.
                    graphics.drawImage(digitImage, drawX - digitOffsets[10], y, Graphics.TOP | Graphics.LEFT);
                    drawX += digitWidths[10];
                }
                if (zeroPad || blank == 0) {
                    graphics.setClip(drawX, y, digitWidths[digitBuffer[pos]], lineHeight);
                    graphics.drawImage(digitImage, drawX - digitOffsets[digitBuffer[pos]], y, Graphics.TOP | Graphics.LEFT);
                    drawX += digitWidths[digitBuffer[pos]];
                }
            }
            if (blank != 0 && spacePad && !zeroPad) {
                drawX += digitWidths[digitBuffer[pos]];
            }
            if (digitBuffer[pos] != 0) {
                blankBefore = 0;
            }
        }
        // The units digit is drawn whatever the padding flags.
        graphics.setClip(drawX, y, digitWidths[digitBuffer[0]], lineHeight);
        graphics.drawImage(digitImage, drawX - digitOffsets[digitBuffer[0]], y, Graphics.TOP | Graphics.LEFT);
        int endX = drawX + digitWidths[digitBuffer[0]];
        restoreClip(graphics);
        return endX - x;
    }

    private void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    private void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // copies string number id into charBuf and sets charLen
    private static char[] getString(int id) {
        // Each call overwrites the same buffer, so a caller must finish with the chars before the
        // next getString, stringWidth or drawString call.
        allStrings.getChars(stringStarts[id], stringEnds[id], charBuf, 0);
        charLen = stringEnds[id] - stringStarts[id];
        return charBuf;
    }

    // draws '$'-separated words with wrapping; returns the height used
    private int drawText(Graphics graphics, String text, int x, int y, int rightEdge, int start, int maxLength) {
        // Words are the pieces after each $ sign: $AB$CD gives AB then CD, and the char at start
        // is skipped.
        int pos = 0;
        int cursorX = x;
        int cursorY = y;
        int leftX = x;
        int clipTop = graphics.getClipY();
        int clipBottom = clipTop + graphics.getClipHeight();
        int lineStep = font.getHeight() + 1;
        int lineStart = 1;
        if (start > 0) {
            pos = start;
        }
        int length = text.length();
        if (maxLength > 0) {
            length = Math.min(length, maxLength);
        }
        while (pos < length) {
            int wordStart = pos;
            if ((pos = text.indexOf('$', wordStart + 1)) == -1) {
                pos = length;
            }
            if (pos > length) {
                pos = length;
            }
            int wordLength = pos - (wordStart + 1);
            text.getChars(wordStart + 1, pos, textBuf, 0);
            int wordWidth = font.charsWidth(textBuf, 0, wordLength);
            int newLine = 0;
            // A word equal to string 7 that starts with / forces a line break and is not drawn.
            if (textBuf[0] == '/' && matchesString(textBuf, wordLength, 7)) {
                newLine = 1;
            }
            // Wraps when the word would pass rightEdge, except as the first word of a line, so an
            // over-long word still gets a line of its own.
            if (newLine != 0 || lineStart == 0 && cursorX + wordWidth > rightEdge) {
                cursorX = leftX;
                cursorY += lineStep;
                lineStart = 1;
            }
            if (newLine == 0) {
                // Skips drawing lines that fall outside the clip.
                if (cursorY + lineStep > clipTop && cursorY < clipBottom) {
                    graphics.drawChars(textBuf, 0, wordLength, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                }
                cursorX += wordWidth;
                lineStart = 0;
                int spaceWidth = font.charsWidth(getString(3), 0, charLen);
                // A space follows a word only if it fits before rightEdge.
                if (cursorX + spaceWidth <= rightEdge) {
                    if (cursorY + lineStep > clipTop && cursorY < clipBottom) {
                        graphics.drawChars(getString(3), 0, charLen, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                    }
                    cursorX += spaceWidth;
                }
            }
        }
        // Height from y to the bottom of the last line.
        return cursorY + lineStep - y;
    }

    /**
     * Per-frame entry point. Updates sound, recomputes the two blinking colors, applies any
     * pending state switch, runs the handler for the current state and then clears the one-shot
     * input flags, so a press is seen by at most one frame's handler.
     */
    public final void tick(int frameNumber) {
        if (sound != null) {
            sound.onFrame();
        }
        this.frame = frameNumber;
        // Triangle wave over blinkFrames: at 20 frames with step 25, frame 13 gives phase 13 and
        // level (20 - 13) * 25 = 175.
        int phase = this.frame % blinkFrames;
        int level;
        if (phase > blinkTicks) {
            level = (blinkFrames - phase) * blinkSteps;
        } else {
            level = phase * blinkSteps;
        }
        // Shifted by half a cycle, so altShade is bright when shade is dark.
        int altPhase = (this.frame + blinkTicks) % blinkFrames;
        int altLevel;
        if (altPhase > blinkTicks) {
            altLevel = (blinkFrames - altPhase) * blinkSteps;
        } else {
            altLevel = altPhase * blinkSteps;
        }
        // Puts level in the green and red bytes; the byte shifted by 24 lies above the 24 RGB bits
        // that setColor uses.
        shade = level << 8;
        shade += level << 16;
        shade += level << 24;
        altShade = altLevel << 8;
        altShade += altLevel << 16;
        altShade += altLevel << 24;
        // setState only records a target. The switch happens here at the start of the next tick.
        // So a handler finishes its frame in the old state, and when setState is called several
        // times in one frame only the last target is used. A target still pending when the game
        // pauses waits in state 16 and is applied after resume.
        if (stateChanged && state != 16) {
            stateChanged = false;
            if (targetState == -1) {
                targetState = previousState;
            }
            previousState = state;
            state = targetState;
        }
        switch (state) {
            case 0:
                updateLoading();
                break;
            case 1:
                updateSplash();
                break;
            case 2:
                updateResume();
                break;
            case 3:
                updateMainMenu();
                break;
            case 4:
                startGame();
                break;
            case 5:
                updateGame();
                break;
            case 8:
                updateSolved();
                break;
            case 9:
                updateGameOver();
                break;
            case 10:
                updateNetwork();
                break;
            case 11:
                updateError();
                break;
            case 12:
                updateTimeAttack();
                break;
            case 13:
                startTimeAttack();
                break;
            case 14:
                updateTimeAttackOver();
                break;
            case 15:
                updateLocalScores();
                break;
            case 16:
                updatePaused();
                break;
            case 17:
                updateTimeAttackScores();
                break;
            case 18:
                updateBonus();
                break;
            case 19:
                startUpload();
                break;
            case 20:
                updateStandardScores();
                break;
            case 21:
                updateSuperScores();
                break;
            case 22:
                updateScoresMenu();
                break;
            case 23:
                updateNameEntry();
                break;
            case 24:
                openScoresMenu();
                break;
            case 25:
                updateIdEntry();
                break;
            case 26:
                updateUnknownId();
                break;
            case 27:
                startIdEntry();
                break;
            case 28:
                startNameEntry();
                break;
            case 29:
                startPractice();
                break;
            case 30:
                updatePractice();
                break;
            case 31:
                startTutorial();
                break;
            case 32:
                updateTutorial();
                break;
            case 33:
                updateAltMenu();
                break;
            case 34:
                updateWelcome();
                break;
            default:
                break;
        }
        clearInput();
    }

    /**
     * Unknown-id screen: Retry reopens the id editor, Back returns to the hub.
     */
    private void updateUnknownId() {
        setCommands(cmdRetry, cmdBack);
        if (retryPressed) {
            setState(27);
            return;
        }
        if (backPressed) {
            setState(2);
        }
    }

    /**
     * Draws string 39 in the blinking color inside a white box with a shadow.
     */
    private void drawUnknownId(Graphics graphics) {
        try {
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int x = centerX;
            int y = centerY;
            graphics.setColor(16777215);
            int boxHeight = lineHeight * 2;
            int boxWidth = stringWidth(39) + 10;
            graphics.setColor(0);
            graphics.fillRoundRect(5 + (x - boxWidth / 2), 5 + (y - boxHeight / 2), boxWidth, boxHeight, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
            int textY = centerY - lineHalf;
            graphics.setColor(shade);
            drawString(graphics, 39, x, textY, Graphics.TOP | Graphics.HCENTER);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Id editor handler: the same editing as the name editor over character set 35, with Cancel
     * back to the hub. Confirming parses the nine characters as an int and loads that player,
     * returning here if the request fails.
     */
    private void updateIdEntry() {
        getString(35);
        try {
            int letterCount = charLen;
            if (upPressed) {
                nameLetters[nameCursor]++;
            } else if (downPressed) {
                nameLetters[nameCursor]--;
            } else if (leftPressed) {
                nameCursor--;
            } else if (rightPressed) {
                nameCursor++;
            }
            nameCursor = Math.max(0, nameCursor);
            nameCursor = Math.min(8, nameCursor);
            nameLetters[nameCursor] = (nameLetters[nameCursor] + letterCount) % letterCount;
        } catch (Exception e) {}
        if (!firePressed && !updatePressed) {
            if (cancelPressed) {
                setState(2);
            }
            return;
        }
        returnState = 25;
        String digits = "";
        for (int i = 0; i < 9; i++) {
            digits = new StringBuffer(String.valueOf(digits)).append(charBuf[nameLetters[i]]).toString();
        }
        // Zero-padded digits parse normally: 000001234 gives 1234.
        enteredUserId = Integer.parseInt(digits);
        actionType = 2;
        setState(10);
    }

    /**
     * Enters pause at once, bypassing setState: saves the state, the pending target and the
     * commands, stops sound, shows Back, and drops all input including held keys so nothing
     * carries over. When already paused it only sets the flag again.
     */
    public final void pushState(boolean external) {
        if (state == 16) {
            paused = true;
            return;
        }
        if (paused) {
            return;
        }
        this.externalPause = external;
        savedState = state;
        savedTarget = targetState;
        paused = true;
        if (sound != null) {
            sound.stop();
        }
        savedLeft = leftCommand;
        savedRight = rightCommand;
        setCommands(cmdBack, null);
        state = 16;
        clearInput();
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
    }

    /**
     * Leaves pause straight back into the saved state and target; a target still pending is
     * applied by the next tick because stateChanged was kept.
     */
    private void resume() {
        paused = false;
        state = savedState;
        targetState = savedTarget;
        setCommands(savedLeft, savedRight);
        externalPause = false;
    }

    /**
     * Fire or Back resume the game.
     */
    private void updatePaused() {
        if (firePressed || backPressed) {
            resume();
        }
    }

    /**
     * Solved screen: Retry replays with the same mode and column count, Update uploads (through
     * name entry without an id), fire or Back go to the hub.
     */
    private void updateSolved() {
        if (retryPressed) {
            setCommands(cmdDown, cmdUp);
            setState(4);
            return;
        }
        if (updatePressed) {
            returnState = 2;
            if (userId == -1) {
                uploadAfterName = true;
                setState(28);
                return;
            }
            setCommands(cmdRetry, cmdBack);
            setState(19);
            return;
        }
        if (firePressed || backPressed) {
            setCommands(cmdQuit, null);
            setState(2);
        }
    }

    /**
     * Loading screen: a white background and, once strings are loaded, three title lines and a
     * progress line. The number uses a fixed two-digit slot measured from 99, so the line does not
     * shift as the value changes.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (allStrings != null) {
            int x = centerX;
            int blockHeight = font.getHeight() * 5;
            int lineY = centerY - blockHeight / 2;
            graphics.setColor(255);
            graphics.drawChars(getString(9), 0, charLen, x, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += font.getHeight() + 2;
            graphics.setColor(47872);
            graphics.drawChars(getString(8), 0, charLen, x, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += font.getHeight() + 2;
            graphics.drawChars(getString(13), 0, charLen, x, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += font.getHeight() + 2;
            graphics.setColor(0);
            int totalWidth = font.charsWidth(getString(5), 0, charLen) + font.charsWidth(digitChars[99], 0, 2)
                    + font.charsWidth(getString(4), 0, charLen);
            int textX = centerX - totalWidth / 2;
            graphics.drawChars(getString(5), 0, charLen, textX, lineY, Graphics.TOP | Graphics.LEFT);
            textX += font.charsWidth(getString(5), 0, charLen);
            // Caps at 99 because digitChars holds two characters per entry.
            loadProgress = Math.min(99, loadProgress);
            graphics.drawChars(digitChars[loadProgress], 0, 2, textX, lineY, Graphics.TOP | Graphics.LEFT);
            textX += font.charsWidth(digitChars[99], 0, 2);
            graphics.drawChars(getString(4), 0, charLen, textX, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawSplash(Graphics graphics) {
        drawLoading(graphics);
    }

    /**
     * Compares chars against string id. chars must not be charBuf itself, since getString
     * overwrites it first.
     */
    private static boolean matchesString(char[] chars, int length, int id) {
        char[] expected = getString(id);
        if (length != charLen) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (chars[i] != expected[i]) {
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

    /**
     * Draws the menu as a window of an odd number of entries centered on the selection, wrapping
     * around the ends: ten options give nine rows, four above and four below. The selected entry
     * is drawn one pixel lower-right inside a blinking frame, and drawing is clipped to the box.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        resetGraphics(graphics);
        int rowHeight = this.lineHeight;
        int shown = mainOptions.length;
        if (shown % 2 == 0) {
            shown--;
        }
        int rows = Math.max(shown, 1);
        int widest = 0;
        int boxHeight = (rowHeight + lineHalf) * rows;
        for (int i = 0; i < mainOptions.length; i++) {
            widest = Math.max(widest, stringWidth(mainOptions[i]));
        }
        int boxWidth = widest + 10;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - boxHeight / 2;
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int firstEntry = menuIndex - rows / 2;
        int lastEntry = menuIndex + rows / 2;
        int topY = centerY - rows / 2 * (this.lineHeight + lineHalf) - lineHalf;
        for (int entry = firstEntry; entry <= lastEntry; entry++) {
            int option = (mainOptions.length + entry) % mainOptions.length;
            int x = centerX;
            int y = topY + (entry - firstEntry) * (this.lineHeight + lineHalf);
            if (option == menuIndex) {
                graphics.setColor(standardColors[option]);
                drawString(graphics, mainOptions[option], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(shade);
                graphics.drawRect(x - 1 - stringWidth(mainOptions[option]) / 2, y - 1,
                        stringWidth(mainOptions[option]) + 2, this.lineHeight + 2);
            } else {
                graphics.setColor(standardColors[option]);
                drawString(graphics, mainOptions[option], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Same drawing as drawMainMenu for altOptions and altColors.
     */
    private void drawAltMenu(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        resetGraphics(graphics);
        int rowHeight = this.lineHeight;
        int shown = altOptions.length;
        if (shown % 2 == 0) {
            shown--;
        }
        int rows = Math.max(shown, 1);
        int widest = 0;
        int boxHeight = (rowHeight + lineHalf) * rows;
        for (int i = 0; i < altOptions.length; i++) {
            widest = Math.max(widest, stringWidth(altOptions[i]));
        }
        int boxWidth = widest + 10;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - boxHeight / 2;
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int firstEntry = menuIndex - rows / 2;
        int lastEntry = menuIndex + rows / 2;
        int topY = centerY - rows / 2 * (this.lineHeight + lineHalf) - lineHalf;
        for (int entry = firstEntry; entry <= lastEntry; entry++) {
            int option = (altOptions.length + entry) % altOptions.length;
            int x = centerX;
            int y = topY + (entry - firstEntry) * (this.lineHeight + lineHalf);
            if (option == menuIndex) {
                graphics.setColor(altColors[option]);
                drawString(graphics, altOptions[option], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(shade);
                graphics.drawRect(x - 1 - stringWidth(altOptions[option]) / 2, y - 1,
                        stringWidth(altOptions[option]) + 2, this.lineHeight + 2);
            } else {
                graphics.setColor(altColors[option]);
                drawString(graphics, altOptions[option], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Same drawing for the three score lists; with three entries all of them show.
     */
    private void drawScoresMenu(Graphics graphics) {
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        resetGraphics(graphics);
        int rowHeight = this.lineHeight;
        int shown = modeOptions.length;
        if (shown % 2 == 0) {
            shown--;
        }
        int rows = Math.max(shown, 1);
        int widest = 0;
        int boxHeight = (rowHeight + lineHalf) * rows;
        for (int i = 0; i < modeOptions.length; i++) {
            widest = Math.max(widest, stringWidth(modeOptions[i]));
        }
        int boxWidth = widest + 10;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - boxHeight / 2;
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int firstEntry = menuIndex - rows / 2;
        int lastEntry = menuIndex + rows / 2;
        int topY = centerY - rows / 2 * (this.lineHeight + lineHalf) - lineHalf;
        for (int entry = firstEntry; entry <= lastEntry; entry++) {
            int option = (modeOptions.length + entry) % modeOptions.length;
            int x = centerX;
            int y = topY + (entry - firstEntry) * (this.lineHeight + lineHalf);
            if (option == menuIndex) {
                graphics.setColor(menuColors[option]);
                drawString(graphics, modeOptions[option], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(shade);
                graphics.drawRect(x - 1 - stringWidth(modeOptions[option]) / 2, y - 1,
                        stringWidth(modeOptions[option]) + 2, this.lineHeight + 2);
            } else {
                graphics.setColor(menuColors[option]);
                drawString(graphics, modeOptions[option], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Plain black screen shown for the one frame of a game start.
     */
    private static void drawBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
    }

    // sizes of pegs, hint dots and board for the current screen
    private void layoutBoard() {
        // Sizes the board for five columns and 12 rows whatever the mode. For a 176 by 208 screen
        // with 15-pixel lines: gameWidth 117, rows 16 high, pegs 13 square, hint dots 6, hint area
        // 40 plus 2 spare pixels, peg area 75, board 117 and four pegs 60.
        gameWidth = screenWidth * widthFactor;
        gameWidth = fromFixed(gameWidth);
        boardHeight = screenHeight - lineHeight;
        rowHeight = boardHeight / 12;
        hintAreaWidth = gameWidth * hintFactor;
        hintAreaWidth = fromFixed(hintAreaWidth);
        pegAreaWidth = gameWidth - hintAreaWidth;
        cellHeight = boardHeight / 12;
        cellWidth = Math.min(pegAreaWidth / 5 - 2, rowHeight);
        cellHeight = cellWidth;
        dotWidth = hintAreaWidth / 5 - 2;
        // Dots are square and at least half a peg high.
        dotHeight = Math.max(cellHeight / 2, dotWidth);
        dotWidth = dotHeight;
        hintAreaWidth = (dotWidth + 2) * 5;
        pegAreaWidth = (cellWidth + 2) * 5;
        extraWidth = gameWidth - hintAreaWidth - pegAreaWidth;
        hintAreaWidth += extraWidth;
        boardWidth = hintAreaWidth + pegAreaWidth;
        fourPegWidth = pegAreaWidth * 4 / 5;
    }

    // fills result with 2 for each right place, then 1 for each right color
    private void scoreRow(int row, int[] result) {
        // Exact matches are marked first; then each other code column takes the first unmatched
        // guess peg of its color; finally result is rewritten as all 2s, then all 1s, then zeros.
        // Guess 0,2,4,6 against code 0,1,2,3 gives 2,1,0,0.
        for (int col = 0; col < numCols; col++) {
            result[col] = 0;
            matched[col] = false;
            hintBuffer[col] = 0;
        }
        if (row > numRows) {
            return;
        }
        for (int col = 0; col < numCols; col++) {
            if (guesses[row][col] == secretCode[col]) {
                result[col] = 2;
                matched[col] = true;
            }
        }
        for (int col = 0; col < numCols; col++) {
            int found;
            // matched is indexed by guess position, so the same guess peg is not counted for two
            // code columns.
            if (result[col] == 0 && (found = findUnmatched(row, secretCode[col])) >= 0) {
                result[col] = 1;
                matched[found] = true;
            }
        }
        int count = 0;
        for (int col = 0; col < numCols; col++) {
            if (result[col] == 2) {
                hintBuffer[count] = 2;
                count++;
            }
        }
        for (int col = 0; col < numCols; col++) {
            if (result[col] == 1) {
                hintBuffer[count] = 1;
                count++;
            }
        }
        for (int col = 0; col < numCols; col++) {
            result[col] = hintBuffer[col];
        }
    }

    /**
     * Same scoring as scoreRow, used by the play boards; it returns early for any row at or beyond
     * numRows and ignores errors while clearing.
     */
    private void scoreRowSafe(int row, int[] result) {
        try {
            for (int col = 0; col < numCols; col++) {
                result[col] = 0;
                matched[col] = false;
                hintBuffer[col] = 0;
            }
        } catch (Exception e) {}
        if (row >= numRows) {
            return;
        }
        for (int col = 0; col < numCols; col++) {
            if (guesses[row][col] == secretCode[col]) {
                result[col] = 2;
                matched[col] = true;
            }
        }
        for (int col = 0; col < numCols; col++) {
            int found;
            if (result[col] == 0 && (found = findUnmatched(row, secretCode[col])) >= 0) {
                result[col] = 1;
                matched[found] = true;
            }
        }
        int count = 0;
        for (int col = 0; col < numCols; col++) {
            if (result[col] == 2) {
                hintBuffer[count] = 2;
                count++;
            }
        }
        for (int col = 0; col < numCols; col++) {
            if (result[col] == 1) {
                hintBuffer[count] = 1;
                count++;
            }
        }
        for (int col = 0; col < numCols; col++) {
            result[col] = hintBuffer[col];
        }
    }

    /**
     * First guess position in row holding color that no earlier match has claimed, or -1.
     */
    private int findUnmatched(int row, int color) {
        for (int col = 0; col < numCols; col++) {
            if (!matched[col] && guesses[row][col] == color) {
                return col;
            }
        }
        return -1;
    }

    /**
     * Bonus screen: the countdown clock, the title and the bonus seconds. It points currentRow
     * back at the solved row; updateTimeAttack resets it afterwards.
     */
    private void drawBonus(Graphics graphics) {
        currentRow = lastRow;
        graphics.setColor(10040064);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        drawTime(bonusTimer * speedTicks, 16777215, 0, 0, 0, graphics);
        int x = centerX;
        int y = centerY;
        int boxHeight = lineHeight * 3;
        int boxWidth = stringWidth(19) + 10;
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - lineHeight, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - lineHeight, boxWidth, boxHeight, 6, 6);
        graphics.setColor(shade);
        int titleY = y - lineHalf;
        drawString(graphics, 19, x, titleY, Graphics.TOP | Graphics.HCENTER);
        int bonusY = titleY + lineHeight;
        int lineWidth = stringWidth(48) + stringWidth(42) + numberWidth(bonusSeconds, 2, false, false, false)
                + font.charWidth(' ');
        int lineX = centerX - lineWidth / 2;
        graphics.setColor(0);
        int numberX = lineX + drawString(graphics, 48, lineX, bonusY, Graphics.TOP | Graphics.LEFT);
        int suffixX = numberX
                + (drawNumber(graphics, numberX, bonusY, bonusSeconds, 3, false, false, false) + font.charWidth(' '));
        graphics.setColor(30464);
        drawString(graphics, 42, suffixX, bonusY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Solved screen over the final board, with currentRow set to the solving row for display.
     * Standard and super show the win count; practice shows string 47 and no upload hint; the
     * upload hint hides once scores are sent.
     */
    private void drawSolved(Graphics graphics) {
        currentRow = lastRow;
        if (mode == "PRACTICE") {
            drawPracticeBoard(graphics);
        } else {
            drawBoard(graphics);
        }
        int x = centerX;
        int y = centerY;
        int boxHeight = lineHeight * 4;
        int boxWidth = lineHeight + (numberWidth(0L, 4, false, true, true) + stringWidth(43)) + lineHeight;
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(shade);
        int titleY = y - boxHeight / 2 + lineHalf;
        int nextY;
        if (mode == "STANDARD") {
            drawString(graphics, 12, x, titleY, Graphics.TOP | Graphics.HCENTER);
            nextY = titleY + lineHeight;
            int numberX = centerX - (lineHeight + (numberWidth(standardWins, 4, false, false, false) + stringWidth(43))) / 2;
            x = numberX + drawNumber(graphics, numberX, nextY, standardWins, 4, false, false, false);
        } else if (mode == "SUPER") {
            drawString(graphics, 12, x, titleY, Graphics.TOP | Graphics.HCENTER);
            nextY = titleY + lineHeight;
            int numberX = centerX - (lineHeight + (numberWidth(superWins, 4, false, false, false) + stringWidth(43))) / 2;
            x = numberX + drawNumber(graphics, numberX, nextY, superWins, 4, false, false, false);
        } else {
            int lineY = titleY + lineHeight;
            drawString(graphics, 47, x, lineY, Graphics.TOP | Graphics.HCENTER);
            nextY = lineY + lineHeight;
        }
        if (mode != "PRACTICE") {
            drawString(graphics, 43, x + lineHeight, nextY, Graphics.TOP | Graphics.LEFT);
            int hintX = centerX;
            int hintY = nextY + lineHeight;
            if (!scoresUploaded) {
                drawString(graphics, 44, hintX, hintY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Width in pixels of string id in the UI font; overwrites charBuf.
     */
    private int stringWidth(int id) {
        char[] chars = getString(id);
        return font.charsWidth(chars, 0, charLen);
    }

    /**
     * Draws string id and returns its width, so callers can place the next piece after it.
     */
    private int drawString(Graphics graphics, int id, int x, int y, int anchor) {
        char[] chars = getString(id);
        graphics.drawChars(chars, 0, charLen, x, y, anchor);
        return font.charsWidth(chars, 0, charLen);
    }

    // draws mm:ss:hh and returns the width used
    private int drawTime(int millis, int color, int separatorColor, int x, int y, Graphics graphics) {
        // Splits milliseconds into minutes, seconds and hundredths: 65430 gives 1, 5 and 43.
        // Minutes must stay within the 0..100 label table. Each field uses a fixed two-digit width
        // measured from 99.
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        int restSeconds = seconds - minutes * 60;
        int hundredths = millis % 1000 / 10;
        int startX = x;
        graphics.setColor(color);
        graphics.drawChars(digitChars[minutes], 0, 2, x + 1, y, Graphics.TOP | Graphics.LEFT);
        int drawX = x + 1 + font.charsWidth(digitChars[99], 0, 2);
        graphics.setColor(separatorColor);
        graphics.drawChars(getString(2), 0, charLen, drawX + 1, y, Graphics.TOP | Graphics.LEFT);
        drawX = drawX + 1 + font.charsWidth(getString(2), 0, charLen);
        graphics.setColor(color);
        graphics.drawChars(digitChars[restSeconds], 0, 2, drawX + 1, y, Graphics.TOP | Graphics.LEFT);
        drawX = drawX + 1 + font.charsWidth(digitChars[99], 0, 2);
        graphics.setColor(separatorColor);
        graphics.drawChars(getString(1), 0, charLen, drawX + 1, y, Graphics.TOP | Graphics.LEFT);
        drawX = drawX + 1 + font.charsWidth(getString(1), 0, charLen);
        graphics.setColor(color);
        graphics.drawChars(digitChars[hundredths], 0, 2, drawX + 1, y, Graphics.TOP | Graphics.LEFT);
        return drawX + 1 + font.charsWidth(digitChars[99], 0, 2) - startX;
    }

    /**
     * Game-over screen over the board, revealing the code in a dark band, centered by the peg area
     * width for five columns or fourPegWidth for four.
     */
    private void drawGameOver(Graphics graphics) {
        drawBoard(graphics);
        int x = centerX;
        int boxHeight = Math.max(lineHeight * 3 + 10, cellHeight + lineHeight + 5 + 10);
        int boxWidth = Math.max(stringWidth(11) + 20, (cellWidth + 4) * numCols + 20);
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + (centerY - boxHeight / 2), boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16711680);
        drawString(graphics, 11, x, centerY - boxHeight / 2, Graphics.TOP | Graphics.HCENTER);
        int codeY = centerY + boxHeight / 2 - 15 - cellHeight;
        int codeX = centerX - boxWidth / 2 + 10;
        graphics.setColor(10040064);
        graphics.fillRoundRect(codeX, codeY, boxWidth - 20, cellHeight + 10, 6, 6);
        if (numCols == 5) {
            codeX = centerX - pegAreaWidth / 2;
        } else if (numCols == 4) {
            codeX = centerX - fourPegWidth / 2;
        }
        codeY += 5;
        for (int col = 0; col < numCols; col++) {
            graphics.setColor(0);
            graphics.fillRect(codeX, codeY, cellWidth, cellHeight);
            graphics.setColor(pegColors[secretCode[col]]);
            graphics.fillArc(codeX, codeY, cellWidth, cellHeight, 0, 360);
            codeX += cellWidth;
            codeX += 2;
        }
    }

    /**
     * Time attack end screen; the upload hint and its extra line show only for a new local best
     * not yet uploaded.
     */
    private void drawTimeAttackOver(Graphics graphics) {
        drawBoard(graphics);
        int x = centerX;
        int y = centerY;
        int boxHeight = lineHeight * 2;
        if (!scoresUploaded && rank == 0) {
            boxHeight += lineHeight;
        }
        int boxWidth = stringWidth(44) + 10;
        graphics.setColor(0);
        graphics.fillRoundRect(10 + x - boxWidth / 2, 10 + y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 6, 6);
        graphics.setColor(16711680);
        int titleY = y - boxHeight / 2 + lineHalf;
        drawString(graphics, 11, x, titleY, Graphics.TOP | Graphics.HCENTER);
        int hintY = titleY + lineHeight;
        if (!scoresUploaded && rank == 0) {
            drawString(graphics, 44, x, hintY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Undoes any translation left by the score screens and opens the clip to the whole screen;
     * paint does this before drawing each state.
     */
    private static void resetGraphics(Graphics graphics) {
        graphics.translate(-1 * graphics.getTranslateX(), -1 * graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the current state's screen. States 13, 24, 27, 28, 29 and 31 each request another
     * state at once and draw nothing.
     */
    public final void paint(Graphics graphics) {
        resetGraphics(graphics);
        switch (state) {
            case 0:
                drawLoading(graphics);
                return;
            case 1:
                drawSplash(graphics);
                return;
            case 2:
                drawBlank(graphics);
                return;
            case 3:
                drawMainMenu(graphics);
                return;
            case 4:
                drawBlack(graphics);
                return;
            case 5:
                drawBoard(graphics);
                return;
            case 8:
                drawSolved(graphics);
                return;
            case 9:
                drawGameOver(graphics);
                return;
            case 10:
                drawWaiting(graphics);
                return;
            case 11:
                drawError(graphics);
                return;
            case 12:
                drawBoard(graphics);
                return;
            case 14:
                drawTimeAttackOver(graphics);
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
                drawScores(graphics);
                return;
            case 18:
                drawBonus(graphics);
                return;
            case 19:
                drawWaiting(graphics);
                return;
            case 22:
                drawScoresMenu(graphics);
                return;
            case 23:
                drawNameEntry(graphics);
                return;
            case 25:
                drawIdEntry(graphics);
                return;
            case 26:
                drawUnknownId(graphics);
                return;
            case 29:
                return;
            case 30:
                drawPracticeBoard(graphics);
                return;
            case 32:
                drawTutorial(graphics);
                return;
            case 33:
                drawAltMenu(graphics);
                return;
            case 34:
                drawWelcome(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Tutorial page over the tutorial board: the text box is centered but kept below the code
     * line, the board and code are drawn as in practice, and the header shows the page number and
     * the total.
     */
    private void drawTutorial(Graphics graphics) {
        try {
            int x = centerX;
            int boxWidth = screenWidth - 10;
            int boxX = x - boxWidth / 2;
            // first pass measures the height of the page
            int boxHeight = lineHeight + drawText(graphics, stringValues[tutorialPage], boxX + 5, 0, boxWidth - 10, 0, 0);
            graphics.setColor(10040064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int boxY;
            // Keeps the box below the code shown near the top.
            if ((boxY = centerY - boxHeight / 2) < cellHeight + lineHeight + 1) {
                boxY = cellHeight + lineHeight + 2;
            }
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
            graphics.setColor(0);
            boxX += 5;
            int textY = boxY + lineHalf;
            drawText(graphics, stringValues[tutorialPage], boxX, textY, boxWidth - 10, 0, 0);
            int rowsOnScreen = (screenHeight - lineHeight) / cellHeight - 1;
            int firstRow = currentRow - rowsOnScreen + 1 - scrollRows;
            currentRow = Math.min(currentRow, numRows - 1);
            int first = Math.max(firstRow, 0);
            int last = Math.min(currentRow, first + rowsOnScreen - 1);
            int boardX = centerX - boardWidth / 2;
            int pegStartX = boardX + hintAreaWidth;
            int dotOffset = cellHeight / 2 - dotHeight / 2;
            int stripeColor = 13198080;
            int rowY = screenHeight - cellHeight;
            for (int row = first; row <= last; row++) {
                int hintX = boardX;
                scoreRow(row, rowResult);
                if (row % 2 == 1) {
                    graphics.setColor(stripeColor);
                    graphics.fillRect(boardX, rowY, boardWidth, cellHeight);
                }
                for (int col = 0; col < numCols; col++) {
                    graphics.setColor(hintColors[rowResult[col]]);
                    graphics.fillRect(hintX, rowY + dotOffset, dotWidth, dotHeight);
                    hintX += dotWidth;
                    hintX += 2;
                }
                int pegX = pegStartX;
                for (int col = 0; col < numCols; col++) {
                    graphics.setColor(0);
                    graphics.fillRect(pegX, rowY, cellWidth, cellHeight);
                    graphics.setColor(pegColors[guesses[row][col]]);
                    graphics.fillArc(pegX, rowY, cellWidth, cellHeight, 0, 360);
                    pegX += cellWidth;
                    pegX += 2;
                }
                rowY -= cellHeight;
            }
            int labelX = centerX - (stringWidth(40) + lineHeight + pegAreaWidth) / 2;
            int codeY = lineHeight + 1;
            graphics.setColor(16777215);
            int codeX = labelX + (drawString(graphics, 40, labelX, codeY, Graphics.TOP | Graphics.LEFT) + lineHeight);
            for (int col = 0; col < numCols; col++) {
                graphics.setColor(0);
                graphics.fillRect(codeX, codeY, cellWidth, cellHeight);
                graphics.setColor(pegColors[secretCode[col]]);
                graphics.fillArc(codeX, codeY, cellWidth, cellHeight, 0, 360);
                codeX += cellWidth;
                codeX += 2;
            }
            // page counter in the title bar
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, lineHeight);
            graphics.setColor(0);
            int headerX = centerX - numberWidth(tutorialPage + 1, 2, false, false, false) / 2 - stringWidth(34) / 2
                    - numberWidth(stringValues.length, 2, false, false, false) / 2 - stringWidth(37) / 2;
            drawString(graphics, 37, headerX, 0, Graphics.TOP | Graphics.LEFT);
            int pageX = headerX + stringWidth(37);
            int ofX = pageX + drawNumber(graphics, pageX, 0, tutorialPage + 1, 2, false, false, false);
            drawString(graphics, 34, ofX, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, ofX + stringWidth(34), 0, stringValues.length, 2, false, false, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Pause screen: grid lines and a box with string 10 in the blinking color.
     */
    private void drawPaused(Graphics graphics) {
        int textWidth = stringWidth(10);
        int boxWidth = textWidth + lineHeight * 2;
        int boxHeight = lineHeight * 2;
        int boxX = centerX - boxWidth / 2;
        int boxY = centerY - lineHeight;
        int lines = screenHeight / 10;
        int columns = screenWidth / 10;
        graphics.setColor(0);
        for (int i = 0; i < lines; i++) {
            graphics.drawLine(0, 5 + 10 * i, screenWidth, 5 + 10 * i);
        }
        for (int i = 0; i < columns; i++) {
            graphics.drawLine(5 + 10 * i, 0, 5 + 10 * i, screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRoundRect(boxX + 5, boxY + 5, boxWidth, boxHeight, 6, 6);
        graphics.setColor(0);
        graphics.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
        int x = centerX;
        int textY = centerY - lineHalf;
        graphics.setColor(shade);
        drawString(graphics, 10, x, textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Key setters set both the one-shot and the held flag; release clears both.
     */
    public static void setUpKey(boolean pressed) {
        upPressed = pressed;
        upHeld = pressed;
    }

    public static void setDownKey(boolean pressed) {
        downPressed = pressed;
        downHeld = pressed;
    }

    public static void setLeftKey(boolean pressed) {
        leftPressed = pressed;
        leftHeld = pressed;
    }

    public static void setRightKey(boolean pressed) {
        rightPressed = pressed;
        rightHeld = pressed;
    }

    /**
     * Fire has no held flag.
     */
    public static void setSelectKey(boolean pressed) {
        firePressed = pressed;
    }

    /**
     * Clears every one-shot flag; held flags stay until the key is released.
     */
    private static void clearInput() {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        backPressed = false;
        cancelPressed = false;
        quitPressed = false;
        retryPressed = false;
        downCmdPressed = false;
        upCmdPressed = false;
        updatePressed = false;
        exitPressed = false;
        getPressed = false;
        soundOnPressed = false;
        soundOffPressed = false;
        okPressed = false;
    }

    /**
     * Turns a command into its one-shot flag by identity with the cached commands; other commands
     * are ignored.
     */
    public static void handleCommand(Command command) {
        if (command == cmdBack) {
            backPressed = true;
            return;
        }
        if (command == cmdCancel) {
            cancelPressed = true;
            return;
        }
        if (command == cmdQuit) {
            quitPressed = true;
            return;
        }
        if (command == cmdRetry) {
            retryPressed = true;
            return;
        }
        if (command == cmdDown) {
            downCmdPressed = true;
            return;
        }
        if (command == cmdUp) {
            upCmdPressed = true;
            return;
        }
        if (command == cmdUpdate) {
            updatePressed = true;
            return;
        }
        if (command == cmdExit) {
            exitPressed = true;
            return;
        }
        if (command == cmdGet) {
            getPressed = true;
            return;
        }
        if (command == cmdOk) {
            okPressed = true;
            return;
        }
        if (command == cmdSoundOff) {
            soundOffPressed = true;
            return;
        }
        if (command == cmdSoundOn) {
            soundOnPressed = true;
        }
    }

    // inserts a time attack score into the local list; returns its place, or 100
    private int insertLocalScore(int score) {
        // Strictly greater wins, so a tie goes below the earlier score: with 5, 3, 0 saved, 3
        // lands at place 2. A score of 0 returns 100 and changes nothing.
        for (int place = 0; place < 100; place++) {
            if (score > localTimeAttackScores[place]) {
                shiftLocalScores(place);
                localTimeAttackScores[place] = score;
                saveLocalScores();
                return place;
            }
        }
        return 100;
    }

    /**
     * Saves all three online lists, each as a score store and a name store.
     */
    private void saveOnlineScores() {
        storeInts(timeAttackScores, "ots");
        storeStrings(timeAttackNames, "otn");
        storeInts(standardScores, "osts");
        storeStrings(standardNames, "ostn");
        storeInts(superScores, "osus");
        storeStrings(superNames, "osun");
    }

    /**
     * Saves the local time attack list and both win counts.
     */
    private void saveLocalScores() {
        storeInts(localTimeAttackScores, "ts");
        storeInt(standardWins, "sts");
        storeInt(superWins, "sus");
    }

    /**
     * Writes value as the only record of store storeName: added when the store is empty, otherwise
     * overwriting record 1. If writing fails the store is deleted, so the next read fails and
     * callers fall back to defaults.
     */
    private static void storeInt(int value, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(value);
            out.flush();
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
                out.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {}
            return;
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Same as storeInt for an array written as consecutive ints.
     */
    private static void storeInts(int[] values, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            out.flush();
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
                out.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Same as storeInt for one UTF string.
     */
    private static void storeString(String value, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(value);
            out.flush();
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
                out.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {}
            return;
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Same as storeInt for an array of UTF strings written one after another.
     */
    private static void storeStrings(String[] values, String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeUTF(values[i]);
            }
            out.flush();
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
                out.close();
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Moves places place through 98 down by one; the old place 99 is dropped.
     */
    private void shiftLocalScores(int place) {
        for (int i = 98; i >= place; i--) {
            localTimeAttackScores[i + 1] = localTimeAttackScores[i];
        }
    }

    /**
     * Reads the first-launch flag, the local list and both win counts; any failure resets the list
     * and both counts to zero. The r store is written on the first launch so later runs skip the
     * tutorial.
     */
    private void loadLocalData() {
        try {
            launchedBefore = readStoredInt("r") == 1;
            readStoredInts(localTimeAttackScores, "ts");
            standardWins = readStoredInt("sts");
            superWins = readStoredInt("sus");
        } catch (Exception e) {
            standardWins = 0;
            superWins = 0;
            for (int i = 0; i < localTimeAttackScores.length; i++) {
                localTimeAttackScores[i] = 0;
            }
        }
        if (!launchedBefore) {
            storeInt(1, "r");
        }
        scoresLoaded = true;
    }

    /**
     * Creates the 100-entry online lists with zero scores and the no-name marker, then reads the
     * cached lists; if any read fails all lists go back to the defaults, so a partial read is not
     * kept.
     */
    private void loadOnlineScores() {
        timeAttackScores = new int[100];
        timeAttackNames = new String[100];
        standardScores = new int[100];
        standardNames = new String[100];
        superNames = new String[100];
        superScores = new int[100];
        for (int i = 0; i < 100; i++) {
            timeAttackScores[i] = 0;
            timeAttackNames[i] = "_________";
            standardScores[i] = 0;
            standardNames[i] = "_________";
            superScores[i] = 0;
            superNames[i] = "_________";
        }
        try {
            readStoredInts(timeAttackScores, "ots");
            readStoredStrings(timeAttackNames, "otn");
            readStoredInts(standardScores, "osts");
            readStoredStrings(standardNames, "ostn");
            readStoredInts(superScores, "osus");
            readStoredStrings(superNames, "osun");
            return;
        } catch (Exception e) {
            for (int i = 0; i < 100; i++) {
                timeAttackScores[i] = 0;
                timeAttackNames[i] = "_________";
                standardScores[i] = 0;
                standardNames[i] = "_________";
                superScores[i] = 0;
                superNames[i] = "_________";
            }
            return;
        }
    }

    /**
     * A missing id record sets noUserRecord so loading does not try again.
     */
    private void loadUserId() {
        try {
            userId = readStoredInt("uid");
            return;
        } catch (Exception e) {
            userId = -1;
            noUserRecord = true;
            return;
        }
    }

    /**
     * Opens with create set, so a missing store is created empty and getRecord(1) throws, which
     * callers treat as no data.
     */
    private static int readStoredInt(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        int value = in.readInt();
        try {
            in.close();
            store.closeRecordStore();
        } catch (Exception e) {}
        return value;
    }

    /**
     * Fills values in order; the record must hold at least values.length ints.
     */
    private static void readStoredInts(int[] values, String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        try {
            in.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills values in order; the record must hold at least values.length UTF strings.
     */
    private static void readStoredStrings(String[] values, String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readUTF();
        }
        try {
            in.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the single UTF string stored in record 1, closing the store on failure before
     * rethrowing.
     */
    private static String readStoredString(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            store.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        String value = in.readUTF();
        try {
            in.close();
            store.closeRecordStore();
        } catch (Exception e) {}
        return value;
    }

    // picks the Nokia sound API if present, else MMAPI, else no sound
    private void initSound() {
        // Set first so the loading stage never runs this again, whatever happens below.
        soundInitialized = true;
        try {
            Class.forName("com.nokia.mid.sound.Sound");
            sound = (Sound) Class.forName("NokiaSoundManager").newInstance();
            sound.load();
            sound.setEnabled(true);
            return;
        } catch (Exception e) {
            sound = null;
            try {
                // Falls back to the mobile media API when the first sound class is missing or
                // fails to load.
                Class.forName("javax.microedition.media.Manager");
                sound = (Sound) Class.forName("MidiSoundManager").newInstance();
                sound.load();
                sound.setEnabled(true);
            } catch (Exception e1) {
                sound = null;
            }
            // With no backend the sound commands become null, so the menus show only Quit.
            if (sound == null) {
                cmdSoundOn = null;
                cmdSoundOff = null;
            }
            setSoundEnabled(true);
            return;
        }
    }

    /**
     * Does nothing without a backend.
     */
    private void setSoundEnabled(boolean enabled) {
        if (sound != null) {
            sound.setEnabled(enabled);
        }
    }

    private boolean isSoundOn() {
        if (sound == null) {
            return false;
        }
        return sound.isEnabled();
    }

    /**
     * Plays only while sound is on; id and repeat pass straight to the backend.
     */
    private void playSound(int id, int repeat) {
        if (isSoundOn()) {
            sound.play(id, repeat);
        }
    }
}
