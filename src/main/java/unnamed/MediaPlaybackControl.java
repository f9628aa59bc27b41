/*
 * Both constructors give the player its data source and then arm the completion and error
 * listeners; start, stop and close check the target state before touching the player, so a call
 * out of order is skipped rather than reaching MediaPlayer. getState reports the tracked state as
 * a J2ME number, and the clip is read only for its volume when playback starts.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * An android.media.MediaPlayer that moves between PlayerStates only along their allowedPrevious
 * lists (a state lists the states it may be reached from). A source that fails to open, or a player
 * that reports an error, leaves it in Error, where it does nothing until closed.
 */
public class MediaPlaybackControl implements PlaybackControl
{
    private final MediaClip clip;
    private final MediaPlayer player = new MediaPlayer();
    private PlayerState state = PlayerState.Idle;

    /**
     * A raw resource of the app; 0 (no such resource) gives Error.
     */
    public MediaPlaybackControl(MediaClip clip, String contentType, int rawRes)
    {
        this.clip = clip;
        // The descriptor is closed when the block ends, after setDataSource has taken it.
        try (AssetFileDescriptor fd = AppHost.getActivity().getResources().openRawResourceFd(rawRes))
        {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            opened();
        } catch (Exception e)
        {
            state = PlayerState.Error;
        }
    }

    /**
     * A file path or an http/rtsp URL; one that cannot be opened gives Error.
     */
    public MediaPlaybackControl(MediaClip clip, String contentType, String path)
    {
        this.clip = clip;
        try
        {
            player.setDataSource(path);
            opened();
        } catch (Exception e)
        {
            state = PlayerState.Error;
        }
    }

    private void opened()
    {
        state = PlayerState.Initialized;
        // Completion goes through moveTo, so it changes the state only where PlayerState permits
        // it.
        player.setOnCompletionListener(mp -> moveTo(PlayerState.PlaybackCompleted));
        // Returning true marks the error as handled, so the completion listener is not called
        // afterwards and the state stays Error.
        player.setOnErrorListener((mp, what, extra) -> {
            state = PlayerState.Error;
            return true;
        });
    }

    /**
     * Takes the state to next when next may follow the current one.
     */
    private boolean moveTo(PlayerState next)
    {
        boolean allowed = next.allowedPrevious.contains(state);
        if (allowed)
        {
            state = next;
        }
        return allowed;
    }

    /**
     * Prepares first when Initialized or Stopped; does nothing while started or in Error.
     */
    public void start(boolean loop)
    {
        try
        {
            // Both checks read the state afresh, so after a successful prepare the second one sees
            // Prepared; prepare runs on the calling thread.
            if (PlayerState.Prepared.allowedPrevious.contains(state))
            {
                player.prepare();
                moveTo(PlayerState.Prepared);
            }
            if (PlayerState.Started.allowedPrevious.contains(state))
            {
                player.setLooping(loop);
                // clip.volume is 0..100 while MediaPlayer takes 0..1 per channel: 50 gives 0.5 on
                // both.
                player.setVolume(clip.volume / 100f, clip.volume / 100f);
                player.start();
                moveTo(PlayerState.Started);
            }
        } catch (Exception e)
        {
            // Any failure in prepare, setLooping, setVolume or start lands here.
            state = PlayerState.Error;
        }
    }

    public void stop()
    {
        if (PlayerState.Stopped.allowedPrevious.contains(state))
        {
            player.stop();
            moveTo(PlayerState.Stopped);
        }
    }

    public void close()
    {
        player.release();
        moveTo(PlayerState.End);
    }

    public int getState()
    {
        return state.getJ2meState();
    }
}
