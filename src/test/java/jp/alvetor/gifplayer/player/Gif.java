/*
 * Writes a GIF89a file into an in-memory stream as the calls arrive. The constructor emits the
 * header, the global colour table and a looping application extension. Each frame call appends a
 * graphic control extension, an image descriptor, an optional local table and LZW image data, and
 * end adds the trailer and returns the bytes. A table given to local applies only to the next
 * frame call, which clears it.
 */
package jp.alvetor.gifplayer.player;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** A tiny GIF89a encoder for the tests: a global colour table, real LZW, one GCE per frame. */
final class Gif {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The exponent of the global table's size; frames without a local table use it as their code
     * size.
     */
    private final int globalBits;
    private int[] local;

    /** palette: RGB values, 2 to 256 of them (padded to a power of two). */
    Gif(int width, int height, int... palette) {
        // Takes the smallest bits with 1 << bits at least palette.length, and at least 1. Four
        // colours give 2, three also give 2 with one padded entry, and 256 give 8.
        int bits = 1;
        while ((1 << bits) < palette.length) bits++;
        globalBits = bits;
        write("GIF89a");
        short16(width);
        short16(height);
        // 0x80 flags a global table, and bits - 1 goes into both the colour-resolution and
        // table-size fields. For four colours this is 0x80 | 0x10 | 0x01 = 0x91.
        out.write(0x80 | (bits - 1) << 4 | (bits - 1));
        // Background colour index 0, then pixel aspect 0.
        out.write(0);
        out.write(0);
        palette(palette, bits);
        // An application extension (looping), which the decoder must skip.
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        write("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        short16(0);
        out.write(0);
    }

    /** Gives the next frame a local colour table. */
    Gif local(int... palette) {
        // Kept by reference until the next frame call uses it.
        local = palette;
        return this;
    }

    /** A frame filling the whole screen with one colour index. */
    Gif solid(int w, int h, int index, int delay) {
        byte[] px = new byte[w * h];
        java.util.Arrays.fill(px, (byte) index);
        return frame(0, 0, w, h, px, delay, -1, 0, false);
    }

    /** px: colour indexes row by row, in display order; interlaced frames are reordered here. */
    Gif frame(int x, int y, int w, int h, byte[] px, int delay, int transparent, int disposal,
              boolean interlace) {
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        // Disposal goes in bits 2-4, and bit 0 says whether the transparent index is used.
        // Disposal 3 with transparency gives 3 << 2 | 1 = 13.
        out.write(disposal << 2 | (transparent >= 0 ? 1 : 0));
        // The delay is in hundredths of a second.
        short16(delay);
        // A negative transparent index writes 0, which is ignored because the flag bit is off.
        out.write(Math.max(transparent, 0));
        out.write(0);
        out.write(0x2C);
        short16(x);
        short16(y);
        short16(w);
        short16(h);
        // A local table's size is found the same way as in the constructor, starting from 1 bit.
        int bits = local == null ? globalBits : 1;
        while (local != null && (1 << bits) < local.length) bits++;
        // 0x40 marks interlace; 0x80 with bits - 1 marks a local table of 1 << bits entries.
        out.write((interlace ? 0x40 : 0) | (local != null ? 0x80 | (bits - 1) : 0));
        if (local != null) {
            palette(local, bits);
            local = null;
        }
        if (interlace) {
            byte[] rows = new byte[px.length];
            int n = 0;
            // Each pair gives a GIF interlace pass's first row and step. For h = 11 the stored
            // order is rows 0, 8, 4, 2, 6, 10, 1, 3, 5, 7, 9.
            int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
            for (int[] p : passes) {
                // n moves on by w for each copied row, so rows packs them back to back.
                for (int r = p[0]; r < h; r += p[1], n += w) {
                    System.arraycopy(px, r * w, rows, n, w);
                }
            }
            px = rows;
        }
        // GIF needs a minimum code size of at least 2, so a 1-bit table (two colours) is still
        // encoded with 2.
        lzw(px, Math.max(2, bits));
        return this;
    }

    byte[] end() {
        out.write(0x3B);
        return out.toByteArray();
    }

    /** LZW with the code width rules of GIF (grows when the next code reaches 1 << width). */
    private void lzw(byte[] px, int mcs) {
        out.write(mcs);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // With mcs 2, the clear code is 4, the end code is 5 and the first free code is 6.
        int clear = 1 << mcs, next = clear + 2;
        int[] width = {mcs + 1};
        // acc[0] holds bits not yet written and acc[1] counts them. They sit in an array so the
        // static code method can update them in place.
        long[] acc = {0, 0};
        // The key is the prefix code shifted left 8 bits, OR'd with the next byte; codes stay
        // below 4096, so the key fits in an int.
        Map<Integer, Integer> dict = new HashMap<>();
        // Starting with a clear code has the decoder begin from a fresh table.
        code(data, acc, clear, width[0]);
        int w = px[0] & 0xFF;
        // The loop runs one step past the end: there c is -1, which emits the last pending string
        // and breaks.
        for (int i = 1; i <= px.length; i++) {
            int c = i < px.length ? px[i] & 0xFF : -1;
            Integer k = c < 0 ? null : dict.get(w << 8 | c);
            if (k != null) {
                w = k;
                continue;
            }
            code(data, acc, w, width[0]);
            // The width grows right after an emit once the next free code no longer fits, capped
            // at 12. With mcs 2, codes are 3 bits until next reaches 8, then 4 bits.
            if (next == 1 << width[0] && width[0] < 12) width[0]++;
            if (c < 0) break;
            // At 4096 entries the table stops growing without a clear code; later strings reuse
            // existing codes at 12 bits.
            if (next < 4096) dict.put(w << 8 | c, next++);
            w = c;
        }
        code(data, acc, clear + 1, width[0]);
        // After the end code, any 1-7 leftover bits go out as one last byte, zero-padded above.
        if (acc[1] > 0) data.write((int) acc[0]);
        byte[] bytes = data.toByteArray();
        // The data goes out in sub-blocks of at most 255 bytes, each after its length byte, with 0
        // at the end; 600 bytes become 255, 255 and 90.
        for (int i = 0; i < bytes.length; i += 255) {
            int n = Math.min(255, bytes.length - i);
            out.write(n);
            out.write(bytes, i, n);
        }
        out.write(0);
    }

    private static void code(ByteArrayOutputStream data, long[] acc, int code, int width) {
        // Bits are packed LSB first, each code above the pending bits. A clear code 4 at width 3
        // followed by 0 at width 3 leaves acc = 4 with 6 bits pending, so no byte is written yet.
        acc[0] |= (long) code << acc[1];
        acc[1] += width;
        while (acc[1] >= 8) {
            data.write((int) (acc[0] & 0xFF));
            acc[0] >>>= 8;
            acc[1] -= 8;
        }
    }

    private void palette(int[] palette, int bits) {
        // Always writes 1 << bits entries, padding missing ones with 0, because a table's size
        // must be a power of two.
        for (int i = 0; i < 1 << bits; i++) {
            int c = i < palette.length ? palette[i] : 0;
            out.write(c >> 16 & 0xFF);
            out.write(c >> 8 & 0xFF);
            out.write(c & 0xFF);
        }
    }

    private void short16(int v) {
        // Writes little-endian, as every GIF size and offset is stored.
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    private void write(String s) {
        // Writes each char as its low byte, which suits the ASCII strings used here.
        for (char c : s.toCharArray()) out.write(c);
    }
}
