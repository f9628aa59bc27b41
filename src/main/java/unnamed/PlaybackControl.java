/*
 * Implemented over Android's MediaPlayer, with states reported as J2ME numbers so callers can
 * treat it like a J2ME Player.
 */
package unnamed;

/**
 * The device player under a clip.
 */
public interface PlaybackControl
{
    /**
     * Plays from the start (or goes on from where it is), looping when loop is set.
     */
    void start(boolean loop);

    void stop();

    /**
     * Frees the device player; it cannot play again.
     */
    void close();

    /**
     * The J2ME state number of the current PlayerState.
     */
    int getState();
}
