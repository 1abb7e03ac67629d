import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * The rules the start rests on, run through GameUtil's own code inside the emulator: the pack
 * reader, typed objects, the string table and key mapping.
 */
public class RulesTest {
    static Phone p;
    static File pack;

    // Typed objects (resources.md §3): int[] of s32 values, and int[][] of an s16 and an s32 row.
    static final byte[] INTS = {0x22, 3, 1, 0, 0, 0, -1, -1, -1, -1, 0x40, 0x42, 0x0F, 0};
    /**
     * The rows after the leading pair are an s16 row of 2, where 01 00 is 1 and FE FF is -2, and
     * an s32 row of 1, where E0 93 04 00 is 0x0493E0 = 300000.
     */
    static final byte[] NESTED = {0x26, 2, 0x12, 2, 1, 0, -2, -1, 0x22, 1, (byte) 0xE0, (byte) 0x93, 4, 0};
    static final byte[] TEXT;
    static {
        StringBuilder b = new StringBuilder();
        // Repeating phrases over 200 lines, some 2.6 KB, give LZMA real matches to encode, so
        // decompress(1) is tested on more than a trivial stream.
        for (int i = 0; i < 200; i++) b.append("line ").append(i * i % 97).append(i % 3 == 0 ? " again\n" : " once\n");
        TEXT = b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] lzma(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the size given, the header's size field is the real size (resources.md §2.2).
        try (LZMAOutputStream z = new LZMAOutputStream(out, new LZMA2Options(), data.length)) {
            z.write(data);
        }
        // Read only after the try block: close finishes the LZMA stream, and the bytes before it
        // are incomplete.
        return out.toByteArray();
    }

