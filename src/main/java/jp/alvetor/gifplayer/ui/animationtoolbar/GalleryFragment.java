/*
 * Gallery browser fragment that lists GIF files found through the MediaStore, limited to the
 * directory paths returned by MediaStoreQuery and sorted by settings taken from its arguments. The
 * arguments carry the list type, view mode, directory id, hidden-files flag and sort code.
 * onCreate reads the flag and the sort code, and createLoader builds the query and a GalleryLoader
 * from them. Every instance shares one thumbnail cache sized from the device memory class.
 * onSaveInstanceState rewrites the arguments, turning a FILE list into a DIRECTORY list with
 * directory id 0 and possibly clearing the hidden-files flag.
 */
package jp.alvetor.gifplayer.ui.animationtoolbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import jp.alvetor.gifplayer.db.MediaStoreQuery;
import jp.alvetor.gifplayer.gallery.AsyncQuery;
import jp.alvetor.gifplayer.gallery.GalleryLoader;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.ThumbnailCache;
import jp.alvetor.gifplayer.gallery.ui.browser.BrowserFragment;
import jp.alvetor.gifplayer.loader.SortOrder;

public class GalleryFragment extends BrowserFragment {
    public static final String TAG2 = "jp.alvetor.gifplayer.ui.b.e";

    private GalleryLoader galleryLoader;
    /**
     * Static, so it outlives any one fragment; getThumbnailCache builds it lazily under the class
     * lock, and only the first caller's arguments decide its size.
     */
    private static ThumbnailCache thumbnailCache;
    /**
     * Without an ActivityManager the budget is maxMemory in KB divided by 7. Otherwise the memory
     * class in MB is turned into KB and divided by 7, or by 6 when the large memory class differs.
     * For example, 256 MB with a different large class gives 262144 / 6 = 43690.
     */
    private static synchronized ThumbnailCache getThumbnailCache(ActivityManager am, Context context) {
        if(thumbnailCache == null) {
            float factor = 7.0F; // 1/7
            if(am == null) {
                long cacheMemSize = Runtime.getRuntime().maxMemory() / 1024L;
                thumbnailCache = new ThumbnailCache(context.getApplicationContext(), (int)(cacheMemSize / factor), false);
            } else {
                int memoryClass = am.getMemoryClass();
                if(am.getLargeMemoryClass() != memoryClass) {
                    factor = 6.0F;
                }

                memoryClass *= 1024;
                thumbnailCache = new ThumbnailCache(context.getApplicationContext(), (int)(memoryClass / factor), false);
            }
        }

        return thumbnailCache;
    }

    /**
     * sortOrder != null のときは各設定を適用して、同じインスタンスを返す。
     */
    private GalleryLoader.SortOrder applySortSettings(GalleryLoader.SortOrder sortOrder) {
        // Both comparators come from sortSettings, so this relies on onCreate having built it; a
        // null argument is returned untouched.
        if (sortOrder != null) {
            sortOrder.setDirectoryComparator(sortSettings.createDirectoryComparator())
                    .setItemComparator(sortSettings.createItemComparator());
        }
        return sortOrder;
    }



    /**
     * ALL gives 0 and every other type gives 1, which intToFilterType turns back into DIRECTORY. A
     * null type makes the switch throw NullPointerException.
     */
    public static int filterTypeToInt(ListType type) {
        int typeCode;

        switch (type) {
            case ALL:
                typeCode = 0;
                break;
            default:
                    typeCode = 1;
        }

        return typeCode;
    }
    /**
     * SortOrder 設定値の一時保管。
     */
    private SortOrder sortSettings;

    /**
     * 非表示ファイル表示フラグを一時保管。
     */
    private boolean hiddenFiles;

    /**
     * SharedPreferences 利用のため。
     */
    private SharedPreferences prefs;


