/**
 * Sound back end contract: load once, tick per frame, play, enable, stop.
 */
public interface Sound {
    void load() throws Exception;

    void onFrame();

    void play(int soundIndex, int loopCount);

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void stop();
}
