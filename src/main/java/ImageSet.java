import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One loaded graphics resource: a sprite sheet, a tile set or a bitmap font. It holds frames (a
 * source rectangle of one embedded PNG plus the offset at which it is drawn), collision
 * rectangles per frame, animations (lists of frames with durations), glyph palettes and, for
 * fonts, the character map. load reads the byte layout that DataBuilder.Sheet writes.
 *
 * Draw flags: bit 0 mirrors horizontally, bit 1 flips vertically, both about the draw point.
 * Text may contain '\n' and the two-character colour escapes backslash + digit: "\1".."\9"
 * switch to that palette, "\0" goes back to the palette set with setPalette.
 */
public class ImageSet {

    /** Widest line of the text last measured by prepareGlyphs. */
    static int lastWidth;
    /** Height of the text block last measured by prepareGlyphs. */
    static int lastHeight;
    /** Glyph height of the font that last measured text (or, before that, was last loaded). */
    static int charHeight;

    /** Two-pixel scratch buffer of the anti-aliased line drawer. */
    static int[] smallBuffer = new int[2];
    /**
     * Minimum size of the shared scratch buffer: 240 * 64 = 15360 ints. A larger request grows it.
     */
    private static final int BUFFER_SIZE = 240 * 64;
    private static int[] scratch;

    // MIDP Sprite transforms for draw flags 0..3: none, mirror, vertical flip, both
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

    public int frameCount;
    // per frame: srcX, srcY, w, h, offX, offY
    private short[] frames;
    // per frame: x, y, w, h of each collision rectangle
    private short[][] rects;
    private byte[][] animFrames;
    private int[][] animDurations;
    private int[] palettes;
    private int spacing;
    private int charGap;
    private int glyphHeight;
    private short[] charMap;
    private int palette;
    private Image image;
    // recoloured copies of image, one per palette, built when first needed
    private Image[] tinted;

