import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts a MIDlet of the suite in MicroEmulator without a display, with its own class loader as a
 * player's phone does, and works it through the emulator's keys and commands. The game's own
 * fields are read by name, since its classes belong to the MIDlet's class loader.
 */
public final class Phone {
    public MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static Phone start(final String midletClass) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // a MIDlet of an earlier emulator would go on using the record stores of the new one
        if (before != null && MIDletBridge.getMIDletContext(before) != null) {
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(before));
        }
        Headless.main(new String[] {midletClass});
        final Phone phone = new Phone(running(midletClass, before));
        waitFor("a screen", () -> phone.current() != null);
        return phone;
    }

    /** Starts the same MIDlet again in the same emulator, so its record stores are kept. */
    public void restart() throws Exception {
        String name = midlet.getClass().getName();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = running(name, midlet);
        waitFor("a screen", () -> current() != null);
    }

    private static MIDlet running(final String midletClass, final MIDlet before) throws Exception {
        final MIDlet[] found = new MIDlet[1];
        waitFor("MIDlet " + midletClass, () -> {
            found[0] = MIDletBridge.getCurrentMIDlet();
            return found[0] != before && found[0] != null && found[0].getClass().getName().equals(midletClass);
        });
        return found[0];
    }

    public boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** The engine of the game screen, AttackBrain or BrainGame. */
    public Object game() throws Exception {
        Object canvas = get(midlet, "screen");
        return canvas == null ? null : call(canvas, canvas.getClass().getName().equals("GameCanvas") ? "getGame" : "getEngine");
    }

    public int state() throws Exception {
        return game() == null ? -1 : (Integer) get(game(), name("state", "screen"));
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** Waits until the game is in the given state and the frame that entered it has finished. */
    public void awaitState(final int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
        frames(1);
    }

    /**
     * Waits until the thread that runs the frames of the current canvas sleeps between two frames,
     * so input cannot land between a frame's reading and dropping of its one-shot flags.
     */
    private void betweenFrames() throws Exception {
        waitFor("a pause between frames", () -> frameThread().getState() != Thread.State.RUNNABLE);
    }

    /**
     * The thread that runs the frames of the current canvas. Threads of an earlier start of the
     * MIDlet may still run the same class; the newest is this one's.
     */
    public Thread frameThread() {
        String canvas = current().getClass().getName();
        Thread frames = null;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement call : thread.getValue()) {
                if (call.getClassName().equals(canvas) && call.getMethodName().equals("run")
                        && (frames == null || thread.getKey().getId() > frames.getId())) {
                    frames = thread.getKey();
                }
            }
        }
        return frames;
    }

    /** Waits until the game has run the given number of frames, or has ended. */
    public void frames(int count) throws Exception {
        final int until = (Integer) get(game(), "frame") + count;
        waitFor(count + " frames", () -> ended() || (Integer) get(game(), "frame") >= until);
    }

    /** Presses and releases a key by its game action, holding it for two frames. */
    public void press(int action) throws Exception {
        int code = ((Canvas) current()).getKeyCode(action);
        betweenFrames();
        display().keyPressed(code);
        frames(2);
        if (!ended()) {
            display().keyReleased(code);
            frames(1);
        }
    }

    public void press(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(action);
        }
    }

    private String name(String attackBrain, String brainGame) throws Exception {
        return game().getClass().getName().equals("AttackBrain") ? attackBrain : brainGame;
    }

    /** The secret code of the game being played. */
    public int[] code() throws Exception {
        return (int[]) get(game(), name("secretCode", "solution"));
    }

    /** Sends the current row with the given colours. */
    public void row(int[] colours) throws Exception {
        Object game = game();
        byte[] guess = ((byte[][]) get(game, name("guesses", "board")))[(Integer) get(game, "currentRow")];
        for (int i = 0; i < colours.length; i++) {
            guess[i] = (byte) colours[i];
        }
        press(Canvas.FIRE);
    }

    /** Moves the menu to an entry and picks it with Fire. */
    public void pick(int entry) throws Exception {
        while ((Integer) get(game(), "menuIndex") != entry) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /** Labels of the commands the current screen shows. */
    public String commands() {
        StringBuffer labels = new StringBuffer();
        Vector<?> shown = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < shown.size(); i++) {
            labels.append(i == 0 ? "" : " ").append(((CommandUI) shown.get(i)).getCommand().getLabel());
        }
        return labels.toString();
    }

    /** Fires a command of the current screen, as its soft key does, and lets a frame pass. */
    public void command(String label) throws Exception {
        Command command = find(label);
        if (current() instanceof Canvas) {
            betweenFrames();
        }
        display().commandAction(command, current());
        if (current() instanceof Canvas) {
            frames(2);
        }
    }

    /** The command of the current screen with the given label. */
    public Command find(String label) {
        Vector<?> shown = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < shown.size(); i++) {
            Command command = ((CommandUI) shown.get(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        throw new AssertionError("no command " + label + " among " + commands());
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null;
                type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name; a Class target calls a static method. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
