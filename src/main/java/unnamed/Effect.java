/*
 * Holds one cloud's position and speed. restart picks a height from 20 to 119 and a speed of 1 to
 * 3 px per update, update moves the cloud, and paint draws nothing once it has passed Game.WIDTH.
 */
package unnamed;

/**
 * A small cloud that crosses the sky from left to right once per restart().
 */
public class Effect
{
    private boolean active;
    private int x;
    private int y;
    private int speed;

    public boolean isActive()
    {
        return active;
    }

    /**
     * Moves one step; the crossing ends past the right edge.
     */
    public void update()
    {
        x += speed;
        if (x > Game.WIDTH)
            active = false;
    }

    /**
     * Starts a crossing from just off the left edge, at a random height and speed.
     */
    public void restart()
    {
        active = true;
        // Starting at -30, the cloud's own width, puts it wholly off screen.
        x = -30;
        y = 20 + Dice.roll(100);
        speed = 1 + Dice.roll(3);
    }

    public void paint(Graphics g)
    {
        if (!active)
            return;
        g.setColor(0xffffff);
        g.fillRoundRect(x, y + 4, 30, 10, 10, 10);
        g.fillRoundRect(x + 8, y, 14, 12, 12, 12);
    }
}
