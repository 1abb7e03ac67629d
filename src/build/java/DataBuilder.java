import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build-time data program: turns the plain-text sources in the data directory (sheets.txt, EN.txt,
 * levels/01.txt-14.txt) into the jar resources "/0", "/1", "/2", ... and "/EN" in the output
 * directory.
 * Usage: java src/build/java/DataBuilder.java src/main/data target/classes
 */
public class DataBuilder {
    /** Characters that have a font glyph; glyph frame i is CHARS.charAt(i). */
    static final String CHARS;
    static {
        StringBuilder b = new StringBuilder();
        for (char c = 32; c < 256; c++) {
            // Skips DEL and the C1 controls 127..159, leaving 95 + 96 = 191 glyphs; glyph frames
            // follow this order, so 'A' is frame 33.
            if (c < 127 || c >= 160) {
                b.append(c);
            }
        }
        CHARS = b.toString();
    }

    static Path out;

    public static void main(String[] args) throws Exception {
        // Must be set before the first AWT use below, so fonts and images can be drawn without a
        // display.
        System.setProperty("java.awt.headless", "true");
        Path src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        readSheets(src.resolve("sheets.txt"));
        for (int level = 1; level <= 14; level++) {
            // Level n goes to pack 14 + n, so levels 01..14 become /15 to /28.
            readLevel(src.resolve(String.format("levels/%02d.txt", level)), 14 + level);
        }

        // "/0" is raw, not a pack: the table whose entry 0 is the MIME type of the sound clips.
        byte[] mime = "audio/x-wav".getBytes(StandardCharsets.UTF_8);
        // The count 1, then the entry's byte length and its bytes; both numbers are 4-byte
        // little-endian ints.
        write("0", new Buf().i(1).i(mime.length).a(mime).toByteArray());

        // "/1": #0 the quarter-turn table as int[65] (16-bit elements), #1 an empty byte[].
        // GameUtil's cos() reads it, so it holds cosines (256 steps a turn, t[0] = 256):
        // tan() divides cos(64 - a) by cos(a) and its binary search needs that to grow with a,
        // and a level shot (angle 0) moves by cos(0) * 15 px in x.
        Buf cosine = new Buf().b(0x12).b(65);
        // Entries 0..64 span a quarter turn inclusive, each a rounded 16-bit value: i = 32 gives
        // round(256 * cos(pi/4)) = 181, and i = 64 gives 0.
        for (int i = 0; i <= 64; i++) {
            cosine.s((int) Math.round(256 * Math.cos(i * 2 * Math.PI / 256)));
        }
        pack("1", List.of(cosine.toByteArray(), new byte[2]));

        // "/3": sound ids 0..35, each 0.1 s of silence (8 kHz, 8-bit, mono PCM).
        Buf wav = new Buf().a("RIFF".getBytes()).i(36 + 800).a("WAVEfmt ".getBytes()).i(16).s(1).s(1)
                .i(8000).i(8000).s(1).s(8).a("data".getBytes()).i(800);
        // 8-bit PCM is unsigned, so 128 is the zero level; 800 samples at 8000 Hz last 0.1 s. The
        // RIFF length above counts the 36 header bytes after it plus these 800.
        for (int i = 0; i < 800; i++) {
            wav.b(128);
        }
        // The same clip bytes are stored 36 times, once per sound id.
        pack("3", Collections.nCopies(36, wav.toByteArray()));

        // "/EN": the string table, line n of EN.txt is string id n; "\n" becomes a line break.
        List<String> lines = Files.readAllLines(src.resolve("EN.txt"), StandardCharsets.UTF_8);
        // Layout: the string count, one end offset per string, then the UTF-8 text. String n runs
        // from the end of string n - 1 (0 for the first) to its own end. Offsets count bytes, and
        // chars 160..255 take two, so "Hi" then "é" gives ends 2 and 4.
        Buf ends = new Buf().i(lines.size());
        Buf text = new Buf();
        for (int n = 0; n < lines.size(); n++) {
            // A literal backslash-n pair in the file becomes a real newline.
            String s = lines.get(n).replace("\\n", "\n");
            if (s.isEmpty() || s.chars().anyMatch(c -> c != '\n' && CHARS.indexOf(c) < 0)) {
                throw new IllegalArgumentException("EN.txt line " + (n + 1) + ": empty or a char without a glyph");
            }
            text.a(s.getBytes(StandardCharsets.UTF_8));
            ends.i(text.size());
        }
        pack("EN", List.of(ends.a(text.toByteArray()).toByteArray()));
    }

