import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A graphics sheet: modules (pictures of indexed pixels), frames made of modules, animations made
 * of frames, and palettes. A font is a sheet whose modules are the glyphs, one per text byte
 * through charMap.
 *
 * Data (big-endian), as loadData reads it:
 *   u8 flags (1 = a font: pictures made while drawing are kept); u8 lineSpacing
 *   u16 modules; per module: u16 width, u16 height
 *   u16 frames;  per frame: u8 parts; per part: u16 module, i16 dx, i16 dy (from the frame origin)
 *   u16 anims;   per anim: u8 aframes; per aframe 5 bytes: frame, ticks, i8 dx, i8 dy, flags
 *                (flags: 1 mirror x, 2 mirror y, 0x10 / 0x20 the two frame events)
 *   u8 palettes; u8 colours; palettes * colours * i32 ARGB (alpha 0 = transparent)
 *   the pixels: width * height colour indexes per module, in module order (rawData)
 * Pictures are made with Image.createRGBImage per module and palette, when frames are prepared or,
 * with retainFrames, when a module is first drawn; retainImages keeps those.
 */
public class Sprite {
    public int palette;
    public int lineSpacing;
    public byte[] moduleHeights;
    public byte[] rawData;
    public byte[] charMap;
    public byte[] animFrameData;
    public short[] animFrameOffsets;
    public boolean retainFrames;
    public boolean retainImages;
    // the part of the text that drawString draws: [textStart, textEnd), -1 = the whole text
    public static int textStart = -1;
    public static int textEnd = -1;
    // size of the text last measured by measureText
    public static int measuredWidth;
    public static int measuredHeight;

    private int moduleCount;
    private short[] moduleWidths;
    private short[] moduleHeightsFull;
    private int[] pixelOffsets;
    private short[][] frameParts;
    private int[][] paletteColors;
    private Image[][] images;

    public void load(InputStream in, int offset, int length) throws java.io.IOException {
        byte[] data = new byte[length];
        DataInputStream dis = new DataInputStream(in);
        dis.skipBytes(offset);
        dis.readFully(data);
        loadData(data, 0);
    }

