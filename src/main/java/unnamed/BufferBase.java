/*
 * Keeps one pack in memory at a time. readEntry calls ensureLoaded, which reloads when the id's
 * pack differs from loadedPack: it reads the pack file's size table into offsets and, in the plain
 * format, the data into packData. readData then copies the entry out. An id splits as pack = id >>
 * 10 and entry = id & 1023, so 2053 is entry 5 of pack 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resource packs: a table of entry sizes and the entries' bytes, held in memory for the one
 * pack in use. A resource id is pack << 10 | entry.
 */
public class BufferBase
{
    byte[] packData;
    boolean useMemoryData;
    int currentPack;
    boolean plainFormat;
    boolean openingPack;
    /**
     * Entry e of the loaded pack spans packData[offsets[e]] up to offsets[e + 1].
     */
    private int[] offsets;
    private int loadedPack;

    /**
     * Hook run whenever the loaded pack is dropped.
     */
    void reset()
    {
    }

    public String resourcePath(int id)
    {
        return chunkPath(id >> 10, 0);
    }

    /**
     * Opens the file of a plain pack, whose entry table and data follow in the stream.
     */
    public DataInputStream openResource(int pack)
    {
        return openStream(chunkPath(pack, 0));
    }

    /**
     * Decodes the PNG held in entry id.
     */
    public ByteBlock loadBlock(int id, byte[] deps)
    {
        byte[] png = readEntry(id);
        return new PngImage(png, 0, png.length).toImage();
    }

    /**
     * Fills data with the start of entry id.
     */
    protected void readData(int id, byte[] data)
    {
        if (useMemoryData)
        {
            // Copies data.length bytes from the entry's start; without memory data the array keeps
            // the zeros it was allocated with.
            System.arraycopy(packData, offsets[id & 1023], data, 0, data.length);
        }
    }

    /**
     * Reads u16 entry count and an int size per entry; in the plain format the entries' bytes
     * follow.
     */
    void readHeader(DataInputStream in) throws IOException
    {
        int count = in.readUnsignedShort();
        offsets = new int[count + 1];
        for (int i = 0; i < count; i++)
        {
            // The offsets are running sums of the sizes: sizes 10 and 4 give {0, 10, 14}, so entry
            // 1 spans bytes 10 to 14.
            offsets[i + 1] = offsets[i] + in.readInt();
        }
        if (plainFormat)
        {
            packData = new byte[offsets[count]];
            in.readFully(packData);
            useMemoryData = true;
        }
    }

    String buildPath(int pack, int tileIndex, String tileName)
    {
        // A non-empty tileName is used as the path itself.
        return tileName.length() > 0 ? tileName : chunkPath(pack, tileIndex);
    }

    /**
     * Part 0 is the pack file /packs/p, parts 1.. its data files /packs/p_n.
     */
    String chunkPath(int pack, int part)
    {
        return part == 0 ? "/packs/" + pack : "/packs/" + pack + "_" + part;
    }

    DataInputStream openStream(String path)
    {
        InputStream in = BufferBase.class.getResourceAsStream(path);
        if (in == null)
        {
            // A missing resource fails at once with its path, rather than the method returning
            // null.
            throw new RuntimeException((openingPack ? "Missing pack " : "Missing file ") + path);
        }
        return new DataInputStream(in);
    }

    /**
     * Loads the pack of id unless it is the one in memory.
     */
    void ensureLoaded(int id)
    {
        int pack = id >> 10;
        if (pack != loadedPack)
        {
            // The old pack is dropped before the new one is read, so only one pack's data is ever
            // held.
            dropPack();
            currentPack = pack;
            DataInputStream in = openResource(pack);
            if (in != null)
            {
                plainFormat = true;
                try
                {
                    readHeader(in);
                    in.close();
                } catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
            loadedPack = pack;
        }
    }

    /**
     * Forgets the loaded pack; the next read opens its pack again.
     */
    void dropPack()
    {
        reset();
        packData = null;
        offsets = null;
        loadedPack = 0;
    }

    /**
     * The bytes of entry id.
     */
    byte[] readEntry(int id)
    {
        ensureLoaded(id);
        // An entry's size is the difference between its two bounding offsets.
        byte[] data = new byte[offsets[(id & 1023) + 1] - offsets[id & 1023]];
        readData(id, data);
        return data;
    }
}
