/*
 * A single query reporting whether sound output is enabled.
 */
package unnamed;

public interface SoundManager {
    public boolean isEnabled();
}
