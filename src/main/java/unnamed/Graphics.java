/*
 * Wraps a Canvas on a bitmap and applies the translation itself, adding translateX and translateY
 * to every coordinate, so canvas save and restore never touch it. The clip rests on a saved canvas
 * state: setClip rolls back to that state and clips again, while drawRegion nests its own save and
 * restore above it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * J2ME drawing over an Android canvas: opaque 0xRRGGBB colours, a translation that adds up, a
 * clip that setClip replaces, and J2ME transforms and anchors for drawRegion.
 */
public class Graphics
{
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint imagePaint = new Paint();
    private int translateX;
    private int translateY;
    private int clipSave;

    Graphics(Bitmap target)
    {
        canvas = new Canvas(target);
        clipSave = canvas.save();
        paint.setColor(0xff000000);
    }

    public void setColor(int rgb)
    {
        // The alpha byte is forced to 0xff, so colours set here are always opaque.
        paint.setColor(0xff000000 | rgb);
    }

    public void setColor(int red, int green, int blue)
    {
        // Each part is cut to 8 bits, so a red of 300 counts as 44.
        setColor((red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff));
    }

    public void translate(int x, int y)
    {
        // Translations add up, so translate(10, 0) twice shifts later drawing by 20; a clip
        // already set does not move with them.
        translateX += x;
        translateY += y;
    }

    /**
     * Replaces the clip, in translated coordinates.
     */
    public void setClip(int x, int y, int width, int height)
    {
        // Restoring to the saved count drops the previous clip, so a new clip replaces the old one
        // rather than intersecting it.
        canvas.restoreToCount(clipSave);
        clipSave = canvas.save();
        canvas.clipRect(translateX + x, translateY + y, translateX + x + width, translateY + y + height);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        int left = translateX + x;
        int top = translateY + y;
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    /**
     * The outline covers width + 1 by height + 1 pixels.
     */
    public void drawRect(int x, int y, int width, int height)
    {
        fillRect(x, y, width + 1, 1);
        fillRect(x, y + height, width + 1, 1);
        fillRect(x, y, 1, height + 1);
        fillRect(x + width, y, 1, height + 1);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        int left = translateX + x;
        int top = translateY + y;
        // J2ME arcs are diameters while Android takes radii, hence the halving.
        canvas.drawRoundRect(new RectF(left, top, left + width, top + height), arcWidth / 2f, arcHeight / 2f, paint);
    }

    /**
     * Colours here are ARGB; the gradient runs top to bottom when vertical, else left to right.
     */
    public void fillRectGradient(int x, int y, int width, int height, int startColor, int endColor, boolean vertical)
    {
        int left = translateX + x;
        int top = translateY + y;
        Paint gradient = new Paint();
        // Unlike setColor, these colours keep their alpha; CLAMP holds the end colours past the
        // gradient line.
        gradient.setShader(new LinearGradient(left, top, vertical ? left : left + width, vertical ? top + height : top, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, left + width, top + height, gradient);
    }

    /**
     * Draws the width x height region at (srcX, srcY) of image with a J2ME transform (0 none, 1
     * mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90). The
     * anchor places the transformed box at (x, y).
     */
    public void drawRegion(ByteBlock image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        // Transforms 4 to 7 turn the region a quarter turn, so the box is height wide and width
        // tall.
        boolean swap = (transform & 4) != 0;
        int boxWidth = swap ? height : width;
        int boxHeight = swap ? width : height;
        if ((anchor & 1) != 0)
            x -= boxWidth / 2;
        else if ((anchor & 8) != 0)
            x -= boxWidth;
        if ((anchor & 2) != 0)
            y -= boxHeight / 2;
        else if ((anchor & 32) != 0)
            y -= boxHeight;
        // Maps the region's own (u, v) onto the box: u' = a u + b v + c, v' = d u + e v + f.
        float[][] maps = {
                {1, 0, 0, 0, 1, 0}, {1, 0, 0, 0, -1, height}, {-1, 0, width, 0, 1, 0}, {-1, 0, width, 0, -1, height},
                {0, 1, 0, 1, 0, 0}, {0, -1, height, 1, 0, 0}, {0, 1, 0, -1, 0, width}, {0, -1, height, -1, 0, width}};
        // For transform 5 the map gives u' = height - v and v' = u, so the region's top-left
        // corner lands at the box's top-right.
        float[] m = maps[transform & 7];
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {m[0], m[1], m[2], m[3], m[4], m[5], 0, 0, 1});
        canvas.save();
        canvas.translate(translateX + x, translateY + y);
        canvas.concat(matrix);
        // After the map, the clip and the bitmap shift are in region coordinates, so only the
        // width x height region at (srcX, srcY) is drawn; restore then drops both the map and this
        // clip.
        canvas.clipRect(0, 0, width, height);
        canvas.drawBitmap(image.bitmap, -srcX, -srcY, imagePaint);
        canvas.restore();
    }

    /**
     * System-font text with its top-left corner at (x, y).
     */
    void drawText(String text, int x, int y, Paint font)
    {
        font.setColor(paint.getColor());
        // Canvas places text by its baseline and ascent is negative, so subtracting it moves the
        // baseline down until the text's top sits at y.
        canvas.drawText(text, translateX + x, translateY + y - font.ascent(), font);
    }
}
