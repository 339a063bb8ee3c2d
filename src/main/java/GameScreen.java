/*
 * Screen operations the game relies on: size, frame timing and throttling, measured speed, menu
 * commands, font, exit, and access to its AttackBrain.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface GameScreen {
    int getScreenWidth();

    int getScreenHeight();

    void resetTiming();

    void setGameActive(boolean value);

    long getSpeed();

    void exit();

    void addMenuCommand(Command cmd);

    void removeCommand(Command cmd);

    void setGameFont(Font font);

    AttackBrain getGame();

    void initialize(Startup manager);

    void setFrameTime(long milliseconds);
}
