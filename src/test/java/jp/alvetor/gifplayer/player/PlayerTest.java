/*
 * Plays generated three-frame GIFs in AnimationActivity2 and checks frame timing, pausing,
 * stepping, speed and load failure by sampling the centre pixel of the shown frame. Robolectric
 * runs with native graphics here, so the bitmaps hold real pixels. open stores the bytes, starts
 * the activity and polls until the player's view has a frame or has failed, and every later helper
 * reads the activity and view fields it sets. Colours map to frame numbers through COLOURS, and
 * watch records each colour change with its time, from which frame lengths are worked out.
 * Controllers collected in opened are torn down after each test.
 */
package jp.alvetor.gifplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.imganim.AnimationController;
import jp.alvetor.gifplayer.ui.activity.AnimationActivity2;
import jp.alvetor.gifplayer.ui.activity.AnimationIntents;
import jp.alvetor.gifplayer.ui.animationtoolbar.AnimationPlayerFragment;
import jp.alvetor.gifplayer.ui.view.AnimatedImageView;

/** The player's jobs, run as a user runs them: a GIF opened in AnimationActivity2 and its toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    /**
     * Opaque ARGB red, green and blue; the index of a colour is its frame number, and 0, which
     * shown() returns when there is no frame, matches none of them.
     */
    private static final int[] COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    /**
     * Every controller that open started, kept so closePlayers can destroy each one, including
     * earlier ones when a test opens more than once.
     */
    private final List<ActivityController<AnimationActivity2>> opened = new ArrayList<>();
    private AnimationActivity2 activity;
    /**
     * The last opened player's view; open does not clear it, so a caller that needs a fresh wait
     * sets it to null first.
     */
    private AnimatedImageView view;

    @After
    public void closePlayers() {
        // Stops the animation threads, which share the one native decoder with later tests, and
        // waits until the last playback has closed it.
        for (ActivityController<AnimationActivity2> c : opened) c.pause().stop().destroy();
        synchronized (AnimationController.AnimationWorker.class) {
            opened.clear();
        }
    }

    /** Three solid frames, red, green and blue, with the given delays in 1/100 s. */
    private static byte[] threeColours(int d0, int d1, int d2) {
        return new Gif(16, 12, 0xFF0000, 0x00FF00, 0x0000FF)
                .solid(16, 12, 0, d0).solid(16, 12, 1, d1).solid(16, 12, 2, d2).end();
    }

    /** Saves the bytes as a GIF on the device (MediaStore, or a file for a local open) and plays it. */
    private void open(byte[] gif, boolean local) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent;
        if (local) {
            // Each open in one test gets its own folder, numbered by how many players are already
            // open, so a second file never overwrites the first.
            File dir = new File(app.getExternalFilesDir(null), "local" + opened.size());
            dir.mkdirs();
            File file = new File(dir, "test.gif");
            Files.write(file.toPath(), gif);
            intent = AnimationIntents.createIntent(app, file.getPath());
        } else {
            ContentValues v = new ContentValues();
            // Numbered the same way, so two inserts in one test get distinct names.
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, "test" + opened.size() + ".gif");
            v.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Test/");
            Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                out.write(gif);
            }
            intent = AnimationIntents.createIntent(app, uri);
        }
        // setup() drives the activity through create, start, resume and becoming visible, so the
        // player fragment exists by the time it is looked up below.
        ActivityController<AnimationActivity2> c = Robolectric.buildActivity(AnimationActivity2.class, intent).setup();
        opened.add(c);
        activity = c.get();
        AnimationPlayerFragment player = (AnimationPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AnimationPlayerFragment.TAG);
        // Polls up to 2000 times about 10 ms apart, so at least 20 s, until the view has finished
        // loading with a frame or reports a failure; the view is fetched again each round because
        // it can still be null.
        for (int i = 0; i < 2000 && (view == null || view.isLoading() || view.getCurrentImage() == null)
                && (view == null || !view.isLoadFailed()); i++) {
            idle(10);
            view = player.getCurrentAnimationView();
        }
    }

    private static void idle(long ms) throws InterruptedException {
        // Runs the tasks queued on the paused main looper, then sleeps so the animation threads
        // get real time to advance.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    /** The centre pixel of the frame the view shows, 0 if none. */
    private int shown() {
        Bitmap b = view.getCurrentImage();
        // A recycled bitmap can no longer be read, so it also counts as no frame.
        return b == null || b.isRecycled() ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int frame(long colour) {
        // Casts back to int for the lookup, since watch stores colours as longs; a colour outside
        // COLOURS fails the test and reports its hex value.
        int i = Arrays.stream(COLOURS).boxed().toList().indexOf((int) colour);
        assertTrue("not a frame colour: " + Long.toHexString(colour), i >= 0);
        return i;
    }

    private static int after(long colour, int steps) {
        // Steps ahead and wraps after three frames: green, index 1, moved two steps gives (1 + 2)
        // % 3 = 0, which is red. Steps are zero or more.
        return COLOURS[(frame(colour) + steps) % 3];
    }

    /** Each change of the shown frame in the next ms milliseconds, as {time in ms, colour}. */
    private List<long[]> watch(long ms) throws InterruptedException {
        List<long[]> changes = new ArrayList<>();
        long start = System.nanoTime(), now;
        int last = shown();
        // Samples about once a millisecond, storing the elapsed time and the new colour whenever
        // it differs from the last colour seen.
        while ((now = (System.nanoTime() - start) / 1000000) < ms) {
            int c = shown();
            if (c != last) changes.add(new long[]{now, last = c});
            // Idles the main looper roughly every 10 ms so UI work posted by the player runs; a
            // millisecond skipped by a long sleep only skips that round.
            if (now % 10 == 0) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return changes;
    }

    /** The mean time a frame was shown, between the first and the last change seen. */
    private static double meanFrameTime(List<long[]> changes) {
        assertTrue("too few frames: " + changes.size(), changes.size() >= 3);
        // Averages over the intervals between changes: changes at 0, 100, 200 and 300 ms give 300
        // / 3 = 100 ms.
        return (changes.get(changes.size() - 1)[0] - changes.get(0)[0]) / (double) (changes.size() - 1);
    }

    /** Waits until the animation has moved on from the still image. */
    private void waitForAnimation() throws InterruptedException {
        int still = shown();
        // Up to 1000 rounds of about 10 ms; the assertion fails if the colour never changes.
        for (int i = 0; i < 1000 && shown() == still; i++) idle(10);
        assertNotEquals(still, shown());
    }

    private void click(int id) throws InterruptedException {
        View button = activity.findViewById(id);
        // The toolbar buttons can stay disabled until loading ends, so this waits up to about 10 s
        // for them.
        for (int i = 0; i < 1000 && !button.isEnabled(); i++) idle(10);
        assertTrue("enabled", button.isEnabled());
        assertTrue(button.performClick());
        // Gives the click's effects time to reach the view.
        idle(60);
    }

    /** Clicks a frame step and waits until the shown frame changes (10 s at most). */
    private void step(int id) throws InterruptedException {
        int before = shown();
        click(id);
        // There is no assertion here: if nothing changes, the caller's colour check fails. The
        // extra 100 ms lets the new frame settle.
        for (int i = 0; i < 1000 && shown() == before; i++) idle(10);
        idle(100);
    }

    /** The view as drawn on screen. */
    private Bitmap screen() {
        // Needs a laid-out view, because createBitmap refuses a zero width or height.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private int rendered() {
        return screen().getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void gifAnimatesEachFrameInOrderForItsOwnDelay() throws Exception {
        // Delays of 10, 20 and 30 hundredths give frames of 100, 200 and 300 ms, so one loop takes
        // 600 ms.
        open(threeColours(10, 20, 30), false);
        waitForAnimation();
        List<long[]> changes = watch(1500);
        double[] sum = new double[3];
        int[] count = new int[3];
        // Each interval is charged to the colour shown at its start, and each new colour must be
        // the one that follows it.
        for (int i = 1; i < changes.size(); i++) {
            long[] prev = changes.get(i - 1);
            assertEquals(after(prev[1], 1), (int) changes.get(i)[1]);
            sum[frame(prev[1])] += changes.get(i)[0] - prev[0];
            count[frame(prev[1])]++;
        }
        // Five changes give four intervals, which is enough for every colour to have at least one,
        // so no count is zero.
        assertTrue("a full loop at least: " + changes.size(), changes.size() >= 5);
        double red = sum[0] / count[0];
        // Green should last twice as long as red and blue three times as long, with slack for
        // timer jitter; red itself should last about 100 ms.
        assertEquals(2.0, sum[1] / count[1] / red, 0.5);
        assertEquals(3.0, sum[2] / count[2] / red, 0.6);
        assertEquals(100, red, 35);
    }

    @Test
    public void playPauseStopsAndRestartsTheAnimation() throws Exception {
        // Frames of 80 ms, so a running animation changes about six times in 500 ms.
        open(threeColours(8, 8, 8), false);
        waitForAnimation();
        click(R.id.play_pause);
        int still = shown();
        assertEquals(0, watch(500).size());
        assertEquals(still, shown());
        // The view as drawn must show the same paused frame as its bitmap.
        assertEquals(still, rendered());
        click(R.id.play_pause);
        assertTrue(watch(500).size() >= 3);
    }

    @Test
    public void nextAndPreviousStepOneFrameWhilePaused() throws Exception {
        open(threeColours(8, 8, 8), false);
        waitForAnimation();
        click(R.id.play_pause);
        int first = shown();
        int[] steps = {R.id.next_frame, R.id.next_frame, R.id.prev_frame, R.id.prev_frame};
        // Offsets from the first paused frame after each step: next, next, back, back lands on 1,
        // 2, 1 and then 0.
        int[] moves = {1, 2, 1, 0};
        for (int i = 0; i < steps.length; i++) {
            step(steps[i]);
            assertEquals("step " + i, after(first, moves[i]), shown());
            // Stepping must not restart playback.
            assertEquals(0, watch(200).size());
        }
        assertEquals(first, rendered());
        // Previous from the last frame shows the one before it.
        for (int i = 0; i < 3 && shown() != COLOURS[2]; i++) step(R.id.next_frame);
        // Blue, frame 2, is reached by at most three forward steps and is the last frame here.
        step(R.id.prev_frame);
        assertEquals(COLOURS[1], shown());
    }

    @Test
    public void leavingAndComingBackWithTheSaveDialogOpen() throws Exception {
        open(threeColours(8, 8, 8), false);
        waitForAnimation();
        // Opens the frame-save dialog, then sends the activity to the background and brings it
        // back while the dialog is up; the animation must run again afterwards.
        click(R.id.save);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FrameSaveDialog"));
        opened.get(0).pause().stop();
        opened.get(0).restart().start().resume();
        waitForAnimation();
    }

    @Test
    public void speedSeekBarChangesThePace() throws Exception {
        // Opened from a file path rather than through MediaStore, so that route is covered too.
        open(threeColours(10, 10, 10), true);
        waitForAnimation();
        double normal = meanFrameTime(watch(800));
        SeekBar speed = (SeekBar) activity.findViewById(R.id.delay);
        // Progress 39 should make frames about four times shorter than at the start, and progress
        // 4 about twice as long.
        speed.setProgress(39);
        idle(50);
        assertEquals("4x", 4.0, normal / meanFrameTime(watch(400)), 1.0);
        speed.setProgress(4);
        idle(250);
        // At 200 ms frames, 1100 ms yields about five changes, above the three that meanFrameTime
        // needs.
        assertEquals("0.5x", 0.5, normal / meanFrameTime(watch(1100)), 0.12);
    }

    @Test
    public void brokenOrNonGifFileEndsInTheErrorImage() throws Exception {
        byte[] gif = threeColours(10, 10, 10);
        // A GIF cut to its first 30 bytes, and a text that is not a GIF at all.
        for (byte[] bad : new byte[][]{Arrays.copyOf(gif, 30), "not a GIF at all".getBytes()}) {
            // Cleared so that open waits for the new player's view instead of stopping at once on
            // the previous failed one.
            view = null;
            open(bad, false);
            View playPause = activity.findViewById(R.id.play_pause);
            // Waits until the load has failed and the play button has been disabled.
            for (int i = 0; i < 1000 && (!view.isLoadFailed() || playPause.isEnabled()); i++) idle(10);
            assertTrue(view.isLoadFailed());
            assertFalse(activity.isFinishing());
            assertFalse(playPause.isEnabled());
            Bitmap screen = screen();
            // The corner pixel is taken as the background; any pixel in the 16 by 16 square at the
            // centre that differs from it is counted as part of the drawn error icon.
            int background = screen.getPixel(0, 0), icon = 0;
            for (int y = view.getHeight() / 2 - 8; y < view.getHeight() / 2 + 8; y++) {
                for (int x = view.getWidth() / 2 - 8; x < view.getWidth() / 2 + 8; x++) {
                    if (screen.getPixel(x, y) != background) icon++;
                }
            }
            assertNotEquals("error icon drawn", 0, icon);
        }
    }
}