    /**
     * Reading starts at off. 16-bit fields are little-endian, and 32-bit values are two of them,
     * low half first. A u16 stored in a short turns values above 32767 negative, so frame offsets
     * can be negative. The embedded PNG is read last, and p is not moved past it.
     */
    public void load(byte[] data, int off) {
        int[] p = { off };
        frameCount = u16(data, p);
        frames = new short[frameCount * 6];
        rects = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            for (int k = 0; k < 6; k++) {
                frames[f * 6 + k] = (short) u16(data, p);
            }
            // The count is one byte, so a frame has at most 255 rectangles of four shorts each.
            short[] r = new short[(data[p[0]++] & 0xFF) * 4];
            for (int k = 0; k < r.length; k++) {
                r[k] = (short) u16(data, p);
            }
            rects[f] = r;
        }
        int anims = u16(data, p);
        animFrames = new byte[anims][];
        animDurations = new int[anims][];
        for (int a = 0; a < anims; a++) {
            int len = data[p[0]++] & 0xFF;
            animFrames[a] = new byte[len];
            animDurations[a] = new int[len];
            for (int i = 0; i < len; i++) {
                // Stored as a signed byte here. frameAt reads it back with & 0xFF, so frame ids
                // 0..255 work.
                animFrames[a][i] = data[p[0]++];
                animDurations[a][i] = u16(data, p);
            }
        }
        palettes = new int[data[p[0]++] & 0xFF];
        for (int i = 0; i < palettes.length; i++) {
            palettes[i] = u16(data, p) | u16(data, p) << 16;
        }
        tinted = new Image[palettes.length];
        // Only the value 1 marks a font. spacing and charGap are read as signed bytes, so they may
        // be negative.
        boolean font = data[p[0]++] == 1;
        if (font) {
            spacing = data[p[0]++];
            charGap = data[p[0]++];
        }
        int pngLength = u16(data, p) | u16(data, p) << 16;
        image = Image.createImage(data, p[0], pngLength);
        // glyphHeight is the lowest frame bottom below the draw point, offY + h. With offY 2 and h
        // 10 it is 12.
        for (int f = 0; f < frameCount; f++) {
            glyphHeight = Math.max(glyphHeight, frames[f * 6 + 5] + frames[f * 6 + 3]);
        }
        if (font) {
            // Only fonts update the shared charHeight.
            charHeight = glyphHeight;
        }
    }

    /**
     * p is a one-element cursor, so the caller's read position advances across calls.
     */
    private static int u16(byte[] data, int[] p) {
        int v = data[p[0]] & 0xFF | (data[p[0] + 1] & 0xFF) << 8;
        p[0] += 2;
        return v;
    }

    /** Builds the drawable image of frame i in the given palette (a and b are not used). */
    public void prepareFrame(int i, int palette, int a, int b) {
        imageFor(palette);
    }

    /** Whether prepared images are kept; false releases them (they are rebuilt when drawn). */
    public void setCached(boolean cached) {
        if (!cached) {
            tinted = new Image[palettes.length];
        }
    }

    /**
     * With no palettes the untinted sheet is used, and a palette out of range falls back to
     * palette 0. Each palette tints the whole sheet once, so the first draw in a palette costs a
     * full getRGB and a w * h array.
     */
    private Image imageFor(int p) {
        if (palettes.length == 0) {
            return image;
        }
        if (p < 0 || p >= palettes.length) {
            p = 0;
        }
        if (tinted[p] == null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] px = new int[w * h];
            image.getRGB(px, 0, w, 0, 0, w, h);
            // The top byte of the palette entry is dropped; only its RGB is used.
            int rgb = palettes[p] & 0xFFFFFF;
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                // Glyph pixels are white: their brightness times their alpha is the coverage.
                int bright = Math.max(c >> 16 & 0xFF, Math.max(c >> 8 & 0xFF, c & 0xFF));
                // Example: alpha 255 and brightness 128 give alpha 128. Black pixels become fully
                // transparent whatever their alpha.
                px[i] = ((c >>> 24) * bright / 255) << 24 | rgb;
            }
            tinted[p] = Image.createRGBImage(px, w, h, true);
        }
        return tinted[p];
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int frameWidth(int f) {
        return f >= 0 && f < frameCount ? frames[f * 6 + 2] : 0;
    }

    public int getFrameHeight(int f) {
        return f >= 0 && f < frameCount ? frames[f * 6 + 3] : 0;
    }

    /** x of the frame's left edge relative to the draw point. */
    public int getFrameX(int f) {
        return f >= 0 && f < frameCount ? frames[f * 6 + 4] : 0;
    }

    /** x of the frame's left edge relative to the draw point when drawn with these flags. */
    public int getFrameX(int f, int flags) {
        // Mirroring is about the draw point. With offX 2 and width 10 the frame covers 2..12
        // unmirrored and -12..-2 mirrored.
        return (flags & 1) != 0 ? -getFrameX(f) - frameWidth(f) : getFrameX(f);
    }

    public int getFrameY(int f) {
        return f >= 0 && f < frameCount ? frames[f * 6 + 5] : 0;
    }

    public int getFrameY(int f, int flags) {
        return (flags & 2) != 0 ? -getFrameY(f) - getFrameHeight(f) : getFrameY(f);
    }

    public int getCollisionRectCount(int f) {
        return f >= 0 && f < frameCount ? rects[f].length / 4 : 0;
    }

    /** Copies x, y, w, h of collision rectangle idx of frame f to out[off..]. */
    public void getCollisionRect(int f, int idx, int[] out, int off) {
        // getFrameBox takes idx before off, unlike this method.
        getFrameBox(f, out, idx, off);
    }

    /** Like getCollisionRect, but returns out, or null when frame f has no rectangle idx. */
    public int[] getFrameBox(int f, int[] out, int idx, int off) {
        if (idx < 0 || idx >= getCollisionRectCount(f)) {
            return null;
        }
        for (int k = 0; k < 4; k++) {
            out[off + k] = rects[f][idx * 4 + k];
        }
        return out;
    }

    /** Number of animations. */
    public int animationCount() {
        return animFrames.length;
    }

    public int animationLength(int anim) {
        return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
    }

    /** Frame id shown at position pos of animation anim, or -1. */
    public int frameAt(int anim, int pos) {
        if (pos < 0 || pos >= animationLength(anim)) {
            return -1;
        }
        return animFrames[anim][pos] & 0xFF;
    }

    // Milliseconds that position pos of animation anim stays on screen (at least 1).
    int frameDuration(int anim, int pos) {
        if (pos < 0 || pos >= animationLength(anim)) {
            return 1;
        }
        return Math.max(1, animDurations[anim][pos]);
    }

    /** Draws frame f at (x, y) with its offset; a and b are not used. */
    public void drawFrame(Graphics g, int f, int x, int y, int flags, int a, int b) {
        if (f < 0 || f >= frameCount) {
            return;
        }
        // The palette field, not a parameter, picks the tinted image, and drawRun relies on that.
        int o = f * 6;
        int w = frames[o + 2];
        int h = frames[o + 3];
        if (w == 0 || h == 0) {
            return;
        }
        // flags & 3 indexes TRANSFORMS, so higher flag bits are ignored.
        g.drawRegion(imageFor(palette), frames[o], frames[o + 1], w, h, TRANSFORMS[flags & 3],
                x + getFrameX(f, flags), y + getFrameY(f, flags), Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnimFrame(Graphics g, int anim, int pos, int x, int y, int flags, int a, int b) {
        drawFrame(g, frameAt(anim, pos), x, y, flags, a, b);
    }

    // ---- font ----

    /** Maps a char code to its glyph frame (-1 for none). */
    public void setCharMap(short[] map) {
        charMap = map;
    }

    public int getCharHeight() {
        return glyphHeight;
    }

    /** Extra pixels between lines; the line pitch is getCharHeight() + getLineSpacing(). */
    public int getLineSpacing() {
        return spacing;
    }

    public void setPalette(int p) {
        palette = p;
    }

    public int getPalette() {
        return palette;
    }

    private int glyph(char c) {
        // A char beyond the map has no glyph, and so does a negative map entry.
        if (charMap == null || c >= charMap.length) {
            return -1;
        }
        return charMap[c];
    }

    /**
     * A backslash that is the last char before end is not an escape. It is measured and drawn as
     * an ordinary char.
     */
    private static boolean isEscape(String s, int i, int end) {
        return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    // Width in pixels of s[start, end), escapes excluded.
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i, end)) {
                i++;
            } else {
                int gl = glyph(s.charAt(i));
                if (gl >= 0) {
                    w += frameWidth(gl) + charGap;
                }
            }
        }
        // The gap after the last glyph is taken off: two glyphs 5 wide with charGap 1 give 11.
        return w > 0 ? w - charGap : 0;
    }

    // Draws s[start, end) from (x, y) starting in palette pal; returns the palette at the end.
    private int drawRun(Graphics g, String s, int start, int end, int x, int y, int pal) {
        // drawFrame reads the palette field, so it is set for each glyph and restored at the end.
        // "\0" returns to the palette held at the start of this call.
        int saved = palette;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i, end)) {
                int d = s.charAt(++i) - '0';
                pal = d == 0 ? saved : d;
            } else {
                int gl = glyph(s.charAt(i));
                if (gl >= 0) {
                    // With g null the run only follows escapes, to learn the palette at its end.
                    if (g != null) {
                        palette = pal;
                        drawFrame(g, gl, x, y, 0, 0, 0);
                    }
                    x += frameWidth(gl) + charGap;
                }
            }
        }
        palette = saved;
        return pal;
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        // BASELINE is treated like BOTTOM: the block ends at y.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    // Height of n lines.
    private int blockHeight(int n) {
        // Spacing falls only between lines: 3 lines of height 10 with spacing 2 give 34.
        return n > 0 ? n * (glyphHeight + spacing) - spacing : 0;
    }

    /**
     * Measures s (or, when lines is not null, the lines of that wrapText table) into lastWidth
     * and lastHeight, and builds the glyph images of the current palette.
     */
    public void prepareGlyphs(String s, short[] lines) {
        if (lines == null) {
            lines = splitLines(s);
        }
        int w = 0;
        // lines[0] is the line count, and start/end pairs follow from index 1.
        for (int i = 0; i < lines[0]; i++) {
            w = Math.max(w, width(s, lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        lastWidth = w;
        lastHeight = blockHeight(lines[0]);
        charHeight = glyphHeight;
        // Only the current palette's image is built here. Palettes named by escapes in s are built
        // on their first draw.
        imageFor(palette);
    }

    // Line table of s split at '\n' only.
    private static short[] splitLines(String s) {
        // n is one more than the number of '\n's. "ab\nc" gives {2, 0, 2, 3, 4}. "" gives one
        // empty line, and a trailing '\n' adds an empty last line.
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        short[] t = new short[1 + 2 * n];
        t[0] = (short) n;
        int start = 0;
        int k = 1;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                t[k++] = (short) start;
                t[k++] = (short) i;
                start = i + 1;
            }
        }
        return t;
    }

    /** Draws s, which may hold several lines, aligned to (x, y) by a MIDP anchor. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        short[] lines = splitLines(s);
        drawLabel(g, s, lines, x, y, 0, -1, anchor, -1);
    }

    public void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int len) {
        drawString(g, s.substring(start, start + len), x, y, anchor);
    }

    /** s cut at the end so that it is at most maxWidth pixels wide. */
    public String fitText(String s, int maxWidth) {
        int end = s.length();
        // Cuts one char at a time and remeasures from the start each time, so the cost grows with
        // the square of the length.
        while (end > 0 && width(s, 0, end) > maxWidth) {
            end--;
        }
        return end == s.length() ? s : s.substring(0, end);
    }

    /**
     * Wraps s into lines at most maxWidth wide, breaking at spaces and '\n' (a word wider than
     * the line is cut). Returns {count, start0, end0, start1, end1, ...} (end exclusive). The
     * boolean is not used.
     */
    public short[] wrapText(String s, int maxWidth, boolean unused) {
        // Room for 8 lines; the table doubles when full.
        short[] t = new short[17];
        int n = 0;
        int len = s.length();
        int start = 0;
        while (start < len) {
            int lineEnd = len;
            int next = len;
            int lastSpace = -1;
            int w = 0;
            for (int i = start; i < len; i++) {
                char c = s.charAt(i);
                if (c == '\n') {
                    lineEnd = i;
                    next = i + 1;
                    break;
                }
                // Escapes take no width and are never a break point.
                if (isEscape(s, i, len)) {
                    i++;
                    continue;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                int gl = glyph(c);
                int advance = gl >= 0 ? frameWidth(gl) + charGap : 0;
                // The gap after this char is not counted against maxWidth. The i > start test puts
                // at least one char on every line, so the loop always moves on, even when one
                // glyph is wider than maxWidth.
                if (w + advance - charGap > maxWidth && i > start) {
                    // A space at start does not count, so a break never leaves an empty line, and
                    // the space at the break is dropped. When a word is cut, next = i, so the char
                    // that overflowed starts the next line.
                    if (lastSpace > start) {
                        lineEnd = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        lineEnd = i;
                        next = i;
                    }
                    break;
                }
                w += advance;
            }
            // Makes room for this line's pair.
            if (1 + 2 * n + 2 > t.length) {
                short[] bigger = new short[t.length * 2];
                System.arraycopy(t, 0, bigger, 0, t.length);
                t = bigger;
            }
            t[1 + 2 * n] = (short) start;
            t[2 + 2 * n] = (short) lineEnd;
            n++;
            start = next;
        }
        t[0] = (short) n;
        return t;
    }

    /**
     * Draws count lines (-1: all) of a wrapText table from line first, the first one at y, each
     * aligned to x by the anchor. Colour escapes carry over from line to line. extra is not used.
     */
    public void drawLabel(Graphics g, String s, short[] lines, int x, int y, int first, int count,
            int anchor, int extra) {
        int n = lines[0];
        // A count that runs past the end is clamped to the table.
        int last = count < 0 ? n : Math.min(n, first + count);
        // Only the drawn lines count for vertical alignment.
        int top = alignY(y, blockHeight(last - first), anchor);
        int pal = palette;
        for (int i = 0; i < last; i++) {
            int start = lines[1 + 2 * i];
            int end = lines[2 + 2 * i];
            // Skipped lines are run without drawing, so their escapes still set the palette of the
            // first drawn line.
            if (i < first) {
                pal = drawRun(null, s, start, end, 0, 0, pal);
            } else {
                int lx = alignX(x, width(s, start, end), anchor);
                pal = drawRun(g, s, start, end, lx, top + (i - first) * (glyphHeight + spacing), pal);
            }
        }
    }

    // ---- pixel helpers of the software blitter ----

    /**
     * Returns a turned copy of px. w and h are the size of the result: bit 2 (value 4) transposes
     * (the source is h wide), then bit 0 mirrors x and bit 1 flips y.
     */
    static int[] transformPixels(int[] px, int w, int h, int transform) {
        // Example: w 3 and h 2 with bit 2 read a source 2 wide and 3 high. Output (x, y) takes the
        // source pixel at row sx, column sy.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = (transform & 2) != 0 ? h - 1 - y : y;
            for (int x = 0; x < w; x++) {
                int sx = (transform & 1) != 0 ? w - 1 - x : x;
                out[y * w + x] = (transform & 4) != 0 ? px[sx * h + sy] : px[sy * w + sx];
            }
        }
        return out;
    }

    /** The shared scratch buffer, at least BUFFER_SIZE and w * h long, and never px itself. */
    static int[] obtainBuffer(int[] px, int w, int h) {
        int need = Math.max(BUFFER_SIZE, w * h);
        // A new array is made when px is the current buffer, so a caller can read px while writing
        // the result. All callers share one array, and its contents are lost when it is replaced.
        if (scratch == null || scratch.length < need || scratch == px) {
            scratch = new int[need];
        }
        return scratch;
    }

    /** The shared scratch buffer (never the array passed in). */
    static int[] getPixelBuffer(int[] px) {
        // With w * h of 0 the buffer is BUFFER_SIZE long at least.
        return obtainBuffer(px, 0, 0);
    }
}
