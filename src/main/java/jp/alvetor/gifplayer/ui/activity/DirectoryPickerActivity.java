/*
 * Lets the user browse the device's directories and return one of them to the caller as a file
 * Uri. The activity owns the path bar, the OK and cancel buttons and the storage menu, and the
 * nested DirectoryFragment does the browsing through the navigation callbacks of its
 * FileBrowserFragment base. On each directory change the fragment clears its list, receives the
 * new directory's entries one at a time (keeping only subdirectories), then sorts them and calls
 * back into the activity to refresh the path text and the OK button. The starting directory comes
 * from the "EXTRA.DIR" intent extra, falling back to primary external storage.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Comparator;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.loader.StorageUtils;
import jp.alvetor.gifplayer.ui.animationtoolbar.FileBrowserFragment;

/**
 * The result is RESULT_OK with the chosen directory in the intent data, or RESULT_CANCELED from
 * the cancel button or the up arrow.
 */
public class DirectoryPickerActivity extends BaseActivity {

    private TextView currentDirView;
    private HorizontalScrollView scrollView;
    private DirectoryFragment browserFragment;
    private MenuItem sdCardItem, internalStorageItem;
    private View okButton;

    /**
     * Set again each time the options menu opens, and null when no removable storage is found; the
     * sd_card item reads it when selected.
     */
    private File sdCardDir;

