/*
 * Builds the nine pack files from plain text inputs. Each input reader turns its lines into entry
 * bytes and files them with put into packs[pack], keyed by entry number. sprites runs last because
 * it places each set's image just after the highest entry already in that pack. writePack then
 * writes, for each pack, a size table that fills gaps with empty entries, followed by the entry
 * bytes. The inputs are parsed without error handling: a malformed number or a missing field
 * throws, and the run stops.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource packs 1..9 from the plain text inputs in a folder (usage: PackGenerator
 * INPUT_DIR OUTPUT_DIR). A resource id is pack << 10 | entry. Packs 1..8 are chunked: file p holds
 * the marker, version 4 and the HEAD (entry sizes) and TILE (one data file) chunks, file p_1 the
 * entries back to back. Pack 9 is plain: entry count, sizes, then the entries.
 *
 * Inputs: sprites.txt and animations.txt (formats in their heads), text-{en,fr,it,de,es}.txt,
 * levels.txt, sounds.txt. A missing input gives empty entries.
 */
public class PackGenerator
{
    /**
     * Font file names from sprites.txt, and the label font, are resolved under this directory.
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};

    /** Entries of packs 1..9 by entry number. */
    @SuppressWarnings("unchecked")
    static TreeMap<Integer, byte[]>[] packs = new TreeMap[10];
    /**
     * Set by main before any input is read; lines resolves every input name against it.
     */
    static File in;

    public static void main(String[] args) throws IOException
    {
        in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Only indexes 1..9 get maps, so put with a pack number of 0 hits a null entry.
        for (int p = 1; p <= 9; p++)
        {
            packs[p] = new TreeMap<>();
        }
        texts();
        levels();
        sounds();
        animations();
        // Must come after the other readers: an image id taken here could otherwise be overwritten
        // by a later entry in the same pack.
        sprites();
        for (int p = 1; p <= 9; p++)
        {
            writePack(p, out);
        }
    }

    static void put(int id, byte[] data)
    {
        // For example 9 << 10 | 2 = 9218 goes to pack 9, entry 2. A second put with the same id
        // replaces the first.
        packs[id >> 10].put(id & 1023, data);
    }

    /** The lines of an input file, or none when it is missing. */
    static List<String> lines(String name) throws IOException
    {
        File f = new File(in, name);
        // With no file, the readers still write their fixed empty or default entries.
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
    }

    static boolean skip(String line)
    {
        return line.isBlank() || line.strip().startsWith("#");
    }

    // ---- texts: lines ID=text, "\n" is a line break; entry = u16 n, n x writeUTF (n >= 76)

    static void texts() throws IOException
    {
        for (int k = 0; k < LANGUAGES.length; k++)
        {
            TreeMap<Integer, String> table = new TreeMap<>();
            for (String line : lines("text-" + LANGUAGES[k] + ".txt"))
            {
                // A line needs a non-empty key before its first '='. Anything after that '=' is
                // kept, further '=' signs included, and a repeated id keeps its last text.
                int eq = line.indexOf('=');
                if (!skip(line) && eq > 0)
                {
                    table.put(Integer.parseInt(line.substring(0, eq).strip()), line.substring(eq + 1).replace("\\n", "\n"));
                }
            }
            // At least 76 strings are always written. For example, a highest id of 80 gives 81
            // strings, and every id with no line becomes an empty string.
            int n = Math.max(76, table.isEmpty() ? 0 : table.lastKey() + 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(n);
            for (int i = 0; i < n; i++)
            {
                d.writeUTF(table.getOrDefault(i, ""));
            }
            // The language index becomes the entry number: en is 9.0 and es is 9.4.
            put(9 << 10 | k, bytes.toByteArray());
        }
    }

    // ---- levels: blocks of lines (pass mark, 6 rows of 10 digits) -> entries 5.13..5.62

    static void levels() throws IOException
    {
        List<String> blocks = new ArrayList<>();
        StringBuilder block = new StringBuilder();
        List<String> lines = new ArrayList<>(lines("levels.txt"));
        // The extra blank line flushes the last block even when the file does not end with one.
        lines.add("");
        for (String line : lines)
        {
            if (line.isBlank())
            {
                if (block.length() > 0)
                {
                    blocks.add(block.toString());
                }
                block.setLength(0);
            } else if (!skip(line))
            {
                // Comment lines are dropped without ending a block; the kept lines are stripped
                // and joined with newlines.
                block.append(block.length() > 0 ? "\n" : "").append(line.strip());
            }
        }
        // Entries 0..62 are always written. Block i lands at entry 13 + i, so three blocks fill
        // 13..15, blocks past the fiftieth are not used, and all other entries are empty.
        for (int e = 0; e < 63; e++)
        {
            put(5 << 10 | e, e >= 13 && e - 13 < blocks.size() ? blocks.get(e - 13).getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }
    }

    // ---- sounds: lines "ENTRY: note note ..." -> MIDI files in entries 8.0..8.11

    static void sounds() throws IOException
    {
        // Entries 0..11 exist even without sounds.txt; a listed entry replaces its empty one, and
        // higher entry numbers are added as well.
        for (int e = 0; e < 12; e++)
        {
            put(8 << 10 | e, new byte[0]);
        }
        for (String line : lines("sounds.txt"))
        {
            if (!skip(line))
            {
                String[] parts = line.split(":");
                put(8 << 10 | Integer.parseInt(parts[0].strip()), midi(parts[1].strip().split("\\s+")));
            }
        }
    }

    /** A Standard MIDI File type 0: eighth notes at 120 bpm, program 0, channel 0, velocity 100. */
    static byte[] midi(String[] notes) throws IOException
    {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // At delta 0, a tempo meta event and a program change set the 120 bpm and program 0 named
        // above.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0});
        for (String note : notes)
        {
            // The note number goes into the note-on and note-off bytes as its low eight bits.
            int n = Integer.parseInt(note);
            // 240 ticks (an eighth at 480 per quarter) is the variable-length 0x81 0x70.
            track.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, (byte) 0x81, 0x70, (byte) 0x80, (byte) n, 0});
        }
        // The end-of-track meta event closes the track.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0 with one track and 480 ticks per quarter note.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(480);
        d.writeBytes("MTrk");
        // The MTrk length counts only the track bytes, so the track is assembled first.
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return bytes.toByteArray();
    }

