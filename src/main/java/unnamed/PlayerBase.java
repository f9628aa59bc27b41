/*
 * Maps the J2ME calls onto abstract hooks: start runs onPlay, stop runs onFinish and close runs
 * releaseResources, while onPause is never called here. Volume and loop count are only stored here
 * for the playback side to read.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * The J2ME player calls on top of the hooks a clip fills in: start plays, stop stops, close frees.
 */
public abstract class PlayerBase implements MediaSource
{
    protected int loopCount = 1;
    /**
     * Read by the playback control when it starts.
     */
    int volume = 100;

    protected PlayerBase(String contentType, int id)
    {
    }

    /**
     * As J2ME's setLoopCount: 0 and values below -1 are rejected.
     */
    protected void checkLoopCount(int count)
    {
        // Only -1 (loop until stopped) and positive counts pass.
        if (count == 0 || count < -1)
        {
            throw new IllegalArgumentException("loop count " + count);
        }
    }

    /**
     * Starts, and stops again after duration ms of main-looper time.
     */
    protected void startFor(long duration)
    {
        start();
        // The stop runs on the main thread after duration ms even if the player was stopped or
        // restarted in between.
        new Handler(Looper.getMainLooper()).postDelayed(this::stop, duration);
    }

    protected abstract void releaseResources();

    protected abstract void onPause();

    protected abstract void onPlay();

    protected abstract void onFinish();

    public void start()
    {
        onPlay();
    }

    public void stop()
    {
        onFinish();
    }

    public void close()
    {
        releaseResources();
    }

    public void setVolume(int level)
    {
        volume = level;
    }
}