    /** A one-segment pack (resources.md §2.1); each entry is a flag byte then its payload. */
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Data starts after the 6-byte header and n + 1 offsets; six entries put the first at 6 +
        // 4 * 7 = 34.
        int n = entries.length, at = 6 + 4 * (n + 1);
        int[] head = {n, 1, 0};
        // Three little-endian u16 words: the count, 1 for the one segment, and 0. write keeps only
        // the low 8 bits of each value.
        for (int v : head) { out.write(v); out.write(v >> 8); }
        // There is one offset more than there are entries: the last marks the end, so entry i
        // spans offsets i to i + 1 and an empty entry gets two equal offsets.
        for (int i = 0; i <= n; i++) {
            for (int k = 0; k < 32; k += 8) out.write(at >> k);
            if (i < n) at += entries[i].length;
        }
        for (byte[] e : entries) out.write(e, 0, e.length);
        return out.toByteArray();
    }

    /**
     * The tests use flag 0 for a stored payload and 127 for an LZMA one.
     */
    static byte[] entry(int flag, byte[] payload) {
        byte[] e = new byte[payload.length + 1];
        e[0] = (byte) flag;
        System.arraycopy(payload, 0, e, 1, payload.length);
        return e;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        // "/90" sits next to the test classes, where the MIDlet's getResourceAsStream looks.
        pack = new File(new File(Phone.class.getResource("/game.jad").toURI()).getParentFile(), "90");
        try (FileOutputStream f = new FileOutputStream(pack)) {
            // Entry order fixes the indices the tests read: 0 is stored text, 1 is LZMA text, 2
            // and 3 are stored objects, 4 is NESTED again under LZMA, and 5 is empty, without even
            // a flag byte.
            f.write(pack(entry(0, "stored entry".getBytes(StandardCharsets.US_ASCII)), entry(127, lzma(TEXT)),
                    entry(0, INTS), entry(0, NESTED), entry(127, lzma(NESTED)), new byte[0]));
        }
        p = Phone.start();
        // Screen 10 is the sound prompt; by then "/EN" has been read, which
        // stringTableServesLabelsById relies on.
        p.await("screenState", 10);
    }

    @AfterClass
    public static void removePack() {
        // pack is null when startGame failed before the file was named.
        if (pack != null) pack.delete();
    }

    @Test
    public void packReaderReadsStoredAndLzmaEntries() throws Exception {
        try (AutoCloseable frozen = p.freeze()) {
            p.call("openResource", "/90");
            assertEquals(6, p.getInt("entryCount"));
            assertEquals("stored entry", new String((byte[]) p.call("decompress", 0), StandardCharsets.US_ASCII));
            assertArrayEquals(TEXT, (byte[]) p.call("decompress", 1));
            // Backwards, forwards and empty.
            assertEquals("stored entry", new String((byte[]) p.call("decompress", 0), StandardCharsets.US_ASCII));
            assertArrayEquals(new byte[0], (byte[]) p.call("decompress", 5));
            p.call("releaseStream");
        }
    }

    @Test
    public void typedObjectsDecodeStoredAndCompressed() throws Exception {
        try (AutoCloseable frozen = p.freeze()) {
            p.call("openResource", "/90");
            assertArrayEquals(new int[] {1, -1, 1000000}, (int[]) p.call("readObject", 2));
            int[][] nested = {{1, -2}, {300000}};
            assertArrayEquals(nested, (int[][]) p.call("readObject", 3));
            // Entry 4 is NESTED under LZMA, so it must decode to the same rows as the stored entry
            // 3.
            assertArrayEquals(nested, (int[][]) p.call("readObject", 4));
            p.call("releaseStream");
        }
    }

    @Test
    public void stringTableServesLabelsById() throws Exception {
        // The real "/EN", as the game read it at start: every label the menus and dialogs use.
        assertTrue(p.getInt("stringCount") >= 161);
        int[] used = {2, 24, 32, 33, 34, 35, 36, 40, 42, 43, 44, 45, 46, 47, 48, 49, 51, 52, 53, 54, 57,
                70, 71, 72, 73, 74, 159};
        for (int id : used) {
            String s = (String) p.call("getLabel", id);
            assertTrue("label " + id, s != null && s.length() > 0 && !s.equals("-"));
        }
        // A table of three strings, the second empty (read as null) and the third UTF-8.
        byte[] text = "PlayÜber".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Count 3, then end offsets into the text: "PlayÜber" is 9 UTF-8 bytes because Ü takes
        // two, so ends 4, 4 and 9 give "Play", "" and "Über".
        for (int v : new int[] {3, 4, 4, text.length}) for (int k = 0; k < 32; k += 8) t.write(v >> k);
        t.write(text, 0, text.length);
        try (AutoCloseable frozen = p.freeze()) {
            // Put back in finally so that the running game and later tests see the real table
            // again.
            Object[] saved = {p.get("stringCache"), p.get("stringCount")};
            try {
                p.call("clearStringCache");
                p.call("readStringTable", new ByteArrayInputStream(t.toByteArray()));
                p.call("releaseStrings");
                assertEquals("Play", p.call("getLabel", 0));
                assertNull(p.call("getLabel", 1));
                assertEquals("Über", p.call("getLabel", 2));
            } finally {
                p.set("stringCache", saved[0]);
                p.set("stringCount", saved[1]);
            }
        }
    }

    @Test
    public void keysMapToIndicesAndCountOncePerPress() throws Exception {
        // FIRE and '5' share the fire action's two indices; '2' is rebound from 1 to 8.
        assertEquals((byte) 5, p.call("keyIndex", Phone.FIRE));
        // 53 and 50 are the MIDP key codes of '5' and '2'; 42 below is '*'.
        assertEquals((byte) 11, p.call("keyIndex", 53));
        assertEquals((byte) 8, p.call("keyIndex", 50));
        assertEquals((byte) 18, p.call("keyIndex", Phone.SOFT_LEFT));
        // A key code with no mapping gives 0.
        assertEquals((byte) 0, p.call("keyIndex", 999));
        // '*' (index 16) does nothing on the sound prompt: hold it and watch the frames, which the
        // game's own frame-time override (lastKey) stretches to 300 ms so that none is missed.
        p.set("fixedSleepMs", 300);
        p.hold(42);
        try {
            assertEquals(1, keyState(16, 1));
            assertEquals(2, keyState(16, 2));
            assertTrue((Boolean) p.call("isKeyHeld", 16 << 8 | 7));
        } finally {
            p.release(42);
        }
        // After release the counter is back at 0 and neither check holds.
        assertEquals(0, keyState(16, 0));
        p.set("fixedSleepMs", -1);
    }

    /**
     * Waits until frame counter flags3[i] reads n, then returns 1 when isPrintableKey holds (the
     * first frame of a press), 2 when only isKeyHeld holds (held), 0 when neither does.
     */
    private int keyState(int i, int n) throws Exception {
        while (true) {
            Phone.until("key count " + n, () -> ((byte[]) p.get("keyHoldFrames"))[i] == n);
            int state = (Boolean) p.call("isPrintableKey", i) ? 1 : (Boolean) p.call("isKeyHeld", i) ? 2 : 0;
            // Read the counter again: if a frame passed while the two flags were read, the state
            // may belong to another count, so wait again.
            if (((byte[]) p.get("keyHoldFrames"))[i] == n) return state;
        }
    }
}
