/*
 * Main gallery screen: a drawer holds a retained DirectoryListFragment of folders, and the content
 * area holds a tagged GalleryFragment that browses GIFs by folder or all files. onCreate applies
 * the saved theme, migrates the preference version, reads the sort, builds the toolbar and drawer,
 * then attaches both fragments. When the gallery reports it has loaded, the activity queries its
 * directories and feeds the cursor to the drawer list; clicking a folder goes back to the gallery
 * through setDirectory. Changes to sort, hidden-file visibility, scan directories or permission
 * rebuild the gallery with replaceGalleryFragment. onPause writes list type, view mode, sort and
 * hidden flag back to preferences for the next start.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.alvetor.common.ads.AdAvailability;
import jp.alvetor.common.ads.AdRequest;
import jp.alvetor.common.ads.AdView;
import jp.alvetor.common.ads.AdViewImpl;
import jp.alvetor.gifplayer.AppConfig;
import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.app.App;
import jp.alvetor.gifplayer.app.Themes;
import jp.alvetor.gifplayer.gallery.AsyncQuery;
import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.gallery.ui.browser.BrowserFragment;
import jp.alvetor.gifplayer.loader.PathResolver;
import jp.alvetor.gifplayer.loader.ProviderSortOrder;
import jp.alvetor.gifplayer.loader.SortOrder;
import jp.alvetor.gifplayer.ui.animationtoolbar.GalleryFragment;
import jp.alvetor.gifplayer.ui.dialog.AboutDialog;
import jp.alvetor.gifplayer.ui.dialog.HiddenFilesDialog;

public class GalleryActivity2 extends ThemedActivity implements
        BrowserFragment.Callback, HiddenFilesDialog.HiddenFilesListener {
  /**
   * Fixed tag for the gallery fragment. showGalleryFragment looks it up to reuse an existing
   * instance, and replaceGalleryFragment registers each replacement under it so later lookups find
   * the newest one.
   */
  private static final String galleryFragmentTag = GalleryFragment.TAG2;

  /**
   * Drawer list of folders. It starts empty and shows whatever cursor the activity passes to
   * updateCursor; a click hands the row id and name back to the activity.
   */
  public static final class DirectoryListFragment extends ListFragment {
    /**
     * Columns requested by the activity's directory query. _ID is needed because CursorAdapter
     * reads row ids from it, and those ids arrive as the id argument of onListItemClick.
     */
    final String[] projection = {
        BaseColumns._ID, "name"};
    private DirectoryAdapter adapter;

    private static DirectoryListFragment create() {
      return new DirectoryListFragment();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Built in code rather than inflated, and wrapped in AppTheme so the list keeps that style
      // whatever the activity theme is.
      ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
          R.style.AppTheme);
      ListView view = new ListView(context);
      view.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      // ListFragment finds its list by android.R.id.list, so this id is required.
      view.setId(android.R.id.list);
      return view;
    }

    @Override
    public void onListItemClick(
        ListView l, View v, int position, long id) {
      // getActivity is null once the fragment is detached, so a late click is dropped.
      GalleryActivity2 activity = (GalleryActivity2) getActivity();
      if (activity != null) {
        activity.setDirectory(id, adapter.getNameAt(position));
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Retained across configuration changes, so the adapter and its cursor survive;
      // onViewCreated attaches the adapter to each new ListView.
      setRetainInstance(true);
      adapter = new DirectoryAdapter(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      setListAdapter(adapter);
    }

    /**
     * changeCursor closes the previous cursor. resetAdapter sets the adapter on the list again,
     * and a null cursor empties the list.
     */
    void updateCursor(Cursor cursor, boolean resetAdapter) {
      adapter.changeCursor(cursor);
      if (resetAdapter) {
        setListAdapter(adapter);
      }
    }

    @Override
    public void onDestroy() {
      // Closes the last cursor together with the fragment.
      adapter.changeCursor(null);
      super.onDestroy();
    }

    /**
     * Each row gets a folder icon once in newView and has the folder name bound in bindView.
     */
    private class DirectoryAdapter extends CursorAdapter {
      private Bitmap folderIcon;
      private LayoutInflater inflater;

      DirectoryAdapter(Context context) {
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        // Decoded once per adapter and shared by every row.
        folderIcon = BitmapFactory.decodeResource(context
            .getResources(), R.drawable.ic_folder_white_24dp);
      }

      @Override
      public void bindView(
          View v, Context c, Cursor cursor) {
        TextView tv = (TextView) v
            .findViewById(R.id.textView1);
        tv.setText(GalleryContract.getName(cursor));
      }

      @Override
      public View newView(
          Context c, Cursor cursor, ViewGroup parent) {
        View layout = inflater.inflate(
            R.layout.dir_list_row, parent, false);
        ImageView iv = (ImageView) layout
            .findViewById(R.id.imageView1);
        iv.setImageBitmap(folderIcon);
        return layout;
      }

      /**
       * getItem returns the cursor moved to that position, so the name is read from that row.
       */
      String getNameAt(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return GalleryContract.getName(cursor);
      }
    }
  }

  /**
   * Built only on Lollipop and later (see setupDrawer). When it exists, setTitleText uses the
   * title instead of the subtitle, and setDirectory and onListTypeChanged expand the app bar.
   */
  private class DrawerToolbarHolder {
    AppBarLayout appBar;

    Toolbar drawerToolbarView;

    DrawerToolbarHolder() {
      appBar = (AppBarLayout) findViewById(R.id.app_bar);
      drawerToolbarView = (Toolbar) GalleryActivity2.this
          .findViewById(R.id.directory_list_drawer_toolbar);
      drawerToolbarView.inflateMenu(R.menu.gallery_dir_list);

      drawerToolbarView
          .setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              // Only the directory settings item is handled; other items are reported as not
              // consumed.
              if (item.getItemId() != R.id.directory_settings) {
                return false;
              }
              openScanDirectoryPicker();
              return true;
            }
          });
    }
  }

  /**
   * Holds the text of setTitleText (the toolbar title or subtitle) across a configuration change;
   * it is built in onRetainCustomNonConfigurationInstance and read back through
   * getLastCustomNonConfigurationInstance in onPostCreate.
   */
  private class TitleState {
    CharSequence text;
  }

  private AdView adView;

  private View aboutPermissionView;

  private ProviderSortOrder sortSettings;
  /**
   * Uptime in milliseconds before which a second back press exits. It starts at 0, so the first
   * press always shows the toast.
   */
  private long exitDeadline;
  private DirectoryListFragment directoryListFragment;
  /**
   * Pending directory query started in onLoaded. It is cancelled in onLoaded before a new query,
   * in refreshGallery and in onDestroy.
   */
  private AsyncQuery.Cancelable loadRequest;
  private DrawerToolbarHolder drawerToolbar;

  // state /////////////////////////////////////////////////////////////////////
  private DrawerLayout drawer;
  private ActionBarDrawerToggle drawerToggle;

  /**
   * Receives the directory cursor from onLoaded's query and puts it in the drawer list, setting
   * the adapter again.
   */
  private final AsyncQuery.OnCursorLoadedOnceListener cursorCallback = new AsyncQuery.OnCursorLoadedOnceListener() {

    @Override
    public void onCursorLoadedOnce(AsyncQuery aq, Cursor cursor) {
      directoryListFragment.updateCursor(cursor, true);
    }
  };
  private SharedPreferences preferences;
  /**
   * Sort, refresh and view-mode items that are enabled or disabled by the permission callbacks.
   * Null until onCreateOptionsMenu runs.
   */
  private Set<MenuItem> menuItems;
  private Toolbar toolbar;
  private Themes.Theme themeSpec;
  /**
   * Hidden-file state carried over from a saved instance; only setupFragments reads it.
   */
  private boolean recreateHiddenDirs;

  // GalleryFragment delegator ///////////////////////////////////////////////////
  private GalleryFragment galleryFragment;
  /**
   * The gallery's hidden-file flag as it was in onThemeChanged. onSaveInstanceState saves it and
   * onCreate restores it into recreateHiddenDirs; it stays false unless onThemeChanged has run.
   */
  private boolean hiddenDirsShown;

  private void showFolderList() {
    galleryFragment.showDirectoryRoot();
  }

  private void showAllImages() {
    galleryFragment.showAllFiles();
  }

  private void openScanDirectoryPicker() {
    // Request code 1 routes the result to the directory branch of onActivityResult, which rebuilds
    // the gallery on RESULT_OK.
    Intent intent = new Intent(this, ScanDirectoryPickerActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivityForResult(intent, 1);
    drawer.closeDrawers();
  }

  private void openFilePicker() {
    int requestCode;
    Intent intent;
    // The request codes tell the result branches apart: 3 for the multi-select document picker on
    // KitKat and later, 2 for single-item content picking on earlier versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      requestCode = 3;
      intent = new Intent();
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    } else {
      requestCode = 2;
      intent = new Intent();
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      intent.setAction(Intent.ACTION_GET_CONTENT);
    }
    intent.setType("image/gif");
    startActivityForResult(intent, requestCode);
  }

  private void applySortOrder(int order, int key) {
    // Compares packed values, so choosing the current order again does nothing; for example,
    // picking name A to Z twice rebuilds the gallery only once. A change rebuilds it with the new
    // sort and keeps its hidden-file setting.
    if (sortSettings.encode() != SortOrder.pack(order, key)) {
      sortSettings.setOrder(order);
      sortSettings.setKey(key);
      replaceGalleryFragment(galleryFragment != null && galleryFragment.isShowingHiddenFiles());
    }
  }

  /**
   * Shows the folder by its directory id and puts the folder name in the toolbar.
   */
  private void setDirectory(long id, String name) {
    galleryFragment.showFolder(id);
    setTitleText(name);
    if (drawerToolbar != null) {
      drawerToolbar.appBar.setExpanded(true, true);
    }
  }

  // file picker callbacks /////////////////////////////////////////////////////
  private void openClipData(ClipData data) {
    startActivity(AnimationIntents.createIntent(this, data));
  }

  private void openUri(Uri uri) {
    startActivity(AnimationIntents.createIntent(this, uri));
  }

  /**
   * With the drawer toolbar (Lollipop and later) the main toolbar title holds the folder or list
   * name; otherwise the subtitle does. onRetainCustomNonConfigurationInstance reads back the same
   * field.
   */
  private void setTitleText(CharSequence text) {
    if (drawerToolbar == null) {
      toolbar.setSubtitle(text);
    } else {
      toolbar.setTitle(text);
    }
  }

  /**
   * Opens the GIF in the player with the current sort attached. When sorting by modified time
   * (key 1), the loader state taken through App is also passed as "modified".
   */
  private void openFile(String path) {
    Intent intent = AnimationIntents.createIntent(this, path)
        .putExtra("SORT", sortSettings);
    if (sortSettings.getKey() == SortOrder.KEY_MODIFIED) {
      intent.putExtra("modified", ((App) getApplicationContext()).take(
          galleryFragment.getLoaderState()));
    }
    startActivity(intent);
  }

  private void setMenuItemsEnabled(boolean enabled) {
    // The set is null until the menu exists, and findItem can leave null entries in it.
    if (menuItems != null) {
      for (MenuItem item : menuItems) {
        if (item != null) {
          item.setEnabled(enabled);
        }
      }
    }
  }

  /**
   * Reuses a fragment already registered under the tag, such as one restored after recreation, so
   * no second copy is added. A new fragment takes its list type and view mode from preferences,
   * defaulting to 1 and 0. hiddenFiles only affects a newly created fragment.
   */
  private void showGalleryFragment(boolean hiddenFiles) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    GalleryFragment fragment = (GalleryFragment) fragmentManager.findFragmentByTag(galleryFragmentTag);
    if (fragment == null) {
      fragment = GalleryFragment.newInstance(
          GalleryFragment.intToFilterType(preferences
              .getInt("disp_type", 1)),
          GalleryFragment.intToViewMode(preferences
              .getInt("thumbs_view", 0)), hiddenFiles,
          sortSettings.encode());
      fragmentManager.beginTransaction().replace(R.id.gallery_fragment, fragment,
          galleryFragmentTag).commitAllowingStateLoss();
    }
    galleryFragment = fragment;
  }

  /**
   * Copies the current gallery with the given hidden flag and the current encoded sort, then swaps
   * the copy in under the same tag, so galleryFragment must already be set.
   * executePendingTransactions runs the swap at once, so the new fragment is attached before the
   * field points to it.
   */
  private void replaceGalleryFragment(boolean hiddenFiles) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    GalleryFragment fragment = galleryFragment.copyWith(
        hiddenFiles, sortSettings.encode());
    fragmentManager.beginTransaction().replace(R.id.gallery_fragment,
        fragment, galleryFragmentTag).commitAllowingStateLoss();
    fragmentManager.executePendingTransactions();
    galleryFragment = fragment;
  }

  /**
   * The about-permission panel may be absent from the layout.
   */
  private void setAboutVisibility(int visibility) {
    if (aboutPermissionView != null) {
      aboutPermissionView.setVisibility(visibility);
    }
  }

  private void setTitleRes(int resId) {
    setTitleText(getString(resId));
  }

  @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
  private void migrateVersion() {
    // The stored version is -1 when it was never saved. Any version below 54 is raised to 54, and
    // commit writes it synchronously.
    int version = preferences.getInt("app.ver", -1);
    boolean update = version < 54;
    if (update) {
      // update pref version
      preferences.edit().putInt("app.ver", 54).commit();
    }
  }

  private void loadSortSettings() {
    // The encoded sort saved by onPause, or SortOrder.DEFAULT_SORT_ORDER on first run.
    int sort = preferences.getInt("sort", SortOrder.DEFAULT_SORT_ORDER);
    sortSettings = new ProviderSortOrder(sort);
  }

  private void setupToolbar() {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The home button becomes the drawer toggle; its clicks reach onOptionsItemSelected, which
      // passes them to drawerToggle first.
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }
  }

  private void setupDrawer() {
    drawer = (DrawerLayout) findViewById(R.id.drawer);
    // The toggle listens to the drawer to keep the home indicator in step; both accessibility
    // strings are the app name.
    drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name,
        R.string.app_name);
    drawer.addDrawerListener(drawerToggle);

    findViewById(R.id.all_images).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            showAllImages();
          }
        });
    findViewById(R.id.folder).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            showFolderList();
          }
        });
    findViewById(R.id.choose_scan_dir).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            openScanDirectoryPicker();
          }
        });

    View openScanDir = findViewById(R.id.choose_scan_dir);
    int vis;
    // On Lollipop and later the scan-folder entry is a menu item on the drawer toolbar, so the
    // drawer button is hidden; earlier versions show the button.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      drawerToolbar = new DrawerToolbarHolder();
      vis = View.GONE;
    } else {
      openScanDir.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(
            View v) {
          openScanDirectoryPicker();
        }
      });
      vis = View.VISIBLE;
    }
    openScanDir.setVisibility(vis);

    aboutPermissionView = findViewById(R.id.about_permission);
    if (aboutPermissionView != null) {
      // Returning true swallows touches, so the gallery behind the panel can't be used while the
      // panel is showing.
      aboutPermissionView.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // consume event
          return true;
        }
      });
      aboutPermissionView.findViewById(R.id.open_settings)
          .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              openAppSettings();
            }
          });
    }
  }

  private void showDirectoryList() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    String tag = DirectoryListFragment.class.getName();
    // After recreation, reuses the fragment found under its class name instead of adding a second
    // one.
    DirectoryListFragment fragment = (DirectoryListFragment) fragmentManager.findFragmentByTag(tag);
    if (fragment == null) {
      fragment = DirectoryListFragment.create();
      fragmentManager.beginTransaction().replace(R.id.directory_list_content, fragment, tag).commitAllowingStateLoss();
    }
    directoryListFragment = fragment;
  }

  private void setupFragments() {
    showDirectoryList();
    // && binds tighter than ||. Hidden files show if the saved instance asked for them, or if
    // hide_hidden_dirs (default true) is off and hidden_dirs (default false) is on. For example, a
    // fresh install gets false from both defaults. showDirectoryList runs first so
    // directoryListFragment is already set when onLoaded reads its projection.
    showGalleryFragment(recreateHiddenDirs
        || !preferences.getBoolean("hide_hidden_dirs", true)
        && preferences.getBoolean("hidden_dirs", false));
  }

  /**
   * Loads at most once and is skipped when ads aren't available. The view goes into the ad_space
   * container and is then paused, resumed and destroyed along with the activity.
   */
  private void loadAd() {
    if (adView != null) {
      return;
    }
    if (!AdAvailability.isAvailable(getApplicationContext())) {
      return;
    }
    adView = new AdViewImpl(this);
    adView.load(false, new AdRequest("YOUR_AD_UNIT_ID", AppConfig.AD_REQUEST_OPTION));
    ((ViewGroup) findViewById(R.id.ad_space)).addView(adView);
    adView.show();
  }

  /**
   * Drops any pending directory query, then starts the gallery's loading again.
   */
  private void refreshGallery() {
    if (loadRequest != null) {
      loadRequest.cancel();
      loadRequest = null;
    }
    galleryFragment.startLoading();
  }

  // BrowserFragment callbacks /////////////////////////////////////////////////
  @Override
  public void onReset(BrowserFragment fragment) {
    // Empties the drawer list when the gallery resets; the list fragment may not be set yet.
    if (directoryListFragment != null) {
      directoryListFragment.updateCursor(null, true);
    }
  }

  @Override
  public void onFileSelected(
      BrowserFragment fragment, String path) {
    openFile(path);
  }

  @Override
  public void onDirectorySelected(
      BrowserFragment fragment, String path, long id) {
    // The title uses only the last path segment; for example, /sdcard/Pictures/gifs gives gifs.
    setDirectory(id, new File(path).getName());
  }

  @Override
  public void onListTypeChanged(BrowserFragment fragment, BrowserFragment.ListType type) {
    // FILE and any other type leave the title unchanged.
    switch (type) {
      case DIRECTORY:
        setTitleRes(R.string.folder);
        break;
      case ALL:
        setTitleRes(R.string.all);
        break;
      default:
        break;
    }
    if (drawerToolbar != null) {
      drawerToolbar.appBar.setExpanded(true, true);
    }
  }

  @Override
  public void onLoaded(BrowserFragment fragment) {
    // Cancels any earlier query so only the latest cursor reaches the drawer.
    if (loadRequest != null) {
      loadRequest.cancel();
    }
    // Only the current gallery fragment starts a query; a report from a fragment that has since
    // been replaced is ignored.
    if (galleryFragment == fragment) {
      loadRequest = fragment.queryDirectories(directoryListFragment.projection, null,
          cursorCallback);
    }
  }

  @Override
  protected void onPermissionGranted(int requestCode) {
    // Once permission is granted, the panel is hidden, the gallery is rebuilt with its current
    // hidden-file setting, the ad is loaded and the menu items are enabled.
    setAboutVisibility(View.GONE);
    replaceGalleryFragment(galleryFragment.isShowingHiddenFiles());
    loadAd();
    setMenuItemsEnabled(true);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    TitleState state = new TitleState();
    // Saves whichever field setTitleText wrote to, so onPostCreate can restore it.
    state.text = drawerToolbar == null ? toolbar.getSubtitle() : toolbar.getTitle();
    return state;
  }

  @Override
  protected void onPermissionRationale(int requestCode) {
    setMenuItemsEnabled(false);
  }

  @Override
  protected void onPermissionDenied(int requestCode) {
    setAboutVisibility(View.VISIBLE);
    setMenuItemsEnabled(false);
  }

  @Override
  protected void onThemeChanged() {
    // Removes both fragments in one transaction, first noting the gallery's hidden-file flag for
    // onSaveInstanceState. The transaction runs at once, so a later lookup by tag in
    // showDirectoryList or showGalleryFragment finds nothing and creates fresh fragments.
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (galleryFragment != null) {
      hiddenDirsShown = galleryFragment.isShowingHiddenFiles();
      transaction.remove(galleryFragment);
    }
    if (directoryListFragment != null) {
      transaction.remove(directoryListFragment);
    }
    transaction.commitAllowingStateLoss();
    fragmentManager.executePendingTransactions();
  }

  // hidden files dialog callbacks /////////////////////////////////////////////
  @Override
  public void onHideFiles() {
    // Rebuilds only when the hidden-file state actually changes; onShowFiles follows the same rule
    // in the other direction.
    if (galleryFragment.isShowingHiddenFiles()) {
      replaceGalleryFragment(false);
    }
  }

  @Override
  public void onShowFiles() {
    if (!galleryFragment.isShowingHiddenFiles()) {
      replaceGalleryFragment(true);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {
    // Request codes come from openScanDirectoryPicker (1) and openFilePicker (2 and 3).
    switch (requestCode) {
      case 1:
        // directory picker
        if (resultCode == Activity.RESULT_OK) {
          // The scan directories changed, so the gallery is rebuilt with the same hidden-file
          // setting.
          replaceGalleryFragment(galleryFragment.isShowingHiddenFiles());
        }
        break;
      case 2:
        // single file picker
        if (resultCode == Activity.RESULT_OK) {
          // A URI that resolves to a file path opens as a local file; otherwise the URI itself is
          // opened.
          Uri uri = data.getData();
          if (uri != null) {
            String path = PathResolver.getPath(
                getApplicationContext(), data.getData());
            if (path != null) {
              openFile(path);
            } else {
              openUri(uri);
            }
          }
        }
        break;
      case 3:
        // KitKat multiple document picker
        if (resultCode == Activity.RESULT_OK) {
          // getClipData exists from Jelly Bean on. When the result carries ClipData, all its items
          // go to the player together and the single URI is not read.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData cd = data.getClipData();
            if (cd != null) {
              openClipData(cd);
              return;
            }
          }
          Uri uri = data.getData();
          if (uri != null) {
            // A file path is resolved only when write permission is granted; without it, or when
            // no path is found, the URI is opened as it is.
            int permissionCheck = ContextCompat
                .checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
              String path = PathResolver.getPath(this, uri);
              if (path != null) {
                openFile(path);
                return;
              }
            }
            openUri(uri);
          }
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open drawer, then leaves a file listing for the folder list, and only
    // after that counts toward exit.
    if (drawer.isDrawerOpen(Gravity.START)) {
      drawer.closeDrawer(Gravity.START);
    } else {
      if (galleryFragment != null && galleryFragment.getListType() == BrowserFragment.ListType.FILE) {
        showFolderList();
      } else {
        // exit only on a second press within two seconds
        long now = SystemClock.uptimeMillis();
        // For example, a press at 10000 ms sets the deadline to 12000 and shows the toast; a
        // second press at 11500 exits, while one at 12500 shows the toast again.
        if (now >= exitDeadline) {
          exitDeadline = now + 2000L;
          Toast.makeText(getApplicationContext(),
              R.string.press_again_to_exit,
              Toast.LENGTH_SHORT).show();

        } else {
          super.onBackPressed();
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The toggle needs configuration changes to keep its indicator right.
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    preferences = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext());
    // The theme is set before super.onCreate and setContentView so the views are built with it.
    themeSpec = applyTheme(preferences);
    // Flag written by onSaveInstanceState; false on a fresh start.
    recreateHiddenDirs = savedInstanceState != null
        && savedInstanceState
        .getBoolean("recreate.hidden_dirs");
    super.onCreate(savedInstanceState);

    migrateVersion();

    setContentView(R.layout.activity_gallery);

    loadSortSettings();

    setupToolbar();
    setupDrawer();

    setupFragments();
    // When checkWritePermission(1) returns true, the about-permission panel is hidden and the ad
    // loaded here; onPermissionGranted performs the same steps and also rebuilds the gallery.
    if (checkWritePermission(1)) {
      setAboutVisibility(View.GONE);
      loadAd();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.gallery, menu);
    // Collected so the permission callbacks can enable or disable these three items together; the
    // set is rebuilt each time the menu is created.
    menuItems = new LinkedHashSet<>();
    menuItems.add(menu.findItem(R.id.sort));
    menuItems.add(menu.findItem(R.id.refresh));
    menuItems.add(menu.findItem(R.id.grid_list));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Cancels the pending directory query so its callback can't reach the drawer list after
    // destroy.
    if (loadRequest != null) {
      loadRequest.cancel();
      loadRequest = null;
    }
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer toggle gets the home button before any menu item is handled.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    switch (item.getItemId()) {

      case R.id.orderByNameAtoZ:
        applySortOrder(SortOrder.ORDER_ASCENDING, SortOrder.KEY_NAME);
        return true;
      case R.id.orderByNameZtoA:
        applySortOrder(SortOrder.ORDER_DESCENDING, SortOrder.KEY_NAME);
        return true;
      case R.id.orderByOldestFirst:
        applySortOrder(SortOrder.ORDER_ASCENDING, SortOrder.KEY_MODIFIED);
        return true;
      case R.id.orderByModifiedNewestFirst:
        applySortOrder(SortOrder.ORDER_DESCENDING, SortOrder.KEY_MODIFIED);
        return true;
      case R.id.refresh:
        refreshGallery();
        return true;
      case R.id.app_theme:
        showThemeDialog(this.themeSpec);
        return true;
      case R.id.about:
        AboutDialog.show(getSupportFragmentManager());
        return true;
      case R.id.hidden_files:
        HiddenFilesDialog.showIfNotShown(getSupportFragmentManager(),
            galleryFragment.isShowingHiddenFiles());
        return true;
      case R.id.grid:
        galleryFragment.setViewMode(BrowserFragment.ViewMode.GRID);
        return true;
      case R.id.list:
        galleryFragment.setViewMode(BrowserFragment.ViewMode.LIST);
        return true;
      case R.id.open_file:
        openFilePicker();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    if (galleryFragment != null) {
      // Writes the keys that showGalleryFragment, loadSortSettings and setupFragments read on the
      // next creation; apply writes them in the background.
      preferences.edit()
          .putInt("disp_type",
              GalleryFragment.filterTypeToInt(galleryFragment.getListType()))
          .putInt("thumbs_view",
              GalleryFragment.viewModeToInt(galleryFragment.getViewMode()))
          .putInt("sort", sortSettings.encode())
          .putBoolean("hidden_dirs",
              galleryFragment.isShowingHiddenFiles())
          .apply();
    }
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Brings the home indicator in line with the drawer state, which has been restored by this
    // point.
    drawerToggle.syncState();
    // Restored here, after super.onPostCreate has put the activity title on the toolbar.
    TitleState state = (TitleState) getLastCustomNonConfigurationInstance();
    if (state != null) {
      setTitleText(state.text);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only onThemeChanged sets this flag; onCreate reads it back into recreateHiddenDirs.
    outState.putBoolean("recreate.hidden_dirs", hiddenDirsShown);
  }
}
