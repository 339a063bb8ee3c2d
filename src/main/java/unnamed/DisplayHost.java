/*
 * Defines the screen contract that Startup uses for its game screen, whichever class is loaded:
 * sizing, frame-timing control, menu commands, font, exit and engine access. initialize must be
 * called first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface DisplayHost {
    public void resetTiming();

    public int getScreenWidth();

    public int getScreenHeight();

    public void setPlaying(boolean throttled);

    public long measuredScale();

    public void setTargetFrameTime(long frameTime);

    public void exit();

    public void addMenuCommand(Command command);

    public void removeCommand(Command command);

    public void setFont(Font font);

    public BrainGame getEngine();

    public void initialize(Startup midlet);
}
