/*
 * Supplies the engine canvas for a subclass. onStateChange drives a tick loop posted on the main
 * looper, and each tick calls onTick and then paints into a bitmap that the host ImageView shows.
 * Keys and touches come in through the ViewWidget hooks. Keys land in pendingKeys and become
 * visible only after latchKeys, so the order is press, latch, read. The static cursors read and
 * write big-endian values and length-prefixed UTF-8 strings in shared byte buffers that callers
 * set up before use.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.BitSet;

/**
 * The engine canvas under Game: the tick loop on the main looper, the states the MIDlet and the
 * Display send (0 start, 1 pause, 5 resume, 3 exit), keys latched for one tick, touches, one paint
 * per tick into a frame the host view shows, text, fonts and records. Its static cursors read and
 * write big-endian values in shared byte buffers.
 */
public abstract class ByteReader extends ViewWidget
{
    /**
     * A shared read cursor: callers set buffer and offset, each next call moves offset past what
     * it read, and reading past the end throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] buffer;
    public static int offset;
    public static byte[] writeBuffer;
    public static int writePosition;

    public boolean softKeysVisible;

    private final BaseMIDlet midlet;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private int tickRate = 100;
    private int repeatRate;
    private boolean running;
    private boolean started;
    private boolean paused;
    private boolean exited;
    private final BitSet pendingKeys = new BitSet();
    private final BitSet heldKeys = new BitSet();
    private Bitmap frame;
    private Sprite[] font;
    private final Paint systemFont = new Paint();
    private String[] texts = new String[0];

    protected ByteReader(BaseMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public static byte nextByte()
    {
        return buffer[offset++];
    }

    public static int nextInt()
    {
        // Big-endian: bytes 00 00 01 02 give 258; each byte is masked so a negative byte cannot
        // spread its sign bits.
        return (nextByte() & 0xff) << 24 | (nextByte() & 0xff) << 16 | (nextByte() & 0xff) << 8 | (nextByte() & 0xff);
    }

    public static long nextLong()
    {
        // The mask keeps a negative low half from sign-extending into the high 32 bits.
        return (long) nextInt() << 32 | (nextInt() & 0xffffffffL);
    }

    /**
     * A two-byte length, then that many UTF-8 bytes; zero bytes read as "".
     */
    public static String readString()
    {
        // Two big-endian length bytes, so 01 00 means 256 bytes follow; offset then moves past
        // exactly those bytes.
        int length = (nextByte() & 0xff) << 8 | (nextByte() & 0xff);
        String value = new String(buffer, offset, length, StandardCharsets.UTF_8);
        offset += length;
        return value;
    }

    public static void writeInt(int value)
    {
        // Writes the high byte first, matching nextInt.
        for (int shift = 24; shift >= 0; shift -= 8)
        {
            writeBuffer[writePosition++] = (byte) (value >> shift);
        }
    }

    public static void writeString(String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Writes the same two-byte length prefix that readString expects, so readString can read
        // the string back.
        writeBuffer[writePosition++] = (byte) (bytes.length >> 8);
        writeBuffer[writePosition++] = (byte) bytes.length;
        System.arraycopy(bytes, 0, writeBuffer, writePosition, bytes.length);
        writePosition += bytes.length;
    }

