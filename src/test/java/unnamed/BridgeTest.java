/*
 * Drives the whole program on a simulated Device and checks the game screen's state after waits.
 * It shows that ticks advance loading, that pause and resume stop and restart them, and that only
 * the game's own exit finishes the activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bridge as the program joins it: the activity starts the MIDlet, the ticks run the game, the
 * life cycle pauses and resumes them, and only the game's exit ends the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    @Test
    public void startRunsTheTicksThatFillTheLoadingBar()
    {
        Device device = new Device();
        GameScreen screen = device.game().gameScreen;
        device.waitMs(500);
        assertEquals(GameScreen.STATE_PROGRESS, screen.state);
        // The bar is full after its ten loading stages and its final growth; the loading image follows.
        device.waitMs(9000);
        assertEquals(GameScreen.STATE_INIT, screen.state);
    }

    @Test
    public void hidingStopsTheTicksAndShowingResumesThem()
    {
        Device device = new Device();
        device.waitMs(300);
        device.controller.pause();
        // Twenty seconds is well past the nine that finish loading, so an unchanged state shows
        // that no tick ran while paused.
        device.waitMs(20000);
        assertEquals(GameScreen.STATE_PROGRESS, device.game().gameScreen.state);
        device.controller.resume();
        device.waitMs(9000);
        assertEquals(GameScreen.STATE_INIT, device.game().gameScreen.state);
    }

    @Test
    public void backAloneNeverEndsTheProgramButTheExitStateDoesOnce()
    {
        Device device = new Device();
        device.waitMs(300);
        device.back();
        device.waitMs(300);
        assertFalse(device.activity.isFinishing());
        // Entering state 3 finishes the activity at once, with no wait.
        device.game().setState(3);
        assertTrue(device.activity.isFinishing());
        // No tick runs after the exit, and the activity's own end repeats state 3 harmlessly.
        device.waitMs(20000);
        // Still in the loading state after 20 s, so no tick ran after the exit.
        assertEquals(GameScreen.STATE_PROGRESS, device.game().gameScreen.state);
        // Walks the controller through the rest of the life cycle after the exit.
        device.controller.pause().stop().destroy();
    }
}