    public void loadData(byte[] data, int offset) {
        int p = offset;
        boolean font = (data[p++] & 1) != 0;
        // Only fonts keep pictures made while drawing; other sheets draw only what was prepared.
        retainFrames = retainImages = font;
        // Read signed, so the spacing can be negative, from -128 to 127.
        lineSpacing = data[p++];
        moduleCount = u16(data, p);
        p += 2;
        moduleWidths = new short[moduleCount];
        moduleHeightsFull = new short[moduleCount];
        moduleHeights = new byte[moduleCount];
        pixelOffsets = new int[moduleCount];
        int pixels = 0;
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = (short)u16(data, p);
            moduleHeightsFull[m] = (short)u16(data, p + 2);
            // Keeps only the low 8 bits; getLineHeight reads this copy.
            moduleHeights[m] = (byte)moduleHeightsFull[m];
            p += 4;
            pixelOffsets[m] = pixels;
            // Module pixels lie back to back: an 8x8 then a 4x2 module start at 0 and 64, with 72
            // pixels in all.
            pixels += moduleWidths[m] * moduleHeightsFull[m];
        }
        int frames = u16(data, p);
        p += 2;
        frameParts = new short[frames][];
        for (int f = 0; f < frames; f++) {
            int n = data[p++] & 0xFF;
            short[] parts = new short[n * 3];
            for (int i = 0; i < n * 3; i++) {
                // The cast back to short makes the part offsets signed i16 values.
                parts[i] = (short)u16(data, p);
                p += 2;
            }
            frameParts[f] = parts;
        }
        int anims = u16(data, p);
        p += 2;
        // The extra last entry holds the total, so an animation's frame count is the next offset
        // minus its own.
        animFrameOffsets = new short[anims + 1];
        // Two passes: the first counts records to size the array, the second copies them. For 3
        // and 2 frames the offsets are 0, 3, 5 and the array is 25 bytes.
        int start = p;
        int records = 0;
        for (int a = 0; a < anims; a++) {
            animFrameOffsets[a] = (short)records;
            int n = data[p++] & 0xFF;
            p += n * 5;
            records += n;
        }
        animFrameOffsets[anims] = (short)records;
        animFrameData = new byte[records * 5];
        p = start;
        for (int a = 0; a < anims; a++) {
            int n = data[p++] & 0xFF;
            System.arraycopy(data, p, animFrameData, animFrameOffsets[a] * 5, n * 5);
            p += n * 5;
        }
        int palettes = data[p++] & 0xFF;
        int colours = data[p++] & 0xFF;
        paletteColors = new int[palettes][colours];
        for (int i = 0; i < palettes; i++) {
            for (int c = 0; c < colours; c++) {
                // Big-endian ARGB.
                paletteColors[i][c] = ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16)
                        | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
                p += 4;
            }
        }
        rawData = new byte[pixels];
        // The pixels follow straight after the palettes.
        System.arraycopy(data, p, rawData, 0, pixels);
        images = new Image[palettes][moduleCount];
    }

    private static int u16(byte[] data, int p) {
        return ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
    }

    // Makes the pictures of modules firstModule..lastModule (-1 = the last) in palette pal, with
    // the colours of palette copyPalette when it is not -1.
    public void prepareModules(int pal, int firstModule, int lastModule, int copyPalette) {
        // A negative or too-large lastModule means the last module.
        if (lastModule < 0 || lastModule >= moduleCount) {
            lastModule = moduleCount - 1;
        }
        for (int m = firstModule; m <= lastModule; m++) {
            // With copyPalette set, another palette's colours are stored under slot pal.
            Image img = makeImage(copyPalette < 0 ? pal : copyPalette, m);
            // A picture for a palette slot past the table is made and then dropped.
            if (img != null && pal < images.length) {
                images[pal][m] = img;
            }
        }
    }

    // Makes the pictures of the modules of one frame, in palette pal.
    public void prepareFrame(int pal, int frame) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        short[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 3) {
            prepareModules(pal, parts[i], parts[i], -1);
        }
    }

    // Drops every picture made so far.
    public void release() {
        // Keeps the table's size and empties every slot.
        images = new Image[images.length][moduleCount];
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    public int getFrameCount(int anim) {
        // The last offset is only the total, hence length - 1.
        if (anim < 0 || anim >= animFrameOffsets.length - 1) {
            return 0;
        }
        return animFrameOffsets[anim + 1] - animFrameOffsets[anim];
    }

    public int getFrameDuration(int anim, int aframe) {
        if (aframe < 0 || aframe >= getFrameCount(anim)) {
            // A frame that does not exist lasts 1 tick, never 0.
            return 1;
        }
        return animFrameData[(animFrameOffsets[anim] + aframe) * 5 + 1] & 0xFF;
    }

    private Image makeImage(int pal, int m) {
        if (rawData == null || pal < 0 || pal >= paletteColors.length || m < 0 || m >= moduleCount) {
            return null;
        }
        int w = moduleWidths[m];
        int h = moduleHeightsFull[m];
        if (w == 0 || h == 0) {
            return null;
        }
        int[] colors = paletteColors[pal];
        int[] argb = new int[w * h];
        int base = pixelOffsets[m];
        for (int i = 0; i < argb.length; i++) {
            int c = rawData[base + i] & 0xFF;
            // A colour index past the palette becomes ARGB 0, which is fully transparent.
            argb[i] = c < colors.length ? colors[c] : 0;
        }
        // With processAlpha on, alpha 0 pixels are not drawn.
        return Image.createRGBImage(argb, w, h, true);
    }

    // The picture of module m in the current palette: a prepared one, one made now, or else the
    // module in another prepared palette.
    private Image image(int m) {
        if (m < 0 || m >= moduleCount) {
            return null;
        }
        // A palette out of range falls back to palette 0.
        int pal = palette < 0 || palette >= images.length ? 0 : palette;
        Image img = images[pal][m];
        if (img == null && retainFrames) {
            // Without retainImages the picture is made again on every draw.
            img = makeImage(pal, m);
            if (retainImages) {
                images[pal][m] = img;
            }
        }
        // Falls back to the module in any prepared palette, so it draws in other colours rather
        // than not at all.
        for (int i = 0; img == null && i < images.length; i++) {
            img = images[i][m];
        }
        return img;
    }

    private void drawModule(Graphics g, int m, int x, int y, int flags) {
        Image img = image(m);
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        // Bit 1 mirrors x. Bit 2 mirrors y, which is mirror plus a 180 turn. Both bits together
        // make a plain 180 turn.
        if ((flags & 3) == 1) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else if ((flags & 3) == 2) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        } else if ((flags & 3) == 3) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        }
        if (transform == javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The TOP|LEFT anchor puts the transformed box at (x, y); the mirrored placement
            // itself comes from partX and partY.
            g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, 0);
    }

    // Where part i of a frame starts from the frame origin; its box is mirrored around the origin
    // when the flags ask for it.
    private int partX(short[] parts, int i, int flags) {
        // Part at dx 3 with width 10, mirrored: -3 - 10 = -13, so it covers -13..-3, the mirror of
        // 3..13.
        return (flags & 1) != 0 ? -parts[i + 1] - moduleWidths[parts[i]] : parts[i + 1];
    }

    private int partY(short[] parts, int i, int flags) {
        return (flags & 2) != 0 ? -parts[i + 2] - moduleHeightsFull[parts[i]] : parts[i + 2];
    }

    private void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        short[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 3) {
            drawModule(g, parts[i], x + partX(parts, i, flags), y + partY(parts, i, flags), flags);
        }
    }

    public void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y) {
        drawAnimFrame(g, anim, aframe, x, y, 0, 0, 0);
    }

    // hx, hy move the frame by that many pixels.
    public void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        if (aframe < 0 || aframe >= getFrameCount(anim)) {
            return;
        }
        int r = (animFrameOffsets[anim] + aframe) * 5;
        int recordFlags = animFrameData[r + 4];
        // The record's dx and dy are added unmirrored; only the frame's parts follow the flags.
        // The record flags XOR the caller's, so mirroring an already mirrored frame undoes it.
        drawFrame(g, animFrameData[r] & 0xFF, x + animFrameData[r + 2] + hx, y + animFrameData[r + 3] + hy,
                (recordFlags ^ flags) & 3);
    }

    // The box of a frame drawn at (x, y), all in 24.8 fixed point: left, top, right, bottom.
    public void getFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (frame >= 0 && frame < frameParts.length) {
            short[] parts = frameParts[frame];
            for (int i = 0; i < parts.length; i += 3) {
                int m = parts[i];
                int dx = partX(parts, i, flags);
                int dy = partY(parts, i, flags);
                // The first part seeds all four edges; a frame with no parts leaves the box at
                // zero size.
                if (i == 0 || dx < left) {
                    left = dx;
                }
                if (i == 0 || dy < top) {
                    top = dy;
                }
                if (i == 0 || dx + moduleWidths[m] > right) {
                    right = dx + moduleWidths[m];
                }
                if (i == 0 || dy + moduleHeightsFull[m] > bottom) {
                    bottom = dy + moduleHeightsFull[m];
                }
            }
        }
        // x and y are already 24.8 while the offsets are pixels, hence the shift. With x 0x1000
        // (16 px) and left -3, this gives 0xD00 (13 px).
        rect[0] = x + ((left + hx) << 8);
        rect[1] = y + ((top + hy) << 8);
        rect[2] = x + ((right + hx) << 8);
        rect[3] = y + ((bottom + hy) << 8);
    }

    public void getAnimFrameRect(int[] rect, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        if (aframe < 0 || aframe >= getFrameCount(anim)) {
            // A missing frame gives a point at (x, y), with hx and hy not applied.
            rect[0] = rect[2] = x;
            rect[1] = rect[3] = y;
            return;
        }
        int r = (animFrameOffsets[anim] + aframe) * 5;
        getFrameRect(rect, animFrameData[r] & 0xFF, x, y, (animFrameData[r + 4] ^ flags) & 3,
                animFrameData[r + 2] + hx, animFrameData[r + 3] + hy);
    }

    // --- text ---

    private int glyph(byte b) {
        // Without charMap the byte itself is the module index. charMap is indexed by the unsigned
        // byte, so it needs an entry for every byte the text uses.
        return charMap == null ? b & 0xFF : charMap[b & 0xFF] & 0xFF;
    }

    // Width of text[start..end], end included.
    public int textWidth(byte[] text, int start, int end) {
        int w = 0;
        // When end < start, as with an empty line, the width is 0.
        for (int i = start; i <= end && i < text.length; i++) {
            int m = glyph(text[i]);
            // Glyphs with no module add no width and are skipped when drawing too.
            if (m < moduleCount) {
                w += moduleWidths[m];
            }
        }
        return w;
    }

    public int getLineHeight() {
        // Every line is as tall as module 0, so a font needs at least one module.
        return lineSpacing + (moduleHeights[0] & 0xFF);
    }

    // Draws the text (its part [textStart, textEnd) when set); '\n' starts a new line. Each line
    // is placed by the horizontal anchor, the block by the vertical one; byte 0 draws nothing.
    public void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
        // textStart and textEnd are static and shared by all sheets, and they stay set until reset
        // to -1.
        int start = textStart < 0 ? 0 : textStart;
        int end = textEnd < 0 || textEnd > text.length ? text.length : textEnd;
        int lineHeight = getLineHeight();
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (text[i] == '\n') {
                lines++;
            }
        }
        // No spacing after the last line: 3 lines of height 10 with spacing 2 give 3 * 12 - 2 =
        // 34.
        int height = lines * lineHeight - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        int lineStart = start;
        // Runs up to end inclusive so the last line, which has no '\n', is drawn too.
        for (int i = start; i <= end; i++) {
            if (i < end && text[i] != '\n') {
                continue;
            }
            int lx = x;
            int w = textWidth(text, lineStart, i - 1);
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= w;
            }
            for (int j = lineStart; j < i; j++) {
                int m = glyph(text[j]);
                if (m < moduleCount) {
                    drawModule(g, m, lx, y, 0);
                    lx += moduleWidths[m];
                }
            }
            y += lineHeight;
            lineStart = i + 1;
        }
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Keeps only the low 8 bits of each char.
            bytes[i] = (byte)text.charAt(i);
        }
        drawString(g, bytes, x, y, anchor);
    }

    // Draws a page of text: broken into lines that fit the screen, then placed as a block.
    public void drawPage(Graphics g, byte[] text, int x, int y, int anchor) {
        // Wraps to 224 pixels in the caller's array; the '\n' bytes written stay there for later
        // draws.
        wrapText(text, 224);
        drawString(g, text, x, y, anchor);
    }

    // Sets measuredWidth and measuredHeight to the size of the text block.
    public void measureText(byte[] text, boolean flag) {
        int lines = 1;
        int widest = 0;
        int lineStart = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i < text.length && text[i] != '\n') {
                continue;
            }
            int w = textWidth(text, lineStart, i - 1);
            if (w > widest) {
                widest = w;
            }
            // Each '\n' adds a line and the end does not. Empty text is one line, as tall as
            // module 0.
            if (i < text.length) {
                lines++;
            }
            lineStart = i + 1;
        }
        measuredWidth = widest;
        measuredHeight = lines * getLineHeight() - lineSpacing;
    }

    // Breaks the text into lines no wider than width, turning the last space that fits into
    // '\n'; returns the number of lines. The text is changed in place.
    public int wrapText(byte[] text, int width, boolean flag) {
        int lines = 1;
        int lineStart = 0;
        int lastSpace = -1;
        int w = 0;
        for (int i = 0; i < text.length; i++) {
            byte b = text[i];
            if (b == '\n') {
                lines++;
                lineStart = i + 1;
                lastSpace = -1;
                w = 0;
                continue;
            }
            if (b == ' ') {
                lastSpace = i;
            }
            // Spaces count toward the width too.
            w += textWidth(text, i, i);
            // A break needs a space after the line start, so a word wider than width stays on an
            // overlong line.
            if (w > width && lastSpace > lineStart) {
                text[lastSpace] = '\n';
                lines++;
                lineStart = lastSpace + 1;
                lastSpace = -1;
                // Width of "ab cd" with 6 px glyphs and width 20: 'c' reaches 24, so the space
                // breaks and w restarts at 6 for "c".
                w = textWidth(text, lineStart, i);
            }
        }
        return lines;
    }

    public int wrapText(byte[] text, int width) {
        return wrapText(text, width, false);
    }
}
