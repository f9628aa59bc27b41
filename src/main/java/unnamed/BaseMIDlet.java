/*
 * Abstract base that the activity builds by reflection and drives through startApp, pauseApp and
 * destroyApp. Its public fields hold settings for a subclass to fill. Its helpers reach Android
 * only through AppHost's activity, so AppHost.set must have run first.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.javaground.android.AndroidBridgeActivity;

/**
 * The MIDlet side of the bridge: its life cycle, its JAD-style properties (the manifest's
 * meta-data) and the values the game reads from them.
 */
public abstract class BaseMIDlet
{
    public boolean needsPropertyLoad = true;
    public String moreGamesUrl;
    public boolean moreGamesEnabled;
    public String appName;
    public String vendorName;
    public String appVersion;
    public String forcedLocale;
    public String locale = "en_US";
    public boolean exitLinkEnabled;

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    /**
     * The manifest meta-data value for key, or null when there is none.
     */
    public String getProperty(String key)
    {
        AndroidBridgeActivity activity = AppHost.getActivity();
        try
        {
            Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Values of any type come back through toString, so an int meta-data entry reads as
            // its decimal text.
            Object value = (meta == null) ? null : meta.get(key);
            return (value == null) ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public void loadSettings()
    {
    }

    /**
     * Opens url in the device's viewer.
     */
    public void platformRequest(String url)
    {
        AppHost.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Ends the program; the activity's own end then calls destroyApp.
     */
    public void notifyDestroyed()
    {
        AndroidBridgeActivity activity = AppHost.getActivity();
        // Skipping finish on an activity that is already finishing keeps a second call harmless;
        // the finish leads to onDestroy, which calls destroyApp.
        if (!activity.isFinishing())
        {
            activity.finish();
        }
    }
}