    /**
     * Reads sheets.txt: "pack N" starts the pack "/N"; each following entry line adds the next
     * entry (sheet, empty, png, font, charmap); frame and anim lines belong to the last sheet.
     * A keyword may carry "*K" to repeat the line K times.
     */
    static void readSheets(Path file) throws IOException {
        String name = null;
        List<Object> entries = new ArrayList<>();
        Sheet sheet = null;
        for (String line : Files.readAllLines(file)) {
            // Strips a # comment and splits on whitespace; a blank or comment-only line leaves
            // t[0] empty.
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String[] k = t[0].split("\\*");
            int repeat = k.length > 1 ? Integer.parseInt(k[1]) : 1;
            for (int r = 0; r < repeat; r++) {
                switch (k[0]) {
                    case "pack":
                        // Each pack line writes the pack before it; the last pack is written after
                        // the loop.
                        if (name != null) {
                            pack(name, entries);
                        }
                        name = t[1];
                        entries = new ArrayList<>();
                        break;
                    case "sheet":
                        // The sheet colour is always read as hex, whatever its length.
                        entries.add(sheet = new Sheet(Integer.parseInt(t[1], 16)));
                        break;
                    case "frame": // w h offX offY [x y w h]... (collision rects)
                        int[] v = ints(t, 1);
                        // Frame at strip position 0, 0; values from index 4 are collision rects in
                        // fours.
                        sheet.frame(0, 0, v[0], v[1], v[2], v[3], v, 4);
                        break;
                    case "anims": // N L W H [ms]: N animations of L new frames each, W x H centred
                        int[] a = ints(t, 1);
                        // Each animation: its frame count as a byte, then per frame the frame id
                        // as a byte and its time in ms as a short. Only frame ids 0..255 fit that
                        // byte.
                        for (int n = 0; n < a[0]; n++) {
                            sheet.anims.b(a[1]);
                            for (int i = 0; i < a[1]; i++) {
                                // frameCount is read before frame() adds the frame, so the id is
                                // that of the frame made next. W = 24, H = 32 gives offset -12,
                                // -16 and box {-12, -16, 24, 32}.
                                sheet.anims.b(sheet.frameCount).s(a.length > 4 ? a[4] : 100);
                                sheet.frame(0, 0, a[2], a[3], -a[2] / 2, -a[3] / 2,
                                        new int[] {-a[2] / 2, -a[3] / 2, a[2], a[3]}, 0);
                            }
                            sheet.animCount++;
                        }
                        break;
                    case "anim": // frame[:ms] ...
                        // The frame count is the number of tokens after the keyword; ms defaults
                        // to 100.
                        sheet.anims.b(t.length - 1);
                        for (int i = 1; i < t.length; i++) {
                            String[] f = t[i].split(":");
                            sheet.anims.b(Integer.parseInt(f[0])).s(f.length > 1 ? Integer.parseInt(f[1]) : 100);
                        }
                        sheet.animCount++;
                        break;
                    case "empty":
                        entries.add(null);
                        break;
                    case "png":
                        // A 1 x 1 placeholder image; a new TYPE_INT_RGB image is all black.
                        entries.add(png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)));
                        break;
                    case "font": // size lineSpacing charGap colour...
                        entries.add(font(ints(t, 1)));
                        break;
                    case "charmap": // short[256]: char code -> glyph frame, -1 for none
                        Buf map = new Buf().b(0x19).s(256);
                        for (int c = 0; c < 256; c++) {
                            // indexOf gives -1 for codes 0..31 and 127..159; 65 ('A') maps to 33
                            // and 160 to 95.
                            map.s(CHARS.indexOf(c));
                        }
                        entries.add(map.toByteArray());
                        break;
                    default:
                        throw new IllegalArgumentException("sheets.txt: " + line);
                }
            }
        }
        pack(name, entries);
    }

    /** Map characters of the level files and their cell codes (resources.md 4.2). */
    static final String MAP_CHARS = ".=#@&!XEFTMWKGPSB789oVHDIJ";
    /**
     * Parallel to MAP_CHARS: the code at index k belongs to the char at index k, so both need the
     * same length and order; '#' gives 3.
     */
    static final int[] MAP_CODES = {4, 1, 3, 99, 100, 101, 5, 50, 55, 59, 63, 77, 78, 69, 53, 65, 32, 7, 8, 9, 6,
            31, 30, 20, 21, 22};

    /**
     * Reads levels/NN.txt into the level pack "/N": the lines between "map" and "end" are the
     * cell grid (one character a cell, see MAP_CHARS); the lines after it are script records.
     * Entries: layers 0-2 as {u16 width, u16 height}, a tile per cell (0xFF none), a flag per cell;
     * then the cell codes, then the script. Layer 0 gets a backdrop dot every few cells, layer 1
     * a block on every wall cell (code 3), layer 2 a slab on every cell the hero can stand on.
     */
    static void readLevel(Path file, int pack) throws IOException {
        List<String> rows = new ArrayList<>();
        Buf script = new Buf();
        boolean inMap = false;
        for (String line : Files.readAllLines(file)) {
            if (inMap) {
                // Map lines are taken verbatim, without comment stripping or trimming, so only an
                // exact "end" closes the grid.
                if (line.equals("end")) {
                    inMap = false;
                } else {
                    rows.add(line);
                }
                continue;
            }
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].equals("map")) {
                inMap = true;
            } else if (!t[0].isEmpty()) {
                script(script, t, file);
            }
        }
        // The first row sets the width; every other row must match it.
        int w = rows.get(0).length();
        int h = rows.size();
        byte[] codes = new byte[w * h];
        byte[][] tiles = {new byte[w * h], new byte[w * h], new byte[w * h]};
        for (int r = 0; r < h; r++) {
            if (rows.get(r).length() != w) {
                throw new IllegalArgumentException(file + ": map row " + r + " is not " + w + " wide");
            }
            for (int c = 0; c < w; c++) {
                int k = MAP_CHARS.indexOf(rows.get(r).charAt(c));
                if (k < 0) {
                    throw new IllegalArgumentException(file + ": map row " + r + " has an unknown char");
                }
                int i = r * w + c;
                codes[i] = (byte) MAP_CODES[k];
                // A backdrop dot where (c + 2r) % 5 == 0: columns 0, 5, 10 on row 0 and 3, 8 on
                // row 1. 0xFF means no tile.
                tiles[0][i] = (byte) ((c + 2 * r) % 5 == 0 ? 0 : 0xFF);
                tiles[1][i] = (byte) (codes[i] == 3 ? 0 : 0xFF);
                // Codes 1, 7 and 9 get slab tile 0, code 8 gets tile 1, all others none.
                boolean floor = codes[i] == 1 || codes[i] == 7 || codes[i] == 9;
                tiles[2][i] = (byte) (floor ? 0 : codes[i] == 8 ? 1 : 0xFF);
            }
        }
        List<byte[]> entries = new ArrayList<>();
        // Three entries per layer (size, tiles, all-zero flags), so the codes are entry 9 and the
        // script entry 10.
        for (byte[] layer : tiles) {
            entries.add(new Buf().s(w).s(h).toByteArray());
            entries.add(layer);
            entries.add(new byte[w * h]);
        }
        entries.add(codes);
        entries.add(script.toByteArray());
        pack(Integer.toString(pack), entries);
    }

    /**
     * One script record (resources.md 4.3); COL and ROW are cells, written as pixels.
     *   spawn KIND COL ROW               op 102: actor of that type (grounded by the loader)
     *   save COL ROW                     op 106: checkpoint box over that cell
     *   sign ID COL ROW ANIM STRING      op 104: misc-sheet animation standing on the cell's
     *                                    floor, with EN string STRING (132 or more) above it
     *   message ID STRING                op 105: EN string STRING, shown when a trigger fires
     *   trigger ID COL ROW W H ON OFF    op 103: W x H cells from that cell; switches item ON on
     *                                    and item OFF off (0 for none)
     */
    static void script(Buf b, String[] t, Path file) {
        // Every argument goes through ints, so a 6-character number is read as hex.
        int[] v = ints(t, 1);
        switch (t[0]) {
            case "spawn":
                // Cells are 24 px: column 3, row 2 becomes pixel 72, 48.
                b.b(102).s(v[1] * 24).s(v[2] * 24).b(v[0]).b(2).s(0).s(0);
                break;
            case "save":
                b.b(106).s(v[0] * 24).s(v[1] * 24).s(24).s(24);
                break;
            case "sign":
                // The sign stands at the cell's horizontal centre (+12) and bottom edge (+24).
                // STRING is stored as one byte less 132, so it must be 132..387; -40 is written as
                // its low byte 0xD8.
                b.b(104).s(v[0]).s(v[1] * 24 + 12).s(v[2] * 24 + 24).b(0).b(v[3]).b(1).b(v[4] - 132)
                        .b(0).b(-40);
                break;
            case "message":
                b.b(105).s(v[0]).b(v[1]);
                break;
            case "trigger":
                b.b(103).s(v[0]).s(v[1] * 24).s(v[2] * 24).s(v[3] * 24).s(v[4] * 24).b(1).s(v[5])
                        .s(v[6]);
                break;
            default:
                throw new IllegalArgumentException(file + ": " + String.join(" ", t));
        }
    }

    /** The numbers t[from..], read as decimal, or hex where a token has 6 digits (colours). */
    static int[] ints(String[] t, int from) {
        int[] v = new int[t.length - from];
        for (int i = 0; i < v.length; i++) {
            String s = t[from + i];
            // Any 6-character token, a sign included, is parsed as hex: "FF0000" gives 16711680,
            // and "100000" gives 1048576.
            v[i] = s.length() == 6 ? Integer.parseInt(s, 16) : Integer.parseInt(s);
        }
        return v;
    }

    /** A font sheet: one glyph frame per CHARS entry, drawn white on transparent in one strip. */
    static Sheet font(int[] v) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, v[0]);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        // Ascent plus descent, without leading, so every glyph fits one strip row.
        int h = fm.getAscent() + fm.getDescent();
        BufferedImage img = new BufferedImage(fm.stringWidth(CHARS), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Antialiasing off keeps each glyph pixel fully white or fully transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        Sheet s = new Sheet(0);
        int x = 0;
        for (int i = 0; i < CHARS.length(); i++) {
            int w = fm.charWidth(CHARS.charAt(i));
            // The baseline sits at the ascent, which puts each glyph's top at row 0.
            g.drawString(CHARS.substring(i, i + 1), x, fm.getAscent());
            s.frame(x, 0, w, h, 0, 0, new int[0], 0);
            x += w;
        }
        // fontInfo holds size, line spacing, char gap, then colours from index 3.
        s.fontInfo = v;
        s.png = png(img);
        return s;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Writes a one-segment pack; a null entry is empty (length 0), others are stored (flag 0). */
    static void pack(String name, List<?> entries) throws IOException {
        // Header: three shorts (6 bytes), then entries + 1 absolute 4-byte offsets; entry i spans
        // offset i to offset i + 1. Entries of 3 and 5 bytes give offsets 18, 22, 28, each entry
        // counting its flag byte.
        int start = 6 + 4 * (entries.size() + 1);
        Buf head = new Buf().s(entries.size()).s(1).s(0);
        Buf body = new Buf();
        for (Object e : entries) {
            head.i(start + body.size());
            // A null entry adds no bytes, so its two offsets are equal.
            if (e != null) {
                body.b(0).a(e instanceof Sheet ? ((Sheet) e).bytes() : (byte[]) e);
            }
        }
        head.i(start + body.size());
        write(name, head.a(body.toByteArray()).toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    /** Little-endian byte writer. */
    static class Buf extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits.
         */
        Buf b(int v) {
            write(v);
            return this;
        }

        Buf s(int v) {
            return b(v).b(v >> 8);
        }

        /**
         * Low short first: i(0x12345678) writes 78 56 34 12.
         */
        Buf i(int v) {
            return s(v).s(v >> 16);
        }

        Buf a(byte[] d) {
            write(d, 0, d.length);
            return this;
        }
    }

    /** An ImageSet entry, in the layout ImageSet.load reads; placeholder art is one flat box. */
    static class Sheet {
        final int colour;
        final Buf frames = new Buf();
        final Buf anims = new Buf();
        int frameCount;
        int animCount;
        /**
         * Start at 1 so that a sheet without frames still gets a 1 x 1 placeholder.
         */
        int width = 1;
        int height = 1;
        int[] fontInfo;
        byte[] png;

        Sheet(int colour) {
            this.colour = colour;
        }

        void frame(int x, int y, int w, int h, int offX, int offY, int[] rects, int from) {
            // Rects come in fours from index from; a short trailing group is dropped, and the
            // count is one byte.
            int n = (rects.length - from) / 4;
            frames.s(x).s(y).s(w).s(h).s(offX).s(offY).b(n);
            for (int i = from; i < from + 4 * n; i++) {
                frames.s(rects[i]);
            }
            width = Math.max(width, w);
            height = Math.max(height, h);
            frameCount++;
        }

        byte[] bytes() throws IOException {
            // Font sheets set png beforehand; any other sheet gets a flat box in its colour, made
            // once and reused on later calls.
            if (png == null) {
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(colour));
                g.fillRect(0, 0, width, height);
                png = png(img);
            }
            // Layout: frame count, frames, anim count, anims, the font block, then the PNG length
            // and bytes.
            Buf b = new Buf().s(frameCount).a(frames.toByteArray()).s(animCount).a(anims.toByteArray());
            if (fontInfo == null) {
                b.b(0).b(0);
            } else {
                // Colour count, each colour as an int, then flag 1, line spacing and char gap as
                // bytes.
                b.b(fontInfo.length - 3);
                for (int i = 3; i < fontInfo.length; i++) {
                    b.i(fontInfo[i]);
                }
                b.b(1).b(fontInfo[1]).b(fontInfo[2]);
            }
            return b.i(png.length).a(png).toByteArray();
        }
    }
}
