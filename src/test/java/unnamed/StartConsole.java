/*
 * Runs the program interactively from standard input on Robolectric's emulated device. main picks
 * one of two test methods by CPU architecture and runs it through JUnitCore, so
 * RobolectricTestRunner sets up the device under the matching graphics mode. run records created
 * players, then reads one command per line and maps it to a Device call. After each known command
 * it prints the game's screen and state and flags for program ended, music playing and any opened
 * activity. The loop ends on quit or end of input.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the program on Robolectric's device and reads commands from standard input: tap X Y,
 * drag X1 Y1 X2 Y2, back, hide, show, wait MS, shot FILE.png, quit (screen coordinates of the
 * 320x480 portrait display). Prints one line per command, which tells whether music plays and what
 * the program asked the device to open.
 */
@RunWith(RobolectricTestRunner.class)
public class StartConsole
{
    public static void main(String[] args)
    {
        // Robolectric's native graphics exist for x86_64 Linux only; elsewhere shots stay blank.
        boolean nativeGraphics = System.getProperty("os.arch").matches("amd64|x86_64");
        // JUnitCore gives the chosen method RobolectricTestRunner's setup and its GraphicsMode;
        // each failure trace is printed and any failure gives exit status 1.
        Result result = new JUnitCore().run(Request.method(StartConsole.class, nativeGraphics ? "nativeGraphics" : "legacyGraphics"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nativeGraphics() throws Exception
    {
        run();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void legacyGraphics() throws Exception
    {
        run();
    }

    private void run() throws Exception
    {
        List<MediaPlayer> players = new ArrayList<>();
        // Only collects players, without the ASSERT behaviour SoundTest sets, so the session does
        // not depend on every player call being valid.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Device device = new Device();
        System.out.println("started: " + device.view().getWidth() + "x" + device.view().getHeight());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            // An empty line splits into one empty word and reaches the default branch; a missing
            // or non-numeric argument throws and is caught below.
            String[] w = line.trim().split("\\s+");
            try
            {
                switch (w[0])
                {
                    case "tap":
                        device.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                        break;
                    case "drag":
                        device.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                        break;
                    case "back":
                        device.back();
                        break;
                    case "hide":
                        // hide pauses then stops the activity, and show restarts then resumes it,
                        // keeping the lifecycle calls in their required order.
                        device.controller.pause().stop();
                        break;
                    case "show":
                        device.controller.restart().resume();
                        break;
                    case "wait":
                        device.waitMs(Long.parseLong(w[1]));
                        break;
                    case "shot":
                        device.shot(w[1]);
                        break;
                    case "quit":
                        System.out.println("quit");
                        // quit returns without a status line; end of input ends the loop as well.
                        return;
                    default:
                        System.out.println("unknown command: " + line);
                        // continue skips the status line, since nothing on the device changed.
                        continue;
                }
                Game game = device.game();
                // Music counts as playing when any recorded player is in STARTED state.
                boolean music = players.stream().anyMatch(player -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
                // getNextStartedActivity removes the intent it returns, so each opened activity is
                // reported in one status line only.
                Intent opened = shadowOf(device.activity).getNextStartedActivity();
                System.out.println(line.trim() + ": screen " + game.screenState + ", state " + game.gameScreen.state
                        + (device.activity.isFinishing() ? ", program ended" : "") + (music ? ", music playing" : "")
                        + (opened == null ? "" : ", opened " + opened.getAction() + " " + opened.getDataString()));
            } catch (RuntimeException e)
            {
                // Catching RuntimeException keeps the loop reading after a bad command instead of
                // ending the session.
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
    }
}