    private void finishWithDirectory(File dir) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        finish();
    }

    /**
     * A floating action button is shown or hidden with an animation, but only when its visibility
     * actually changes, so repeated calls with the same state don't replay it. Any other kind of
     * button only has its enabled state changed.
     */
    private void setOkButtonEnabled(boolean enabled) {
        if (okButton instanceof FloatingActionButton) {
            int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
            if (okButton.getVisibility() != visibility) {
                okButton.setVisibility(visibility);
                Animation animation =
                        AnimationUtils.loadAnimation(
                                getApplicationContext(),
                                enabled
                                        ? R.anim.floating_action_button_in
                                        : R.anim.floating_action_button_out
                        );
                okButton.startAnimation(animation);
            }
        }

        // This runs for every button type, so a hidden floating button is also disabled and can't
        // be clicked.
        okButton.setEnabled(enabled);
    }

    /**
     * A null directory clears the text. Otherwise the parent path is plain and the last name is
     * bold and larger: /storage/emulated/0 gives "/storage/emulated" plus "/" plus a bold "0". For
     * /sdcard the parent "/" is skipped, which avoids "//", and the root, whose name is empty, is
     * shown as just "/".
     */
    private void updatePathDisplay(File dir) {
        if (dir == null) {
            currentDirView.setText(null);
        } else {
            String parent = dir.getParent();
            String dirName = dir.getName();

            CharSequence pathText;
            if (!dirName.isEmpty()) {
                StringBuilder b = new StringBuilder();
                if (parent != null && !File.separator.equals(parent)) {
                    // Names are HTML-escaped before Html.fromHtml, so a name containing characters
                    // such as < or & can't break the markup.
                    b.append(TextUtils.htmlEncode(parent.replaceAll(File.separator, "/")));
                }
                b.append("/").append("<b><big>").append(TextUtils.htmlEncode(dirName)).append("</big></b>");
                pathText = Html.fromHtml(b.toString());
            } else {
                pathText = "/";
            }
            currentDirView.setText(pathText);

            // Posted so the scroll runs after the new text has been laid out, which keeps the
            // deepest folder name in view in a long path.
            currentDirView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.choose_folder);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupExtra() {

    }

    @Override
    protected void onPermissionRationale(int requestCode) {
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
    }

    /**
     * Reloads the current directory so its entries are listed again now that the permission is
     * held.
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        browserFragment.navigateTo(browserFragment.getCurrentDir());
    }

    @Override
    public void onBackPressed() {
        // Back first moves up one directory, and only falls through to the default behaviour when
        // navigateUp returns false.
        if (!browserFragment.navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, or the views are
        // inflated with the old theme.
        applySavedTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dir_picker);

        setupToolbar();
        setupExtra();

        currentDirView = (TextView) findViewById(R.id.current_dir);
        scrollView = (HorizontalScrollView) findViewById(R.id.scroll);
        okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithDirectory(browserFragment.getCurrentDir());
            }
        });


        // The layout may not include a cancel button, so it is wired only when present.
        View cancel = findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        // When the activity is recreated, the existing fragment is found by its tag and keeps its
        // state. Only a newly created fragment gets the EXTRA.DIR argument.
        String tag = DirectoryFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        browserFragment = (DirectoryFragment) fm.findFragmentByTag(tag);
        if (browserFragment == null) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            if (intent != null) {
                args.putSerializable(
                        "EXTRA.DIR",
                        intent.getSerializableExtra("EXTRA.DIR"));
            }
            browserFragment = new DirectoryFragment();
            browserFragment.setArguments(args);
            fm.beginTransaction()
                    .replace(R.id.fragment, browserFragment, tag)
                    .commit();
        }

        // None of the permission callbacks in this class looks at the request code.
        checkWritePermission(1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_dir_picker, menu);
        sdCardItem = menu.findItem(R.id.sd_card);
        internalStorageItem = menu.findItem(R.id.internal_storage);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Refreshed every time the menu opens, so storage mounted or removed since the menu was
        // created is reflected.
        updateMenuItems();
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Relies on onCreateOptionsMenu having already set both items. When no separate removable
     * storage exists but primary external storage is itself removable, the internal-storage item
     * is labelled as the SD card instead.
     */
    private void updateMenuItems() {
        sdCardDir = StorageUtils.findRemovableStorage(this);
        sdCardItem.setVisible(sdCardDir != null);
        internalStorageItem.setTitle((sdCardDir == null && Environment.isExternalStorageRemovable()) ? R.string.sd_card : R.string.internal_storage);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.sd_card:
                // Navigating only when the target differs from the current directory avoids
                // reloading and losing the scroll position. Both storage items end up returning
                // true.
                if (sdCardDir != null && !sdCardDir.equals(browserFragment.getCurrentDir())) {
                    browserFragment.navigateTo(sdCardDir);
                }
                break;

            case R.id.internal_storage:
                File dir = Environment.getExternalStorageDirectory();
                if (!dir.equals(browserFragment.getCurrentDir())) {
                    browserFragment.navigateTo(dir);
                }
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Lists only the subdirectories of the current directory and reports each change back to its
     * activity.
     */
    public static class DirectoryFragment extends FileBrowserFragment {

        /**
         * Bound to the main looper. Pending posts are removed in onDestroy so a queued scroll
         * restore never touches a destroyed list.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        private FileAdapter adapter;

        private ListView listView;

        /**
         * Case-insensitive by name only, so "Music" and "music" compare equal and keep no defined
         * order between them.
         */
        private final Comparator<File> nameComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        };

        /**
         * OK is enabled only for a readable directory other than "/", so the root is never
         * returned even when readable. getActivity is null while detached, and then only the sort
         * happens.
         */
        private void showDirectory(File dir) {
            adapter.sort(nameComparator);
            DirectoryPickerActivity activity = (DirectoryPickerActivity) getActivity();
            if (activity != null) {
                activity.updatePathDisplay(dir);
                activity.setOkButtonEnabled(
                        dir != null
                                && dir.canRead()
                                && !dir.getAbsolutePath().equals("/")
                );
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.filebrowser, container, false);

            listView = (ListView) v.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    File file = adapter.getItem(position);
                    if (file != null) {
                        navigateTo(file);
                    }
                }
            });

            // Lets the list pass its scrolling on to a parent that supports nested scrolling.
            ViewCompat.setNestedScrollingEnabled(listView, true);

            return v;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is created here rather than in onCreateView, so it outlives view
            // destruction and recreation.
            adapter = new FileAdapter(getActivity());
        }

        /**
         * Stores the first visible row and its pixel offset. With an empty list no "Y" is saved,
         * and reading it back yields 0.
         */
        @Override
        protected void onSaveDirectoryState(File dir, Bundle state) {
            state.putInt("POSITION", listView.getFirstVisiblePosition());
            View c = listView.getChildAt(0);
            if (c != null) {
                state.putInt("Y", c.getTop());
            }
        }

        @Override
        protected void onDirectoryChanging(File oldDir, File newDir) {
            // Cleared before the new directory's entries arrive through onEntryAdded, so the two
            // listings never mix.
            adapter.clear();
        }

        @Override
        protected void onDirectoryChanged(File oldDir, File dir, Bundle savedState) {
            showDirectory(dir);
            adapter.notifyDataSetChanged();

            // The list stays hidden until the saved position is applied on the next main-loop
            // turn, which avoids a visible jump from the top. A directory with no saved state
            // opens at row 0, offset 0.
            listView.setVisibility(View.INVISIBLE);
            final int position = savedState == null
                    ? 0
                    : savedState.getInt("POSITION");
            final int y = savedState == null
                    ? 0
                    : savedState.getInt("Y");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(position, y);
                    listView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected void onEntryAdded(File dir, String name) {
            // Plain files are dropped here, so the adapter only ever holds directories.
            File file = new File(dir, name);
            if (file.isDirectory()) {
                adapter.add(file);
            }
        }

        @Override
        protected void onStateRestored() {
            // Refreshes the path bar and OK button for a directory restored from saved state,
            // without navigating again.
            showDirectory(getCurrentDir());
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Navigates only on first creation. When the base class already restored a current
            // directory, that directory is kept.
            if (getCurrentDir() == null) {
                Bundle args = getArguments();
                File dir = null;
                if (args != null) {
                    dir = (File) args.getSerializable("EXTRA.DIR");
                }
                if (dir == null) {
                    dir = Environment.getExternalStorageDirectory();
                }
                navigateTo(dir);
            }
        }

        @Override
        public void onDestroyView() {
            // Detaching the adapter unregisters the ListView from it, so the longer-lived adapter
            // doesn't keep the destroyed view alive.
            listView.setAdapter(null);
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacksAndMessages(null);
            adapter.clear();
            super.onDestroy();
        }

        /**
         * Renders each directory as a single text row with a themed folder icon on its left.
         */
        private static class FileAdapter extends ArrayAdapter<File> {

            private LayoutInflater inflater;
            private Drawable folderIcon;
            private int iconPadding;

            public FileAdapter(Context context) {
                super(context, 0);
                Resources resources = context.getResources();
                this.inflater = LayoutInflater.from(context);
                // The icon is read from the current theme's iconFolder attribute, so it matches a
                // light or dark theme. The TypedArray is recycled right after reading it.
                TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.iconFolder});
                this.folderIcon = a.getDrawable(0);
                a.recycle();

                float density = resources.getDisplayMetrics().density;
                // 4 dp converted to pixels and truncated; at density 2.0 this gives 8 px, and at
                // 1.5 it gives 6 px.
                this.iconPadding = (int) (4 * density);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v;
                // Recycled rows are reused as they are, and only their text, icon and padding are
                // reset for the new item.
                if (convertView == null) {
                    v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                } else {
                    v = convertView;
                }

                File item = getItem(position);
                if (item != null) {
                    TextView text = (TextView) v.findViewById(android.R.id.text1);
                    text.setText(item.getName());
                    text.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
                    text.setCompoundDrawablePadding(iconPadding);
                }

                return v;
            }
        }
    }


}
