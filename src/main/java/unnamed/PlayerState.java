package unnamed;

import java.util.Arrays;
import java.util.List;

public enum PlayerState
{
    Idle(200),

    Initialized(200),

    Preparing(200),

    Prepared(300),

    Started(400),

    Stopped(300),

    Paused(300),

    PlaybackCompleted(300),

    End(0),

    Error(200);

    List allowedNext;
    private final int delay;

    /**
     * Runs after every constant exists, so any list may reference any state.
     */
    static
    {
        // Idle, End and Error list every state. Lists from Arrays.asList are fixed-size, so add
        // and remove throw.
        Idle.allowedNext = Arrays.asList(copyValues());
        Initialized.allowedNext = Arrays.asList(new PlayerState[] { Idle });
        Preparing.allowedNext = Arrays.asList(new PlayerState[] { Initialized, Stopped });
        Prepared.allowedNext = Arrays.asList(new PlayerState[] { Initialized, Preparing, Stopped });
        Started.allowedNext = Arrays.asList(new PlayerState[] { Prepared, Paused, PlaybackCompleted });
        Stopped.allowedNext = Arrays.asList(new PlayerState[] { Prepared, Started, Paused, PlaybackCompleted });
        Paused.allowedNext = Arrays.asList(new PlayerState[] { Started });
        PlaybackCompleted.allowedNext = Arrays.asList(new PlayerState[] { Started });
        End.allowedNext = Arrays.asList(copyValues());
        Error.allowedNext = Arrays.asList(copyValues());
    }

    private PlayerState(int delay)
    {
        this.delay = delay;
    }

    /**
     * Returns a separate array each time, so the lists built from it share no storage.
     */
    public static PlayerState[] copyValues()
    {
        return ((PlayerState[]) values().clone());
    }

    public int getDelay()
    {
        return this.delay;
    }
}
