/*
 * The J2ME-style player interface that the sound code calls; PlayerBase implements it over start,
 * stop and close hooks.
 */
package unnamed;

/**
 * A player of one sound: the J2ME Player as the media chain hands it out.
 */
public interface MediaSource
{
    /**
     * Sets the loop count (-1 loops until stopped).
     */
    void setLoopCount(int loops);

    long playWithTimeout(long duration);

    /**
     * J2ME player state: 0 closed, 100 unrealized, 200 realized, 300 prefetched, 400 started.
     */
    int getState();

    void start();

    void stop();

    void close();

    /**
     * 0..100; takes effect when the player next starts.
     */
    void setVolume(int level);
}