    // ---- animations: "anim ID" then frames "SPRITE X Y DELAY" -> u16 count, count x 10 shorts

    static void animations() throws IOException
    {
        int id = -1;
        List<short[]> frames = new ArrayList<>();
        List<String> lines = new ArrayList<>(lines("animations.txt"));
        // The extra header flushes the last animation; its id of -1 is itself never written.
        lines.add("anim -1");
        for (String line : lines)
        {
            if (skip(line))
            {
                continue;
            }
            String[] w = line.strip().split("\\s+");
            if (w[0].equals("anim"))
            {
                // Frame lines that come before the first anim header are dropped, because id is
                // still -1.
                if (id >= 0)
                {
                    // The id is a full resource id, so "anim 2049" fills pack 2, entry 1. The
                    // bytes are built before frames is cleared.
                    put(id, records(frames));
                }
                id = Integer.parseInt(w[1]);
                frames.clear();
            } else
            {
                // X and Y go to fields 0 and 1, the sprite index to field 8 and the delay to field
                // 9; the other fields stay 0. A value outside the short range throws.
                short[] f = new short[10];
                f[0] = Short.parseShort(w[1]);
                f[1] = Short.parseShort(w[2]);
                f[8] = Short.parseShort(w[0]);
                f[9] = Short.parseShort(w[3]);
                frames.add(f);
            }
        }
    }

