/*
 * Lists player life-cycle states, each tied to a numeric state returned by getJ2meState and to the
 * states it may be entered from. Started maps to 400, the value MediaClip.onPlay checks for, and
 * End maps to 0.
 */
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

    /**
     * Raw list filled once by the static block; this enum only stores it and does not check
     * transitions against it.
     */
    List allowedPrevious;
    private final int j2meState;

    /**
     * Enum constants exist before this block runs, so the lists can refer to any of them. Idle,
     * End and Error accept every state, including themselves.
     */
    static
    {
        Idle.allowedPrevious = Arrays.asList(copyValues());
        Initialized.allowedPrevious = Arrays.asList(new PlayerState[] { Idle });
        Preparing.allowedPrevious = Arrays.asList(new PlayerState[] { Initialized, Stopped });
        Prepared.allowedPrevious = Arrays.asList(new PlayerState[] { Initialized, Preparing, Stopped });
        Started.allowedPrevious = Arrays.asList(new PlayerState[] { Prepared, Paused, PlaybackCompleted });
        Stopped.allowedPrevious = Arrays.asList(new PlayerState[] { Prepared, Started, Paused, PlaybackCompleted });
        Paused.allowedPrevious = Arrays.asList(new PlayerState[] { Started });
        PlaybackCompleted.allowedPrevious = Arrays.asList(new PlayerState[] { Started });
        End.allowedPrevious = Arrays.asList(copyValues());
        Error.allowedPrevious = Arrays.asList(copyValues());
    }

    private PlayerState(int j2meState)
    {
        this.j2meState = j2meState;
    }

    public static PlayerState[] copyValues()
    {
        return values().clone();
    }

    public int getJ2meState()
    {
        return this.j2meState;
    }
}
