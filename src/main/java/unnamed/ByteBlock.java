/*
 * Wraps an Android bitmap as a J2ME-style image: createImage makes a blank ARGB_8888 one, and each
 * getGraphics call returns a fresh Graphics with its own translation and clip.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * An image: an Android bitmap that Graphics can draw from and, when mutable, draw into.
 */
public class ByteBlock
{
    final Bitmap bitmap;

    ByteBlock(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public static ByteBlock createImage(int width, int height)
    {
        return new ByteBlock(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public Graphics getGraphics()
    {
        return new Graphics(bitmap);
    }
}
