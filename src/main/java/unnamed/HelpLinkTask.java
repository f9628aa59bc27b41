/*
 * Gives the more-games prompt the same page-opening behaviour as MenuLinkTask.
 */
package unnamed;

/**
 * Opens the more-games page from the more-games prompt.
 */
public class HelpLinkTask extends MenuLinkTask
{
    public HelpLinkTask(GameScreen screen)
    {
        super(screen);
    }
}
