/*
 * Turns the text sources into binary resource files. readTexts and readPack encode each resource
 * as a byte array in the shared resources map, keyed by id and tagged with a file number. write
 * then numbers each resource within its file, writes info.bar mapping every id to its file and
 * index, and writes one data file for each file number that holds something. readTexts must run
 * before readPack: text resources take ids 0 to 101 (5 * 17 + 16 at most), and a reward resource
 * can only copy a resource already in the map.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the game's data pack, /info.bar and /dataNNN.bar, from the plain text sources in data/:
 * texts.txt (the English texts, copied into all six language files) and pack.txt (tables, menus,
 * levels, sprites and sounds). Run by the build: java src/build/DataPack.java data target/classes
 *
 * pack.txt: a resource starts with "@id file [kind]"; "#" starts a comment. Plain resources are
 * lists of values: "i8 / i16 / i32 v ..." write the values, "i8[] / i16[] / i32[] v ..." write
 * their count as an i32 first; one line may hold several such groups. Kinds: "trig" (the sine and
 * arctangent tables), "wav" (a silent sound), "reward stage r" (a copy of an earlier stage with
 * its reward byte set to r) and "sprite palettes" with lines "font size bold", "frame w h anchor
 * shape [colour] [dx dy]", "part w h anchor shape colour dx dy" (one more module in the last
 * frame), "frames n w h anchor shape", "anim frame:ticks[:dx:dy:flags] ..." and "anims n aframes
 * ticks".
 */
public class DataPack {
    /**
     * Number of data files; write keeps one entry list per file number, so a resource whose file
     * is 33 or more makes files.get throw.
     */
    static final int FILES = 33;
    static final int LANGUAGES = 6;
    /**
     * A text id keeps its slot in the bits above the low 8 and its index in the low 8; id 0x0305
     * is index 5 of slot 3.
     */
    static final int TEXT_SLOTS = 17;

    // resource id -> {file, data}
    static final Map<Integer, Object[]> resources = new TreeMap<Integer, Object[]>();

