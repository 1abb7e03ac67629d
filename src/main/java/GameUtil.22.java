import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All archive and decoder state is static, so only one archive stream and one decode can be active
 * at a time.
 */
public final class GameUtil extends Canvas implements Runnable, Offsets {
    private String[] labels2;
    private static int[] tileFlags;
    private static int[] heights;
    private boolean soundOn;
    private boolean infiniteLives;
    private int[] cursorPos;
    private byte[] candidateIndices;
    private static byte[] mapCodes;
    private ImageSet backLayer;
    private ImageSet bulletSprite;
    private ImageSet font;
    private ImageSet backSprite;
    private ImageSet cursorSprite3;
    private int[][] animSequences;
    private byte[] hudFrames;
    private short[][] hitboxes;
    private Actor[] actors;
    private Entity[] bullets;
    private Actor player;
    private Actor[][] doorActors;
    private int camStartX;
    private int frameCounter2;
    private int camTargetX;
    private static byte[] flags3;
    private static byte[] keyPending;
    private static int flagCount = 24;
    private static int scaleUnit = 256;
    private static int[] menuLayout;
    private static int[] arcTable;
    /**
     * These are quarter, half, three-quarter and full turns in angleUnitsPerTurn units. The
     * integer division is exact only when angleUnitsPerTurn is a multiple of 4.
     */
    private static int angleStep = 90 * angleUnitsPerTurn / 360;
    private static int halfTurn = 180 * angleUnitsPerTurn / 360;
    private static int threeQuarterTurn = 270 * angleUnitsPerTurn / 360;
    private static int fullTurn = 360 * angleUnitsPerTurn / 360;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceMode; // 3 = in-memory bytes, 1 = jar resource
    private static byte[] resourceBytes;
    private static int resourceOffset;
    private static int bytesRead;
    private static short firstOffset;
    private static int[] offsetTable;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    private static int flagByte;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] cacheData;
    private static byte[] inputData;
    private static int inputLength;
    private static long rangeWidth;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probs;
    private static int bytesRead2 = 0;

    public static void resetFlags() {
        // This does nothing until both arrays exist. Each must hold flagCount entries.
        if (flags3 != null && keyPending != null) {
            for (int i = 0; i < flagCount; i++) {
                flags3[i] = 0;
                keyPending[i] = 0;
            }
        }
    }

    private static boolean isPositive(int index) {
        if (flags3[index] > 0) {
            return true;
        }
        return false;
    }

    /**
     * This scans downward and returns the highest negative index, or -1.
     */
    private static int findNegativeFlag() {
        int count = flagCount;
        while (--count >= 0) {
            if (flags3[count] < 0) {
                return count;
            }
        }
        return -1;
    }

    private static boolean isOne(int index) {
        if (flags3[index] == 1) {
            return true;
        }
        return false;
    }

    private static int sin(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        int idx;
        // The mask folds the angle into one turn, which works only while fullTurn is a power of
        // two. menuLayout must hold angleStep + 1 entries, since every branch maps into 0 to
        // angleStep.
        if ((idx = angle & fullTurn - 1) <= angleStep) {
            return menuLayout[idx];
        }
        if (idx < halfTurn) {
            int k = halfTurn - idx;
            return -menuLayout[k];
        }
        if (idx <= threeQuarterTurn) {
            int k = idx - halfTurn;
            return -menuLayout[k];
        }
        int k = fullTurn - idx;
        return menuLayout[k];
    }

    private static int tan(int angle) {
        int sine;
        // This returns sin(angleStep - angle) / sin(angle) in 8.8 fixed point. A zero denominator
        // gives Integer.MAX_VALUE.
        if ((sine = sin(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        int cosine;
        return ((cosine = sin(angleStep - angle)) << 8) / sine;
    }

    private static int binarySearchAngle(int low, int high, int value) {
        while (low + 1 < high) {
            int mid = low + high >> 1;
            if (value > tan(mid)) {
                low = mid;
                continue;
            }
            high = mid;
        }
        // The loop narrows low and high to adjacent angles. high wins when value reaches
        // tan(high).
        if (value >= tan(high)) {
            return high;
        }
        return low;
    }

    private static int arcTan2(int x, int y) {
        if (arcTable == null) {
            // The table is built on first use with scaleUnit + 1 entries. Since divisor equals
            // scaleUnit, entry i is the angle found for ratio i.
            arcTable = new int[scaleUnit + 1];
            for (int i = 0; i < scaleUnit + 1; i++) {
                int[] table = arcTable;
                int unit = scaleUnit;
                int n = i;
                int divisor = unit;
                table[i] = unit > 0
                        ? n > 0 ? binarySearchAngle(0, angleStep, n * scaleUnit / divisor) : n == 0 ? 0 : binarySearchAngle(threeQuarterTurn, fullTurn, n * scaleUnit / divisor)
                        : divisor == 0 ? (n > 0 ? angleStep : (n == 0 ? 0 : threeQuarterTurn)) : (n > 0 ? binarySearchAngle(angleStep, halfTurn, n * scaleUnit / divisor) : (n == 0 ? halfTurn : binarySearchAngle(halfTurn, threeQuarterTurn, n * scaleUnit / divisor)));
            }
        }
        // (0, 0) returns 0.
        if (x == 0) {
            if (y > 0) {
                return angleStep;
            }
            if (y == 0) {
                return 0;
            }
            return threeQuarterTurn;
        }
        // Each octant divides the smaller coordinate by the larger, so the index stays within 0 to
        // scaleUnit. For example, x 100 and y 50 give 50 * 256 / 100 = 128. Coordinates need |v| *
        // scaleUnit to fit in an int.
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    int index = y * scaleUnit / x;
                    return arcTable[index];
                }
                int index = x * scaleUnit / y;
                return angleStep - arcTable[index];
            }
            int index = -y;
            if (x >= index) {
                int index2 = index * scaleUnit / x;
                return fullTurn - arcTable[index2];
            }
            int index2 = x * scaleUnit / index;
            return threeQuarterTurn + arcTable[index2];
        }
        int index = -x;
        if (y >= 0) {
            if (index >= y) {
                int index2 = y * scaleUnit / index;
                return halfTurn - arcTable[index2];
            }
            int index2 = index * scaleUnit / y;
            return angleStep + arcTable[index2];
        }
        int index2 = -y;
        if (index >= index2) {
            int index3 = index2 * scaleUnit / index;
            return halfTurn + arcTable[index3];
        }
        int index3 = index * scaleUnit / index2;
        return threeQuarterTurn - arcTable[index3];
    }

    private static int divFixed(int value, int divisor) {
        // The value is shifted one bit further so adding 1 and halving rounds to nearest. For
        // example, 3 and 2 give (1536 / 2 + 1) >> 1 = 384, which is 1.5 in 8.8. A zero divisor
        // throws.
        return (int) (((long) value << 8 << 1) / divisor + 1L) >> 1;
    }

    // Reads the entry at the given index; compressed entries are unpacked with an LZMA-style range decoder.
    private static byte[] decompress(int offset) {
        // The archive stream is forward-only. Entries are read in place, so a compressed payload
        // is taken whole into memory before decoding. On any exception the result stays null and
        // bytesRead is not advanced.
        int size = seekTo(offset);
        byte[] result = null;
        if (compressed) {
            try {
                InputStream source = resourceStream;
                int count = size;
                InputStream stream = source;
                // One spare byte is set to 0xFF below. A renormalisation that reads past the
                // payload then gets a defined value instead of going out of bounds.
                byte[] buf = new byte[count + 1];
                readStreamFully(stream, buf, 0, count);
                int total = 0;
                // Bytes 5 to 8 hold the unpacked size, little-endian. Only these four are read;
                // bytes 1 to 4 and 9 to 12 are skipped by starting the decoder at 13.
                for (int i = 0; i < 4; i++) {
                    total += (buf[i + 5] & 255) << (i << 3);
                }
                int first;
                // Byte 0 packs three parameters as lc*45 + lp*9 + pb, in this code's naming. For
                // example, 93 gives lc 2, lp 0 and pb 3, so numProbs = 1846 + (768 << 3) = 7990.
                int lc = (first = buf[0] & 255) / 45;
                int rem;
                int lp = (rem = first % 45) / 9;
                int pb = rem % 9;
                int numProbs = 1846 + (768 << pb + lp);
                outputBuffer = new byte[total];
                probs = new short[numProbs];
                int outSize = total;
                byte[] inBuf = buf;
                int lcVal = lc;
                int lpVal = lp;
                int pbVal = pb;
                int probCount = numProbs;
                int probCount2 = probCount << 1;
                int numStates = 1846 + (768 << pbVal + lpVal);
                short[] probArr = probs;
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int lcMask = (1 << lcVal) - 1;
                int lpMask = (1 << lpVal) - 1;
                if (probCount2 >= numStates << 1) {
                    for (int k = 0; k < numStates; k++) {
                        // 1024 is half of the 11-bit probability scale, so every context starts at
                        // even odds.
                        probArr[k] = 1024;
                    }
                    int length = inBuf.length;
                    byte[] buf2 = inBuf;
                    inputData = inBuf;
                    inputLength = length;
                    inputPos = 13;
                    rangeCode = 0L;
                    rangeWidth = 4294967295L;
                    buf2[inputLength - 1] = -1;
                    // The range code is primed with five bytes, matching the five-byte shift
                    // register the decoder works on.
                    for (int k = 0; k < 5; k++) {
                        rangeCode = rangeCode << 8 | (long) (inputData[inputPos++] & 255);
                    }
                    while (outPos < outSize) {
                        int literalPos = outPos & lcMask;
                        if (decodeBit(0 + (state << 4) + literalPos) == 0) {
                            // The literal context mixes the output position (masked by lp) with
                            // the top pb bits of the previous byte. Each context owns 768
                            // probabilities.
                            int probBase = 1846 + 768 * (((outPos & lpMask) << pbVal) + ((prevByte & 255) >> 8 - pbVal));
                            // The state update after a literal follows the transition rule: below
                            // 4 resets to 0, below 10 drops by 3, and otherwise drops by 6.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // A literal right after a match is decoded against the byte at
                            // distance rep0. Once a decoded bit differs from that byte, the rest
                            // falls back to the plain bit tree.
                            if (afterMatch != 0) {
                                byte b1 = outputBuffer[outPos - rep0];
                                int base = probBase;
                                int sym = 1;
                                do {
                                    int bit = b1 >> 7 & 1;
                                    b1 <<= 1;
                                    int bitValue = decodeBit(base + (bit + 1 << 8) + sym);
                                    sym = sym << 1 | bitValue;
                                    if (bit != bitValue) {
                                        for (; sym < 256; sym = sym << 1 | decodeBit(base + sym)) {
                                        }
                                        break;
                                    }
                                } while (sym < 256);
                                prevByte = sym & 255;
                                afterMatch = 0;
                            } else {
                                int base = probBase;
                                int sym = 1;
                                while ((sym = sym << 1 | decodeBit(base + sym)) < 256) {
                                }
                                prevByte = sym & 255;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        afterMatch = 1;
                        int len;
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + literalPos) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 255;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int probBase2;
                                if (decodeBit(state + 216) == 0) {
                                    probBase2 = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        probBase2 = rep2;
                                    } else {
                                        probBase2 = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = probBase2;
                            }
                            len = decodeDistance(1332, literalPos);
                            state = state < 7 ? 8 : 11;
                        } else {
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeDistance(818, literalPos);
                            // A distance slot below 4 is the distance itself. Slots 4 to 13 add
                            // reverse-coded low bits. Larger slots add (base - 4) direct bits plus
                            // 4 reverse-coded bits at 802. For example, slot 9 gives base 3 and
                            // base2 24, so the distance is 24 to 31 before the increment.
                            if ((rep0 = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                int base = (rep0 >> 1) - 1;
                                int base2 = (2 | rep0 & 1) << base;
                                if (rep0 < 14) {
                                    rep0 = base2 + decodeReverseBits(base2 + 688 - rep0 - 1, base);
                                } else {
                                    int extra = base - 4;
                                    long width = rangeWidth;
                                    long code = rangeCode;
                                    int bits = 0;
                                    for (int bitIndex = extra; bitIndex > 0; bitIndex--) {
                                        width >>= 1;
                                        bits <<= 1;
                                        if (code >= width) {
                                            code -= width;
                                            bits |= 1;
                                        }
                                        if (width < 16777216L) {
                                            width <<= 8;
                                            code = code << 8 | (long) (inputData[inputPos++] & 255);
                                        }
                                    }
                                    rangeWidth = width;
                                    rangeCode = code;
                                    int dist2;
                                    rep0 = (dist2 = base2 + (bits << 4)) + decodeReverseBits(802, 4);
                                }
                            }
                            // Distances are coded minus one, so a decoded 0 copies the previous
                            // byte.
                            rep0++;
                        }
                        // Lengths are coded minus two. The copy also stops at outSize, so a long
                        // match cannot write past the output buffer.
                        len += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 255;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outSize);
                    }
                }
                probs = null;
                inputData = null;
                System.gc();
                bytesRead += size;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception ignored) {
            }
        } else {
            readFully(result = new byte[size], 0, result.length);
        }
        return result;
    }

    private static void loadOffsetTable() {
        int count;
        // The last segment is bounded by firstOffset, the overall entry count. count + 1
        // little-endian 4-byte offsets are read, so the final entry also has an end.
        if (segmentIndex == segmentCount - 1) {
            count = firstOffset - segmentStarts[segmentIndex];
        } else {
            count = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
        }
        offsetTable = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            offsetTable[i] = readByte2() & 255 | (readByte2() & 255) << 8 | ((readByte2() & 255) << 16 | (readByte2() & 255) << 24);
        }
    }

    private static void openResource(String name) {
        String copy = name;
        resourceMode = 1;
        int index = 0;
        Object holder = null;
        String resName = copy;
        // The header is reloaded only when the name changes. The same name keeps the current
        // stream and position.
        if (resourceName == null || resName == null || resName.compareTo(resourceName) != 0) {
            releaseStream();
            resourceName = resName;
            resourceBytes = null;
            resourceOffset = 0;
            resourceStream = openStream(resourceName);
            // Header layout: firstOffset, segmentCount, then segmentCount segment starts, all
            // 16-bit little-endian.
            firstOffset = (short) readShort();
            segmentStarts = new short[segmentCount = (short) readShort()];
            for (int i = 0; i < segmentCount; i++) {
                segmentStarts[i] = (short) readShort();
            }
            segmentIndex = 0;
            loadOffsetTable();
        }
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        // Mode 3 serves resourceBytes from resourceOffset. Mode 1 loads a jar resource, which
        // yields null if it is absent. Any other mode returns null.
        if (resourceMode == 3) {
            stream = new ByteArrayInputStream(resourceBytes, resourceOffset, resourceBytes.length - resourceOffset);
        } else if (resourceMode != 2 && resourceMode == 1) {
            InputStream resourceAsStream;
            stream = resourceAsStream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void releaseStream() {
        closeStream();
        if (resourceMode == 3) {
            resourceBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }
        bytesRead = 0;
    }

    // Positions the stream at the given entry and returns its payload length.
    private static int seekTo(int offset) {
        // This picks the last segment whose first entry index is not above offset.
        int segment;
        for (segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > offset; segment--) {
        }
        if (segmentIndex != segment) {
            segmentIndex = segment;
            releaseStream();
            // Segment 0 is reopened through openResource so its header is reread. Clearing
            // resourceName first forces the reload. Segments above 0 live in resources named
            // name.index.
            if (segmentIndex == 0) {
                String name = resourceName;
                resourceName = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append('.').append(segmentIndex).toString());
                loadOffsetTable();
            }
        } else if (resourceStream == null) {
            if (segmentIndex == 0) {
                String name = resourceName;
                resourceName = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append('.').append(segmentIndex).toString());
            }
        }
        // Offsets count from the start of the segment stream, header included, because every
        // header read advances bytesRead. Entry rel spans offsetTable[rel] to offsetTable[rel +
        // 1].
        int rel = offset - segmentStarts[segmentIndex];
        int start = offsetTable[rel];
        int length = offsetTable[rel + 1] - offsetTable[rel];
        int skip = start;
        if (bytesRead != skip) {
            // A backward seek reopens the stream and skips forward from byte 0.
            if (bytesRead > skip) {
                closeStream();
                if (segmentIndex == 0) {
                    resourceStream = openStream(resourceName);
                } else {
                    resourceStream = openStream(new StringBuffer().append(resourceName).append('.').append(segmentIndex).toString());
                }
            } else {
                skip -= bytesRead;
            }
            skipBytes(skip);
        }
        compressed = false;
        // The first payload byte is a flag: 127 or more marks compressed data, and flagByte keeps
        // the remainder. The returned length excludes this byte. An empty entry reads no flag and
        // is never compressed.
        if (length > 0) {
            int flag = readByte2() & 255;
            int flagCopy = flag;
            flagByte = flag;
            if (flag >= 127) {
                flagByte -= 127;
                compressed = true;
            }
            length--;
        }
        return length;
    }

    private static byte[] decompressAt(int offset) {
        return decompress(offset);
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        // In mode 3 the stream supports skip, so bytesRead is advanced directly. Otherwise bytes
        // are read into a 256-byte scratch buffer, which keeps bytesRead in step through
        // readFully.
        if (resourceMode == 3) {
            bytesRead += count;
            try {
                for (; count > 0; count = (int) (count - resourceStream.skip((long) count))) {
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Exceptions yield 0. End of stream yields -1, which callers mask to 255. Either way one byte
     * is counted.
     */
    private static int readByte2() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception ignored) {
        }
        bytesRead++;
        return value;
    }

    private static int readShort() {
        return readByte2() & 255 | (readByte2() & 255) << 8;
    }

    private static int readFully(byte[] buf, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception ignored) {
        }
        // bytesRead grows by the requested length, whatever the loop achieved.
        bytesRead += length;
        return length;
    }

    private static Object readObject(int id) {
        seekTo(id);
        // Only the bytes counted by readCount during this parse are added to bytesRead. Compressed
        // entries are parsed from memory instead and leave the stream position unchanged.
        bytesRead2 = 0;
        if (compressed) {
            byte[] data = decompress(id);
            return readObjectFrom(new ByteArrayInputStream(data));
        }
        Object result = readObjectFrom(resourceStream);
        bytesRead += bytesRead2;
        return result;
    }

    static String getString(int index) {
        // Indices past the end, or bytes that fail UTF-8 decoding, yield "".
        if (index >= cacheData.length) {
            return "";
        }
        try {
            return new String(cacheData[index], "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int addString(String s, boolean flag) {
        // A string already present returns its existing index, so duplicates are never added.
        for (int i = 0; i < cacheData.length; i++) {
            if (getString(i).compareTo(s) == 0) {
                return i;
            }
        }
        int length;
        byte[][] grown = new byte[(length = cacheData.length) + 1][];
        for (int i = 0; i < length - 2; i++) {
            grown[i] = cacheData[i];
        }
        try {
            grown[length - 1] = s.getBytes("UTF-8");
        } catch (Exception ignored) {
        }
        cacheData = grown;
        return length - 1;
    }

    private static int decodeBit(int index) {
        // Probabilities are 11-bit, out of 2048. Each decoded bit moves its probability 1/32 of
        // the way toward that bit. The range is refilled one byte at a time once its width drops
        // below 2^24.
        long bound = (rangeWidth >> 11) * probs[index];
        if (rangeCode < bound) {
            rangeWidth = bound;
            probs[index] += 2048 - probs[index] >> 5;
            if (rangeWidth < 16777216L) {
                rangeCode = rangeCode << 8 | (long) (inputData[inputPos++] & 255);
                rangeWidth <<= 8;
            }
            return 0;
        }
        rangeWidth -= bound;
        rangeCode -= bound;
        probs[index] -= probs[index] >> 5;
        if (rangeWidth < 16777216L) {
            rangeCode = rangeCode << 8 | (long) (inputData[inputPos++] & 255);
            rangeWidth <<= 8;
        }
        return 1;
    }

    private static int decodeBits(int base, int count) {
        int value = 1;
        for (int i = count; i > 0; i--) {
            // value starts at 1 so its leading bit marks the tree depth. For count 3 it ends at 8
            // to 15, and subtracting 1 << count yields 0 to 7.
            value = (value << 1) + decodeBit(base + value);
        }
        return value - (1 << count);
    }

    private static int decodeDistance(int base, int slot) {
        // Two choice bits select one of three bands: 0 to 7 and 8 to 15 use a 3-bit tree per slot,
        // and 16 to 271 use one shared 8-bit tree.
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (slot << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (slot << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    /**
     * Bits arrive least-significant first, but the tree index still walks from the root.
     */
    private static int decodeReverseBits(int base, int count) {
        int value = 1;
        int result = 0;
        for (int i = 0; i < count; i++) {
            int bit = decodeBit(base + value);
            value = (value << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    static final void clipRect(Graphics graphics, int x, int y, int w, int h, boolean flag, int extra) {
        graphics.clipRect(x, y, w, h);
    }

    static final void setClipRect(Graphics graphics, int x, int y, int w, int h, boolean flag, int extra) {
        graphics.setClip(x, y, w, h);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static final void drawRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static final void drawTransformedRGB(Graphics graphics, int[] pixels, int offset, int scan, int x, int y, int w, int h, boolean processAlpha, boolean unusedFlag, int transform, int unusedValue, boolean unusedFlag2) {
        if (transform != 0) {
            // Transform bit 4 transposes the pixels, so width, height and scan swap.
            if ((transform & 4) != 0) {
                int swap = w;
                w = h;
                h = swap;
                scan = w;
            }
            pixels = ImageSet.transformPixels(pixels, w, h, transform);
        }
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // drawRGB runs with zero translation at the same screen position, and the old translation
        // is restored afterward.
        graphics.translate(-translateX, -translateY);
        graphics.drawRGB(pixels, offset, scan, x + translateX, y + translateY, w, h, processAlpha);
        graphics.translate(translateX, translateY);
    }

    public static final void getImageRGB(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
        image.getRGB(rgb, offset, scan, x, y, w, h);
    }

    static short readLittleEndianShort(byte[] data, int pos) {
        // Low byte first: 0x34 then 0x12 gives 0x1234.
        return (short) (data[pos++] & 255 | (data[pos] & 255) << 8);
    }

    // Reads a typed, possibly nested array: header low bits give the element type, high bits the width.
    private static Object readObjectFrom(InputStream stream) {
        Object result = null;
        try {
            int kind;
            int header;
            // Header bits: 0 to 2 give the type, bit 3 selects a 16-bit count over an 8-bit one,
            // and the upper bits give the element width (0 byte, 1 short, otherwise int). Narrow
            // values are sign-extended.
            kind = (header = readCount(stream)) >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readUnsignedShort(stream);
            } else {
                count = readCount(stream);
            }
            switch (type) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; i++) {
                        bytes[i] = (byte) readCount(stream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (kind == 0) {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (byte) readCount(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (short) readUnsignedShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (kind == 0) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (byte) readCount(stream);
                        }
                    } else if (kind == 1) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (short) readUnsignedShort(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            ints[i] = readInt(stream);
                        }
                    }
                    result = ints;
                    break;
                }
                // Types 3 and up are arrays of arrays. type & 3 picks byte, short or int (3 counts
                // as int), and kind 2 gives two dimensions, otherwise three. Each child is a full
                // recursive record.
                default: {
                    int dimType;
                    Object[] array;
                    switch (dimType = type & 3) {
                        case 0: {
                            if (kind == 2) {
                                byte[][] arr;
                                array = (Object[]) (arr = new byte[count][]);
                            } else {
                                byte[][][] arr;
                                array = (Object[]) (arr = new byte[count][][]);
                            }
                            break;
                        }
                        case 1: {
                            if (kind == 2) {
                                short[][] arr;
                                array = (Object[]) (arr = new short[count][]);
                            } else {
                                short[][][] arr;
                                array = (Object[]) (arr = new short[count][][]);
                            }
                            break;
                        }
                        default: {
                            if (kind == 2) {
                                int[][] arr;
                                array = (Object[]) (arr = new int[count][]);
                            } else {
                                int[][][] arr;
                                array = (Object[]) (arr = new int[count][][]);
                            }
                            break;
                        }
                    }
                    for (int j = 0; j < count; j++) {
                        array[j] = readObjectFrom(stream);
                    }
                    result = array;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static int readCount(InputStream stream) throws IOException {
        int read;
        // End of stream returns -1 and is not counted.
        if ((read = stream.read()) >= 0) {
            bytesRead2++;
        }
        return read;
    }
}
