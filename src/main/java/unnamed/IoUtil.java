/*
 * Small static helpers for sound files: writing a stream to a file, looking up a sound content
 * type by its extension, and making a name fit for a folder.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the media chain.
 */
public class IoUtil
{
    /**
     * File extensions and the content types they stand for, in pairs.
     */
    private static final String[] TYPES = { "wma", "audio/x-ms-wma", "amr", "audio/amr", "mid", "audio/midi", "midi", "audio/midi", "wav", "audio/x-wav", "spmid", "audio/sp-midi", "mp3", "audio/mpeg" };

    /**
     * Writes the whole stream into file, replacing what was there.
     */
    public static void copy(InputStream in, File file) throws IOException
    {
        // The stream is read to its end but is left open for the caller to close.
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The content type of the uri's extension, or null when it is not a known sound type.
     */
    public static String getContentType(String uri)
    {
        // Text after the last dot, lower-cased: "Theme.MID" gives "mid", so "audio/midi"; with no
        // dot, lastIndexOf gives -1 and the whole uri is compared.
        String extension = uri.substring(uri.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < TYPES.length; i += 2)
        {
            if (TYPES[i].equals(extension))
            {
                return TYPES[i + 1];
            }
        }
        return null;
    }

    /**
     * A folder name made of name with every character but letters, digits, '.', '_' and '-'
     * turned into '_'; "default" for null.
     */
    public static String toPathName(String name)
    {
        // For example "My Game!" becomes "My_Game_".
        return (name == null) ? "default" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
