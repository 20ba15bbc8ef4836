/*
 * Tests the rules below the player screen, driving them directly with no activity. For each sort
 * code 0 to 3, the player's ProviderSortOrder sorts file Uris and SortOrder sorts GalleryItems,
 * and both must match the same expected row of names. The code also has to survive a trip through
 * an Intent parcel. NameCharFilter is checked as an Android InputFilter, and ImageSaver is checked
 * for making folders, naming files, de-duplicating names and reporting a folder it cannot create.
 */
package jp.alvetor.gifplayer.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.gallery.GalleryItem;
import jp.alvetor.gifplayer.loader.FileSortManager;
import jp.alvetor.gifplayer.loader.ImageSaver;
import jp.alvetor.gifplayer.loader.NameCharFilter;
import jp.alvetor.gifplayer.loader.ProviderSortOrder;
import jp.alvetor.gifplayer.loader.SortOrder;

/** The rules the player's jobs rest on: its sort orders, the file name filter and the saver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerRulesTest {
    /**
     * The Robolectric application, whose cache directory serves as a scratch folder for every test
     * here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playerOrdersAFolderAsTheGalleryDoes() throws Exception {
        File dir = new File(app.getCacheDir(), "sort");
        dir.mkdirs();
        final String[] names = {"b.gif", "c.gif", "A.gif", "a.gif"};
        // b, A and a have the gallery's times; c has none, so its file's time counts.
        final long[] times = {1000000, 0, 3000000, 4000000};
        final File[] files = new File[4];
        Uri[] uris = new Uri[4];
        GalleryItem[] items = new GalleryItem[4];
        for (int i = 0; i < 4; i++) {
            files[i] = new File(dir, names[i]);
            files[i].createNewFile();
            // File times run against the gallery's times (b gets 8000000, A 6000000, a 5000000, c
            // 2000000), so an order built from file times alone would be c, a, A, b and would fail
            // the "oldest first" row.
            files[i].setLastModified(i == 1 ? 2000000 : 9000000 - times[i]);
            uris[i] = Uri.fromFile(files[i]);
            final File f = files[i];
            // The gallery item for c falls back to its file's time, 2000000, which puts it between
            // b (1000000) and A (3000000).
            final long modified = times[i] == 0 ? f.lastModified() : times[i];
            items[i] = new GalleryItem() {
                public File getFile() { return f; }
                public String getFilePath() { return f.getPath(); }
                public String getName() { return f.getName(); }
                public long getModified() { return modified; }
            };
        }
        // Stands in for the gallery's time lookup: it hands back the times entry for a path, which
        // is 0 for c, so the player must then use c's file time.
        GalleryContract.IdLookup lookup = new GalleryContract.IdLookup() {
            public long lookupId(String path) {
                // File.equals compares paths, so indexOf finds the file the Uri came from; the
                // path must be one of the four files.
                return times[Arrays.asList(files).indexOf(new File(path))];
            }
            public int describeContents() { return 0; }
            public void writeToParcel(Parcel dest, int flags) { }
        };
        // Each row is indexed by sort code. In row 0, "A.gif" and "a.gif" tie on name and are
        // split by path ('A' sorts before 'a'), and row 1 reverses that tie as well.
        String[][] expected = {
                {"A.gif", "a.gif", "b.gif", "c.gif"}, // name A to Z; equal names by exact path
                {"c.gif", "b.gif", "a.gif", "A.gif"}, // name Z to A
                {"b.gif", "c.gif", "A.gif", "a.gif"}, // oldest first
                {"a.gif", "A.gif", "c.gif", "b.gif"}, // newest first
        };
        // Each code is checked twice, once with the player's Uri comparator and once with the
        // gallery's item comparator, so the two screens cannot drift apart.
        for (int code = 0; code < 4; code++) {
            ProviderSortOrder player = new ProviderSortOrder(code);
            player.setProvider(lookup);
            assertArrayEquals(expected[code], sorted(uris, player.createUriComparator()));
            // A fresh clone for each code, so every sort starts from the same input order.
            GalleryItem[] gallery = items.clone();
            Arrays.sort(gallery, new SortOrder(code).createItemComparator());
            for (int i = 0; i < 4; i++) {
                assertEquals(expected[code][i], gallery[i].getName());
            }
        }
        // The default instance must order like code 0, by name A to Z.
        assertArrayEquals(expected[0], sorted(uris, FileSortManager.newDefaultInstance().createUriComparator()));
        // The pair (1, 1) packs to 3, the code whose expected row is newest first.
        assertEquals(3, SortOrder.pack(1, 1));

        // The gallery's sort travels in the intent as a Parcelable.
        Parcel parcel = Parcel.obtain();
        // The order is written inside a whole Intent, the way it reaches the player, and read back
        // from the start of the parcel.
        new Intent().putExtra("SORT", new ProviderSortOrder(2)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SortOrder read = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("SORT");
        // The subclass must survive the parcel, not just the SortOrder base, and the code must
        // come back as 2.
        assertTrue(read instanceof ProviderSortOrder);
        assertEquals(2, read.encode());
    }

    /**
     * Sorts a copy, so the caller's array keeps its order, and returns the last path segments (the
     * file names) for comparison with the expected rows.
     */
    private static String[] sorted(Uri[] uris, Comparator<Uri> comparator) {
        Uri[] copy = uris.clone();
        Arrays.sort(copy, comparator);
        String[] names = new String[copy.length];
        for (int i = 0; i < copy.length; i++) {
            names[i] = copy[i].getLastPathSegment();
        }
        return names;
    }

    @Test
    public void nameFilterKeepsOutWhatAFileNameCannotHold() {
        // InputFilter's contract: a null return keeps the source as typed; anything else replaces
        // the range [start, end).
        NameCharFilter filter = new NameCharFilter(app);
        Spanned dest = new SpannedString("");
        String fine = "猫 cat-1.gif";
        // A CJK character, a space and a hyphen all pass, so filtering changes nothing.
        assertNull(filter.filter(fine, 0, fine.length(), dest, 0, 0));
        String bad = "a/b\\c:d*e?f\"g<h>i|j\tk\n";
        // Slash, backslash, colon, asterisk, question mark, double quote, angle brackets, pipe,
        // tab and newline are all dropped.
        assertEquals("abcdefghijk", filter.filter(bad, 0, bad.length(), dest, 0, 0).toString());
        // Only the range [2, 5), "/c:", is filtered, so what comes back is just "c".
        assertEquals("c", filter.filter("ab/c:d", 2, 5, dest, 0, 0).toString());
        SpannableString styled = new SpannableString("x/y");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Filtering styled text keeps its spans: the bold span over "x/y" still covers the two
        // characters left.
        Spanned kept = (Spanned) filter.filter(styled, 0, 3, dest, 0, 0);
        assertEquals("xy", kept.toString());
        assertEquals(1, kept.getSpans(0, 2, StyleSpan.class).length);
    }

    @Test
    public void imageSaverMakesTheFolderKeepsNamesApartAndNamesAFolderItCannotMake() throws Exception {
        ImageSaver saver = new ImageSaver(app);
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Two levels that do not yet exist, so the saver has to make the whole path.
        File dir = new File(app.getCacheDir(), "made/here");
        ImageSaver.ImageFormat png = new ImageSaver.ImageFormat(Bitmap.CompressFormat.PNG);
        // The extension comes from the format and is written in lower case: "frame.PNG" becomes
        // "frame.png".
        File saved = saver.save(bitmap, png, dir, "frame.PNG", true);
        assertEquals(new File(dir, "frame.png"), saved);
        // (3, 1) is the bottom-right pixel of the 4 by 2 bitmap, so the whole image was written.
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(3, 1));
        // With the last argument true, a name that is taken gets " (2)" before the extension.
        assertEquals(new File(dir, "frame (2).png"), saver.save(bitmap, png, dir, "frame", true));
        // JPEG writes ".jpg", which does not clash with the PNG, so no number is added.
        assertEquals(new File(dir, "frame.jpg"), saver.save(bitmap,
                new ImageSaver.ImageFormat(Bitmap.CompressFormat.JPEG), dir, "frame", true));
        // The share cache writes over the last file.
        assertEquals(saved, saver.save(bitmap, png, dir, "frame", false));

        // A folder inside a regular file can never be made, and the exception carries the folder
        // that failed.
        File blocked = new File(saved, "sub");
        try {
            saver.save(bitmap, png, blocked, "frame", true);
            fail();
        } catch (ImageSaver.FileCreationException e) {
            assertEquals(blocked, e.directory);
        }
    }
}
