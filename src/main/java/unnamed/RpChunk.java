/*
 * Parses one id/length/payload record from a pack stream and keeps its id and bytes. The INDEX
 * record is turned into an RpChunkIndex by readChunk.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of a chunked pack file: int id, int length, then length bytes. Ids are four
 * letters, the first in the lowest byte.
 */
public class RpChunk
{
    /**
     * Because readInt is big-endian, the letter in the lowest byte is the last one on disk, so the
     * marker appears in the file as K, C, P, R.
     */
    public static final int MARKER = 'R' | 'P' << 8 | 'C' << 16 | 'K' << 24;
    public static final int HEADER_ID = 'H' | 'E' << 8 | 'A' << 16 | 'D' << 24;
    public static final int INDEX_ID = 'I' | 'N' << 8 | 'D' << 16 | 'X' << 24;
    public static final int TILE_DATA_ID = 'T' | 'I' << 8 | 'L' << 16 | 'E' << 24;

    private int id;
    private byte[] data;

    /**
     * Reads the next record; an INDEX record comes back as an RpChunkIndex.
     */
    public static RpChunk readChunk(DataInputStream in) throws IOException
    {
        int id = in.readInt();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        // RpChunkIndex parses the payload in its constructor, before id and data are set on it.
        RpChunk chunk = id == INDEX_ID ? new RpChunkIndex(data) : new RpChunk();
        chunk.id = id;
        chunk.data = data;
        return chunk;
    }

    public static String nameOf(int id)
    {
        // The inverse of the constants above: lowest byte first; the unsigned shift keeps the top
        // letter free of sign bits.
        return new String(new char[] {(char) (id & 0xFF), (char) (id >> 8 & 0xFF), (char) (id >> 16 & 0xFF), (char) (id >>> 24)});
    }

    public boolean hasId(int id)
    {
        return this.id == id;
    }

    public byte[] getData()
    {
        return data;
    }
}
