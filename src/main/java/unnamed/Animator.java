/*
 * Keeps only an elapsed-millisecond count against an Animation, which advance adds to. remaining,
 * resetSequence and paint each find the frame by summing frame delays from the start, so nothing
 * is cached when the animation is swapped.
 */
package unnamed;

/**
 * Plays an animation: time advances by the given steps, and the frame shown is the one whose delay
 * covers the elapsed time. The caller restarts it to loop.
 */
public class Animator
{
    private Animation animation;
    private int elapsed;

    public Animator()
    {
    }

    public Animator(Animation animation)
    {
        this.animation = animation;
    }

    public void setAnimation(Animation animation)
    {
        this.animation = animation;
        elapsed = 0;
    }

    public void advance(int millis)
    {
        elapsed += millis;
    }

    /**
     * Milliseconds left until the last frame has run its delay, 0 once it has.
     */
    public int remaining()
    {
        int total = 0;
        for (int i = 0; i < animation.frames.length; i++)
        {
            total += animation.frames[i].delay;
        }
        return Math.max(0, total - elapsed);
    }

    /**
     * Goes back to the start of the given frame; 0 restarts.
     */
    public void resetSequence(int frame)
    {
        elapsed = 0;
        for (int i = 0; i < frame; i++)
        {
            elapsed += animation.frames[i].delay;
        }
    }

    /**
     * Draws the current frame's sprite at its position; after the end, the last frame.
     */
    public void paint(Graphics g)
    {
        Sprite[] frames = animation.frames;
        int i = 0;
        // Subtracts delays until the time left falls inside a frame, and never passes the last
        // one: with delays 100 and 50, elapsed 120 stops at frame 1 (20 ms in), and elapsed 500
        // still shows frame 1.
        for (int time = elapsed; i < frames.length - 1 && time >= frames[i].delay; i++)
        {
            time -= frames[i].delay;
        }
        animation.sprites[frames[i].frame].draw(g, frames[i].posX, frames[i].posY, 0);
    }
}
