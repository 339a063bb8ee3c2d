/*
 * A double-buffered canvas that drives the game. A background thread renders each frame through
 * BrainGame into an offscreen image, then repaints so paint can copy it to the screen. When
 * throttled, the loop sleeps toward targetFrameTime, correcting by an averaged sleep overshoot,
 * and it records each frame start in a 24-slot ring so measuredScale can average over recent
 * frames. Key events become BrainGame direction and select flags, and visibility changes pause or
 * unpause the engine. initialize must be called before use.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable,
CommandListener,
DisplayHost {
    private long startTime;
    private long frameCount;
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    private int frameNumber = 0;
    private BrainGame engine;
    private Startup app;
    /**
     * Set when hiding pauses the engine and cleared after a frame renders, so repeated hideNotify
     * calls pause the engine only once per rendered frame.
     */
    private boolean repaintPending = false;
    private long sleepError = 0L;
    private long totalSleepError = 0L;
    private long averageSleepError = 0L;
    private long sampleCount = 0L;
    /**
     * When false, the loop never sleeps between frames.
     */
    private boolean throttled = true;
    private long targetFrameTime = 0L;
    private int bufferIndex = 0;
    /**
     * A ring of frame start times; bufferIndex points at the newest entry, and the slot after it
     * holds the oldest.
     */
    private long[] frameTimes = new long[24];
    private boolean bufferFull = false;
    /**
     * True while the engine draws into the offscreen image; paint skips the copy during that time.
     */
    private static boolean drawing;
    /**
     * Set by the first paint after a frame, so any further paint before the next frame draws
     * nothing.
     */
    private static boolean paintQueued;

    /**
     * MicroEmulator also calls this after showNotify when the shown canvas is set current again,
     * which hides nothing.
     */
    @Override
    public final void hideNotify() {
        if (this.engine != null && this.engine.loaded && !this.repaintPending && !this.isShown()) {
            this.repaintPending = true;
            this.engine.pauseGame(false);
        }
    }

    @Override
    public final void showNotify() {
        if (this.engine != null && this.engine.loaded) {
            this.engine.paused = false;
        }
    }

    /**
     * An exception from offscreen setup or engine construction is only printed; the loop starts
     * regardless.
     */
    public final void initialize(Startup midlet) {
        this.app = midlet;
        try {
            this.createOffscreen();
            this.startTime = 0L;
            this.frameCount = 0L;
            this.engine = new BrainGame(this);
            this.setCommandListener(this);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.startLoop();
    }

    private void createOffscreen() {
        // The image is sized to the canvas when initialize runs and is not resized afterwards.
        this.offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
        this.offscreenGraphics = this.offscreenImage.getGraphics();
    }

    private void startLoop() {
        this.sleepError = 0L;
        this.totalSleepError = 0L;
        this.averageSleepError = 0L;
        this.sampleCount = 0L;
        this.startTime = System.currentTimeMillis();
        this.frameCount = 0L;
        // run calls resetTiming again when the thread starts, so timing actually begins at the
        // first loop pass.
        this.resetTiming();
        new Thread(this).start();
    }

    public final void exit() {
        this.app.exit();
    }

    public final void resetTiming() {
        this.startTime = System.currentTimeMillis();
        this.frameCount = 0L;
        this.sleepError = 0L;
        this.totalSleepError = 0L;
        this.averageSleepError = 0L;
        this.sampleCount = 0L;
        int n = 0;
        while (n < this.frameTimes.length) {
            // Filling every slot with the start time makes each slot not yet written read as the
            // reset moment, so early frame-rate readings measure from the reset.
            this.frameTimes[n] = this.startTime;
            ++n;
        }
        this.bufferIndex = 0;
        this.bufferFull = false;
    }

    public final void setPlaying(boolean throttled) {
        this.throttled = throttled;
    }

    public final void setTargetFrameTime(long frameTime) {
        this.targetFrameTime = frameTime;
    }

    public final void run() {
        this.resetTiming();
        while (true) {
            long frameStart = System.currentTimeMillis();
            this.recordFrameTime(frameStart);
            this.renderFrame();
            long frameEnd = System.currentTimeMillis();
            long frameTime = frameEnd - frameStart;
            ++this.frameCount;
            long sleepTime;
            if (this.throttled) {
                // Example: a 50 ms target, 20 ms of rendering and a 3 ms average overshoot give a
                // 27 ms sleep; a slow frame is clamped to 0 rather than going negative.
                sleepTime = this.targetFrameTime - frameTime - this.averageSleepError;
                if (sleepTime < 0L) {
                    sleepTime = 0L;
                }
            } else {
                sleepTime = 0L;
            }
            try {
                Thread.sleep(sleepTime);
            }
            catch (Exception exception) {
                System.out.println(new StringBuffer().append("exception sleeping:").append(exception).toString());
            }
            long slept = System.currentTimeMillis() - frameEnd;
            // measure the average sleep overshoot over the first frames
            if (this.sampleCount <= 35L) {
                ++this.sampleCount;
                this.sleepError = slept - sleepTime;
                this.totalSleepError += this.sleepError;
                // Only the first 36 samples count (sampleCount runs from 1 to 36), after which the
                // average stays fixed. One is added before the integer division, so a total of 10
                // over 4 samples gives 2.
                this.averageSleepError = (this.totalSleepError + 1L) / this.sampleCount;
            }
        }
    }

    private void recordFrameTime(long time) {
        // The index advances before the write, so after resetTiming the first frame lands in slot
        // 1, and slot 0 keeps the reset time until the ring wraps.
        ++this.bufferIndex;
        this.bufferIndex %= 24;
        this.frameTimes[this.bufferIndex] = time;
        // At slot 23 the ring spans 24 times and 23 intervals, the most it can hold, so the count
        // stops growing from here.
        if (this.bufferIndex == 23) {
            this.bufferFull = true;
        }
    }

    private long getLatestFrameTime() {
        return this.frameTimes[this.bufferIndex];
    }

    private long getOldestFrameTime() {
        return this.frameTimes[(this.bufferIndex + 1) % 24];
    }

    /**
     * Counts intervals between the oldest and latest entries: bufferIndex frames since the reset,
     * or 23 once the ring has filled.
     */
    private int getValidSamples() {
        if (this.bufferFull) {
            return 23;
        }
        return this.bufferIndex;
    }

    /**
     * Scales the interval count and the elapsed milliseconds with BrainGame's helpers, with 1 ms
     * added to elapsed, then divides the count by elapsed over 1000 to get frames per second in
     * that scale. Before scaling, 23 intervals over 1150 ms is 20 per second.
     */
    public final long measuredScale() {
        long elapsed = this.getLatestFrameTime() - this.getOldestFrameTime();
        long samples = this.getValidSamples();
        elapsed = BrainGame.toFixedLong(elapsed + 1L);
        samples = BrainGame.toFixedLongBig(samples);
        elapsed /= 1000L;
        return samples / elapsed;
    }

    private void renderFrame() {
        try {
            // A paused engine is skipped entirely unless externalPause is set, so frameNumber
            // does not advance while paused.
            if (this.engine.paused && !this.engine.externalPause) {
                return;
            }
            ++this.frameNumber;
            // Both flags are set before the engine draws, and under the lock that paint holds
            // while it checks and copies, so a system paint cannot copy a half-drawn image.
            synchronized (this) {
                drawing = true;
                paintQueued = false;
            }
            this.engine.updateFrame(this.frameNumber);
            this.engine.draw(this.offscreenGraphics);
            drawing = false;
            this.repaint();
            // serviceRepaints waits until paint has run, so the next frame cannot start drawing
            // into the image while it is being copied.
            this.serviceRepaints();
            this.repaintPending = false;
        }
        catch (Exception exception) {
        }
    }

    public final synchronized void paint(Graphics graphics) {
        if (!drawing && !paintQueued) {
            paintQueued = true;
            graphics.drawImage(this.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int keyCode) {
        // Game actions UP, LEFT, RIGHT, DOWN and FIRE are tried first; a key with any
        // other action falls through to the number-key mapping.
        switch (this.getGameAction(keyCode)) {
            case UP: {
                BrainGame.setUpKeys(true);
                return;
            }
            case LEFT: {
                BrainGame.setLeftKeys(true);
                return;
            }
            case RIGHT: {
                BrainGame.setRightKeys(true);
                return;
            }
            case DOWN: {
                BrainGame.setDownKeys(true);
                return;
            }
            case FIRE: {
                BrainGame.setSelectKey(true);
                return;
            }
        }
        // number keys, with the corners acting as diagonals
        switch (keyCode) {
            // KEY_NUM5 acts as select.
            case KEY_NUM1: {
                BrainGame.setUpKeys(true);
                BrainGame.setLeftKeys(true);
                return;
            }
            case KEY_NUM2: {
                BrainGame.setUpKeys(true);
                return;
            }
            case KEY_NUM3: {
                BrainGame.setUpKeys(true);
                BrainGame.setRightKeys(true);
                return;
            }
            case KEY_NUM4: {
                BrainGame.setLeftKeys(true);
                return;
            }
            case KEY_NUM5: {
                BrainGame.setSelectKey(true);
                return;
            }
            case KEY_NUM6: {
                BrainGame.setRightKeys(true);
                return;
            }
            case KEY_NUM7: {
                BrainGame.setDownKeys(true);
                BrainGame.setLeftKeys(true);
                return;
            }
            case KEY_NUM8: {
                BrainGame.setDownKeys(true);
                return;
            }
            case KEY_NUM9: {
                BrainGame.setDownKeys(true);
                BrainGame.setRightKeys(true);
                return;
            }
        }
    }

    /**
     * Mirrors keyPressed so each flag set by a press is cleared by the matching release; the two
     * methods must stay in step.
     */
    public final void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case UP: {
                BrainGame.setUpKeys(false);
                return;
            }
            case LEFT: {
                BrainGame.setLeftKeys(false);
                return;
            }
            case RIGHT: {
                BrainGame.setRightKeys(false);
                return;
            }
            case DOWN: {
                BrainGame.setDownKeys(false);
                return;
            }
            case FIRE: {
                BrainGame.setSelectKey(false);
                return;
            }
        }
        switch (keyCode) {
            case KEY_NUM1: {
                BrainGame.setUpKeys(false);
                BrainGame.setLeftKeys(false);
                return;
            }
            case KEY_NUM2: {
                BrainGame.setUpKeys(false);
                return;
            }
            case KEY_NUM3: {
                BrainGame.setUpKeys(false);
                BrainGame.setRightKeys(false);
                return;
            }
            case KEY_NUM4: {
                BrainGame.setLeftKeys(false);
                return;
            }
            case KEY_NUM5: {
                BrainGame.setSelectKey(false);
                return;
            }
            case KEY_NUM6: {
                BrainGame.setRightKeys(false);
                return;
            }
            case KEY_NUM7: {
                BrainGame.setDownKeys(false);
                BrainGame.setLeftKeys(false);
                return;
            }
            case KEY_NUM8: {
                BrainGame.setDownKeys(false);
                return;
            }
            case KEY_NUM9: {
                BrainGame.setDownKeys(false);
                BrainGame.setRightKeys(false);
                return;
            }
        }
    }

    public final int getScreenWidth() {
        return this.getWidth();
    }

    public final int getScreenHeight() {
        return this.getHeight();
    }

    public final void addMenuCommand(Command command) {
        this.addCommand(command);
    }

    public final void removeCommand(Command command) {
        // MIDP ignores a null command here, which setCommands relies on; MicroEmulator throws.
        if (command != null) {
            super.removeCommand(command);
        }
    }

    /**
     * Every command added through addMenuCommand is passed to BrainGame, whichever displayable
     * fired it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        BrainGame.onCommand(command);
    }

    /**
     * Changes only the offscreen drawing context, which is where the engine paints.
     */
    public final void setFont(Font font) {
        this.offscreenGraphics.setFont(font);
    }

    public final BrainGame getEngine() {
        return this.engine;
    }

    static {
        paintQueued = false;
    }
}
