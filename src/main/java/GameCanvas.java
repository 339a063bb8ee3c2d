/*
 * Runs the game loop on its own thread and shows its frames on this canvas. Each pass stamps the
 * time into a 24-slot ring, lets AttackBrain tick and draw into an offscreen image, then requests
 * a repaint and waits for it. It then sleeps toward targetFrameTime less the measured oversleep.
 * paint copies the image to the screen under the canvas lock, at most once per frame and never
 * while the game is drawing, coordinated through two static flags. Key events set AttackBrain's
 * direction and select flags, commands go to its handler, and initialize must run first to create
 * the image, the game and the thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, GameScreen {
    private long startTime;
    private long frameCount;
    private Graphics graphics;
    private Image buffer;
    private int repaintCount = 0;
    private AttackBrain game;
    private Startup startup;
    private boolean hidden = false;
    /**
     * Oversleep statistics measured by run: lastWorkTime is how much longer the last sleep took
     * than asked, totalWork sums those, and averageWork is subtracted from each later sleep.
     */
    private long lastWorkTime = 0;
    private long totalWork = 0;
    private long averageWork = 0;
    private long sampleCount = 0;
    private boolean throttled = true;
    /**
     * Target milliseconds per frame; while it stays 0 every computed sleep is clamped to 0.
     */
    private long targetFrameTime = 0;
    private int frameIndex = 0;
    /**
     * Start times of the last 24 frames; frameIndex marks the newest slot and the slot after it
     * holds the oldest.
     */
    private long[] ring = new long[24];
    private boolean ringFilled = false;
    /**
     * Static, so shared by every instance: paintInProgress blocks copying while the game draws
     * into buffer, and painted stops a second copy of the same frame.
     */
    private static boolean paintInProgress;
    private static boolean painted = false;

    public final void hideNotify() {
        // hidden makes pushState run once per hide. drawFrame clears it after the next frame
        // reaches the screen. MicroEmulator also calls this after showNotify when the shown canvas
        // is set current again, which hides nothing.
        if (game != null && game.loadingDone && !hidden && !isShown()) {
            hidden = true;
            game.pushState(false);
        }
    }

    public final void showNotify() {
        if (game != null && game.loadingDone) {
            game.paused = false;
        }
    }

    /**
     * Must run before the canvas is used, because graphics and game are null until then. The
     * thread starts even if setup threw.
     */
    public final void initialize(Startup mgr) {
        startup = mgr;
        try {
            createBuffer();
            startTime = 0;
            frameCount = 0;
            game = new AttackBrain(this);
            setCommandListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startThread();
    }

    private void createBuffer() {
        // The image is sized to the canvas at this moment and is not recreated afterwards.
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
    }

    private void startThread() {
        lastWorkTime = 0;
        totalWork = 0;
        averageWork = 0;
        sampleCount = 0;
        startTime = System.currentTimeMillis();
        frameCount = 0;
        resetTiming();
        new Thread(this).start();
    }

    public final void exit() {
        startup.exit();
    }

    /**
     * Filling every slot with the current time makes getSpeed measure from this moment, and the
     * oversleep statistics restart too.
     */
    public final void resetTiming() {
        startTime = System.currentTimeMillis();
        frameCount = 0;
        lastWorkTime = 0;
        totalWork = 0;
        averageWork = 0;
        sampleCount = 0;
        for (int i = 0; i < ring.length; i++) {
            ring[i] = startTime;
        }
        frameIndex = 0;
        ringFilled = false;
    }

    public final void setGameActive(boolean enabled) {
        throttled = enabled;
    }

    public final void setFrameTime(long milliseconds) {
        targetFrameTime = milliseconds;
    }

    /**
     * Loops forever; nothing stops the thread.
     */
    public final void run() {
        resetTiming();
        long sleepTime = 0L;
        long prevFrameStart = 0L;
        long prevFrameEnd = 0L;
        long prevWork = 0L;
        long prevOvershoot = 0L;
        while (true) {
            long frameStart = System.currentTimeMillis();
            recordFrame(frameStart);
            drawFrame();
            long frameEnd;
            long workTime = (frameEnd = System.currentTimeMillis()) - frameStart;
            ++frameCount;
            sleepTime = 0L;
            if (throttled) {
                // Example: target 50 ms, drawing took 20 ms, average oversleep 3 ms, so it sleeps
                // 27 ms; a slow 60 ms frame sleeps 0.
                if ((sleepTime = targetFrameTime - workTime - averageWork) < 0L) {
                    sleepTime = 0L;
                }
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                System.out.println(new StringBuffer("exception sleeping:").append(e).toString());
            }
            long sleptTime = System.currentTimeMillis() - frameEnd;
            // Only the first 36 passes after a reset feed the average, which then stays fixed
            // until resetTiming. Example: oversleeps of 3 and 5 give (8 + 1) / 2 = 4.
            if (sampleCount <= 35L) {
                ++sampleCount;
                lastWorkTime = sleptTime - sleepTime;
                totalWork += lastWorkTime;
                averageWork = (totalWork + 1L) / sampleCount;
            }
        }
    }

    /**
     * The index advances before the write, so after a reset the first frame lands in slot 1 and
     * slot 0 is first overwritten on the 24th frame; ringFilled stays true until resetTiming.
     */
    private void recordFrame(long now) {
        ++frameIndex;
        frameIndex %= 24;
        ring[frameIndex] = now;
        if (frameIndex == 23) {
            ringFilled = true;
        }
    }

    private long currentFrameTime() {
        return ring[frameIndex];
    }

    private long oldestFrameTime() {
        return ring[(frameIndex + 1) % 24];
    }

    /**
     * Returns the number of frame intervals in the span getSpeed measures. Before the ring fills,
     * the oldest slot still holds the reset time.
     */
    private int validSamples() {
        if (ringFilled) {
            return 23;
        }
        // Example: five frames after a reset give frameIndex 5, and the oldest slot, 6, still
        // holds the reset time, so the span covers 5 intervals.
        return frameIndex;
    }

    // frame rate over the time span held in the ring buffer
    public final long getSpeed() {
        long span = currentFrameTime() - oldestFrameTime();
        long frames = validSamples();
        long seconds = AttackBrain.toFixed(span + 1L) / 1000L;
        return AttackBrain.toFixed20(frames) / seconds;
    }

    private void drawFrame() {
        // Any exception ends just this frame, and run keeps looping.
        try {
            // A paused game is not redrawn unless externalPause is set. The loop still runs and
            // sleeps.
            if (game.paused && !game.externalPause) {
                return;
            }
            repaintCount++;
            // Set under the lock that paint holds while it checks and copies.
            synchronized (this) {
                paintInProgress = true;
                painted = false;
            }
            // tick gets the running count of drawn frames, which excludes frames skipped while
            // paused.
            game.tick(repaintCount);
            game.paint(graphics);
            paintInProgress = false;
            repaint();
            // serviceRepaints blocks until the queued paint has run, so hidden is cleared only
            // after this frame's copy has been attempted.
            serviceRepaints();
            hidden = false;
        } catch (Exception e) {
        }
    }

    /**
     * Copies the finished buffer once per frame; later calls before the next frame, including ones
     * the system makes, draw nothing.
     */
    public final synchronized void paint(Graphics g) {
        if (!paintInProgress && !painted) {
            painted = true;
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys with no game action here fall back to the number keys, where corner digits set two
        // flags.
        switch (getGameAction(keyCode)) {
            case UP:
                AttackBrain.setUpKey(true);
                return;
            case LEFT:
                AttackBrain.setLeftKey(true);
                return;
            case RIGHT:
                AttackBrain.setRightKey(true);
                return;
            case DOWN:
                AttackBrain.setDownKey(true);
                return;
            case FIRE:
                AttackBrain.setSelectKey(true);
                return;
            default:
                switch (keyCode) {
                    case KEY_NUM1:
                        AttackBrain.setUpKey(true);
                        AttackBrain.setLeftKey(true);
                        return;
                    case KEY_NUM2:
                        AttackBrain.setUpKey(true);
                        return;
                    case KEY_NUM3:
                        AttackBrain.setUpKey(true);
                        AttackBrain.setRightKey(true);
                        return;
                    case KEY_NUM4:
                        AttackBrain.setLeftKey(true);
                        return;
                    case KEY_NUM5:
                        AttackBrain.setSelectKey(true);
                        return;
                    case KEY_NUM6:
                        AttackBrain.setRightKey(true);
                        return;
                    case KEY_NUM7:
                        AttackBrain.setDownKey(true);
                        AttackBrain.setLeftKey(true);
                        return;
                    case KEY_NUM8:
                        AttackBrain.setDownKey(true);
                        return;
                    case KEY_NUM9:
                        AttackBrain.setDownKey(true);
                        AttackBrain.setRightKey(true);
                        return;
                    default:
                        break;
                }
        }
    }

    /**
     * Mirrors keyPressed, clearing the same flags, so releasing a corner digit clears both of its
     * directions.
     */
    public final void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                AttackBrain.setUpKey(false);
                return;
            case LEFT:
                AttackBrain.setLeftKey(false);
                return;
            case RIGHT:
                AttackBrain.setRightKey(false);
                return;
            case DOWN:
                AttackBrain.setDownKey(false);
                return;
            case FIRE:
                AttackBrain.setSelectKey(false);
                return;
            default:
                switch (keyCode) {
                    case KEY_NUM1:
                        AttackBrain.setUpKey(false);
                        AttackBrain.setLeftKey(false);
                        return;
                    case KEY_NUM2:
                        AttackBrain.setUpKey(false);
                        return;
                    case KEY_NUM3:
                        AttackBrain.setUpKey(false);
                        AttackBrain.setRightKey(false);
                        return;
                    case KEY_NUM4:
                        AttackBrain.setLeftKey(false);
                        return;
                    case KEY_NUM5:
                        AttackBrain.setSelectKey(false);
                        return;
                    case KEY_NUM6:
                        AttackBrain.setRightKey(false);
                        return;
                    case KEY_NUM7:
                        AttackBrain.setDownKey(false);
                        AttackBrain.setLeftKey(false);
                        return;
                    case KEY_NUM8:
                        AttackBrain.setDownKey(false);
                        return;
                    case KEY_NUM9:
                        AttackBrain.setDownKey(false);
                        AttackBrain.setRightKey(false);
                        return;
                    default:
                        break;
                }
        }
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final void addMenuCommand(Command cmd) {
        addCommand(cmd);
    }

    public final void removeCommand(Command cmd) {
        // MIDP ignores a null command here, which setCommands relies on; MicroEmulator throws.
        if (cmd != null) {
            super.removeCommand(cmd);
        }
    }

    /**
     * Every command is forwarded to AttackBrain's static handler, whichever screen raised it.
     */
    public final void commandAction(Command cmd, Displayable display) {
        AttackBrain.handleCommand(cmd);
    }

    /**
     * The font is set on the offscreen Graphics that game.paint draws with, not on the screen's.
     */
    public final void setGameFont(Font font) {
        graphics.setFont(font);
    }

    public final AttackBrain getGame() {
        return game;
    }
}
