/*
 * Abstract fragment that walks a directory tree and reports each directory listing to hooks that
 * subclasses implement. navigateTo and navigateUp both go through loadDirectory. It calls
 * onDirectoryChanging, lists the directory (reusing a cached listing while the directory's
 * modification time is unchanged), calls onEntryAdded for each name and then onDirectoryChanged.
 * navigateTo pushes a state bundle for the directory it leaves onto a back stack. navigateUp pops
 * that bundle and hands it on only when it belongs to the parent being entered. The back stack,
 * current path and listing are saved with the instance state, and on restore the listing is passed
 * again through onEntryAdded before onStateRestored is called.
 */
package jp.alvetor.gifplayer.ui.animationtoolbar;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class FileBrowserFragment extends BaseFragment {

    private File currentDir;
    /**
     * Newest state first: navigateTo inserts at index 0 and navigateUp removes from index 0.
     */
    private List<Bundle> backStack;

    private String[] names;
    /**
     * Listings keyed by directory path. put replaces an entry, and nothing removes one.
     */
    private Map<String, DirCacheEntry> dirCache;

    private static final String PATH_KEY
            = FileBrowserFragment.class.getName() + ".path";
    private static final String STATES_KEY
            = FileBrowserFragment.class.getName() + ".states";
    private static final String DIR_KEY
            = FileBrowserFragment.class.getName() + ".dir";
    private static final String NAMES_KEY
            = FileBrowserFragment.class.getName() + ".names";

    /**
     * A listing together with the directory's lastModified at the time it was read, used to tell
     * whether the cached names are still current.
     */
    private static class DirCacheEntry {

        String[] names;
        long lastModified;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both collections must exist before onActivityCreated restores into them and before any
        // navigation.
        this.dirCache = new HashMap<>();
        this.backStack = new LinkedList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadDirectory(File dir, Bundle savedState) {
        File oldDir = this.currentDir;
        onDirectoryChanging(oldDir, dir);
        // Cleared first so a null or unreadable directory leaves no old listing behind to be
        // saved.
        this.names = null;
        if (dir != null && dir.canRead()) {
            long lastModified = dir.lastModified();
            DirCacheEntry cacheEntry = this.dirCache.get(dir.getPath());
            // Cached listing is only reused while the directory is unchanged.
            if (cacheEntry != null) {
                // A lastModified of 0, which File returns when the time cannot be read, never
                // counts as a match, so the directory is listed again.
                if (lastModified != 0L) {
                    if (cacheEntry.lastModified != lastModified) {
                        cacheEntry = null;
                    }
                } else {
                    cacheEntry = null;
                }
            }

            String[] names;
            if (cacheEntry == null) {
                names = this.listEntries(dir);
                // A null listing, which File.list returns on failure, is not cached and leaves
                // names null, so no entries are reported.
                if (names != null) {
                    cacheEntry = new DirCacheEntry();
                    cacheEntry.names = names;
                    cacheEntry.lastModified = lastModified;
                    this.dirCache.put(dir.getPath(), cacheEntry);
                }
            } else {
                names = cacheEntry.names;
            }

            if (names != null) {
                for (String name : names) {
                    this.onEntryAdded(dir, name);
                }
            }

            this.names = names;
        }

        // Set even when the directory could not be read, so navigateUp can still move out of it.
        this.currentDir = dir;
        this.onDirectoryChanged(oldDir, dir, savedState);
    }

    /**
     * Moves to the given directory, remembering the state of the current one.
     */
    public void navigateTo(File to) {
        // Navigating to the current directory pushes nothing but still reloads it; the very first
        // call, with no current directory, pushes nothing either.
        if (this.currentDir != null && !this.currentDir.equals(to)) {
            Bundle state = new Bundle();
            state.putString(PATH_KEY,
                    this.currentDir.getPath());
            this.onSaveDirectoryState(this.currentDir, state);
            this.backStack.add(0, state);
        }

        this.loadDirectory(to, null);
    }

    protected abstract void onSaveDirectoryState(File dir, Bundle state);

    protected abstract void onDirectoryChanging(File from, File to);

    protected abstract void onDirectoryChanged(File from, File to, Bundle savedState);

    protected abstract void onEntryAdded(File dir, String name);

    /**
     * Subclasses may override this; the default File.list gives names in no guaranteed order, or
     * null on failure.
     */
    protected String[] listEntries(File dir) {
        return dir.list();
    }

    protected abstract void onStateRestored();

    /**
     * @return current position of directory
     */
    public File getCurrentDir() {
        return this.currentDir;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable[] parcelables = savedInstanceState.getParcelableArray(STATES_KEY);
            // A missing array is null and fails the instanceof check, leaving the back stack
            // empty.
            if (parcelables instanceof Bundle[]) {
                this.backStack.addAll(Arrays.asList((Bundle[]) parcelables));
            }

            String path = savedInstanceState.getString(DIR_KEY);
            if (path != null) {
                this.currentDir = new File(path);
            }

            // The saved listing is reported again without reading the directory or filling
            // dirCache, and onDirectoryChanged is not called on this path.
            this.names = savedInstanceState.getStringArray(NAMES_KEY);
            if (this.currentDir != null && this.names != null) {
                for (String name : this.names) {
                    this.onEntryAdded(this.currentDir, name);
                }
            }

            this.onStateRestored();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved in list order, newest first, so the restored list keeps the same order.
        outState.putParcelableArray(STATES_KEY,
                this.backStack.toArray(new Bundle[0]));
        if (this.currentDir != null) {
            outState.putString(DIR_KEY, this.currentDir.getPath());
        }

        if (this.names != null) {
            outState.putStringArray(NAMES_KEY, this.names);
        }

    }

    /**
     * @return true if we can navigate and false if we cannot.
     */
    public boolean navigateUp() {
        if (this.currentDir == null) {
            return false;
        } else {
            File parentDir = this.currentDir.getParentFile();
            if (parentDir == null) {
                return false;
            } else {
                Bundle state = null;
                if (!this.backStack.isEmpty()) {
                    // The popped state is dropped even when it does not match. At /x/y after
                    // navigateTo(/x/y) from /a/b, the top holds /a/b; navigateUp enters /x with a
                    // null state, and the /a/b entry is gone.
                    Bundle lastState = this.backStack.get(0);
                    this.backStack.remove(0);
                    if (lastState != null) {
                        String path = lastState.getString(PATH_KEY);
                        if (path != null && path.equals(parentDir.getPath())) {
                            state = lastState;
                        }
                    }
                }

                this.loadDirectory(parentDir, state);
                return true;
            }
        }
    }
}
