/*
 * Describes the sound back end. Sounds are first registered into slots and then played on
 * channels, with volume set per channel and a global on/off switch.
 */
package unnamed;

/**
 * Plays registered sounds on channels: a slot names a sound, a channel plays one slot at a time.
 */
public abstract class SoundPlayer
{
    /**
     * Slot takes the sound of resource resId, played loops times (-1 loops until stopped).
     */
    public abstract void register(int slot, int resId, int loops, int priority);

    /**
     * Stops the channel, then plays the slot on it; nothing while disabled.
     */
    public abstract void play(int channel, int slot);

    /**
     * -1 stops every channel.
     */
    public abstract void stop(int channel);

    /**
     * While false, play has no effect.
     */
    public abstract void setEnabled(boolean enabled);

    /**
     * 0..100.
     */
    public abstract void setChannelVolume(int channel, int volume);

    /**
     * Frees every player and its cached file.
     */
    public abstract void shutdown();
}
