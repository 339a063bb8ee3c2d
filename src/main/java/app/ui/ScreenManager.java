/*
 * Coordinates screens and startup for the MIDlet. The MIDlet stores itself in midlet, and launch
 * starts a worker thread that initializes once and then passes control to Startup.runGame. Screens
 * are tracked by a stack plus a depth counter, so pushScreen and popScreen must be called in
 * matching pairs, and showScreen defers to the stack while any pushed screen is up. It also holds
 * a page registry keyed by integer id, a shared record store, a chunked stream skipper, and
 * standard Base64 encode and decode tables built once at class load.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Startup;

public class ScreenManager
implements Runnable {
    public static MIDlet midlet;
    public static int magicNumber = 12325;
    public static RecordStore recordStore;
    private static Hashtable pageRegistry = new Hashtable();
    private static Stack screenStack = new Stack();
    public static ScreenManager instance = new ScreenManager();
    public static boolean started = false;
    private static Displayable current = null;
    /**
     * Counts screens pushed and not yet popped; while it is above zero, showScreen queues the
     * screen on the stack instead of displaying it.
     */
    private static int depth = 0;
    private static boolean screenShown = false;
    /**
     * Scratch space for skipFully; its 32-byte length sets the chunk size.
     */
    private static byte[] buffer = new byte[32];
    public static final char[] BASE64_ALPHABET = new char[64];
    public static final byte[] BASE64_DECODE = new byte[128];

    public static void initGame() {
        Loader.init();
        JumpForm.open(8);
    }

    public static void initStartup() {
        Loader.start();
        ScreenManager.playSound(3);
    }

    /**
     * Ids are boxed into Integer keys, so registering the same id again replaces the earlier page,
     * and getPage returns null for an id never registered.
     */
    public static void registerPage(int id, Page page) {
        pageRegistry.put(new Integer(id), page);
    }

    public static Page getPage(int id) {
        return (Page)pageRegistry.get(new Integer(id));
    }

    public static void showScreen(Display display, Displayable displayable) {
        screenShown = true;
        if (depth == 0) {
            current = displayable;
            Display.getDisplay(midlet).setCurrent(displayable);
        } else {
            screenStack.push(displayable);
        }
    }

    public static void pushScreen(Displayable displayable) {
        // The loop polls every 500 ms, so the calling thread blocks until the alert is dismissed
        // or times out; the alert itself is never pushed.
        Display display = Display.getDisplay(midlet);
        Displayable shown;
        // wait until any alert has been dismissed
        while ((shown = display.getCurrent()) instanceof Alert) {
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException interruptedException) {}
        }
        if (shown != null) {
            screenStack.push(shown);
        }
        current = displayable;
        display.setCurrent(displayable);
        ++depth;
    }

    public static void popScreen() {
        Display display = Display.getDisplay(midlet);
        current = null;
        // An Alert popped here is shown with the screen below it as its successor, so any alert on
        // the stack needs another screen beneath it or the second pop throws EmptyStackException.
        if (!screenStack.empty()) {
            current = (Displayable)screenStack.pop();
            if (current instanceof Alert) {
                Alert alert = (Alert)current;
                current = (Displayable)screenStack.pop();
                display.setCurrent(alert, current);
            } else {
                display.setCurrent(current);
            }
        }
        // This runs even when the stack was empty, so every call must match an earlier pushScreen
        // or depth goes below zero.
        --depth;
    }

    public static boolean isBusy(Canvas canvas) {
        return false;
    }

    public static boolean isLocked(String string) {
        return false;
    }

    public static void showError(String message, Throwable throwable) {
        Alert alert = new Alert("error", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    public static DataInputStream openStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    /**
     * The first call runs on a new thread. Once started is set, later calls, such as startApp
     * after a pause, run synchronously on the caller's thread.
     */
    public void launch() {
        if (started) {
            this.run();
        } else {
            new Thread(this).start();
        }
    }

    public void run() {
        if (!started) {
            started = true;
            ScreenManager.initGame();
            ScreenManager.initStartup();
        }
        Startup startup = (Startup)midlet;
        try {
            startup.runGame();
        }
        catch (Throwable throwable) {
            ScreenManager.showError(throwable.getMessage(), throwable);
        }
    }

    /**
     * Reads and discards count bytes in chunks no larger than buffer; for example, 70 reads 32,
     * 32, then 6. A zero or negative count reads nothing, and a stream that ends early makes
     * readFully throw EOFException.
     */
    public static final void skipFully(DataInput dataInput, int count) throws IOException {
        while (count > 0) {
            int chunk = Math.min(count, buffer.length);
            dataInput.readFully(buffer, 0, chunk);
            count -= chunk;
        }
    }

    public static void playSound(int sound) {
        // Passes the int that recordStore.read returns for (1, 200, 2) as the player's second
        // argument; playLooped does the same with entry 300 and looping on.
        AudioPlayer.play(sound, (int)ScreenManager.recordStore.read((short)1, 200, 2L), false);
    }

    public static void playLooped(int sound) {
        AudioPlayer.play(sound, (int)ScreenManager.recordStore.read((short)1, 300, 2L), true);
    }

    static {
        char c;
        int index = 0;
        for (c = 'A'; c <= 'Z'; c = (char)(c + 1)) {
            ScreenManager.BASE64_ALPHABET[index++] = c;
        }
        for (c = 'a'; c <= 'z'; c = (char)(c + 1)) {
            ScreenManager.BASE64_ALPHABET[index++] = c;
        }
        for (c = '0'; c <= '9'; c = (char)(c + 1)) {
            ScreenManager.BASE64_ALPHABET[index++] = c;
        }
        ScreenManager.BASE64_ALPHABET[index++] = '+';
        ScreenManager.BASE64_ALPHABET[index++] = '/';
        index = 0;
        // Every code below 128 starts as -1 so characters outside the alphabet can be detected;
        // the next loop then maps each alphabet character back to its index from 0 to 63.
        while (index < BASE64_DECODE.length) {
            ScreenManager.BASE64_DECODE[index] = -1;
            ++index;
        }
        index = 0;
        while (index < 64) {
            ScreenManager.BASE64_DECODE[ScreenManager.BASE64_ALPHABET[index]] = (byte)index;
            ++index;
        }
    }
}
