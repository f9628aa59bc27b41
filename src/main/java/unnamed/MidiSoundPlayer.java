/*
 * register only records a slot's resource and loop count; play builds the slot's player on demand,
 * binds it to a channel and starts it with that channel's volume. A channel holds at most one
 * player, and a new sound on a channel stops what it held. Nothing plays until setEnabled(true).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * Plays the MIDI entries of the resource packs. A slot's player is made on its first play: the
 * entry's bytes go through ImageLoader into a cached file that a MediaClip plays.
 */
public class MidiSoundPlayer extends SoundPlayer
{
    private final int[] resIds;
    private final int[] loops;
    private final MediaSource[] clips;
    /**
     * What each channel plays, and its volume; there are as many channels as slots.
     */
    private final MediaSource[] channels;
    private final int[] volumes;
    private boolean enabled;

    public MidiSoundPlayer(Game game, int slots)
    {
        resIds = new int[slots];
        loops = new int[slots];
        clips = new MediaSource[slots];
        channels = new MediaSource[slots];
        volumes = new int[slots];
        Arrays.fill(volumes, 100);
    }

    /**
     * Registering a slot again with the same sound keeps its player; another sound closes it.
     */
    public void register(int slot, int resId, int loops, int priority)
    {
        // A player built from another resource would still hold the old sound, so it is closed and
        // rebuilt on the next play.
        if (clips[slot] != null && resIds[slot] != resId)
        {
            clips[slot].close();
            clips[slot] = null;
        }
        resIds[slot] = resId;
        this.loops[slot] = loops;
    }

    public void play(int channel, int slot)
    {
        if (!enabled)
        {
            return;
        }
        // Only this channel is stopped first; other channels keep playing.
        stop(channel);
        if (clips[slot] == null)
        {
            clips[slot] = ImageLoader.load(new ByteArrayInputStream(ResourceLoader.loadData(resIds[slot])), "audio/midi");
        }
        channels[channel] = clips[slot];
        clips[slot].setLoopCount(loops[slot]);
        // Loop count and volume are set before start, since the player reads them when it starts.
        clips[slot].setVolume(volumes[channel]);
        clips[slot].start();
    }

    public void stop(int channel)
    {
        for (int i = 0; i < channels.length; i++)
        {
            // A channel of -1 stops every channel.
            if ((channel == -1 || channel == i) && channels[i] != null)
            {
                channels[i].stop();
                channels[i] = null;
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Applies from the channel's next play.
     */
    public void setChannelVolume(int channel, int volume)
    {
        volumes[channel] = volume;
    }

    /**
     * Closes every player; a later play makes a new one.
     */
    public void shutdown()
    {
        for (int i = 0; i < clips.length; i++)
        {
            if (clips[i] != null)
            {
                clips[i].close();
                clips[i] = null;
            }
        }
    }
}
