/*
 * Turns pack entries into game objects. Every load goes through packs(), which builds an
 * RpResourceLoader only while TextCache.instance is null and then returns TextCache.instance.
 * loadSprites and loadAnimation decode the same table of ten-short records through readSprites; a
 * sprite set's table is preceded by the id of the image its sprites share. loadImage and loadData
 * hand straight through to the pack reader. After cleanup, the next load goes through the same
 * instance again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads sprites, images, animations and raw entries from the packs through the one
 * RpResourceLoader, made on first use.
 */
public class ResourceLoader
{
    private static BufferBase packs()
    {
        // The object made by new is not kept here; what is returned is whatever TextCache.instance
        // holds once construction has finished.
        if (TextCache.instance == null)
        {
            new RpResourceLoader();
        }
        return TextCache.instance;
    }

    /**
     * Entry: u16 image id, u16 count, then the sprites' fields. All sprites share the image.
     */
    public static Sprite[] loadSprites(int id)
    {
        // The whole entry is already in memory, so an IOException here only means the entry ended
        // early; it is rethrown unchecked.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadData(id)));
        try
        {
            int imageId = in.readUnsignedShort();
            Sprite[] sprites = readSprites(in);
            Sprite.loadBitmaps(sprites, imageId, null);
            return sprites;
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static ByteBlock loadImage(int id, byte[] deps)
    {
        return packs().loadBlock(id, deps);
    }

    /**
     * Entry: u16 count, then the frames in sprite field order (frame = sprite index, posX/posY =
     * screen position, delay = ms).
     */
    public static Animation loadAnimation(int id)
    {
        try
        {
            return new Animation(readSprites(new DataInputStream(new ByteArrayInputStream(loadData(id)))));
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * u16 count, then count x 10 shorts as Sprite.readFields takes them.
     */
    private static Sprite[] readSprites(DataInputStream in) throws IOException
    {
        // The array length is the entry's u16 count, so a count of 0 yields an empty array and
        // nothing more is read.
        Sprite[] sprites = new Sprite[in.readUnsignedShort()];
        // One buffer is refilled with the next record's ten values before each readFields call.
        short[] fields = new short[10];
        for (int i = 0; i < sprites.length; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                fields[j] = in.readShort();
            }
            sprites[i] = new Sprite();
            sprites[i].readFields(fields);
        }
        return sprites;
    }

    /**
     * The raw bytes of entry id (texts, levels, sounds).
     */
    public static byte[] loadData(int id)
    {
        return packs().readEntry(id);
    }

    /**
     * Done loading for now: drops the pack held in memory. Loaded sprites and texts stay valid.
     */
    public static void cleanup()
    {
        packs().dropPack();
    }

    /**
     * Called during PNG decoding; nothing to free.
     */
    public static void flush()
    {
    }

    /**
     * Called before a sprite is copied; nothing to prepare.
     */
    public static void prepareCopy()
    {
    }
}
