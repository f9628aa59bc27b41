package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program on Robolectric's device and reads commands from standard input: tap X Y,
 * drag X1 Y1 X2 Y2, back, wait MS, shot FILE.png, quit (screen coordinates of the 320x480 portrait
 * display). Prints one line per command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartConsole
{
    public static void main(String[] args)
    {
        // Robolectric's native graphics exist for x86_64 Linux only; elsewhere shots stay blank.
        boolean nativeGraphics = System.getProperty("os.arch").matches("amd64|x86_64");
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
        Device device = new Device();
        System.out.println("started: " + device.view().getWidth() + "x" + device.view().getHeight());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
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
                    case "wait":
                        device.waitMs(Long.parseLong(w[1]));
                        break;
                    case "shot":
                        device.shot(w[1]);
                        break;
                    case "quit":
                        System.out.println("quit");
                        return;
                    default:
                        System.out.println("unknown command: " + line);
                        continue;
                }
                Game game = device.game();
                System.out.println(line.trim() + ": screen " + game.screenState + ", state " + game.gameScreen.state
                        + (device.activity.isFinishing() ? ", program ended" : ""));
            } catch (RuntimeException e)
            {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
    }
}
