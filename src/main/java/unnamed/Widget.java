/*
 * Gives Display the size, visibility and painting of what it shows, plus no-op input and show
 * hooks that subclasses override as needed.
 */
package unnamed;

/**
 * Something the Display can show: it reports its size, paints itself and takes the host's input.
 */
public abstract class Widget
{
    protected Widget()
    {
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean isShown();

    public abstract void paint(Graphics g);

    /**
     * Does nothing unless overridden.
     */
    protected void onTouch(int x, int y)
    {
    }

    /**
     * Runs each time Display makes this widget the current one.
     */
    void showNotify()
    {
    }

    /**
     * A key the host has translated into the game's own key code.
     */
    void keyPressed(int keyCode)
    {
    }
}
