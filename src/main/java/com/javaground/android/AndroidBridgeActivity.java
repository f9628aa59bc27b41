/*
 * Boots the game on Android. onCreate registers the activity and an ImageView with AppHost, then
 * builds the MIDlet whose class the manifest meta-data names. The activity's resume, pause and
 * destroy callbacks call the MIDlet's startApp, pauseApp and destroyApp. Touches and Back go
 * through the single Display to whatever widget is current, and U puts the view on the window and
 * focuses it.
 */
package com.javaground.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import unnamed.AppHost;
import unnamed.BaseMIDlet;
import unnamed.Display;
import unnamed.MediaManager;

/**
 * The Android start: creates the MIDlet that the manifest names, runs its life cycle, and passes
 * touches and the back key to the current widget through the Display.
 */
public class AndroidBridgeActivity extends Activity
{
    /** The game's key code for the back key. */
    private static final int KEY_BACK = 15;

    private BaseMIDlet midlet;
    private ImageView view;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        view = new ImageView(this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Touch coordinates are cut to whole pixels, and the listener always consumes the event.
        view.setOnTouchListener((v, event) -> {
            Display.a(midlet).touch(event.getActionMasked(), (int) event.getX(), (int) event.getY());
            return true;
        });
        // AppHost must be filled before the MIDlet exists, because BaseMIDlet reaches the activity
        // only through it.
        AppHost.set(this, view);
        MediaManager.init(null, getPackageName());
        try
        {
            // A missing meta-data bundle or entry, or a class that is not a BaseMIDlet with a
            // no-argument constructor, ends onCreate with an IllegalStateException that carries
            // the cause.
            String name = getPackageManager().getApplicationInfo(getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData.getString("MIDlet-Class");
            midlet = (BaseMIDlet) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e)
        {
            throw new IllegalStateException("No MIDlet to start", e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        midlet.startApp();
    }

    @Override
    protected void onPause()
    {
        midlet.pauseApp();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        midlet.destroyApp(true);
        super.onDestroy();
    }

    /**
     * Back never ends the activity by itself: the game reads it as its key 15.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Display.a(midlet).key(KEY_BACK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back's release is consumed as well, so Android's default handling never sees a whole
        // Back press.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
    }

    /**
     * Shows the game view and gives it the focus.
     */
    public void U()
    {
        if (view.getParent() == null)
        {
            setContentView(view);
        }
        view.requestFocus();
    }
}
