/*
 * Builds GIFs in memory with Gif, writes each one to a temp file and reads it back through
 * GifUriAnimation. The order of calls is open, then setBackground, then readFrame in a loop,
 * decoding each ready frame into a bitmap. The tests check pixels, frame delays, disposal,
 * transparency, interlaced frames with local colour tables, and 12-bit codes. A broken file must
 * end in ReadException while frames already read still decode. The animation lives in a field so
 * the @After method can close it, and every decode appends its delay to delays.
 */
package jp.alvetor.gifplayer.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.alvetor.gifplayer.imganim.Animation2;
import jp.alvetor.gifplayer.imganim.GifUriAnimation;

/** The decoder's rules, through GifUriAnimation as AnimationController drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecoderTest {
    /**
     * These are ARGB values as Bitmap.getPixels returns them. BG is set by open and shows wherever
     * no frame has drawn.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF,
            WHITE = 0xFFFFFFFF, BG = 0xFFFFFF00;
    private GifUriAnimation animation;
    /**
     * Holds every decodeFrame result in call order, failed decodes included.
     */
    private final List<Float> delays = new ArrayList<>();

    @After
    public void close() {
        if (animation != null) animation.close();
    }

    private boolean open(byte[] gif) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("test", ".gif", app.getCacheDir());
        Files.write(file.toPath(), gif);
        animation = new GifUriAnimation(app, Uri.fromFile(file));
        // A failed open returns before setBackground. The field is already set, so @After still
        // closes it.
        if (!animation.open()) return false;
        animation.setBackground(BG);
        return true;
    }

    private int[] decode(int index, int width, int height) {
        // The bitmap uses the animation's own config; under RGB_565 colours are rounded, which is
        // why the interlace test picks colours that survive it exactly.
        Bitmap bitmap = Bitmap.createBitmap(width, height, animation.getConfig());
        // The delay is in seconds, so 7 hundredths gives 0.07. A negative delay marks a frame that
        // could not be decoded: its pixels come back as null, but the delay is still recorded.
        float delay = animation.decodeFrame(index, bitmap);
        delays.add(delay);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return delay < 0 ? null : pixels;
    }

    /** Reads up to the trailer as the controller's first loop does, decoding each frame. */
    private List<int[]> readAll(int width, int height) throws Animation2.ReadException {
        List<int[]> frames = new ArrayList<>();
        // readFrame returns 2 after the trailer and 1 when a frame is ready; any other result just
        // reads on. The decoded frame's index is the number of frames so far.
        for (int r; (r = animation.readFrame(false)) != 2; ) {
            if (r == 1) frames.add(decode(frames.size(), width, height));
        }
        return frames;
    }

    @Test
    public void transparencyOverTheBackgroundAndEachDisposal() throws Exception {
        // Frame 0: left half red, right half transparent. Frame 1: a 2x2 blue square at (1,1)
        // with a transparent pixel at (1,2), disposed of by `disposal`. Frame 2: one green pixel.
        byte[] left = new byte[16];
        // i % 4 is the column in a 4-wide frame. Columns 0-1 get index 0 (red) and columns 2-3 get
        // index 3, which frame 0 declares transparent.
        for (int i = 0; i < 16; i++) left[i] = (byte) (i % 4 < 2 ? 0 : 3);
        // Expected frame-2 pixels at (1,1) and (1,2) for each disposal. Disposals 0 and 1 keep
        // frame 1, giving blue, with frame 0's red through its transparent pixel. Disposal 2
        // clears frame 1's square to BG. Disposal 3 restores what lay beneath it, frame 0's red in
        // both.
        int[][] under = {{BLUE, RED}, {BLUE, RED}, {BG, BG}, {RED, RED}};
        for (int disposal = 0; disposal < 4; disposal++) {
            // Palette indexes are 0 red, 1 green, 2 blue and 3 white.
            byte[] gif = new Gif(4, 4, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF)
                    .frame(0, 0, 4, 4, left, 7, 3, 1, false)
                    .frame(1, 1, 2, 2, new byte[]{2, 2, 3, 2}, 12, 3, disposal, false)
                    .frame(0, 0, 1, 1, new byte[]{1}, 0, -1, 0, false).end();
            // Each disposal builds and reads a new file, so the delays start over.
            delays.clear();
            assertTrue(open(gif));
            List<int[]> frames = readAll(4, 4);
            assertEquals(3, frames.size());
            // Frame 2 was written with delay 0 and is reported as 0.1 s.
            assertEquals(Arrays.asList(0.07f, 0.12f, 0.1f), delays);
            // Index 4 is (0,1), red in frame 0. Index 3 is (3,0), transparent, so it shows BG.
            assertEquals(RED, frames.get(0)[4]);
            assertEquals(BG, frames.get(0)[3]);
            assertEquals(BLUE, frames.get(1)[5]);
            // Index 9 is (1,2), frame 1's transparent pixel, which shows frame 0's red; index 15
            // is (3,3), still BG.
            assertEquals(RED, frames.get(1)[9]);
            assertEquals(BG, frames.get(1)[15]);
            assertEquals(GREEN, frames.get(2)[0]);
            assertEquals("disposal " + disposal, under[disposal][0], frames.get(2)[5]);
            assertEquals("disposal " + disposal, under[disposal][1], frames.get(2)[9]);
            // After the trailer (the low-memory path), each index gives its own frame again.
            for (int i : new int[]{2, 0, 1, 2}) assertArrayEquals(frames.get(i), decode(i, 4, 4));
            // Each round's animation is closed before the next open replaces the field.
            animation.close();
        }
    }

    @Test
    public void interlacedRowsLandInPlaceWithLocalColourTables() throws Exception {
        // 256 colours exact in RGB_565, so that the LZW codes grow to 12 bits.
        int[] palette = new int[256], argb = new int[256];
        for (int i = 0; i < 256; i++) {
            // r and b run over 0..31 (5 bits) and g steps by 9 from 0 to 63 (6 bits), so all 256
            // entries differ.
            int r = i % 32, g = i / 32 * 9, b = 31 - i % 32;
            // Widens each channel to 8 bits by repeating its top bits, the values RGB_565 gives
            // back. For example, i = 33 gives r 1, g 9, b 30, which is 0xFF0824F7.
            argb[i] = 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
            palette[i] = argb[i] & 0xFFFFFF;
        }
        int w = 37, h = 29;
        byte[] noise = new byte[w * h], rows = new byte[2 * 11];
        // The fixed seed makes the noise, and so the codes, the same on every run.
        java.util.Random random = new java.util.Random(3);
        random.nextBytes(noise);
        // rows is 2 wide and 11 high, and i / 2 is the row, so indexes alternate 0 and 1 row by
        // row. Eleven interlaced rows fill all four passes: 0 and 8; 4; 2, 6 and 10; then the odd
        // rows.
        for (int i = 0; i < rows.length; i++) rows[i] = (byte) (i / 2 % 2);
        // The global table holds only two colours; each frame brings its own local table, and the
        // second frame's table is white then blue.
        byte[] gif = new Gif(w, h, 0xFF0000, 0x00FF00)
                .local(palette).frame(0, 0, w, h, noise, 5, -1, 0, true)
                .local(0xFFFFFF, 0x0000FF).frame(3, 5, 2, 11, rows, 5, -1, 0, true).end();
        assertTrue(open(gif));
        List<int[]> frames = readAll(w, h);
        for (int i = 0; i < w * h; i++) assertEquals("pixel " + i, argb[noise[i] & 0xFF], frames.get(0)[i]);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = x >= 3 && x < 5 && y >= 5 && y < 16;
                // Inside covers x 3..4 and y 5..15, white on even row offsets and blue on odd
                // ones. Outside, frame 0's noise stays because its disposal is 0.
                int expected = inside ? ((y - 5) % 2 == 0 ? WHITE : BLUE) : argb[noise[y * w + x] & 0xFF];
                assertEquals(x + "," + y, expected, frames.get(1)[y * w + x]);
            }
        }
    }

    @Test
    public void brokenFilesEndInAnErrorNotACrash() throws Exception {
        assertFalse(open("This is not a GIF file.".getBytes()));
        // Both frames are solid: the first is index 0 (red), the second index 1, each with delay
        // 5.
        byte[] good = new Gif(4, 4, 0xFF0000, 0x00FF00).solid(4, 4, 0, 5).solid(4, 4, 1, 5).end();
        // Cut inside the second frame's image data; then a second frame whose first code (7,
        // after a clear code 4) lies past the code table.
        byte[] cut = Arrays.copyOf(good, good.length - 4);
        byte[] first = new Gif(4, 4, 0xFF0000, 0x00FF00).solid(4, 4, 0, 5).end();
        // The array is 14 bytes longer because the 15 new bytes start on first's last byte, its
        // trailer, and overwrite it.
        byte[] badCode = Arrays.copyOf(first, first.length + 14);
        System.arraycopy(new byte[]{0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2, 1, 0x3C, 0, 0x3B}, 0,
                badCode, first.length - 1, 15);
        for (byte[] gif : new byte[][]{cut, badCode}) {
            // Both broken files still open, since the header and the first frame are intact.
            assertTrue(open(gif));
            int frames = 0;
            try {
                // The second frame must throw ReadException; a clean end with 2 reaches fail.
                for (int r; (r = animation.readFrame(false)) != 2; ) {
                    if (r == 1) assertEquals(RED, decode(frames++, 4, 4)[0]);
                }
                fail("read past a broken frame");
            } catch (Animation2.ReadException expected) {
            }
            assertEquals(1, frames);
            // Decoding the broken frame gives a negative delay, which decode turns into null.
            assertNull(decode(1, 4, 4));
            // Frame 0 still decodes after the failure; its last pixel is red.
            assertEquals(RED, decode(0, 4, 4)[15]);
        }
    }
}