    /**
     * hidden_files and sort are read back in onCreate. The remaining keys are stored under the
     * base class's key constants.
     */
    private static GalleryFragment newInstance(ListType filterType,
                                                                long dirId,
                                                                ViewMode viewMode,
                                                                boolean hiddenFiles
            , int sortOrder
    ) {
        GalleryFragment frag = new GalleryFragment();

        // Set arguments.
        Bundle args = new Bundle();
        args.putSerializable(KEY_LIST_TYPE, filterType);
        args.putSerializable(KEY_VIEW_MODE, viewMode);
        args.putBoolean("hidden_files", hiddenFiles);
        args.putLong(KEY_DIR_ID, dirId);
        args.putInt("sort", sortOrder);

        frag.setArguments(args);
        return frag;
    }



    public static GalleryFragment newInstance(ListType filterType,
                                                               ViewMode viewMode,
                                                               boolean hiddenFiles , int sortOrder
                                    ) {
        // Uses directory id 0, the same value onSaveInstanceState stores when it turns a FILE list
        // into a DIRECTORY list.
        return newInstance(filterType, 0, viewMode, hiddenFiles, sortOrder);
    }



    /**
     * ビューモードを設定値に変換する (LIST = 1, それ以外 = 0)。
     * @param mode ビューモード
     * @return 設定値
     */
    public static int viewModeToInt(ViewMode mode) {
        int modeCode;

        switch (mode) {
            case LIST:
                modeCode = 1;
                break;
            default:
                modeCode = 0;
        }

        return modeCode;
    }

    public static ListType intToFilterType(int typeCode) {
        // Any nonzero code gives DIRECTORY, so a stored code never comes back as FILE.
        if (typeCode != 0) {
            return ListType.DIRECTORY;
        }
        return ListType.ALL;
    }

    /**
     * Only 1 maps to LIST. Any other code, including the 0 produced by viewModeToInt, gives GRID.
     */
    public static ViewMode intToViewMode(int modeCode) {
        if (modeCode != 1) {
            return ViewMode.GRID;
        }
        return ViewMode.LIST;
    }

    /**
     * Creates a new fragment with the current list type, directory and view mode.
     */
    public GalleryFragment copyWith(boolean hiddenFiles, int sortOrder) {
        // Keeps the current directory id, so the rebuilt fragment differs only in its hidden-file
        // and sort settings.
        return newInstance(getListType(), getDirId(), getViewMode(), hiddenFiles, sortOrder);
    }