    /** u16 count, then each record's 10 shorts in Sprite.readFields order. */
    static byte[] records(List<short[]> records) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(records.size());
        for (short[] r : records)
        {
            for (short s : r)
            {
                d.writeShort(s);
            }
        }
        return bytes.toByteArray();
    }

    // ---- sprites: see sprites.txt. Set entry = u16 image id, u16 count, count x 10 shorts.

    /** One sprite to draw: size, colour (0 = transparent), label; font glyphs carry their char. */
    record Cell(int w, int h, int rgb, String label, Font font) {}

    static void sprites() throws IOException
    {
        TreeMap<Integer, List<Cell>> sets = new TreeMap<>();
        List<Cell> set = null;
        for (String line : lines("sprites.txt"))
        {
            if (skip(line))
            {
                continue;
            }
            // The limit of 4 keeps a label's spaces within the last word.
            String[] w = line.strip().split("\\s+", 4);
            if (w[0].equals("set"))
            {
                // A set line registers a new list and makes it the current one. A font line
                // registers its glyphs without changing which list cell lines go into.
                sets.put(Integer.parseInt(w[1]), set = new ArrayList<>());
            } else if (w[0].equals("font"))
            {
                sets.put(Integer.parseInt(w[1]), glyphs(w[2], Integer.parseInt(w[3])));
            } else
            {
                // A prefix such as "3*" adds the same cell three times; the following split,
                // limited to 3 words, leaves the label whole.
                int repeat = w[0].endsWith("*") ? Integer.parseInt(w[0].substring(0, w[0].length() - 1)) : 1;
                w = line.strip().replaceFirst("^\\d+\\*\\s+", "").split("\\s+", 3);
                String[] size = w[0].split("x");
                for (int i = 0; i < repeat; i++)
                {
                    // The colour is parsed as hex. A cell line before any set line has no list to
                    // add to.
                    set.add(new Cell(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(w[1], 16), w.length > 2 ? counted(w[2], i) : "", null));
                }
            }
        }
        // Every set's entry is taken before any image is placed, so images go after them.
        for (int id : sets.keySet())
        {
            put(id, new byte[0]);
        }
        for (var e : sets.entrySet())
        {
            int pack = e.getKey() >> 10;
            // The image takes the entry after the pack's highest. For example, pack 3 with entries
            // up to 20 gives 3072 + 21 = 3093; the next set in that pack then gets 22, since this
            // image is put first.
            int imageId = pack << 10 | packs[pack].lastKey() + 1;
            List<short[]> records = new ArrayList<>();
            // atlas appends one record per cell, in cell order, so record i describes cell i.
            put(imageId, atlas(e.getValue(), records));
            byte[] table = records(records);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Image ids reach at most 9 << 10 | 1023 = 10239, which fits the u16.
            new DataOutputStream(bytes).writeShort(imageId);
            bytes.write(table);
            // Replaces the placeholder reserved for this set.
            put(e.getKey(), bytes.toByteArray());
        }
    }

    /** "{k}" in a repeated label counts up from k. */
    static String counted(String label, int i)
    {
        int open = label.indexOf('{');
        if (open < 0)
        {
            return label;
        }
        int close = label.indexOf('}', open);
        // For example, "Lv{3}" on its third repeat (i = 2) becomes "Lv5".
        return label.substring(0, open) + (Integer.parseInt(label.substring(open + 1, close)) + i) + label.substring(close + 1);
    }

    /** 224 glyphs, chars 32..255: width = advance, height = line height, dark on transparent. */
    static List<Cell> glyphs(String file, int size) throws IOException
    {
        Font font = font(file, size);
        FontMetrics m = metrics(font);
        List<Cell> cells = new ArrayList<>();
        for (char c = 32; c < 256; c++)
        {
            // Chars 127..159 still take a place, with width 0 and no label, so cell index c - 32
            // stays char c: 'A' (65) is index 33.
            boolean shown = c < 127 || c >= 160;
            cells.add(new Cell(shown ? m.charWidth(c) : 0, m.getAscent() + m.getDescent(), 0, shown ? String.valueOf(c) : "", font));
        }
        return cells;
    }

    /**
     * Each font file is read once; sizes are derived from the cached font.
     */
    static java.util.Map<String, Font> loaded = new java.util.HashMap<>();

    static Font font(String file, int size) throws IOException
    {
        if (!loaded.containsKey(file))
        {
            try
            {
                loaded.put(file, Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)));
            } catch (java.awt.FontFormatException e)
            {
                throw new IOException(e);
            }
        }
        return loaded.get(file).deriveFont((float) size);
    }

    static FontMetrics metrics(Font font)
    {
        // The 1x1 image only supplies a Graphics2D to measure with.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setFont(font);
        return g.getFontMetrics();
    }

    /**
     * Packs the cells in rows into one image and notes each one's record (texX, texY, width,
     * height). Coloured cells are filled and get their label centred; glyphs are drawn alone.
     */
    static byte[] atlas(List<Cell> cells, List<short[]> records) throws IOException
    {
        // At least 512 wide, and widened to the widest cell so every cell fits in a row.
        int width = 512;
        for (Cell c : cells)
        {
            width = Math.max(width, c.w);
        }
        int[][] at = new int[cells.size()][];
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < cells.size(); i++)
        {
            Cell c = cells.get(i);
            // Cells are laid out left to right in rows. When the next cell would pass the right
            // edge, a new row starts below the tallest cell so far: with width 512, cells 300 and
            // 300 wide go to (0, 0) and (0, h of the first).
            if (x + c.w > width)
            {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            at[i] = new int[] {x, y};
            x += c.w;
            rowHeight = Math.max(rowHeight, c.h);
        }
        // An empty set still yields a 512 by 1 image.
        BufferedImage image = new BufferedImage(width, Math.max(1, y + rowHeight), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        for (int i = 0; i < cells.size(); i++)
        {
            Cell c = cells.get(i);
            // Fields 2..5 hold texX, texY, width and height as shorts; the rest stay 0.
            records.add(new short[] {0, 0, (short) at[i][0], (short) at[i][1], (short) c.w, (short) c.h, 0, 0, 0, 0});
            // The clip keeps each glyph or label inside its own cell, and a width-0 glyph draws
            // nothing.
            g.setClip(at[i][0], at[i][1], Math.max(c.w, 0), c.h);
            g.setColor(new java.awt.Color(0x202020));
            // Glyph cells skip the fill, so their background keeps the image's initial transparent
            // pixels; the text is drawn with its baseline one ascent below the cell top.
            if (c.font != null)
            {
                g.setFont(c.font);
                g.drawString(c.label, at[i][0], at[i][1] + g.getFontMetrics().getAscent());
                continue;
            }
            g.setColor(new java.awt.Color(c.rgb));
            g.fillRect(at[i][0], at[i][1], c.w, c.h);
            label(g, c, at[i][0], at[i][1]);
        }
        return png(image);
    }

    /** Draws a cell's label ("|" breaks lines) dark and centred, as large as fits. */
    static void label(Graphics2D g, Cell c, int x, int y) throws IOException
    {
        if (c.label.isEmpty())
        {
            return;
        }
        String[] lines = c.label.split("\\|");
        Font font = null;
        FontMetrics m = null;
        // Starts at the smaller of 26 and 11/20 of the cell height per line, then shrinks until
        // the widest line leaves 2 pixels each side. For example, a 40-high one-line cell starts
        // at 22. If nothing fits, the last size tried, 6, is used.
        for (int size = Math.min(26, c.h * 11 / 20 / lines.length); size > 5; size--)
        {
            font = font("DejaVuSans-Bold.ttf", size);
            m = metrics(font);
            int widest = 0;
            for (String line : lines)
            {
                widest = Math.max(widest, m.stringWidth(line));
            }
            if (widest <= c.w - 4)
            {
                break;
            }
        }
        g.setFont(font);
        g.setColor(new java.awt.Color(0x202020));
        int lineHeight = m.getAscent() + m.getDescent();
        // Centres the whole block of lines vertically; each baseline is then one ascent below its
        // line's top.
        int top = y + (c.h - lineHeight * lines.length) / 2;
        for (int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], x + (c.w - m.stringWidth(lines[i])) / 2, top + lineHeight * i + m.getAscent());
        }
    }

    /** A PNG of colour type 6 (RGBA, 8 bit), every row with filter 0. */
    static byte[] png(BufferedImage image) throws IOException
    {
        int w = image.getWidth(), h = image.getHeight();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream before raw is read below.
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw))
        {
            for (int y = 0; y < h; y++)
            {
                // Filter type 0 must precede each row's pixels.
                z.write(0);
                for (int x = 0; x < w; x++)
                {
                    int argb = image.getRGB(x, y);
                    // The packed ARGB int is reordered into the R, G, B, A byte order that colour
                    // type 6 expects.
                    z.write(new byte[] {(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)});
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(header);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 6, then compression, filter and interlace methods 0.
        d.write(new byte[] {8, 6, 0, 0, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The fixed PNG signature.
        bytes.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(bytes, "IHDR", header.toByteArray());
        chunk(bytes, "IDAT", raw.toByteArray());
        chunk(bytes, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
    {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data, but not the length.
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- pack files

    /** A chunk id: four letters, the first in the lowest byte (as RpChunk reads them). */
    static int tag(String s)
    {
        // For example, tag("HEAD") equals RpChunk.HEADER_ID.
        return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
    }

    static void writePack(int p, File out) throws IOException
    {
        // The count is the highest entry plus one, and gaps get empty entries, so a size's
        // position in the table is its entry number.
        int count = packs[p].isEmpty() ? 0 : packs[p].lastKey() + 1;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        t.writeShort(count);
        for (int e = 0; e < count; e++)
        {
            byte[] entry = packs[p].getOrDefault(e, new byte[0]);
            t.writeInt(entry.length);
            data.write(entry);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        if (p == 9)
        {
            d.write(table.toByteArray());
            d.write(data.toByteArray());
        } else
        {
            d.writeInt(tag("RPCK"));
            d.writeShort(4);
            d.writeShort(2);
            d.writeInt(tag("HEAD"));
            d.writeInt(table.size());
            d.write(table.toByteArray());
            d.writeInt(tag("TILE"));
            // 12 is the byte length of the three ints that follow.
            d.writeInt(12);
            d.writeInt(data.size());
            d.writeInt(1);
            d.writeInt(data.size());
            // Chunked packs keep the entry bytes in the separate file p_1; file p holds only the
            // header and chunks.
            Files.write(new File(out, p + "_1").toPath(), data.toByteArray());
        }
        // File p is always written, even for a pack with no entries (count 0).
        Files.write(new File(out, String.valueOf(p)).toPath(), file.toByteArray());
    }
}
