/*
 * Describes one sprite frame as a rectangle inside a shared bitmap plus placement offsets. draw
 * adds offsets that depend on the transform and blits the texture region with drawRegion, passing
 * frameIndex as the transform. In that value, bit 4 swaps the axes and bits 1 and 2 mirror them.
 * readFields unpacks ten shorts per frame, loadBitmaps makes a whole array share one image, and
 * cloneAll replaces entries with ClonedSprite copies.
 */
package unnamed;

public class Sprite extends SpriteBase
{
    private static int seed = 55524;
    public short posX;
    public short posY;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short frame;
    public short delay;
    public byte flags;
    short texX;
    short texY;
    ByteBlock bitmap;

    Sprite()
    {
    }

    static void loadBitmaps(Sprite[] sprites, int resourceId, byte[] deps)
    {
        ByteBlock bitmap = ResourceLoader.loadImage(resourceId, deps);
        for (int i = 0; i < sprites.length; ++i)
        {
            // Every sprite in the array gets the same ByteBlock, so one image backs all the
            // frames.
            sprites[i].bitmap = bitmap;
        }
    }

    public static boolean hasFlipX(int flags)
    {
        return (flags & 0x4) != 0;
    }

    public static void cloneAll(Sprite[] sprites)
    {
        // Only the first element is tested, and its answer decides for the whole array.
        if ((sprites.length > 0) && (!sprites[0].isDummy()))
        {
            for (int i = 0; i < sprites.length; ++i)
            {
                sprites[i] = sprites[i].copy();
            }
        }
    }

    void copyTo(Sprite dst)
    {
        dst.posX = this.posX;
        dst.posY = this.posY;
        dst.width = this.width;
        dst.height = this.height;
        dst.offsetX = this.offsetX;
        dst.offsetY = this.offsetY;
        dst.frame = this.frame;
        dst.delay = this.delay;
        dst.flags = this.flags;
    }

    @Override
    public void draw(Graphics g, int x, int y, int frameIndex)
    {
        int sx = x + getX(frameIndex);
        int sy = y + getY(frameIndex);

        // A zero-sized frame draws nothing.
        if ((this.width > 0) && (this.height > 0))
        {
            g.drawRegion(bitmap, this.texX, this.texY, this.width, this.height, frameIndex, sx, sy, 20);
        }
    }

    void readFields(short[] src)
    {
        posX = src[0];
        posY = src[1];
        texX = src[2];
        texY = src[3];
        width = src[4];
        height = src[5];
        offsetX = src[6];
        offsetY = src[7];
        // The low 15 bits of src[8] give the frame. For the flag, the short is sign-extended
        // before >>> 15, so a set top bit yields byte -1 rather than 1: src[8] = 0x8005 gives
        // frame 5 and flags -1, for which hasFlipX is true.
        frame = (short) (src[8] & 0x7FFF);
        delay = src[9];
        flags = (byte) (src[8] >>> 15);
    }

    public Sprite copy()
    {
        // prepareCopy runs before each ClonedSprite is built.
        ResourceLoader.prepareCopy();
        return new ClonedSprite(this);
    }

    /**
     * When bit 4 is set, x is taken from posY and height and bit 1 mirrors it; otherwise bit 2
     * mirrors posX. For example, posX 3 and width 10 with frameIndex 2 give -13.
     */
    public int getX(int frameIndex)
    {
        return ((frameIndex & 0x4) != 0)
                ? (((frameIndex & 0x1) == 0) ? this.posY : -(this.posY + this.height))
                : (((frameIndex & 0x2) == 0) ? this.posX : -(this.posX + this.width));
    }

    public boolean isDummy()
    {
        return false;
    }

    public int getY(int frameIndex)
    {
        return ((frameIndex & 0x4) != 0)
                ? (((frameIndex & 0x2) == 0) ? this.posX : -(this.posX + this.width))
                : (((frameIndex & 0x1) == 0) ? this.posY : -(this.posY + this.height));
    }

    /**
     * Width and height trade places when bit 4 swaps the axes.
     */
    public int getWidthFor(int frameIndex)
    {
        return ((frameIndex & 0x4) == 0) ? this.width : this.height;
    }

    public int getHeightFor(int frameIndex)
    {
        return ((frameIndex & 0x4) == 0) ? this.height : this.width;
    }

    public Sprite copyWithFlags(int flags)
    {
        Sprite sprite = copy();
        sprite.applyFlags(flags);
        return sprite;
    }

    /**
     * Does nothing in this class; copyWithFlags still copies first and then calls it.
     */
    public void applyFlags(int flags)
    {
    }

    void copyTexture(Sprite dst)
    {
        dst.texX = this.texX;
        dst.texY = this.texY;
    }

    void copyBitmap(Sprite dst)
    {
        dst.bitmap = this.bitmap;
    }
}
