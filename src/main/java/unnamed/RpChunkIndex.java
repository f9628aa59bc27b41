/*
 * Holds an INDEX record's per-entry tables (file index, bytes to skip, file name), parsed once
 * from the payload and then looked up by resource id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Where each entry of a pack lives: u16 count, then per entry u16 file index, int bytes to skip
 * and a UTF file name (empty: the pack's data file of that index).
 */
public class RpChunkIndex extends RpChunk
{
    private int[] tileIndexes;
    private int[] skipBytes;
    private String[] tileNames;

    RpChunkIndex(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int count = in.readUnsignedShort();
        tileIndexes = new int[count];
        skipBytes = new int[count];
        tileNames = new String[count];
        for (int i = 0; i < count; i++)
        {
            tileIndexes[i] = in.readUnsignedShort();
            skipBytes[i] = in.readInt();
            tileNames[i] = in.readUTF();
        }
    }

    public int getTileIndex(int id)
    {
        // Only the low ten bits of id, the entry number within its pack, index the table. For
        // example 5 << 10 | 13 = 5133 looks up entry 13. An entry number at or past the count
        // throws ArrayIndexOutOfBoundsException.
        return tileIndexes[id & 1023];
    }

    public String getTileName(int id)
    {
        return tileNames[id & 1023];
    }

    public int getSkipBytes(int id)
    {
        return skipBytes[id & 1023];
    }
}
