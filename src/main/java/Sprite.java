import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A graphics sheet: modules, frames, animations and palettes, and the sprite fonts.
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
    public static int textStart = -1;
    public static int textEnd = -1;
    public static int measuredWidth;
    public static int measuredHeight;

    public void load(InputStream in, int offset, int length) throws java.io.IOException {
    }

    public void loadData(byte[] data, int offset) {
    }

    public void prepareFrames(int pal, int firstModule, int lastModule, int copyPalette) {
    }

    public void prepareFrameRange(int first, int last) {
    }

    public void release() {
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    public int getFrameCount(int anim) {
        return 0;
    }

    public int getFrameDuration(int anim, int aframe) {
        return 0;
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
    }

    public void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y) {
    }

    public void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
    }

    public void getFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy) {
    }

    public void getAnimFrameRect(int[] rect, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
    }

    public void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
    }

    public void drawPage(Graphics g, byte[] text, int x, int y, int anchor) {
    }

    public int textWidth(byte[] text, int start, int end) {
        return 0;
    }

    public void measureText(byte[] text, boolean flag) {
    }

    public int wrapText(byte[] text, int width, boolean flag) {
        return 1;
    }

    public int wrapText(byte[] text, int width) {
        return 1;
    }

    public int getLineHeight() {
        return 0;
    }
}
