/*
 * Pairs a frame list with the sprite table its entries point into; setSprites must run before an
 * Animator paints it.
 */
package unnamed;

/**
 * A list of frames, each one sprite shown at an absolute screen position for some time.
 */
public class Animation
{
    /**
     * frame = index into sprites, posX/posY = screen position, delay = ms shown.
     */
    Sprite[] frames;
    Sprite[] sprites;

    Animation(Sprite[] frames)
    {
        this.frames = frames;
    }

    public void setSprites(Sprite[] sprites)
    {
        this.sprites = sprites;
    }
}
