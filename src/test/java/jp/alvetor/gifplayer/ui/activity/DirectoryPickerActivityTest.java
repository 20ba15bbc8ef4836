/*
 * Drives DirectoryPickerActivity under Robolectric. Each test makes folders in external storage
 * and starts the picker at a folder passed under "EXTRA.DIR" or at its default. It then reads the
 * shown names and the current path, taps entries, presses Back, OK, Cancel or menu items, and
 * checks the result the picker sets. The helpers find views by id, so they work on any picker that
 * start returned.
 */
package jp.alvetor.gifplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.ui.animationtoolbar.FileBrowserFragment;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerActivityTest {
    /**
     * The external storage root as Robolectric reports it; the tests create their folders under
     * it.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    private static void settle() {
        // Runs everything queued on the main looper once, so list updates posted by the picker are
        // applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DirectoryPickerActivity start(File dir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryPickerActivity.class);
        // Without the extra, the picker chooses its own start folder, which the first test expects
        // to be the storage root.
        if (dir != null) {
            intent.putExtra("EXTRA.DIR", dir);
        }
        DirectoryPickerActivity picker = Robolectric.buildActivity(DirectoryPickerActivity.class, intent)
                .setup().get();
        settle();
        return picker;
    }

    private static List<String> shown(Activity picker) {
        ListView list = (ListView) picker.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Asks the adapter for each row's view instead of reading laid-out children, so rows
            // outside the visible area are counted too.
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }

    private static String path(Activity picker) {
        return ((TextView) picker.findViewById(R.id.current_dir)).getText().toString();
    }

    private static void tap(Activity picker, String name) {
        ListView list = (ListView) picker.findViewById(R.id.list);
        // indexOf returns -1 for a name that is not shown, so callers pass only names that are in
        // the list.
        int position = shown(picker).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, 0);
        settle();
    }

    private static MenuItem menuItem(Activity picker, int id) {
        return ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void mkdirs(File dir, String... names) {
        for (String name : names) {
            // mkdirs returns false for a folder that already exists, so each name must be new.
            assertTrue(new File(dir, name).mkdirs());
        }
    }

    @Test
    public void listsOpensGoesUpAndReturnsTheShownFolderOrNothingOnCancel() throws Exception {
        // "b/inner" also creates b, and the GIF file is there to show that only folders are
        // listed.
        mkdirs(storage, "b/inner", "A", "c");
        assertTrue(new File(storage, "file.gif").createNewFile());
        DirectoryPickerActivity picker = start(null);
        assertEquals(storage.getPath(), path(picker));
        // file.gif is absent from the list: files are left out.
        assertEquals("[A, b, c]", shown(picker).toString());

        tap(picker, "b");
        assertEquals(new File(storage, "b").getPath(), path(picker));
        assertEquals("[inner]", shown(picker).toString());
        tap(picker, "inner");
        assertEquals("[]", shown(picker).toString());
        // Back inside a folder goes up one level instead of closing the picker.
        picker.onBackPressed();
        settle();
        assertEquals("[inner]", shown(picker).toString());
        assertFalse(picker.isFinishing());

        picker.findViewById(R.id.ok).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // OK returns the folder being shown, b, as a file Uri.
        assertEquals(Uri.fromFile(new File(storage, "b")), shadowOf(picker).getResultIntent().getData());

        picker = start(storage);
        picker.findViewById(R.id.cancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // Cancel leaves no result intent.
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void okIsDisabledAtTheRootAndForAnUnreadableFolderAndBackLeavesAtTheRoot() {
        // A folder that does not exist cannot be chosen.
        DirectoryPickerActivity picker = start(new File(storage, "missing"));
        assertFalse(picker.findViewById(R.id.ok).isEnabled());

        picker = start(new File("/"));
        assertEquals("/", path(picker));
        assertFalse(picker.findViewById(R.id.ok).isEnabled());
        // At the root there is nowhere to go up to, so Back closes the picker as a cancel.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void anUnreadableFolderSavesNoNamesOfTheFolderShownBefore() {
        mkdirs(storage, "a");
        DirectoryPickerActivity picker = start(storage);
        FileBrowserFragment browser = (FileBrowserFragment) picker.getSupportFragmentManager()
                .findFragmentByTag(DirectoryPickerActivity.DirectoryFragment.class.getName());
        // After moving to a folder that cannot be listed, the saved state must not carry the names
        // of the folder shown before, here "a".
        browser.navigateTo(new File(storage, "missing"));
        Bundle saved = new Bundle();
        browser.onSaveInstanceState(saved);
        assertNull(saved.getStringArray(FileBrowserFragment.class.getName() + ".names"));
    }

    @Test
    public void menuOffersTheSdCardOnlyWhenThereIsOneAndInternalStorage() {
        // The first app-specific external folder stands in as the SD card location the picker
        // checks.
        File sdCard = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        mkdirs(storage, "a");
        DirectoryPickerActivity picker = start(new File(storage, "a"));
        Toolbar toolbar = (Toolbar) picker.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        settle();
        assertFalse(menuItem(picker, R.id.sd_card).isVisible());
        assertTrue(picker.onOptionsItemSelected(menuItem(picker, R.id.internal_storage)));
        assertEquals(storage.getPath(), path(picker));

        // Marks that folder as removable storage; the overflow menu is then hidden and shown again
        // so its items are prepared anew.
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true);
        toolbar.hideOverflowMenu();
        toolbar.showOverflowMenu();
        settle();
        MenuItem sdCardItem = menuItem(picker, R.id.sd_card);
        assertTrue(sdCardItem.isVisible());
        picker.onOptionsItemSelected(sdCardItem);
        assertEquals(sdCard.getPath(), path(picker));
    }

    @Test
    public void grantingTheStoragePermissionReloadsTheFolder() throws Exception {
        DirectoryPickerActivity picker = start(storage);
        // The permission is not granted in this test, so starting the picker asks for it and lists
        // nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals("[]", shown(picker).toString());

        Thread.sleep(50);
        mkdirs(storage, "new");
        // A folder made after the first listing must appear once the grant arrives, which shows
        // that the grant loads the folder again.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("[new]", shown(picker).toString());
    }
}
