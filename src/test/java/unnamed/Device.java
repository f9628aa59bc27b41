/*
 * Drives the game's Android activity under Robolectric for the tests. The constructor builds and
 * resumes the activity. After that, nothing moves until waitMs advances the paused main looper.
 * Taps and drags become MotionEvents sent to the host view, and tapGame turns landscape game
 * coordinates into the portrait view's. until polls a condition between looper steps, and game()
 * and screen() reach into the running game so tests can read its state. ErrorWatch captures
 * standard error so that any stack frame printed from the game's package fails the test.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.javaground.android.AndroidBridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

/**
 * Plays the device under Robolectric: starts the real activity, and gives it touches, the back
 * key and main-looper time as a user would.
 */
public class Device
{
    /**
     * Kept so tests can drive the lifecycle, for example pause().stop().destroy() before building
     * a second Device to see what was stored.
     */
    public final ActivityController<AndroidBridgeActivity> controller;
    public final AndroidBridgeActivity activity;

    public Device()
    {
        // The device's part: every data source plays, for an hour (Robolectric's looping player
        // posts two events at each loop, so a short looped source floods the looper).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // setup() takes the activity through create, start and resume, so the game is already
        // running when the constructor returns.
        controller = Robolectric.buildActivity(AndroidBridgeActivity.class).setup();
        activity = controller.get();
    }

    public Game game()
    {
        // The cast expects a Game to be current; any other object there throws ClassCastException,
        // while null passes through as null.
        return (Game) Display.a((BaseMIDlet) null).current;
    }

    /**
     * Starts the program and taps a language row; returns once the music question has slid in.
     */
    public static Device question(int language)
    {
        Device device = new Device();
        // Row i of the language menu is centred at game y 40 + 50 i, so language 3 taps (240,
        // 190).
        device.until(() -> device.screen().state == GameScreen.STATE_LANGUAGE_MENU);
        device.tapGame(240, 40 + 50 * language);
        // Waiting for slideOffset 0 as well means the question has finished sliding in, so the
        // next tap lands on its settled corners.
        device.until(() -> device.screen().state == GameScreen.STATE_MUSIC_QUESTION && device.screen().slideOffset == 0);
        return device;
    }

    /**
     * The main menu reached as a player does: a language, the music answer (yes: the left corner,
     * no: the right one), a tap on the title.
     */
    public static Device mainMenu(int language, boolean music)
    {
        Device device = question(language);
        device.tapGame(music ? 50 : 430, 295);
        // The centre tap at (240, 160) leaves state 6 for the main menu.
        device.until(() -> device.screen().state == 6);
        device.tapGame(240, 160);
        device.until(() -> device.screen().state == GameScreen.STATE_MAIN_MENU);
        return device;
    }

    public GameScreen screen()
    {
        return game().gameScreen;
    }

    public View view()
    {
        return AppHost.getView();
    }

    public void waitMs(long millis)
    {
        // Advances in slices of at most 100 ms, with the last slice taking the remainder:
        // waitMs(150) idles 100 then 50 ms, and waitMs(0) idles nothing.
        for (long step = 0; step < millis; step += 100)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            // Legacy graphics keep a text record of each draw into a bitmap; the frame and the
            // game's back buffer live long, so their records are dropped as time passes.
            if (!ShadowView.useRealGraphics() && game() != null && game().backImage != null)
            {
                ((ShadowBitmap) Shadow.extract(game().backImage.bitmap)).setDescription("");
                ((ShadowBitmap) Shadow.extract(((BitmapDrawable) ((ImageView) view()).getDrawable()).getBitmap())).setDescription("");
            }
        }
    }

    /**
     * Waits in 100 ms steps until done holds, for 40 s of device time at most.
     */
    public void until(BooleanSupplier done)
    {
        // At most 400 slices of 100 ms are waited. The final assert checks the condition again, so
        // a timeout fails the test rather than returning quietly.
        for (int t = 0; t < 40000 && !done.getAsBoolean(); t += 100)
        {
            waitMs(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Screen coordinates: down, 150 ms, up.
     */
    public void tap(int x, int y)
    {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Both events are stamped with SystemClock.uptimeMillis(), which the looper idling moves
        // on, so the up event comes 150 ms after the down.
        waitMs(150);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * A tap at a point of the 480x320 game space, which the portrait screen shows turned.
     */
    public void tapGame(int x, int y)
    {
        // Game (x, y) shows on the view at (Game.HEIGHT - y, x), so game (240, 40) becomes view
        // (Game.HEIGHT - 40, 240).
        tap(Game.HEIGHT - y, x);
    }

    /**
     * Unlike tapGame, this takes view coordinates: a down at the start, five moves 100 ms apart at
     * integer-interpolated points, then an up at the end. From x 260 to 60 the moves pass 220,
     * 180, 140, 100 and 60.
     */
    public void drag(int x1, int y1, int x2, int y2)
    {
        int steps = 5;
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++)
        {
            waitMs(100);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        waitMs(100);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    public void back()
    {
        // A down followed by an up, each through the activity's dispatchKeyEvent, makes one press
        // of back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void touch(int action, int x, int y)
    {
        long now = SystemClock.uptimeMillis();
        // Meta state 0; the down time and the event time are both the current uptime.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view().dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool, so it must not be used after the dispatch.
        event.recycle();
    }

    /**
     * The tick loop prints what a tick or a paint throws: a test fails when the game's code did.
     */
    public static class ErrorWatch extends ExternalResource
    {
        /**
         * Collects everything written to System.err while a test runs.
         */
        private final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        private PrintStream stderr;

        @Override
        protected void before()
        {
            stderr = System.err;
            // Autoflush pushes each println into the buffer at once.
            System.setErr(new PrintStream(errors, true));
        }

        @Override
        protected void after()
        {
            // Restores the real stream first, so later output and the assertion's own report go
            // there even when the check fails.
            System.setErr(stderr);
            // A printed stack frame from a class in package unnamed contains "at unnamed.", so any
            // trace the game printed fails the test. The whole captured text becomes the failure
            // message.
            assertFalse(errors.toString(), errors.toString().contains("at unnamed."));
        }
    }

    /**
     * Writes what the view shows now as a PNG.
     */
    public void shot(String file) throws IOException
    {
        // ARGB_8888 keeps the alpha channel in the saved image.
        Bitmap bitmap = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 does not change the pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
