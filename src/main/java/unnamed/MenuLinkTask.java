/*
 * Takes the MIDlet from the screen's canvas once; run posts a platform request for its more-games
 * address.
 */
package unnamed;

/**
 * Opens the MIDlet's more-games page. It runs on its own thread while the game exits, so the
 * request is handed to the activity's main thread.
 */
public class MenuLinkTask implements Runnable
{
    private final BaseMIDlet midlet;

    public MenuLinkTask(GameScreen screen)
    {
        midlet = screen.canvas.midlet;
    }

    @Override
    public void run()
    {
        AppHost.getActivity().runOnUiThread(() -> midlet.platformRequest(midlet.moreGamesUrl));
    }
}
