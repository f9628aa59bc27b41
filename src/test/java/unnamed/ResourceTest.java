package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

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
        assertEquals(glyphs[0].height, glyphs['W' - 32].height);
        assertTrue(glyphs['W' - 32].width > glyphs['i' - 32].width);
        assertEquals(12, buttons.length);
        assertEquals(480, ResourceLoader.loadSprites(3073)[1].width);
        // The shared image is the decoded atlas PNG, as large as its sprites need.
        byte[] png = ResourceLoader.loadData(6144 + 1);
        PngImage atlas = new PngImage(png, 0, png.length);
        assertEquals(keys[0].bitmap.bitmap.getWidth(), atlas.width);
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
        animator.advance(30);
        assertEquals(total - 30, animator.remaining());
        animator.advance(total);
        assertEquals(0, animator.remaining());
        animator.resetSequence(0);
        assertEquals(total, animator.remaining());
    }

    @Test
    public void everyTextTableHasAtLeast76StringsWithAnEmpty75() throws IOException
    {
        for (int id = 9216; id <= 9220; id++)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadData(id)));
            String[] texts = new String[in.readUnsignedShort()];
            for (int i = 0; i < texts.length; i++)
            {
                texts[i] = in.readUTF();
            }
            assertTrue(texts.length >= 76);
            assertEquals("", texts[75]);
            assertEquals(0, in.available());
        }
    }
}
