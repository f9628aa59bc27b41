/*
 * Loads packs by id through ResourceLoader and checks their shape: sprite sets with their sizes
 * and one shared atlas bitmap, an animation's timing, and the binary layout of the text tables.
 * Tiny PNGs are then built by hand, following the format's signature, chunk and CRC rules, and
 * decoded by PngImage to check row filtering and tRNS transparency.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packs the build writes, read back through the game's own loader: sprite sets, animations
 * and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest
{
    @Test
    public void aSpriteSetKeepsItsSizesAndSharesOneDecodedImageAcrossPackSwitches()
    {
        Sprite[] keys = ResourceLoader.loadSprites(6144);
        // cleanup runs between loads, yet the set loaded before it still shares one bitmap
        // afterwards.
        ResourceLoader.cleanup();
        Sprite[] glyphs = ResourceLoader.loadSprites(2053);
        Sprite[] buttons = ResourceLoader.loadSprites(2054);
        assertEquals(18, keys.length);
        assertEquals(48, keys[6].width);
        assertEquals(48, keys[17].height);
        for (Sprite key : keys)
        {
            assertSame(keys[0].bitmap, key.bitmap);
        }
        // A font: chars 32..255, all one line high.
        assertEquals(224, glyphs.length);
        // Glyph 0 is char 32, so a char c is glyph c - 32.
        assertEquals(glyphs[0].height, glyphs['W' - 32].height);
        assertTrue(glyphs['W' - 32].width > glyphs['i' - 32].width);
        assertEquals(12, buttons.length);
        assertEquals(480, ResourceLoader.loadSprites(3073)[1].width);
        // The shared image is the decoded atlas PNG, as large as its sprites need.
        byte[] png = ResourceLoader.loadData(6144 + 1);
        PngImage atlas = new PngImage(png, 0, png.length);
        assertEquals(keys[0].bitmap.bitmap.getWidth(), atlas.width);
        // The last key's texY plus its 48 px height must fit inside the atlas.
        assertTrue(atlas.height >= keys[17].texY + 48);
    }

    @Test
    public void anAnimationRunsDownToZeroAndRestartsFromItsFirstFrame()
    {
        Animation splash = ResourceLoader.loadAnimation(1024);
        splash.setSprites(ResourceLoader.loadSprites(1025));
        Animator animator = new Animator(splash);
        int total = animator.remaining();
        assertTrue(total > 0);
        // advance subtracts the elapsed time from what remains.
        animator.advance(30);
        assertEquals(total - 30, animator.remaining());
        // Advancing by the whole total from there clamps at 0 rather than going below it.
        animator.advance(total);
        assertEquals(0, animator.remaining());
        // resetSequence(0) restores the full length.
        animator.resetSequence(0);
        assertEquals(total, animator.remaining());
    }

    @Test
    public void everyTextTableHasAtLeast76StringsWithAnEmpty75() throws IOException
    {
        for (int id = 9216; id <= 9220; id++)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadData(id)));
            // The layout is an unsigned 16-bit count, then that many strings in DataInput's
            // modified UTF-8, each after a 2-byte length.
            String[] texts = new String[in.readUnsignedShort()];
            for (int i = 0; i < texts.length; i++)
            {
                texts[i] = in.readUTF();
            }
            assertTrue(texts.length >= 76);
            assertEquals("", texts[75]);
            // Nothing may follow the last string.
            assertEquals(0, in.available());
        }
    }

    @Test
    public void greyAndTruecolourPngsWithATransparentColourDecode() throws IOException
    {
        // Grey, its row filtered by Sub: 0x40, then 0x40 more.
        Bitmap grey = decode(png(0, null, 1, 0x40, 0x40));
        // Sub adds the sample before, so the second sample is 0x40 + 0x40 = 0x80. Grey sets R, G
        // and B alike with full alpha.
        assertEquals(0xff404040, grey.getPixel(0, 0));
        assertEquals(0xff808080, grey.getPixel(1, 0));
        // Truecolour whose tRNS chunk makes red transparent: red, then blue.
        Bitmap rgb = decode(png(2, new byte[] { 0, (byte) 0xff, 0, 0, 0, 0 }, 0, 0xff, 0, 0, 0, 0, 0xff));
        // For truecolour, tRNS holds one 16-bit value per channel, here 255, 0, 0. The red pixel
        // gets alpha 0 and the blue one stays opaque; filter byte 0 leaves the samples as written.
        assertEquals(0, Color.alpha(rgb.getPixel(0, 0)));
        assertEquals(0xff0000ff, rgb.getPixel(1, 0));
    }

    private static Bitmap decode(byte[] png)
    {
        return new PngImage(png, 0, png.length).toImage().bitmap;
    }

    /**
     * A PNG two pixels wide and one row high, 8 bits a sample: its colour type, its tRNS data (or
     * null), then the row's filter byte and samples.
     */
    private static byte[] png(int colourType, byte[] trns, int... row) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The eight-byte signature every PNG file begins with.
        data.writeLong(0x89504e470d0a1a0aL);
        // IHDR holds width 2, height 1, bit depth 8 and the colour type. The three bytes allocate
        // left at zero set compression, filter and interlace method 0.
        chunk(data, "IHDR", ByteBuffer.allocate(13).putInt(2).putInt(1).put((byte) 8).put((byte) colourType).array());
        if (trns != null)
        {
            chunk(data, "tRNS", trns);
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // Pixel data must be a zlib stream, which DeflaterOutputStream writes by default. Closing
        // it finishes the stream before IDAT is written.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels))
        {
            for (int b : row)
            {
                deflater.write(b);
            }
        }
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream data, String type, byte[] body) throws IOException
    {
        // The CRC covers the type and body but not the length.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        data.writeInt(body.length);
        // writeBytes writes the low byte of each char, which is enough for the four ASCII letters
        // of a chunk type.
        data.writeBytes(type);
        data.write(body);
        data.writeInt((int) crc.getValue());
    }
}
