package unnamed;

import com.javaground.android.AndroidBridgeActivity;

import java.io.File;
import java.io.InputStream;

public class MediaManager
{
    /**
     * Shared counter for clip ids and temporary file names; init resets it to 0.
     */
    private static int nextId;
    private static File cacheDir;
    private static String[] mimeTypes = { "audio/x-ms-wma", "audio/amr", "audio/midi", "audio/x-wav", "audio/sp-midi", "audio/mpeg" };
    private static String[] schemes = { "apk", "file" };

    /**
     * Requires init() to have set cacheDir. A failed copy is reported and its file deleted; the clip
     * still returned for it plays nothing. Each file is deleted when its clip closes.
     */
    public static MediaSource cacheStream(InputStream in, String contentType)
    {
        // The directory is recreated on demand because clearing the cache deletes it.
        if (!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }
        int streamId = nextId++;
        File media = new File(cacheDir, "media" + streamId + ".tmp");
        try
        {
            IoUtil.copy(in, media);
        } catch (Exception e)
        {
            e.printStackTrace();
            media.delete();
        }
        return new MediaClip(media.getPath(), contentType, streamId, true);
    }

    /**
     * Deletes each direct child of a directory and then the directory itself; a path that is not a
     * directory is left alone.
     */
    private static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files)
            {
                child.delete();
            }
            fileOrDirectory.delete();
        }
    }

    public static void init(String appGuid, String vendorId)
    {
        nextId = 0;
        String cacheFolder = "/" + IoUtil.toPathName(vendorId) + "/media";
        AndroidBridgeActivity bridge = AppHost.getActivity();
        // cacheDir becomes the activity cache directory followed by the vendor path name and
        // "/media".
        cacheDir = new File(bridge.getCacheDir() + cacheFolder);
        clearCacheDir();
    }

    public static void clearCache()
    {
        clearCacheDir();
    }

    private static void clearCacheDir()
    {
        deleteRecursive(cacheDir);
    }

    public static MediaSource open(String uri)
    {
        String prefix = uri.substring(0, Math.min(7, uri.length())).toLowerCase();
        String contentType = IoUtil.getContentType(uri);
        MediaClip clip = null;
        String local;
        if (prefix.startsWith("file://"))
        {
            local = uri.substring("file://".length());
        } else if (prefix.startsWith("http://") || prefix.startsWith("rtsp://"))
        {
            local = uri;
        } else
        {
            if (prefix.startsWith("apk://"))
            {
                local = uri.substring("apk://".length());
            } else
            {
                local = uri;
            }

            if (local.startsWith("/"))
                local = local.substring("/".length());

            if (local.startsWith("res/raw/"))
                local = local.substring("res/raw/".length());

            int i = local.indexOf('.');
            if (i >= 0)
                local = local.substring(0, i);

            local = local.toLowerCase();

            final AndroidBridgeActivity activity = AppHost.getActivity();
            // getIdentifier returns 0 when no resource matches, and that id is passed on
            // unchanged.
            int resourceId = activity.getResources().getIdentifier(local, "raw", activity.getPackageName());
            clip = new MediaClip(resourceId, contentType, nextId++);
        }

        // clip is still null only for file and http or rtsp URIs, and those get a path-based clip
        // that does not delete its file.
        return (clip == null) ? new MediaClip(local, contentType, nextId++, false) : clip;
    }
}
