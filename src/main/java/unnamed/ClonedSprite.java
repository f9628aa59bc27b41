/*
 * Builds a sprite from another through the source's three copy calls: fields, then texture, then
 * bitmap.
 */
package unnamed;

/**
 * A copy of a sprite that shares its bitmap.
 */
public class ClonedSprite extends Sprite
{
    ClonedSprite(Sprite source)
    {
        source.copyTo(this);
        source.copyTexture(this);
        source.copyBitmap(this);
    }
}
