/*
 * Runs AnimationActivity2 under Robolectric the way a user would. It opens the screen from intents
 * built by AnimationIntents: a file path with a ProviderSortOrder extra as the gallery sends it, a
 * content Uri, or ClipData. It then touches views and checks the pager state, the rendered pixels,
 * toasts, started intents and written files. Storage permission is granted or denied through the
 * shadow application before each open, because the folder listing depends on it. The helpers at
 * the bottom send window-level touches, draw views into bitmaps, open the share popup and the save
 * dialog, and answer permission requests; most steps wait on Gifs.settle before asserting.
 */
package jp.alvetor.gifplayer.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.app.App;
import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.loader.ProviderSortOrder;
import jp.alvetor.gifplayer.loader.SortOrder;
import jp.alvetor.gifplayer.ui.activity.AnimationActivity2;
import jp.alvetor.gifplayer.ui.activity.AnimationIntents;
import jp.alvetor.gifplayer.ui.view.AnimatedImageView;
import jp.alvetor.gifplayer.ui.view.ImagePagerAdapter;

/**
 * The player screen as a user runs it: one test for each job of the screen. Several read rendered
 * pixels, and all run in one graphics mode, because libmgif loads into one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest {
    /**
     * The single permission this screen asks for, used for both granting and denying.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The Robolectric application; its content resolver is where Gifs puts the test GIFs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** The intent the gallery sends for a GIF of a folder. */
    private Intent fromGallery(Uri gif, int sort) {
        // Builds the gallery-style intent: the GIF's file path plus the sort code wrapped in a
        // ProviderSortOrder under "SORT".
        return AnimationIntents.createIntent(app, Gifs.path(resolver, gif))
                .putExtra("SORT", new ProviderSortOrder(sort));
    }

    @Test
    public void rotateTurnsTheImageAndTheShareMenuFitsTheSource() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 1);
        shadowOf(app).grantPermissions(STORAGE);
        AnimationActivity2 activity = Gifs.open(fromGallery(cats[1], 0));
        AnimatedImageView view = Gifs.shown(activity);
        // The shown GIF is red on its left half and blue on its right, so the pixels at one
        // quarter and three quarters of the width tell its orientation.
        int w = view.getWidth(), h = view.getHeight();
        assertEquals(Gifs.RED, draw(view).getPixel(w / 4, h / 2));
        assertEquals(Gifs.BLUE, draw(view).getPixel(w * 3 / 4, h / 2));

        activity.findViewById(R.id.rotate).performClick();
        Gifs.settle();
        // A quarter turn clockwise puts the left half on top.
        assertEquals(Gifs.RED, draw(view).getPixel(w / 2, h / 2 - h / 8));
        // An eighth of the height above and below the centre falls inside the top and bottom
        // halves after the turn.
        assertEquals(Gifs.BLUE, draw(view).getPixel(w / 2, h / 2 + h / 8));

        // The second share item depends on the source: a file opened from the gallery offers the
        // file, while a content Uri offers only the GIF.
        assertEquals("Share the GIF file", shareMenu(activity).getItemAtPosition(1));
        AnimationActivity2 content = Gifs.open(AnimationIntents.createIntent(app, cats[1]));
        assertEquals("Share the GIF", shareMenu(content).getItemAtPosition(1));
    }

    @Test
    public void folderIsListedInTheGallerySortAndFollowsItsChanges() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 2);
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            paths[i] = Gifs.path(resolver, cats[i]);
            // File times rise with the index, so sorting by file time alone would give paths[0],
            // paths[1], paths[2].
            new File(paths[i]).setLastModified((i + 1) * 1000000L);
        }
        // The gallery read the times the other way round, and "oldest first" follows the gallery.
        Times times = new Times(paths[2], paths[1], paths[0]);
        shadowOf(app).grantPermissions(STORAGE);
        // The gallery's lookup goes through App.take, and its result travels as the "modified"
        // extra next to the sort code.
        Intent intent = fromGallery(cats[1], SortOrder.pack(0, 1))
                .putExtra("modified", ((App) app).take(times));
        AnimationActivity2 activity = Gifs.open(intent);
        // The pages follow the gallery's times (paths[2] oldest), not the file times, which would
        // have given the reverse.
        assertArrayEquals(new String[]{paths[2], paths[1], paths[0]}, pagePaths(activity));
        // The pager opens on the GIF the gallery chose, which sits in the middle.
        assertEquals(1, Gifs.pager(activity).getCurrentItem());

        // A GIF the gallery never saw has its own time, the newest; the shown one stays shown.
        Gifs.put(resolver, "Cats", "d.gif", Gifs.gif(40, 20, 2));
        // The condition waits until the new file is listed and the page is loaded, rather than for
        // a fixed time.
        Gifs.settle(() -> Gifs.pager(activity).getAdapter().getCount() == 4 && Gifs.loaded(activity));
        assertEquals(4, Gifs.pager(activity).getAdapter().getCount());
        assertEquals(paths[1], Gifs.shown(activity).getUri().getPath());
        // Deleting the first page shifts the chosen GIF from index 1 to index 0, yet it must stay
        // shown.
        assertTrue(new File(paths[2]).delete());
        Gifs.settle(() -> Gifs.pager(activity).getAdapter().getCount() == 3 && Gifs.loaded(activity));
        assertEquals(3, Gifs.pager(activity).getAdapter().getCount());
        assertEquals(paths[1], Gifs.shown(activity).getUri().getPath());

        // Two content Uris picked together become a two-page pager, titled with the first one's
        // name.
        ClipData clip = ClipData.newUri(resolver, "GIFs", cats[0]);
        clip.addItem(new ClipData.Item(cats[2]));
        AnimationActivity2 picked = Gifs.open(AnimationIntents.createIntent(app, clip));
        assertEquals(2, Gifs.pager(picked).getAdapter().getCount());
        assertEquals("a.gif", Gifs.title(picked));
        // A single content Uri is never expanded to its folder.
        AnimationActivity2 single = Gifs.open(AnimationIntents.createIntent(app, cats[1]));
        assertEquals(1, Gifs.pager(single).getAdapter().getCount());
        assertEquals(cats[1], Gifs.shown(single).getUri());
    }

    @Test
    public void pagerOpensOnTheChosenGifLoadsTheSwipedPageAndJumpsToTheEnds() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 2);
        shadowOf(app).grantPermissions(STORAGE);
        AnimationActivity2 activity = Gifs.open(fromGallery(cats[1], SortOrder.DEFAULT_CODE));
        ViewPager pager = Gifs.pager(activity);
        View first = activity.findViewById(R.id.move_to_first_container);
        View last = activity.findViewById(R.id.move_to_last_container);
        // Three GIFs in the folder, opened on the middle one, so both jump buttons show.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(new File(Gifs.path(resolver, cats[1])).getName(), Gifs.title(activity));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, last.getVisibility());

        // A swipe from 90% to 10% of the width, right to left, moves to the next page.
        touch(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
        Gifs.settle(() -> Gifs.loaded(activity));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(new File(Gifs.path(resolver, cats[2])).getName(), Gifs.title(activity));
        // The swiped-to page has a decoded frame and does not just exist as a view.
        assertNotNull(Gifs.shown(activity).getCurrentImage());
        assertEquals(View.VISIBLE, first.getVisibility());
        // On the last page, "jump to last" is hidden while "jump to first" stays.
        assertEquals(View.INVISIBLE, last.getVisibility());

        activity.findViewById(R.id.move_to_first).performClick();
        Gifs.settle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(new File(Gifs.path(resolver, cats[0])).getName(), Gifs.title(activity));
        // On the first page the visibility of the two jump buttons swaps.
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, last.getVisibility());
        activity.findViewById(R.id.move_to_last).performClick();
        Gifs.settle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void pageMadeWhileThePlayerIsAwayLoadsWhenItComesBack() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 2);
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<AnimationActivity2> player = Robolectric.buildActivity(AnimationActivity2.class,
                fromGallery(cats[0], SortOrder.DEFAULT_CODE)).setup();
        AnimationActivity2 activity = player.get();
        // Page 0 has to finish loading before the pause, so that only the page made while paused
        // is in question.
        Gifs.settle(() -> Gifs.loaded(activity));
        player.pause();
        // Moving to page 1 makes page 2 while the loader thread is stopped.
        Gifs.pager(activity).setCurrentItem(1);
        Gifs.settle();
        player.resume();
        // Page 2 was created while the loader was stopped, and it still has to load after the
        // resume.
        Gifs.pager(activity).setCurrentItem(2);
        Gifs.settle(() -> Gifs.loaded(activity));
        assertNotNull(Gifs.shown(activity).getCurrentImage());
    }

    @Test
    public void toolbarComesWithATapLeavesAfterFourSecondsAndFollowsPlayback() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 3);
        AnimationActivity2 activity = Gifs.open(AnimationIntents.createIntent(app, cats[1]));
        View bar = activity.findViewById(R.id.toolbar_group);
        View decor = activity.getWindow().getDecorView();
        // On opening, the toolbar is gone and the system bars are hidden through the fullscreen
        // flag.
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(barsHidden(decor));
        View pager = Gifs.pager(activity);
        // The tap goes through the window to the pager's centre, as a finger would.
        tap(pager);
        Gifs.settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(barsHidden(decor));
        assertEquals("b.gif", Gifs.title(activity));
        // Advancing the main looper clock by 4000 ms lets the toolbar's hide timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(barsHidden(decor));

        ImageButton playPause = (ImageButton) activity.findViewById(R.id.play_pause);
        TextView frame = (TextView) activity.findViewById(R.id.current_frame_num);
        // While playing, the button shows the pause icon and the frame number is hidden.
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, frame.getVisibility());
        // With the toolbar shown above the ad, the picture keeps its height and the buttons take taps.
        int height = pager.getHeight();
        tap(pager);
        Gifs.settle();
        // The pager's height is unchanged when the toolbar shows.
        assertEquals(height, pager.getHeight());
        // Tapping play/pause while playing pauses playback, and the icon becomes play.
        tap(playPause);
        Gifs.settle();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Stepping a frame shows the frame number, which is a single digit from 1 to 3.
        tap(activity.findViewById(R.id.next_frame));
        Gifs.settle();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(frame.getText().toString().matches("[123]"));
        // Resuming playback hides the frame number again.
        tap(playPause);
        Gifs.settle();
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void saveFrameWritesTheShownFrameAsPngOrJpeg() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 3);
        shadowOf(app).grantPermissions(STORAGE);
        AnimationActivity2 activity = Gifs.open(AnimationIntents.createIntent(app, cats[0]));
        // The folder frames are saved into, read from the activity's static field.
        File dir = new File(AnimationActivity2.outputDir);
        // A file where the folder should be: the toast names the folder that cannot be made.
        dir.getParentFile().mkdirs();
        // A regular file at the folder's own path makes creating the folder impossible.
        assertTrue(dir.createNewFile());
        Dialog dialog = saveDialog(activity);
        // The dialog shows the folder with a trailing slash.
        assertEquals(dir.getPath() + "/", ((TextView) dialog.findViewById(R.id.directory)).getText().toString());
        EditText name = (EditText) dialog.findViewById(R.id.filename);
        // The default name is "a_" followed by one digit from 1 to 3.
        assertTrue(name.getText().toString().matches("a_[123]"));
        dialog.findViewById(R.id.button1).performClick();
        // The failure toast is the mkdir message, a newline and the folder path in single quotes.
        assertEquals(app.getString(R.string.mes_failed_mkdir) + "\n'" + dir + "'", ShadowToast.getTextOfLatestToast());
        assertTrue(dir.delete());

        dialog = saveDialog(activity);
        name = (EditText) dialog.findViewById(R.id.filename);
        // An empty name is submitted; this and the missing format below must both leave the folder
        // unmade.
        name.setText("");
        dialog.findViewById(R.id.button1).performClick();
        // The name field's filter removes the slash and the colon as they are typed.
        name.setText("fr/am:e");
        assertEquals("frame", name.getText().toString());
        ((RadioGroup) dialog.findViewById(R.id.formats)).clearCheck();
        dialog.findViewById(R.id.button1).performClick();
        // With no format chosen, saving does nothing, and the dialog stays open.
        assertTrue(dialog.isShowing());
        assertFalse(dir.exists());
        dialog.findViewById(R.id.png).performClick();
        dialog.findViewById(R.id.button1).performClick();
        // The success toast ends with the full path of the written file.
        assertEquals(app.getString(R.string.save_frame_completed) + "\n\n" + new File(dir, "frame.png"),
                ShadowToast.getTextOfLatestToast());
        Bitmap shown = Gifs.shown(activity).getCurrentImage();
        Bitmap png = BitmapFactory.decodeFile(new File(dir, "frame.png").getPath());
        // x = 5 and x = 35 sample the red and the blue half of the 40-pixel-wide frame, so the PNG
        // matches the shown frame exactly.
        assertEquals(shown.getPixel(5, 10), png.getPixel(5, 10));
        assertEquals(shown.getPixel(35, 10), png.getPixel(35, 10));

        dialog = saveDialog(activity);
        ((EditText) dialog.findViewById(R.id.filename)).setText("frame");
        dialog.findViewById(R.id.jpeg).performClick();
        dialog.findViewById(R.id.button1).performClick();
        // JPEG is lossy, so only the width is compared exactly and the colour is compared within
        // tolerance.
        Bitmap jpeg = BitmapFactory.decodeFile(new File(dir, "frame.jpg").getPath());
        assertEquals(40, jpeg.getWidth());
        assertTrue(close(shown.getPixel(5, 10), jpeg.getPixel(5, 10)));
    }

    @Test
    public void shareSendsTheGifAndTheFrameThroughTheFileProvider() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 1);
        shadowOf(app).grantPermissions(STORAGE);
        AnimationActivity2 activity = Gifs.open(fromGallery(cats[1], 0));
        // Item 1 shares the GIF file itself.
        shareMenu(activity).performItemClick(null, 1, 1);
        Intent gif = shadowOf(activity).getNextStartedActivity();
        Uri uri = gif.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, gif.getAction());
        assertEquals("image/gif", gif.getType());
        // The Uri comes from the app's FileProvider authority, and the read-grant flag lets the
        // receiving app open it.
        assertEquals("jp.alvetor.gifplayer.file", uri.getAuthority());
        assertTrue((gif.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared bytes are exactly the file on disk.
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(Gifs.path(resolver, cats[1])).toPath()), in.readAllBytes());
        }

        // Item 0 shares the shown frame as a JPEG; the colours are compared within tolerance.
        shareMenu(activity).performItemClick(null, 0, 0);
        Intent frame = shadowOf(activity).getNextStartedActivity();
        uri = frame.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", frame.getType());
        assertEquals("jp.alvetor.gifplayer.file", uri.getAuthority());
        assertTrue((frame.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertTrue(close(Gifs.RED, sent.getPixel(5, 10)));
            assertTrue(close(Gifs.BLUE, sent.getPixel(35, 10)));
        }

        AnimationActivity2 content = Gifs.open(AnimationIntents.createIntent(app, cats[1]));
        shareMenu(content).performItemClick(null, 1, 1);
        // For a content source, the original Uri is shared as it is.
        assertEquals(cats[1], shadowOf(content).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void adCloseButtonHidesTheBannerForFiveMinutes() throws Exception {
        Intent intent = AnimationIntents.createIntent(app, Gifs.cats(resolver, 1)[0]);
        AnimationActivity2 activity = Gifs.open(intent);
        View ad = activity.findViewById(R.id.ad_space);
        View close = activity.findViewById(R.id.close_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closing the ad hides it right away in this activity.
        close.performClick();
        assertEquals(View.GONE, ad.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // After four minutes, a newly opened player still keeps the ad hidden.
        assertEquals(View.GONE, Gifs.open(intent).findViewById(R.id.ad_space).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // At five minutes in total, the ad comes back for a new player.
        assertEquals(View.VISIBLE, Gifs.open(intent).findViewById(R.id.ad_space).getVisibility());
    }

    @Test
    public void storagePermissionIsAskedForAndEachAnswerHandled() throws Exception {
        Uri[] cats = Gifs.cats(resolver, 2);
        shadowOf(app).denyPermissions(STORAGE);
        AnimationActivity2 activity = Gifs.open(fromGallery(cats[1], 0));
        // The request carries code 10, combined with 0x6400 as answer() also sends it, and no
        // pager is built before an answer.
        assertEquals(0x6400 | 10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(Gifs.pager(activity));
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, 10, PackageManager.PERMISSION_GRANTED);
        // Once granted, the folder is listed: three pages.
        assertEquals(3, Gifs.pager(activity).getAdapter().getCount());

        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale due, a denial shows a toast and closes the screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity = Gifs.open(fromGallery(cats[1], 0));
        answer(activity, 10, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.about_storage_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With no rationale due, the screen stays and shows an explanation with a button to the
        // app's settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity = Gifs.open(fromGallery(cats[1], 0));
        answer(activity, 10, PackageManager.PERMISSION_DENIED);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_storage_permission_container).getVisibility());
        activity.findViewById(R.id.open_settings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A content Uri plays without the permission; saving asks for it.
        AnimationActivity2 content = Gifs.open(AnimationIntents.createIntent(app, cats[0]));
        Gifs.settle(() -> Gifs.playing(content));
        content.findViewById(R.id.save).performClick();
        Gifs.settle();
        // Saving asks for the permission with code 11 and holds the dialog back until it is
        // granted.
        assertEquals(0x6400 | 11, shadowOf(content).getLastRequestedPermission().requestCode);
        assertNull(content.getSupportFragmentManager().findFragmentByTag("FrameSaveDialog"));
        shadowOf(app).grantPermissions(STORAGE);
        answer(content, 11, PackageManager.PERMISSION_GRANTED);
        assertNotNull(content.getSupportFragmentManager().findFragmentByTag("FrameSaveDialog"));
    }

    /**
     * Delivers a permission answer straight to the activity, using the same combined request code
     * the activity asked with, then waits for Gifs.loaded.
     */
    private static void answer(AnimationActivity2 activity, int code, int result) throws InterruptedException {
        activity.onRequestPermissionsResult(0x6400 | code, new String[]{STORAGE}, new int[]{result});
        Gifs.settle(() -> Gifs.loaded(activity));
    }

    /**
     * Renders the view at its own size, so pixel coordinates match the view's.
     */
    private static Bitmap draw(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** Colours within a JPEG's error of each other. */
    private static boolean close(int c1, int c2) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((c1 >> shift & 0xFF) - (c2 >> shift & 0xFF)) > 40) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the decor view's fullscreen flag is set, which means the status bar is
     * hidden.
     */
    private static boolean barsHidden(View decor) {
        return (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * A finger put down on the window at x1 and lifted at x2 of the view, in the middle of its
     * height: the window hands it to whatever is there.
     */
    private static void touch(View view, float x1, float x2) {
        // View-local x values are offset by the view's window position, so the root view routes
        // the events as real touches.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        float y = at[1] + view.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1, y, 0));
        // Five moves 10 ms apart walk evenly from x1 to x2, and the lift comes at 60 ms; with x1
        // equal to x2 this is a tap that does not move.
        for (int i = 1; i <= 5; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    at[0] + x1 + (x2 - x1) * i / 5, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at[0] + x2, y, 0));
    }

    private static void tap(View view) {
        touch(view, view.getWidth() / 2f, view.getWidth() / 2f);
    }

    private static ListView shareMenu(AnimationActivity2 activity) throws InterruptedException {
        // Clicking share opens a popup window whose content is a list; the latest popup is the one
        // just opened.
        activity.findViewById(R.id.share).performClick();
        Gifs.settle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static Dialog saveDialog(AnimationActivity2 activity) throws InterruptedException {
        // Waits until playback is running before opening the save dialog, then finds the dialog by
        // its fragment tag.
        Gifs.settle(() -> Gifs.playing(activity));
        activity.findViewById(R.id.save).performClick();
        Gifs.settle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FrameSaveDialog")).getDialog();
    }

    private static String[] pagePaths(AnimationActivity2 activity) {
        ImagePagerAdapter adapter = (ImagePagerAdapter) Gifs.pager(activity).getAdapter();
        String[] paths = new String[adapter.getCount()];
        for (int i = 0; i < paths.length; i++) {
            // Reads each page's Uri path in adapter order, for comparison with the expected order.
            paths[i] = adapter.getViewAt(i).getUri().getPath();
        }
        return paths;
    }

    /** Modified times as the gallery hands them over: the paths given, oldest first. */
    private static final class Times implements GalleryContract.IdLookup {
        private final String[] paths;

        Times(String... paths) {
            this.paths = paths;
        }

        @Override
        public long lookupId(String path) {
            for (int i = 0; i < paths.length; i++) {
                if (paths[i].equals(path)) {
                    // The first path gets 60000, the second 120000, and so on; a path not given
                    // gets 0.
                    return (i + 1) * 60000L;
                }
            }
            return 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(paths);
        }
    }
}
