/*
 * Something drawable that paints a chosen frame at a screen position.
 */
package unnamed;

public abstract class SpriteBase
{
    public abstract void draw(Graphics g, int x, int y, int frameIndex);
}
