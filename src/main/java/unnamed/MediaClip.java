/*
 * Provides a PlayerBase clip that hands playback to a MediaPlaybackControl, built either from a
 * raw resource id or from a file path. State is reported through the control. A clip that owns a
 * temporary file deletes it when released.
 */
package unnamed;

import java.io.File;

public class MediaClip extends PlayerBase
{
    private final String path;
    /**
     * True for the temporary files written by MediaManager.cacheStream.
     */
    private final boolean deleteOnClose;
    private final PlaybackControl control;

    protected MediaClip(int rawRes, String contentType, int id)
    {
        super(contentType, id);
        this.path = null;
        this.deleteOnClose = false;
        this.control = new MediaPlaybackControl(this, contentType, rawRes);
    }

    protected MediaClip(String path, String contentType, int id, boolean deleteOnClose)
    {
        super(contentType, id);
        this.path = path;
        this.deleteOnClose = deleteOnClose;
        this.control = new MediaPlaybackControl(this, contentType, path);
    }

    @Override
    public void setLoopCount(int count)
    {
        checkLoopCount(count);
        loopCount = count;
    }

    @Override
    protected void releaseResources()
    {
        int state = getState();
        boolean closed = false;
        // State 0 skips the close, and the file is then kept as well.
        if (state != 0)
        {
            this.control.close();
            closed = true;
        }
        if (closed && this.deleteOnClose)
        {
            new File(path).delete();
        }
    }

    @Override
    protected void onPause()
    {
    }

    @Override
    protected void onPlay()
    {
        int state = getState();
        // 400 is what PlayerState.Started maps to, so a clip that is already started is not
        // restarted; a loop count of -1 asks the control to loop.
        if (state != 400)
        {
            control.start(loopCount == -1);
        }
    }

    @Override
    protected void onFinish()
    {
        control.stop();
    }

    @Override
    public long playWithTimeout(long duration)
    {
        try
        {
            startFor(duration);
        } catch (Throwable e)
        {
            e.printStackTrace();
            duration = 0;
        }
        return duration;
    }

    @Override
    public int getState()
    {
        // control is assigned only after the PlayerBase constructor runs, so any call made before
        // that point gets 100.
        return (control != null) ? control.getState() : 100;
    }
}
