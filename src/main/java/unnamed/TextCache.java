/*
 * A BufferBase that publishes the most recently constructed instance as the static instance; reset
 * drops both its char and byte arrays.
 */
package unnamed;

public class TextCache extends BufferBase
{
    private char[] chars;
    private byte[] bytes;

    public static TextCache instance;

    public TextCache()
    {
        instance = this;
    }

    @Override
    void reset()
    {
        this.chars = null;
        this.bytes = null;
    }
}
