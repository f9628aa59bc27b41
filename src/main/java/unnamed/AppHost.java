/*
 * Holds the activity and the view as statics that the whole program shares. The getters return
 * null until set runs, so set must come before any MIDlet or canvas code uses them.
 */
package unnamed;

import android.view.View;

import com.javaground.android.AndroidBridgeActivity;

/**
 * The activity and the view that shows the game, filled in by the activity before the MIDlet
 * starts.
 */
public class AppHost
{
    private static AndroidBridgeActivity activity;
    private static View view;

    public static void set(AndroidBridgeActivity hostActivity, View hostView)
    {
        activity = hostActivity;
        view = hostView;
    }

    public static AndroidBridgeActivity getActivity()
    {
        return activity;
    }

    public static View getView()
    {
        return view;
    }
}
