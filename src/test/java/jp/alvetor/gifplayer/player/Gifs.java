/*
 * Player test helper. gif encodes striped multi-frame GIFs with Gif, and put and cats store them
 * in Robolectric's MediaStore and return content Uris. open starts AnimationActivity2 for an
 * intent and waits until its current pager page shows an image. pager, shown, title and playing
 * read the activity's views and the player fragment's AnimationController. settle advances the
 * main looper's clock while giving background threads real time, so tests see the state the
 * loaders have reached.
 */
package jp.alvetor.gifplayer.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.imganim.AnimationController;
import jp.alvetor.gifplayer.ui.activity.AnimationActivity2;
import jp.alvetor.gifplayer.ui.animationtoolbar.AnimationPlayerFragment;
import jp.alvetor.gifplayer.ui.view.AnimatedImageView;
import jp.alvetor.gifplayer.ui.view.ImagePagerAdapter;

/** Makes GIFs and puts them into Robolectric's MediaStore, as a camera or a download would. */
final class Gifs {
    /**
     * These are the ARGB forms of gif's palette entries 0 to 2, as bitmap pixels read them.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    /**
     * A GIF of w x h with the given number of frames: frame f has the colour f (red, blue, green,
     * white in turn) on its left half and the next colour on its right half.
     */
    static byte[] gif(int w, int h, int frames) {
        // Index 0 is red, 1 blue, 2 green and 3 white.
        Gif gif = new Gif(w, h, 0xFF0000, 0x0000FF, 0x00FF00, 0xFFFFFF);
        for (int f = 0; f < frames; f++) {
            byte[] px = new byte[w * h];
            for (int i = 0; i < px.length; i++) {
                // i % w is the column, and the left half is where column * 2 < w, so columns 0-19
                // when w is 40. Frame 1 is blue then green; frame 3 is white then index (3 + 1) %
                // 4 = 0, red.
                px[i] = (byte) (((i % w) * 2 < w ? f : f + 1) % 4);
            }
            // Every frame covers the whole screen, with a delay of 10 hundredths, no transparency
            // and disposal 0.
            gif.frame(0, 0, w, h, px, 10, -1, 0, false);
        }
        return gif.end();
    }

    /** Inserts a GIF under Pictures/{folder}/ and returns its content Uri. */
    static Uri put(ContentResolver resolver, String folder, String name, byte[] bytes) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + folder + "/");
        // The insert only creates the row; the bytes are written through the returned Uri
        // afterwards.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** The real file behind a MediaStore Uri. */
    static String path(ContentResolver resolver, Uri uri) {
        // The DATA column gives the path on disk; moveToFirst assumes the Uri's row exists.
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Puts a.gif, b.gif and c.gif (40 x 20, with the given frames) into Pictures/Cats/. */
    static Uri[] cats(ContentResolver resolver, int frames) throws Exception {
        Uri[] uris = new Uri[3];
        for (int i = 0; i < 3; i++) {
            // The names a.gif, b.gif and c.gif come from 'a' + i; all three files have the same
            // content.
            uris[i] = put(resolver, "Cats", (char) ('a' + i) + ".gif", gif(40, 20, frames));
        }
        return uris;
    }

    /** Starts the player as the system would for the intent and lets it load its page. */
    static AnimationActivity2 open(Intent intent) throws InterruptedException {
        // setup runs the activity through resume, then settle keeps going until loaded holds.
        AnimationActivity2 activity = Robolectric.buildActivity(AnimationActivity2.class, intent).setup().get();
        settle(() -> loaded(activity));
        return activity;
    }

    /** True when the shown page is laid out with its image, or when there is no pager (no permission). */
    static boolean loaded(Activity activity) {
        ViewPager pager = pager(activity);
        // A missing pager counts as loaded, so open does not wait its full 1000 steps when no
        // pager is built.
        if (pager == null) {
            return true;
        }
        // The adapter is checked first because shown casts it.
        AnimatedImageView view = pager.getAdapter() == null ? null : shown(activity);
        // A width above 0 means the page has been laid out; a current image means the page has its
        // picture.
        return view != null && view.getWidth() > 0 && view.getCurrentImage() != null;
    }

    /** True when the player's animation has shown a frame, which saving needs. */
    static boolean playing(AnimationActivity2 activity) {
        AnimationPlayerFragment player = (AnimationPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AnimationPlayerFragment.TAG);
        AnimationController controller = player == null ? null : player.getAnimationControl();
        // A missing fragment or controller counts as not playing, as does a frame index below 0.
        return controller != null && controller.getFrameIndex() >= 0;
    }

    static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.viewpager);
    }

    static AnimatedImageView shown(Activity activity) {
        ViewPager pager = pager(activity);
        return ((ImagePagerAdapter) pager.getAdapter()).getViewAt(pager.getCurrentItem());
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    static void settle() throws InterruptedException {
        // With an always-true condition, it runs 30 steps and then stops once the looper is idle.
        settle(() -> true);
    }

    /**
     * Lets the main looper (its clock 20 ms a step) and the loader threads run: 30 steps at least,
     * then until the condition holds and nothing waits on the looper, for 20 s at most.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // i < 30 is tested first, so done is not evaluated during the first 30 steps. After that
        // the loop stops once done holds and the looper is idle, or at 1000 steps, about 20 s on
        // both clocks.
        for (int i = 0; i < 1000 && (i < 30 || !done.getAsBoolean() || !main.isIdle()); i++) {
            // idleFor moves the looper's clock 20 ms and runs the tasks that fall due, while the
            // sleep gives loader threads the same span of real time.
            main.idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