    /**
     * An image from ARGB pixels; without alpha every pixel is made opaque.
     */
    public static ByteBlock createBlock(int[] argb, int width, int height, boolean hasAlpha)
    {
        if (!hasAlpha)
        {
            // The caller's array is changed in place.
            for (int i = 0; i < argb.length; i++)
            {
                argb[i] |= 0xff000000;
            }
        }
        return new ByteBlock(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public void setTickRate(int millis)
    {
        tickRate = millis;
    }

    public void setRepeatRate(int millis)
    {
        repeatRate = millis;
    }

    /**
     * Nothing follows the exit, so a second state 3 is ignored.
     */
    public void setState(int state)
    {
        if (!exited)
        {
            onStateChange(state);
        }
    }

    public void onStateChange(int state)
    {
        switch (state)
        {
            case 0:
                // Start loads the English text table before the first tick is scheduled.
                started = true;
                setLanguage(GameScreen.POPUP_LANG_EN);
                schedule();
                break;
            case 1:
                paused = true;
                // Removing the pending tick stops the loop, and clearing keys stops presses made
                // before the pause from counting after it.
                handler.removeCallbacks(tick);
                clearKeys();
                break;
            case 5:
                paused = false;
                schedule();
                break;
            case 3:
                // Setting exited first makes setState ignore every later state; the activity then
                // finishes through notifyDestroyed.
                exited = true;
                handler.removeCallbacks(tick);
                MediaManager.clearCache();
                midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * The MIDlet's pause.
     */
    @Override
    public void hideNotify()
    {
        if (started)
        {
            setState(1);
        }
    }

    /**
     * The first show starts the game, a show after a pause resumes it.
     */
    @Override
    void showNotify()
    {
        if (!started)
        {
            setState(0);
        } else if (paused)
        {
            setState(5);
        }
    }

    private void schedule()
    {
        // Removing first keeps at most one tick pending, so calling schedule twice never runs two
        // loops.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, tickRate);
    }

    /**
     * One tick: the game's update, then one paint into the frame that the host view shows.
     */
    private void tick()
    {
        // A tick that returns here posts no next tick, so the loop only starts again through
        // schedule, on state 0 or 5.
        if (!running || paused || exited)
        {
            return;
        }
        // An exception from one update is printed, and the tick carries on.
        try
        {
            onTick();
        } catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        // onTick can itself pause or end the game, and then nothing is painted and no next tick is
        // posted.
        if (exited || paused)
        {
            return;
        }
        if (isShown())
        {
            View view = AppHost.getView();
            // The frame is rebuilt whenever its size differs from the view's, and the new bitmap
            // goes to the ImageView, so each paint covers the whole view.
            if (frame == null || frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight())
            {
                frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                ((ImageView) view).setImageBitmap(frame);
            }
            try
            {
                paint(new Graphics(frame));
            } catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            view.invalidate();
        }
        // The next tick comes tickRate ms after this one ends, so the real period is tickRate plus
        // the tick's own running time.
        handler.postDelayed(tick, tickRate);
    }

    public abstract void onTick();

    /**
     * Moves the keys pressed since the last tick into the held set, so each press counts for one
     * tick.
     */
    public void latchKeys()
    {
        // Copying and then clearing means a key pressed once is held only until the next latch,
        // and several presses between latches merge into one.
        heldKeys.clear();
        heldKeys.or(pendingKeys);
        pendingKeys.clear();
    }

    @Override
    void keyPressed(int keyCode)
    {
        pendingKeys.set(keyCode);
    }

    public boolean isKeyHeld(byte keyCode)
    {
        return heldKeys.get(keyCode);
    }

    /**
     * The key held this tick, or 0.
     */
    public int getPressedKey()
    {
        // nextSetBit gives -1 when no key is held, which max turns into 0; when several keys are
        // held, the lowest code wins.
        return Math.max(0, heldKeys.nextSetBit(0));
    }

    public void clearKeys()
    {
        pendingKeys.clear();
        heldKeys.clear();
    }

    @Override
    protected void onPress(int x, int y)
    {
        // Touches are dropped before the first start and after the exit.
        if (started && !exited)
        {
            onPointerPressed(x, y);
        }
    }

    @Override
    protected void onDrag(int x, int y)
    {
        if (started && !exited)
        {
            onPointerDragged(x, y);
        }
    }

    @Override
    protected void onRelease(int x, int y)
    {
        if (started && !exited)
        {
            onPointerReleased(x, y);
        }
    }

    protected void onPointerPressed(int x, int y)
    {
    }

    protected void onPointerDragged(int x, int y)
    {
    }

    protected void onPointerReleased(int x, int y)
    {
    }

    /**
     * Loads the text table of a language, resource 9216 (English) to 9220.
     */
    public void setLanguage(int id)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadData(id)));
            // The table is an unsigned 16-bit count, then that many readUTF strings, each with its
            // own 16-bit length.
            String[] table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++)
            {
                table[i] = in.readUTF();
            }
            // The table is swapped in only after every string has been read, so a failed read
            // leaves the old texts in place.
            texts = table;
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String getText(int id)
    {
        return (id >= 0 && id < texts.length) ? texts[id] : "";
    }

    /**
     * A bitmap font: glyph i is character 32 + i, and every glyph is one line high.
     */
    public void setFont(Sprite[] glyphs)
    {
        font = glyphs;
    }

    /**
     * A system font of the given size step.
     */
    public void setFont(int size)
    {
        font = null;
        // Size step 0 gives 16 px text, 1 gives 20 and 2 gives 24.
        systemFont.setTextSize(16 + 4 * size);
    }

    public int getFontHeight()
    {
        // The bitmap font's line height is glyph 0's height.
        return (font != null) ? font[0].height : (int) Math.ceil(systemFont.getFontSpacing());
    }

    private Sprite glyph(char c)
    {
        // Characters below 32 or past the table fall back to the '?' glyph at index 31, so the
        // table must reach that index.
        return font[(c >= 32 && c - 32 < font.length) ? c - 32 : '?' - 32];
    }

    public int stringWidth(String text)
    {
        if (font == null)
        {
            return (int) Math.ceil(systemFont.measureText(text));
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++)
        {
            width += glyph(text.charAt(i)).width;
        }
        return width;
    }

    /**
     * Draws text with a J2ME anchor: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        // HCENTER is tested before RIGHT, and VCENTER before BOTTOM; with width 50 and anchor 17,
        // x = 100 draws from 75, with y as the top.
        if ((anchor & 1) != 0)
            x -= stringWidth(text) / 2;
        else if ((anchor & 8) != 0)
            x -= stringWidth(text);
        if ((anchor & 2) != 0)
            y -= getFontHeight() / 2;
        else if ((anchor & 32) != 0)
            y -= getFontHeight();
        if (font == null)
        {
            g.drawText(text, x, y, systemFont);
            return;
        }
        for (int i = 0; i < text.length(); i++)
        {
            Sprite glyph = glyph(text.charAt(i));
            glyph.draw(g, x, y, 0);
            x += glyph.width;
        }
    }

    public void fillScreenRect(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    public void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor)
    {
        new GradientPainter().onRender(g, x, y, width, height, startColor, endColor, true);
    }

    public static void drawCursor(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    /**
     * Record n is the file "record" + n in the app's files folder; an absent one reads as null.
     */
    public byte[] loadRecord(int id)
    {
        File file = recordFile(id);
        try
        {
            // A read error gives null, the same as an absent record.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e)
        {
            return null;
        }
    }

    public void saveRecord(int id, byte[] data)
    {
        try
        {
            // A write error is only printed, and the caller gets no sign of it.
            Files.write(recordFile(id).toPath(), data);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static File recordFile(int id)
    {
        return new File(AppHost.getActivity().getFilesDir(), "record" + id);
    }
}