    /**
     * args[0] is the source directory and args[1] the output directory, which is created before
     * write opens files in it.
     */
    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        readTexts(new File(src, "texts.txt"));
        readPack(new File(src, "pack.txt"));
        write(out);
    }

    // --- texts: "id text", one per line; \n in the text is a line break ---

    static void readTexts(File f) throws IOException {
        Map<Integer, String> texts = new TreeMap<Integer, String>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Only lines whose first character is # count as comments here; an indented # line is
            // parsed as a text.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            // A line with no space is an id with an empty text; a backslash followed by n becomes
            // a newline.
            String text = sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n");
            // A repeated id replaces the earlier text.
            texts.put(Integer.parseInt(sp < 0 ? line.trim() : line.substring(0, sp)), text);
        }
        for (int lang = 0; lang < LANGUAGES; lang++) {
            for (int slot = 0; slot < TEXT_SLOTS; slot++) {
                int count = 0;
                // Keys come in ascending order, so count ends as the highest index used in the
                // slot plus one, and gaps become empty texts. Slot 3 with ids 0x0300 and 0x0305
                // gives count 6, with indices 1 to 4 empty.
                for (int id : texts.keySet()) {
                    if (id >> 8 == slot) {
                        count = (id & 0xFF) + 1;
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(bytes);
                d.writeByte(count);
                for (int i = 0; i < count; i++) {
                    String t = texts.get(slot << 8 | i);
                    // Characters outside ISO-8859-1 are encoded as the charset's replacement byte,
                    // a question mark.
                    byte[] b = (t == null ? "" : t).getBytes(StandardCharsets.ISO_8859_1);
                    // Lengths under 255 take one byte; longer ones take a 255 marker and a 16-bit
                    // length, so 300 bytes are preceded by FF 01 2C.
                    if (b.length >= 255) {
                        d.writeByte(255);
                        d.writeShort(b.length);
                    } else {
                        d.writeByte(b.length);
                    }
                    d.write(b);
                }
                // Every language gets the same bytes, and its file number is the language index,
                // so language 2's slots all go to file 2 under ids 34 to 50.
                resources.put(lang * TEXT_SLOTS + slot, new Object[] {lang, bytes.toByteArray()});
            }
        }
    }

    // --- pack.txt ---

    static void readPack(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        int i = 0;
        while (i < lines.size()) {
            // i is advanced before any error is raised, so the message gives the 1-based number of
            // the header line.
            String[] head = tokens(lines.get(i++));
            if (head.length == 0) {
                continue;
            }
            if (!head[0].startsWith("@")) {
                throw new IOException("line " + i + ": a resource starts with @id");
            }
            List<String[]> body = new ArrayList<String[]>();
            // The body runs until the next line that starts with @ after trimming, so resources
            // need no blank line between them.
            while (i < lines.size() && !lines.get(i).trim().startsWith("@")) {
                String[] t = tokens(lines.get(i++));
                if (t.length > 0) {
                    body.add(t);
                }
            }
            int id = Integer.parseInt(head[0].substring(1));
            // The file number is required; kind and its arguments are optional, and an
            // unrecognised kind is read as plain values.
            int file = Integer.parseInt(head[1]);
            String kind = head.length > 2 ? head[2] : "";
            byte[] data;
            if (kind.equals("trig")) {
                data = trig();
            } else if (kind.equals("wav")) {
                data = wav();
            } else if (kind.equals("reward")) {
                // the header's reward byte, which readHeader reads into characterId, is byte 15
                data = ((byte[])resources.get(Integer.parseInt(head[3]))[1]).clone();
                data[15] = (byte)Integer.parseInt(head[4]);
            } else if (kind.equals("sprite")) {
                data = sprite(Integer.parseInt(head[3]), body);
            } else {
                data = values(body);
            }
            // A repeated id replaces the earlier resource, including a text resource.
            resources.put(id, new Object[] {file, data});
        }
    }

    static String[] tokens(String line) {
        // Everything from the first # on is dropped, then the rest is split on runs of whitespace;
        // a blank or comment-only line gives an empty array.
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        line = line.trim();
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    /**
     * Writes the groups of each line in order, big-endian. A line must name a type before its
     * first value, because type starts as null on every line. Any token starting with i is taken
     * as a type name, so values can only be numbers.
     */
    static byte[] values(List<String[]> body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (String[] t : body) {
            String type = null;
            for (int j = 0; j < t.length; j++) {
                if (t[j].startsWith("i")) {
                    // a type name; with [] its values are counted first
                    type = t[j];
                    if (type.endsWith("[]")) {
                        int n = 0;
                        // The count covers the tokens up to the next type name on the same line:
                        // "i16[] 5 6 7 i8 1" writes the int 3, three shorts and one byte.
                        while (j + 1 + n < t.length && !t[j + 1 + n].startsWith("i")) {
                            n++;
                        }
                        d.writeInt(n);
                        type = type.substring(0, type.length() - 2);
                    }
                    continue;
                }
                // Long.decode accepts decimal, 0x or # hex, leading-0 octal and a minus sign;
                // writeByte and writeShort keep only the low 8 or 16 bits, so 255 and -1 as i8
                // both give FF.
                int v = (int)Long.decode(t[j]).longValue();
                if (type.equals("i8")) {
                    d.writeByte(v);
                } else if (type.equals("i16")) {
                    d.writeShort(v);
                } else if (type.equals("i32")) {
                    d.writeInt(v);
                } else {
                    throw new IOException("unknown value type " + type);
                }
            }
        }
        return bytes.toByteArray();
    }

    // 102: 256 ints of the sine quarter wave (16.16, 1024 units a turn), 256 bytes of arctangent
    static byte[] trig() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(256);
        for (int j = 0; j < 256; j++) {
            // Entry j is sin(j / 1024 of a turn) scaled by 65536; j = 128, an eighth of a turn,
            // gives 46341, and the table stops one step short of the quarter turn at j = 256.
            d.writeInt((int)Math.round(65536 * Math.sin(j * 2 * Math.PI / 1024)));
        }
        d.writeInt(256);
        for (int k = 0; k < 256; k++) {
            // The angle of slope k/255 in the same 1024-unit turn; k = 255 gives 45 degrees, or
            // 128 units, which the cap lowers to 127 so every entry fits a signed byte.
            d.writeByte((int)Math.min(127, Math.round(Math.atan(k / 255.0) * 1024 / (2 * Math.PI))));
        }
        return bytes.toByteArray();
    }

    // a silent WAV: 8 kHz, 8 bit, mono, a tenth of a second
    static byte[] wav() throws IOException {
        // 800 samples at 8000 per second last a tenth of a second.
        int n = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("RIFF");
        // RIFF fields are little-endian while DataOutputStream writes big-endian, hence each
        // reverseBytes; 36 + n is the file size less the 8 bytes of "RIFF" and this size field.
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), 1 channel, 8000 samples and 8000 bytes a second, 1-byte blocks, 8 bits a
        // sample.
        d.writeShort(Short.reverseBytes((short)1));
        d.writeShort(Short.reverseBytes((short)1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short)1));
        d.writeShort(Short.reverseBytes((short)8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // 128 is the midpoint of unsigned 8-bit samples, so the sound is silent.
            d.writeByte(128);
        }
        return bytes.toByteArray();
    }

    // --- sprites ---

    // 12 hues; palette p of a sheet moves every hue p steps on
    static final int[] HUES = {0xE03030, 0x3060E0, 0x30B040, 0xF0D020, 0xA040C0, 0xF08020,
        0x30C0C0, 0xF070B0, 0x806040, 0x90A0B0, 0x60E0A0, 0xC0C060};
    static final int COLOURS = 16;
    // font palettes: text colour, shadow colour (0 = none)
    static final int[][] FONT_PALETTES = {{0x402000, 0}, {0xFFFFFF, 0x402000}, {0x808080, 0},
        {0x003090, 0}, {0xC00000, 0}, {0x006000, 0}, {0xFFF040, 0x000000}, {0xFFFFFF, 0}};

    /**
     * pixels holds w * h colour indices row by row; sprite writes them after all the tables.
     */
    static class Module {
        int w, h;
        byte[] pixels;
    }

    /**
     * Builds modules, frames and animations from the lines in order, then writes the tables and
     * the pixels of every module. A frame is a list of {module index, x, y} parts; an animation is
     * a list of five-value records. Module indices count every module added before, so after a
     * font line the first shaped module is 256.
     */
    static byte[] sprite(int palettes, List<String[]> body) throws IOException {
        List<Module> modules = new ArrayList<Module>();
        List<List<int[]>> frames = new ArrayList<List<int[]>>();
        List<List<int[]>> anims = new ArrayList<List<int[]>>();
        boolean font = false;
        int lineSpacing = 0;
        for (String[] t : body) {
            String what = t[0];
            if (what.equals("font")) {
                font = true;
                lineSpacing = 1;
                // Any third token makes the glyphs bold, whatever it says.
                glyphs(modules, Integer.parseInt(t[1]), t.length > 2);
            } else if (what.equals("frame") || what.equals("frames") || what.equals("part")) {
                int argStart = what.equals("frames") ? 2 : 1;
                int n = argStart == 1 ? 1 : Integer.parseInt(t[1]);
                for (int i = 0; i < n; i++) {
                    int w = Integer.parseInt(t[argStart]);
                    int h = Integer.parseInt(t[argStart + 1]);
                    // Without a colour, frames cycle through the hues: the third frame, with two
                    // already made, gets colour 3. Within one frames line each copy takes the next
                    // hue, since frames grows on every pass.
                    int colour = t.length > argStart + 4 ? Integer.parseInt(t[argStart + 4])
                            : 1 + frames.size() % 12;
                    // dx and dy are read only when both are present.
                    int dx = t.length > argStart + 6 ? Integer.parseInt(t[argStart + 5]) : 0;
                    int dy = t.length > argStart + 6 ? Integer.parseInt(t[argStart + 6]) : 0;
                    Module m = shape(w, h, t[argStart + 3], colour);
                    int[] origin = anchor(t[argStart + 2], w, h);
                    // A part joins the last frame made, so a part line needs a frame line before
                    // it.
                    if (!what.equals("part")) {
                        frames.add(new ArrayList<int[]>());
                    }
                    // The part is placed at its anchor origin plus dx, dy; its module index is
                    // taken before the module is added.
                    frames.get(frames.size() - 1).add(new int[] {modules.size(), origin[0] + dx, origin[1] + dy});
                    modules.add(m);
                }
            } else if (what.equals("anim")) {
                List<int[]> anim = new ArrayList<int[]>();
                for (int j = 1; j < t.length; j++) {
                    String[] f = t[j].split(":");
                    // Missing fields stay 0, so "3:5" is frame 3 for 5 ticks with no offset and no
                    // flags.
                    int[] r = new int[5];
                    for (int q = 0; q < f.length; q++) {
                        r[q] = Integer.parseInt(f[q]);
                    }
                    anim.add(r);
                }
                anims.add(anim);
            } else if (what.equals("anims")) {
                int n = Integer.parseInt(t[1]);
                int count = Integer.parseInt(t[2]);
                int ticks = Integer.parseInt(t[3]);
                int first = anims.size();
                for (int a = first; a < first + n; a++) {
                    List<int[]> anim = new ArrayList<int[]>();
                    for (int k = 0; k < count; k++) {
                        // Animation a steps through frames a * count to a * count + count - 1,
                        // wrapping at the frame count; with count 4, animation 1 shows frames 4 to
                        // 7. a counts all animations made so far, and with no frames every entry
                        // uses frame 0.
                        anim.add(new int[] {(a * count + k) % Math.max(1, frames.size()), ticks, 0, 0, 0});
                    }
                    anims.add(anim);
                }
            } else {
                throw new IOException("unknown sprite line " + what);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // A reader must sum w * h over the module list to find each module's pixels, which follow
        // the palettes.
        d.writeByte(font ? 1 : 0);
        d.writeByte(lineSpacing);
        d.writeShort(modules.size());
        for (Module m : modules) {
            d.writeShort(m.w);
            d.writeShort(m.h);
        }
        d.writeShort(frames.size());
        for (List<int[]> f : frames) {
            // Part counts and animation lengths are single bytes, and offsets are 16-bit shorts.
            d.writeByte(f.size());
            for (int[] part : f) {
                d.writeShort(part[0]);
                d.writeShort(part[1]);
                d.writeShort(part[2]);
            }
        }
        d.writeShort(anims.size());
        for (List<int[]> anim : anims) {
            d.writeByte(anim.size());
            for (int[] r : anim) {
                for (int q = 0; q < 5; q++) {
                    d.writeByte(r[q]);
                }
            }
        }
        d.writeByte(palettes);
        d.writeByte(COLOURS);
        // palettes comes from the sprite header; each palette is 16 ARGB ints, glyph colours for a
        // font sheet.
        for (int p = 0; p < palettes; p++) {
            for (int c = 0; c < COLOURS; c++) {
                d.writeInt(font ? fontColour(p, c) : colour(p, c));
            }
        }
        for (Module m : modules) {
            d.write(m.pixels);
        }
        return bytes.toByteArray();
    }

    // colour 0 is transparent, 1..12 the hues, 13 an outline, 14 white, 15 a light backdrop
    static int colour(int p, int c) {
        if (c == 0) {
            return 0;
        }
        if (c <= 12) {
            // Palette p shifts hue c by p places: palette 2 turns colour 11 into HUES[0].
            return 0xFF000000 | HUES[(c - 1 + p) % 12];
        }
        // Alpha FF makes these colours opaque; only colour 0 is transparent.
        return c == 13 ? 0xFF202020 : c == 14 ? 0xFFFFFFFF : 0xFFC8E0FF;
    }

    static int fontColour(int p, int c) {
        // Palettes past the eighth wrap around; indices other than 1 and 2 stay transparent, and a
        // zero shadow entry leaves shadow pixels transparent.
        int[] pal = FONT_PALETTES[p % FONT_PALETTES.length];
        if (c == 1) {
            return 0xFF000000 | pal[0];
        }
        return c == 2 && pal[1] != 0 ? 0xFF000000 | pal[1] : 0;
    }

    // origin of a w x h module placed by its anchor: c centre, tl top-left, tc top-centre,
    // bc bottom-centre, bl bottom-left, br bottom-right, cl centre-left, cr centre-right
    static int[] anchor(String a, int w, int h) {
        // Only the last letter picks x and only the first picks y, so c is centred both ways. bc
        // on a 20 x 10 module gives (-10, -10), and an odd width rounds toward zero: -2 for 5.
        int x = a.endsWith("l") ? 0 : a.endsWith("r") ? -w : -w / 2;
        int y = a.startsWith("t") ? 0 : a.startsWith("b") ? -h : -h / 2;
        return new int[] {x, y};
    }

    // shapes: rect (filled, outlined), disc (filled circle, outlined), box (outline only),
    // fill (filled, no outline), blank
    static Module shape(int w, int h, String shape, int colour) {
        Module m = new Module();
        m.w = w;
        m.h = h;
        m.pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Unknown shape names, blank included, leave every pixel 0.
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                int c = 0;
                if (shape.equals("rect")) {
                    c = edge ? 13 : colour;
                } else if (shape.equals("fill")) {
                    c = colour;
                } else if (shape.equals("box")) {
                    c = edge ? colour : 0;
                } else if (shape.equals("disc")) {
                    // Offsets from the centre are measured in units of the half width and half
                    // height, so unequal w and h give an ellipse.
                    double dx = (x + 0.5 - w / 2.0) / (w / 2.0);
                    double dy = (y + 0.5 - h / 2.0) / (h / 2.0);
                    double r = dx * dx + dy * dy;
                    // r above 1 is outside, a ring from 0.7 to 1 is outline, and a small patch up
                    // and left of centre is the white highlight. In a 20 x 20 disc, pixel (10, 10)
                    // has r 0.005 and takes the colour; pixel (0, 10) has r 0.905 and is outline.
                    c = r > 1 ? 0 : r > 0.7 ? 13 : (dx < -0.2 && dy < -0.2 && r < 0.3) ? 14 : colour;
                }
                m.pixels[y * w + x] = (byte)c;
            }
        }
        return m;
    }

    // one module per text byte, drawn from a system font: index 1 the glyph, 2 its shadow
    static void glyphs(List<Module> modules, int size, boolean bold) {
        Font font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        // A 1 x 1 image only supplies a Graphics for the font metrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // One row more than the font's height leaves room for the shadow below the glyph.
        int h = fm.getAscent() + fm.getDescent() + 1;
        for (int b = 0; b < 256; b++) {
            Module m = new Module();
            char ch = (char)b;
            // Control codes 0 to 31 and 127 to 159 get zero-width modules, so there are always 256
            // modules and module b draws byte b.
            boolean printable = (b >= 32 && b < 127) || b >= 160;
            // One column more leaves room for the shadow on the right.
            m.w = printable ? fm.charWidth(ch) + 1 : 0;
            m.h = h;
            m.pixels = new byte[m.w * h];
            if (m.w > 0) {
                BufferedImage img = new BufferedImage(m.w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                // With antialiasing off, a pixel is either ink or not, so any alpha counts.
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(font);
                g.setColor(java.awt.Color.BLACK);
                g.drawString(String.valueOf(ch), 0, fm.getAscent());
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < m.w; x++) {
                        // Ink gives index 1; a pixel without ink whose up-left neighbour has ink
                        // gives 2, a shadow one pixel down and right.
                        if ((img.getRGB(x, y) >>> 24) > 0) {
                            m.pixels[y * m.w + x] = 1;
                        } else if (x > 0 && y > 0 && (img.getRGB(x - 1, y - 1) >>> 24) > 0) {
                            m.pixels[y * m.w + x] = 2;
                        }
                    }
                }
            }
            modules.add(m);
        }
    }

    // --- output ---

    static void write(File out) throws IOException {
        int max = 0;
        // The id table is as long as the highest id plus one.
        for (int id : resources.keySet()) {
            max = Math.max(max, id);
        }
        int[] encoded = new int[max + 1];
        List<List<byte[]>> files = new ArrayList<List<byte[]>>();
        for (int f = 0; f < FILES; f++) {
            files.add(new ArrayList<byte[]>());
        }
        // The map iterates in ascending id order, so each file's entries are in id order. Each
        // id's value holds its file in the top byte and its entry index below, so the third entry
        // of file 7 is 0x07000002.
        for (Map.Entry<Integer, Object[]> e : resources.entrySet()) {
            int file = (Integer)e.getValue()[0];
            List<byte[]> entries = files.get(file);
            encoded[e.getKey()] = file << 24 | entries.size();
            entries.add((byte[])e.getValue()[1]);
        }
        DataOutputStream info = new DataOutputStream(new FileOutputStream(new File(out, "info.bar")));
        // info.bar holds the file count as a byte, the number of ids as an int, then one int per
        // id.
        info.writeByte(FILES);
        info.writeInt(encoded.length);
        for (int v : encoded) {
            info.writeInt(v);
        }
        info.close();
        for (int f = 0; f < FILES; f++) {
            List<byte[]> entries = files.get(f);
            // File numbers with no resources get no file.
            if (entries.isEmpty()) {
                continue;
            }
            String name = "data" + String.format("%03d", f) + ".bar";
            DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, name)));
            // Each data file holds the entry count, then each entry as its length and bytes, in
            // the index order recorded in info.bar.
            d.writeInt(entries.size());
            for (byte[] b : entries) {
                d.writeInt(b.length);
                d.write(b);
            }
            d.close();
        }
    }
}
