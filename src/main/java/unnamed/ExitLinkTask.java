package unnamed;

/**
 * Opens the more-games page when the game is left through the exit link.
 */
public class ExitLinkTask extends MenuLinkTask
{
    public ExitLinkTask(GameScreen screen)
    {
        super(screen);
    }
}
