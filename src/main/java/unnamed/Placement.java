/*
 * A mutable position and direction, all four values starting at zero and set back to zero by
 * reset.
 */
package unnamed;

public class Placement
{
    public int x = 0;
    public int y = 0;
    public int dirX = 0;
    public int dirY = 0;

    public Placement()
    {
        reset();
    }

    public void reset()
    {
        set(0, 0, 0, 0);
    }

    public void set(int x, int y, int dirX, int dirY)
    {
        this.x = x;
        this.y = y;
        this.dirX = dirX;
        this.dirY = dirY;
    }
}