    /**
     * Load prefs fields and prepare hiddenFiles, sortSettings fields.
     * @param savedInstanceState フラグメントの状態。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        Bundle args = getArguments();

        this.hiddenFiles = args.getBoolean("hidden_files");

        // Built once for each instance from the argument sort code, or from SortOrder.DEFAULT_CODE
        // when the key is missing.
        if (sortSettings == null) {
            sortSettings = new SortOrder(
                    args.getInt("sort", SortOrder.DEFAULT_CODE));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNestedScrolling(true);
    }
    public boolean isShowingHiddenFiles() {
        return this.hiddenFiles;
    }





    /**
     * Instantiate new GalleryLoader & configure its query.
     */
    @Override
    protected AsyncQuery createLoader() {
        Context appContext = getActivity().getApplicationContext();

        // Query object for GalleryLoader.
        String idColumn = "_id";
        String pathColumn = "_data";
        String dateColumn = "date_modified";
        String typeColumn = null;

        GalleryLoader.GalleryQuery query;

        // With hidden files shown, the query uses the general Files table with media_type as the
        // type column; otherwise it uses the images table with no type column.
        if (hiddenFiles) {
            query = new GalleryLoader.GalleryQuery(
                    MediaStore.Files.getContentUri("external"),
                    idColumn, pathColumn, dateColumn, "media_type"
            );
        } else {
            query = new GalleryLoader.GalleryQuery(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    idColumn, pathColumn, dateColumn, typeColumn
            );
        }

        // Restrict the query to the directories stored in the database.
        String dirSelection = "";
        // Reads the data column in ascending order; MediaStoreQuery.getPath pulls the path from
        // each row.
        Cursor dirCursor = new MediaStoreQuery(
                getActivity()).query(
                new String[]{ "data" },
                null, null
                , "data", null
                , "data asc",null
        );
        if (dirCursor != null) {
            try {
                if (dirCursor.moveToFirst()) {
                    // Each stored path becomes a "like 'path/%'" clause, and the clauses are
                    // joined with " or ". Quotes are doubled, and % and _ are backslash-escaped.
                    // The path a_b gives _data like 'a\_b/%'. An empty cursor leaves
                    // dirSelection empty, so there is no directory restriction.
                    StringBuilder builder = new StringBuilder(" and (");
                    // offset marks the end of the opening " and (", so the first clause gets no "
                    // or " in front of it.
                    int offset = builder.length();
                    while (true) {
                        if (builder.length() > offset)
                            builder.append(" or ");

                        String path = MediaStoreQuery.getPath(dirCursor);

                        builder.append(query.getPathColumn()).append(" like '").append
                                  (path.replace("'", "''")
                                       .replace("%", "\\%")
                                       .replace("_", "\\_")

                                                                    ).append("/%' escape '\\'");
                        if (!dirCursor.moveToNext())
                            break;
                    }

                    builder.append(")");
                    dirSelection = builder.toString();
                }
            } finally {
                // In a finally block, so the cursor is closed even if reading a path throws.
                dirCursor.close();
            }
        }

        // With stored paths a and b and path column _data, the result is (_data like '%.gif') and
        // (_data like 'a/%' escape '\' or _data like 'b/%' escape '\'). In SQLite, like ignores
        // ASCII case, so .GIF also matches.
        String selection = '(' + query.getPathColumn() + " like '%.gif')" + dirSelection;
        query.setSelection(selection).setOrderBy("_display_name collate  nocase")//大文字小文字を区別ない。
        .setMediaType(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));

        // Configure SortOrder.
        GalleryLoader.SortOrder sortOrder = applySortSettings(
                new GalleryLoader.SortOrder());

        // Kept in a field so onDestroy can cancel it; a later createLoader call replaces the
        // reference.
        galleryLoader = new GalleryLoader(
                appContext, query, sortOrder
        );
        return galleryLoader;
    }

    /**
     * Acquire the shared memory cache.
     */
    @Override
    protected ThumbnailCache createThumbCache() {
        // getSystemService may return null, and getThumbnailCache then falls back to the maxMemory
        // budget.
        Activity activity = getActivity();
        ActivityManager am = (ActivityManager)
                activity.getSystemService(Context.ACTIVITY_SERVICE);

        return getThumbnailCache(am, activity.getApplicationContext());
    }

    @Override
    protected float getDirImageRatio() {
        return 0.7f;
    }

    @Override
    protected float getFileImageRatio() {
        return 0.7f;
    }

    /**
     * Set ListType & ViewMode to arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle args = getArguments();
        ListType type = getListType();

        // A FILE list is saved as a DIRECTORY list with directory id 0, so a recreated fragment
        // never starts as a FILE list.
        if (type == ListType.FILE) {
            type = ListType.DIRECTORY;
            args.putLong(KEY_DIR_ID, 0L);
        }

        args.putSerializable(KEY_LIST_TYPE, type);
        args.putSerializable(KEY_VIEW_MODE, getViewMode());

        // The preference defaults to true, so unless hide_hidden_dirs is set to false the saved
        // flag is cleared and a recreated fragment queries only the images table.
        if (prefs.getBoolean("hide_hidden_dirs", true)) {
            args.putBoolean("hidden_files", false);
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Release the loader.
     */
    @Override
    public void onDestroy() {
        // galleryLoader stays null if createLoader never ran.
        if (galleryLoader != null) galleryLoader.cancel();
        super.onDestroy();
    }


}
