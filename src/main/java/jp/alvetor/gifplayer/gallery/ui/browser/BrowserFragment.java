/*
 * Shows a directory grid and a file grid as the two pages of a ViewFlipper, sliding between them
 * when the list type changes among DIRECTORY, FILE (one directory's files) and ALL (every file).
 * Nothing is queried until the flipper has been laid out: the one-shot global layout listener
 * calls updateColumns, whose first run creates the AsyncQuery loader, the thumbnail loaders and
 * both adapters, then calls startLoading. Query results come back through loaderCallbacks, which
 * put cursors into the adapters and swap progress bars for grids. The fragment is retained, so
 * when the view is rebuilt, onViewCreated moves the old adapters, flipper page and loading flag
 * onto the new views. Subclasses supply the loader and thumbnail cache, and the host activity must
 * implement Callback.
 */
package jp.alvetor.gifplayer.gallery.ui.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.Comparator;

import jp.alvetor.gifplayer.gallery.AsyncQuery;
import jp.alvetor.gifplayer.gallery.AsyncQuery.Cancelable;
import jp.alvetor.gifplayer.gallery.AsyncQuery.OnCursorLoadedOnceListener;
import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.gallery.GalleryItem;
import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.BitmapLoader;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.ThumbnailCache;
import jp.alvetor.gifplayer.gallery.ui.adapter.HeaderThumbnailAdapter;
import jp.alvetor.gifplayer.gallery.ui.adapter.ThumbnailAdapter;

/**
 * スライドでディレクトリとファイル一覧を切り替える
 * UIフラグメント
 */
public abstract class BrowserFragment extends Fragment {

    /**
     * Used both as the worker HandlerThread's name and as the prefix of the fragment argument keys
     * below.
     */
    public static final String TAG = "jp.alvetor.gifplayer.gallery.ui.b.a";


    /** フラグメント引数用　リスト種別 */
    protected static final String KEY_LIST_TYPE = TAG + ".list";

    /** フラグメント引数用　ディレクトリID */
    protected static final String KEY_DIR_ID = TAG + ".dir_id";

    /** フラグメント引数用　表示モード */
    protected static final String KEY_VIEW_MODE = TAG + ".row";


    /**
     * Looper of the HandlerThread started in onCreate; onDestroy quits it.
     */
    private Looper workerLooper;
    /**
     * Main-thread handler for the delayed clearAdapterTask and the selection restore after a mode
     * change; onDestroy removes everything pending on it.
     */
    private Handler mainHandler;

    /**
     * Created by the loader in the first updateColumns, sized to the column width times the image
     * ratio; later runs only ever enlarge it, and onDestroy releases it.
     */
    private BitmapLoader directoryThumbLoader;
    private BitmapLoader fileThumbLoader;

    /**
     * Loaded once in onCreate; the directory page enters from the left and the file page from the
     * right.
     */
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;

    /**
     * onCreate assigns one cache instance to both fields, so clearing either one empties the
     * thumbnails of both pages.
     */
    private ThumbnailCache directoryThumbnailCache;
    private ThumbnailCache fileThumbnailCache;

    /**
     * Directory shown on the file page; showAll resets it to 0, and the constructor value 0 is
     * also the argument default.
     */
    private long dirId = 0;
    /**
     * Null until the first onCreate reads it from the arguments; because the instance is retained,
     * later changes survive configuration changes.
     */
    private ListType listType = null;

    /**
     * Tokens of the in-flight queries; each is cancelled before a replacement query is started.
     */
    private Cancelable directoryLoadToken;
    private Cancelable fileLoadToken;

    /**
     * Stays null until the first layout pass; the public show methods check it and only record the
     * requested list type while it is null.
     */
    private AsyncQuery loader;
    /**
     * True from startLoading() until onDone(); while set, both pages show their progress bar
     * instead of the grid.
     */
    private boolean loading;

    /**
     * Built in the first updateColumns and rebuilt by setViewMode; the click listeners read these
     * fields at click time, so they always use the current adapter.
     */
    private ThumbnailAdapter directoryAdapter;
    private HeaderThumbnailAdapter fileAdapter;
    /**
     * False until updateColumns first runs; selects between first-time setup and re-measuring
     * existing adapters.
     */
    private boolean adaptersReady;

    /**
     * Host activity, cast in attachCallback; every notify and click path calls it without a null
     * check.
     */
    private BrowserFragment.Callback callback;

    /**
     * directoryMode comes from the arguments in onCreate (default GRID); dirColumnWidth is the
     * pixel width from the last updateColumns.
     */
    private ViewMode directoryMode = ViewMode.GRID;
    private int dirColumnWidth;

    /**
     * Starts equal to directoryMode, and setViewMode changes both modes to the same value.
     */
    private ViewMode fileMode = ViewMode.GRID;
    private int fileColumnWidth;

    /**
     * Set once state is saved and cleared when a new view is attached.
     */
    private boolean stateSaved;

    //------------------------------------------------
    // 各ビュー
    //------------------------------------------------
    private ViewFlipper flipper;
    /**
     * These references outlive the view they came from, because the instance is retained;
     * onViewCreated reads the stale ones before replacing them.
     */
    private GridView directoryGrid;
    private ProgressBar directoryProgress;
    private GridView fileGrid;
    private ProgressBar fileProgress;

    //------------------------------------------------
    // Comparator
    //------------------------------------------------
    private Comparator<GalleryItem> directoryComparator;
    /**
     * Orderings handed to the loader by showListType for the DIRECTORY, FILE and ALL pages.
     */
    private Comparator<GalleryItem> fileComparator;
    private Comparator<GalleryItem> allComparator;

    /** StickyGridHeadersGridView 1.0.1 cannot take a null adapter, so the file grid is emptied with this one. */
    private static final ListAdapter NO_FILES = new HeaderViewListAdapter(null, null, null);

    //------------------------------------------------
    // override
    //------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.fragment_simple_gallery, container, false);
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Below API 23 the callback is attached from the Activity; newer versions rely on
        // onAttach(Context) alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachCallback(activity);
        }
    }

    @Override
    @Deprecated
    public void onAttach(Context context) {

        super.onAttach(context);

        // Casts the context to Callback on every attach, so after a configuration change the
        // callback points at the new activity.
        attachCallback(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the loader, adapters, cursors and tokens alive across configuration changes;
        // onViewCreated depends on this to move the old adapters onto the new grids.
        setRetainInstance(true);

        Bundle arguments = getArguments();
        // The arguments set the starting list type and directory only while no list type has been
        // recorded yet; the defaults are DIRECTORY and the current dirId.
        if (listType == null) {
            listType = arguments.containsKey(KEY_LIST_TYPE) ?
                    (ListType) arguments.getSerializable(KEY_LIST_TYPE) : ListType.DIRECTORY;
            dirId = arguments.getLong(KEY_DIR_ID, dirId);
        }

        directoryMode = arguments.containsKey(KEY_VIEW_MODE) ?
                (ViewMode) arguments.getSerializable(KEY_VIEW_MODE) : directoryMode;

        // Both pages start in the same row mode.
        fileMode = directoryMode;

        // Worker thread for background work; getLooper waits until the thread's looper is
        // prepared.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        workerLooper = thread.getLooper();

        // createThumbCache is called only here, and its result serves both pages.
        directoryThumbnailCache = createThumbCache();
        fileThumbnailCache = directoryThumbnailCache;

        mainHandler = new Handler(Looper.getMainLooper());

        // アニメーションファイル読み込み
        loadAnimations();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        stateSaved = false;

        //各ビューを復元。
        ListAdapter oldDirectoryAdapter = null;
        // On a rebuilt view the fields still hold the previous grids; their adapters are taken off
        // the old grids so that they can be set on the new ones.
        if (directoryGrid != null) {
            oldDirectoryAdapter = directoryGrid.getAdapter();
            directoryGrid.setAdapter(null);
        }

        HeaderThumbnailAdapter oldFileAdapter = null;
        // The file adapter to restore is read from the field rather than from the grid, and the
        // old grid gets the NO_FILES placeholder instead of null.
        if (fileGrid != null) {
            oldFileAdapter = fileAdapter;
            fileGrid.setAdapter(NO_FILES);
        }

        // 表示状態を復元
        int oldChild;
        // On first creation there is no old flipper, so the page comes from the list type:
        // DIRECTORY gives 0, FILE and ALL give 1.
        if (flipper != null) {
            oldChild = flipper.getDisplayedChild();
        } else {
            oldChild = listType.flipperIndex();
        }

        flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        directoryGrid = (GridView) view.findViewById(R.id.directoryList);
        fileGrid = (GridView) view.findViewById(R.id.fileList);
        directoryProgress = (ProgressBar) view.findViewById(R.id.directoryListProgress);
        fileProgress = (ProgressBar) view.findViewById(R.id.fileListProgress);

        // 表示状態を復元
        flipper.setDisplayedChild(oldChild);

        if (oldDirectoryAdapter != null) {
            directoryGrid.setAdapter(oldDirectoryAdapter);
        }
        // A directory-grid click goes to onDirectoryClick with the row id; rows whose cursor is
        // null are ignored.
        directoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The field is read at click time because setViewMode may have replaced the
                // adapter since this listener was set.
                ThumbnailAdapter adapter = directoryAdapter;
                if (adapter != null) {
                    // A CursorAdapter's getItem returns its cursor moved to the clicked position.
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    if (cursor != null) {
                        String path = GalleryContract.getPath(cursor);
                        onDirectoryClick(cursor, path, id);
                    }
                }
            }
        });

        if (oldFileAdapter != null) {
            fileGrid.setAdapter(oldFileAdapter);
        }
        // A file-grid click goes to onFileClick with the row path only.
        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ThumbnailAdapter adapter = fileAdapter;
                if (adapter != null) {
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    if (cursor != null) {
                        String path = GalleryContract.getPath(cursor);
                        onFileClick(cursor, path);
                    }
                }
            }
        });
        ((StickyGridHeadersGridView) fileGrid).setAreHeadersSticky(false);

        // If a full load is still running, the rebuilt page keeps its progress bar showing until
        // onDone.
        setDirectoryVisible(!loading);
        setFileVisible(!loading);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Reports the current list type to the host each time the activity is created, including
        // after recreation.
        notifyListType();

        // Column sizing needs the flipper's measured width, so it waits for the first global
        // layout; that listener removes itself and then calls updateColumns.
        flipper.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void onDestroyView() {

        // Stops thumbnail work for rows that are about to disappear with the view.
        if (directoryAdapter != null) {
            directoryAdapter.cancelPendingLoads();
        }
        if (fileAdapter != null) {
            fileAdapter.cancelPendingLoads();
        }

        // The width listener belongs to this flipper; it is added again after the next view's
        // first global layout.
        flipper.removeOnLayoutChangeListener(layoutChangeListener);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        stateSaved = true;
    }

    @Override
    public void onDestroy() {

        // Grids drop their adapters before the adapters' cursors are closed below.
        if (directoryGrid != null) {
            directoryGrid.setAdapter(null);
        }

        if (fileGrid != null) {
            fileGrid.setAdapter(NO_FILES);
        }

        // Stops the worker looper and clears pending main-thread tasks so that none of them touch
        // the destroyed views.
        workerLooper.quit();
        mainHandler.removeCallbacksAndMessages(null);

        // The loaders exist only if a layout pass ever reached updateColumns.
        if (directoryThumbLoader != null) {
            directoryThumbLoader.release();
        }
        if (fileThumbLoader != null) {
            fileThumbLoader.release();
        }

        // CursorAdapter.changeCursor closes the replaced cursor, so this releases both query
        // results.
        if (directoryAdapter != null) {
            directoryAdapter.changeCursor(null);
        }
        if (fileAdapter != null) {
            fileAdapter.changeCursor(null);
        }

        super.onDestroy();
    }

    //------------------------------------------------
    // private method
    //------------------------------------------------

    /**
     * 0〜1の値をとる比率値を0.5f〜1.0fの比率値に丸め込み
     * @param ratio 比率値
     * @return 丸め込んだ比率値
     */
    private static float normalizeScale(float ratio) {

        // Clamps to 0–1, then maps linearly to 0.5–1.0: 0.75 gives 0.75*0.5+0.5 = 0.875, any
        // negative value gives 0.5, and 2 gives 1.0.
        return (Math.min(1, Math.max(0, ratio)) * 0.5f) + 0.5f;
    }

    /**
     * Fits as many columns of at least minColumnWidth as possible and splits the remaining width
     * evenly. Example: width 1080, minimum 300, padding 20: columns = 1100/320 = 3.43, truncated
     * to 3; usable = 1080 - 20*2 = 1040; each column gets 346.67. A width or minimum of zero or
     * less gives 0; a minimum wider than the client gives 0 columns and the full width.
     */
    protected static float columnWidthFor(
            int clientWidth, float minColumnWidth, float horizontalPadding) {

        // clientWidth = (columnWidth + padding) * columns - padding;

        if (clientWidth <= 0 || minColumnWidth <= 0) return 0;
        int columns = (int) ((clientWidth + horizontalPadding) / (minColumnWidth + horizontalPadding));
        if (columns == 0) return clientWidth;
        float usableWidth;
        try {
            usableWidth = Math.max(0, clientWidth - horizontalPadding * (columns - 1));
        } catch (Throwable ex) {
            return clientWidth;
        }
        return usableWidth / columns;
    }

    /**
     * 行レイアウトのリソースIDを取得
     * @param listType リスト種別(0:ディレクトリ 1:ファイル)
     * @param mode 表示モード
     * @return リソースID
     */
    private static int rowLayoutFor(int listType, ViewMode mode) {

        // Code 0 is the directory list and 1 the file list; LIST mode picks the list row layout,
        // and any other mode picks the grid row layout.
        switch (listType) {
            case 0:
                return mode == ViewMode.LIST ? R.layout.simple_gallery_dir_list_row :
                        R.layout.simple_gallery_dir_grid_list_row;
            case 1:
                return mode == ViewMode.LIST ? R.layout.simple_gallery_file_list_row :
                        R.layout.simple_gallery_file_grid_list_row;
            default:
                throw new RuntimeException("unknown list type " + listType);
        }
    }

    private static int thumbnailSizeFor(Resources res, ViewMode mode, int columnWidth) {

        // In GRID mode each square item is as wide as a column; in LIST mode it is a fixed
        // dimension resource, whatever the column width.
        switch (mode) {
            case GRID:
                return columnWidth;
            case LIST:
                return res.getDimensionPixelSize(R.dimen.gallery_list_thumbnail_size);
            default:
                throw unknownModeError(mode);
        }
    }

    /**
     * Unless forced, asking for the directory that is already shown does nothing. Otherwise this
     * switches to the file page and starts a timed load, whose cursor arrives in
     * onTimedCursorLoaded.
     */
    private void showFiles(long dirId, Comparator<GalleryItem> comparator, boolean immediate) {

        if (!immediate && listType == ListType.FILE && this.dirId == dirId) {
            return;
        }

        cancelDirectoryLoads();

        listType = ListType.FILE;
        notifyListType();
        // showFilePage cancels the previous file token, so it must run before the new token is
        // stored below.
        showFilePage(!immediate);

        this.dirId = dirId;
        // Starts the timed file query for this directory, with the default projection and the
        // given ordering.
        fileLoadToken = loader.loadTimed(null, comparator, dirId, loaderCallbacks);
    }

    protected static void scrollToTop(AbsListView view) {

        // A zero-distance smooth scroll stops any fling in progress, so the fling cannot move the
        // grid after the jump to the first row.
        view.smoothScrollBy(0, 0);
        view.setSelection(0);
    }

    private void showDirectories(Comparator<GalleryItem> comparator, boolean immediate) {

        // Must run while listType still holds the old value, because cancelFileQuery only cancels
        // when leaving FILE or ALL.
        cancelFileQuery();

        listType = ListType.DIRECTORY;
        notifyListType();

        // Directories slide in from the left while the file page leaves to the right; a forced
        // switch jumps without animation.
        if (flipper.getDisplayedChild() != 0) {
            if (immediate) {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
            } else {
                flipper.setInAnimation(slideInLeft);
                flipper.setOutAnimation(slideOutRight);
            }
            flipper.setDisplayedChild(0);
        }

        // The directory query is rerun when forced or when the grid has no adapter (for example
        // after onStart cleared it); otherwise the existing rows are only refreshed.
        if (immediate || directoryGrid.getAdapter() == null) {
            if (directoryLoadToken != null) {
                directoryLoadToken.cancel();
            }
            setDirectoryVisible(false);
            directoryLoadToken = loader.loadOnce(null, comparator, loaderCallbacks);
        } else if (directoryAdapter != null) {
            directoryAdapter.notifyDataSetChanged();
        }

        // スライドアニメーションが終わってから
        // ファイル一覧のアダプターを外す。
        mainHandler.removeCallbacks(clearAdapterTask);
        // The file grid keeps its contents until the slide has finished; any earlier pending clear
        // is removed, so only one is queued.
        mainHandler.postDelayed(clearAdapterTask, slideInLeft.getDuration());
    }

    private void showListType(ListType listType, boolean immediate) {

        // onDone calls this with immediate true, which re-queries whichever page is current.
        switch (listType) {
            case DIRECTORY:
                showDirectories(directoryComparator, immediate);
                break;
            case FILE:
                showFiles(dirId, fileComparator, immediate);
                break;
            case ALL:
                showAll(allComparator, immediate);
                break;
            default:
                throw new RuntimeException("unknown list type " + listType);
        }
    }

    private void notifyListType() {

        // Requires the callback attached in onAttach.
        callback.onListTypeChanged(this, listType);
    }

    private void loadAnimations() {
        slideInLeft = AnimationUtils.loadAnimation(
                getActivity(), R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(
                getActivity(), R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(
                getActivity(), R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(
                getActivity(), R.anim.slide_out_right);
    }

    private ThumbnailAdapter createDirectoryAdapter() {

        // Directory rows pass 0 as the fifth view id where file rows pass R.id.modified.
        ThumbnailAdapter.LayoutSizes dirSize = new ThumbnailAdapter.LayoutSizes(
                rowLayoutFor(0, directoryMode),
                R.id.thumbnail,
                R.id.name,
                R.id.directory,
                0
        );
        // The adapter starts with no cursor; the directory cursor is set later in
        // onCursorLoadedOnce.
        return new HeaderThumbnailAdapter(getActivity(), null, dirSize, directoryThumbLoader, directoryThumbnailCache, R.anim.thumbnail_in);
    }

    private HeaderThumbnailAdapter createFileAdapter() {

        ThumbnailAdapter.LayoutSizes fileSize = new ThumbnailAdapter.LayoutSizes(
                rowLayoutFor(1, fileMode),
                R.id.thumbnail,
                R.id.name,
                R.id.directory,
                R.id.modified
        );
        return new HeaderThumbnailAdapter(
            getActivity(),
            null,
            fileSize,
            fileThumbLoader,
            fileThumbnailCache,
            R.anim.thumbnail_in
        );
    }

    private HeaderThumbnailAdapter prepareFileAdapter() {

        // Sizes the items from the current column width and mode before a new cursor is attached.
        fileAdapter.setSquareItemSize(
                thumbnailSizeFor(getResources(), fileMode, fileColumnWidth), false);
        return fileAdapter;
    }

    private void cancelFileQuery() {

        // Only a file page can own a running file query; the token is set to null once it is
        // cancelled.
        if ((listType == ListType.FILE || listType == ListType.ALL) &&
                fileLoadToken != null) {
            fileLoadToken.cancel();
            fileLoadToken = null;
        }
    }

    private void cancelDirectoryLoads() {

        // Reached only through paths guarded by loader != null, and loader is set in the same
        // updateColumns run that builds this adapter.
        directoryAdapter.cancelPendingLoads();
    }

    private void clearFileAdapter() {

        // Runs the clear immediately and drops any delayed run, so that a pending clear cannot
        // later wipe an adapter that has just been loaded.
        mainHandler.removeCallbacks(clearAdapterTask);
        clearAdapterTask.run();
    }

    private static int columnCountFor(ViewMode mode) {

        // In GRID mode the GridView fits as many fixed-width columns as it can; in LIST mode there
        // is one column.
        switch (mode) {
            case GRID:
                return GridView.AUTO_FIT;
            case LIST:
                return 1;
            default:
                throw unknownModeError(mode);
        }
    }

    private static RuntimeException unknownModeError(ViewMode mode) {
        return new RuntimeException("unknown list row type " + mode);
    }

    /**
     * Runs on the first layout and again whenever the flipper's width changes. Image size = column
     * width * normalizeScale(ratio); for a 346-pixel column with the default 3/4 ratio, that is
     * 346*0.875 = 302.75, truncated to 302. The first run creates the loader, the thumbnail
     * loaders, the adapters and the first load. Later runs resize the existing items and grow the
     * decoders when needed.
     */
    private void updateColumns(int clientWidth) {

        Parcelable oldDirectoryState = null;
        Parcelable oldFileState = null;

        // Grid scroll state is kept whenever the grids already have adapters.
        if (adaptersReady) {
            oldDirectoryState = directoryGrid.onSaveInstanceState();
            oldFileState = fileGrid.onSaveInstanceState();
        }

        dirColumnWidth = measureDirColumnWidth(clientWidth);
        directoryGrid.setColumnWidth(dirColumnWidth);
        directoryGrid.setNumColumns(columnCountFor(directoryMode));
        int dirImageSize = (int) (dirColumnWidth * normalizeScale(getDirImageRatio()));

        fileColumnWidth = measureFileColumnWidth(clientWidth);
        fileGrid.setColumnWidth(fileColumnWidth);
        fileGrid.setNumColumns(columnCountFor(fileMode));
        int fileImageSize = (int) (fileColumnWidth * normalizeScale(getFileImageRatio()));

        int dirListSize = thumbnailSizeFor(getResources(), directoryMode, dirColumnWidth);
        int fileListSize = thumbnailSizeFor(getResources(), fileMode, fileColumnWidth);

        // First run only: the loader must exist before the thumbnail loaders, which are sized to
        // the image sizes computed above.
        if (!adaptersReady) {
            adaptersReady = true;
            loader = createLoader();
            Context app = getActivity().getApplicationContext();
            directoryThumbLoader =
                    loader.createThumbnail(app, dirImageSize);
            fileThumbLoader =
                    loader.createThumbnail(app, fileImageSize);
            directoryAdapter = createDirectoryAdapter();
            directoryAdapter.setSquareItemSize(dirListSize, false);

            fileAdapter = createFileAdapter();
            fileAdapter.setSquareItemSize(fileListSize, false);

            if (oldDirectoryState != null) {
                directoryGrid.onRestoreInstanceState(oldDirectoryState);
            }
            if (oldFileState != null) {
                fileGrid.onRestoreInstanceState(oldFileState);
            }

            // Kicks off the first full load now that the adapters exist to receive results.
            startLoading();
        } else {
            // Resizes the existing adapters in place, passing true where the first-time setup
            // passes false.
            directoryAdapter.setSquareItemSize(dirListSize, true);

            fileAdapter.setSquareItemSize(fileListSize, true);
            fileGrid.setAdapter(fileAdapter);

            if (oldDirectoryState != null) {
                directoryGrid.onRestoreInstanceState(oldDirectoryState);
            }
            if (oldFileState != null) {
                fileGrid.onRestoreInstanceState(oldFileState);
            }
            // Decoders only ever grow. A decoder at 302 pixels asked for 400 becomes 400 and the
            // shared cache is cleared, so that smaller bitmaps are not stretched. When the size
            // shrinks, the larger decoder and cache are kept.
            if (dirImageSize > directoryThumbLoader.getWidth() ||
                    dirImageSize > directoryThumbLoader.getHeight()) {
                directoryThumbLoader.setSquareSize(dirImageSize);
                directoryThumbnailCache.clear();
            }
            if (fileImageSize > fileThumbLoader.getWidth() ||
                    fileImageSize > fileThumbLoader.getHeight()) {
                fileThumbLoader.setSquareSize(fileImageSize);
                fileThumbnailCache.clear();
            }
        }
    }

    private void showAll(Comparator<GalleryItem> comparator, boolean immediate) {

        // Unless forced, staying on ALL does nothing. Otherwise dirId goes back to 0 and the
        // cursor arrives in onCursorLoaded, where headers are enabled.
        if (!immediate && listType == ListType.ALL) {
            return;
        }

        cancelDirectoryLoads();

        listType = ListType.ALL;
        notifyListType();
        showFilePage(!immediate);

        dirId = 0;
        fileLoadToken = loader.loadCursor(null, comparator, loaderCallbacks);
    }

    private void showFilePage(boolean animated) {

        cancelDirectoryLoads();

        if (animated) {
            // The out-animation is set only when the page actually changes; the file page always
            // enters from the right when animated.
            if (flipper.getDisplayedChild() != 1) {
                flipper.setOutAnimation(slideOutLeft);
            } else {
                flipper.setOutAnimation(null);
            }
            flipper.setInAnimation(slideInRight);
        } else {
            flipper.setOutAnimation(null);
            flipper.setInAnimation(null);
        }
        flipper.setDisplayedChild(1);

        // Empties the file grid and shows its progress bar. The previous file query is then
        // cancelled, so its results cannot land after the caller starts a new one.
        clearFileAdapter();
        setFileVisible(false);

        if (fileLoadToken != null) {
            fileLoadToken.cancel();
        }
    }

    /**
     * True shows the grid and hides the progress bar; false shows the
     * progress bar and hides the grid without removing it from layout.
     */
    private void setDirectoryVisible(boolean visible) {

        int progressVisibility = visible ? View.GONE : View.VISIBLE;
        int listVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        directoryProgress.setVisibility(progressVisibility);
        directoryGrid.setVisibility(listVisibility);
    }

    private void setFileVisible(boolean visible) {

        // Same pairing as setDirectoryVisible, applied to the file page.
        int progressVisibility = visible ? View.GONE : View.VISIBLE;
        int listVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        fileProgress.setVisibility(progressVisibility);
        fileGrid.setVisibility(listVisibility);
    }

    //------------------------------------------------
    // public method
    //------------------------------------------------

    /**
     * クエリカーソル取得
     * @param projection 取得する列名
     * @param comparator 並び順
     * @param callback カーソル取得コールバック
     * @return カーソルのロードを停止するためのトークン
     */
    public Cancelable queryDirectories(
            String[] projection,
            Comparator<GalleryItem> comparator,
            OnCursorLoadedOnceListener callback
    ) {
        // Needs the loader, which exists only after the first layout pass; the returned token lets
        // the caller stop the load.
        return loader.loadOnce(projection, comparator, callback);
    }

    public void showFolder(long dirId) {

        // Before the first layout this only records the target. The first onDone then calls
        // showListType(FILE, true), which opens this directory.
        if (loader == null) {
            listType = ListType.FILE;
            this.dirId = dirId;
            notifyListType();
        } else {
            showFiles(dirId, fileComparator, false);
        }
    }

    /**
     * ファイル一覧で選択した項目の処理関数<br>
     * サブクラスでオーバーライドする
     * @param cursor 選択した項目を指定するカーソル
     * @param path 選択した項目のパス
     */
    protected void onFileClick(Cursor cursor, String path) {

        // Default action: forwards the selected file's path to the host.
        callback.onFileSelected(this, path);
    }

    /**
     * ディレクトリ一覧で選択した項目の処理関数<br>
     * サブクラスでオーバーライドする
     * @param cursor 選択した項目を指定するカーソル
     * @param path 選択した項目のパス
     * @param id 選択した項目のID
     */
    protected void onDirectoryClick(Cursor cursor, String path, long id) {

        // Default action: forwards the directory's path and row id to the host.
        callback.onDirectorySelected(this, path, id);
    }

    public void setViewMode(ViewMode mode) {

        // A new directory adapter is built for the mode. The cursor is moved to it with
        // swapCursor, which does not close the cursor, and the grid's scroll state is saved first
        // and restored afterwards.
        if (directoryMode != mode) {
            ThumbnailAdapter previousAdapter = directoryAdapter;
            directoryMode = mode;
            directoryAdapter = createDirectoryAdapter();
            directoryAdapter.setSquareItemSize(
                    thumbnailSizeFor(getResources(), mode, dirColumnWidth), false);

            // The grid holds either directoryAdapter's predecessor or nothing (onStart sets null),
            // so the cast covers both cases.
            ThumbnailAdapter oldAdapter =
                    (ThumbnailAdapter) directoryGrid.getAdapter();
            Parcelable state = directoryGrid.onSaveInstanceState();

            directoryGrid.setNumColumns(columnCountFor(mode));

            if (oldAdapter != null) {
                directoryGrid.setAdapter(directoryAdapter);

                // swapCursor(null) hands back the old adapter's cursor without closing it, so the
                // same rows appear in the new layout without another query.
                directoryAdapter.swapCursor(oldAdapter.swapCursor(null));

                directoryAdapter.notifyDataSetChanged();
            } else if (previousAdapter != null) {
                // The cursor of an adapter a reload took off the grid moves over all the same.
                directoryAdapter.swapCursor(previousAdapter.swapCursor(null));
            }

            directoryGrid.onRestoreInstanceState(state);
        }

        if (fileMode != mode) {

            HeaderThumbnailAdapter oldAdapter = fileAdapter;
            Parcelable state = fileGrid.onSaveInstanceState();

            int newColumns = columnCountFor(mode);
            int oldColumns = fileGrid.getNumColumns();
            // Estimates which item should end up first. Going from 3 grid columns to LIST with
            // first visible item 12 gives 12 - 2 - 0 = 10. The result is clamped at 0.
            final int firstRow = Math.max(0,
                    fileGrid.getFirstVisiblePosition() - (oldColumns - 1) - (newColumns - 1));

            fileMode = mode;
            fileAdapter = createFileAdapter();
            fileAdapter.setSquareItemSize(thumbnailSizeFor(getResources(), mode, fileColumnWidth), false);

            if (oldAdapter != null) {
                // Header mode and cursor carry over to the new adapter, so the file page does not
                // need another query.
                fileAdapter.setHeadersEnabled(oldAdapter.isHeadersEnabled());

                fileAdapter.swapCursor(oldAdapter.swapCursor(null));
            }

            fileGrid.setNumColumns(newColumns);
            if (fileGrid.getAdapter() != null) {
                fileGrid.setAdapter(fileAdapter);

                fileAdapter.notifyDataSetChanged();
            }

            fileGrid.onRestoreInstanceState(state);

            // 移動先を復元
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fileGrid.setSelection(firstRow);
                }
            });
        }
    }

    protected void setNestedScrolling(boolean enabled) {

        // Applies to both grids, whichever page is showing.
        ViewCompat.setNestedScrollingEnabled(directoryGrid, enabled);
        ViewCompat.setNestedScrollingEnabled(fileGrid, enabled);
    }

    //------------------------------------------------
    // getter
    //------------------------------------------------

    /**
     * フラグメントの状態を取得
     * @return リストの状態ID
     */
    public ListType getListType() {

        return listType;
    }

    /**
     * スライド画面のディレクトリページ表示
     */
    public void showDirectoryRoot() {

        // Before the first layout this only records DIRECTORY; the first onDone then shows it.
        if (loader == null) {
            listType = ListType.DIRECTORY;
            notifyListType();
        } else {
            showDirectories(directoryComparator, false);
        }
    }

    /**
     * スライド画面のファイルページをすべてのファイルを表示するモードで表示
     */
    public void showAllFiles() {

        // Before the first layout this only records ALL; the first onDone then loads every file.
        if (loader == null) {
            listType = ListType.ALL;
            notifyListType();
        } else {
            showAll(allComparator, false);
        }
    }

    /**
     * 登録したリスナーを使って、DBからデータの読み込みを開始する
     */
    public void startLoading() {

        // Ignored before the loader exists and while a load is running; the first call comes from
        // updateColumns. loading stays true until onDone, which then re-queries the current page.
        if (loader != null && !loading) {
            loading = true;
            if (directoryLoadToken != null) {
                directoryLoadToken.cancel();
            }
            if (fileLoadToken != null) {
                fileLoadToken.cancel();
            }
            setDirectoryVisible(false);
            setFileVisible(false);
            // Progress comes back through loaderCallbacks: onStart, then cursors, then onDone.
            loader.load(loaderCallbacks);
        }
    }

    protected long getDirId() {
        return dirId;
    }

    public ViewMode getViewMode() {
        return directoryMode;
    }

    public GalleryContract.IdLookup getLoaderState() {

        // Null until the first layout has created the loader.
        return loader == null ? null: loader.getSource();
    }

    //------------------------------------------------
    // インターフェース
    //------------------------------------------------

    protected void attachCallback(Context context) {

        // Throws ClassCastException if the host does not implement Callback.
        callback = (Callback) context;
    }

    /**
     * Called once, in the first updateColumns run.
     */
    protected abstract AsyncQuery createLoader();

    /**
     * Uses the thumbnail size as the minimum column width and the horizontal grid spacing as the
     * padding, then truncates the result to whole pixels.
     */
    protected int measureDirColumnWidth(int clientWidth) {

        Resources r = getResources();
        return (int) columnWidthFor(
                clientWidth,
                r.getDimension(R.dimen.gallery_thumbnail_size),
                r.getDimension(R.dimen.gallery_gridview_spacing_horizontal)
        );
    }

    protected float getDirImageRatio() {
        // normalizeScale turns 3/4 into 0.875 of the column width.
        return 3f / 4f;
    }

    /**
     * Called once, in onCreate; its result is shared by both pages.
     */
    protected abstract ThumbnailCache createThumbCache();

    protected int measureFileColumnWidth(int clientWidth) {

        // Same formula as the directory page unless a subclass overrides it.
        Resources r = getResources();
        return (int) columnWidthFor(
                clientWidth,
                r.getDimension(R.dimen.gallery_thumbnail_size),
                r.getDimension(R.dimen.gallery_gridview_spacing_horizontal)
        );
    }

    protected float getFileImageRatio() {
        return 3f / 4f;
    }

    //------------------------------------------------
    // リスナー
    //------------------------------------------------
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            // One-shot: the listener removes itself first. Below API 16 only the older removal
            // method name exists.
            ViewTreeObserver vto = flipper.getViewTreeObserver();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeGlobalOnLayoutListener(this);
            } else {
                vto.removeOnGlobalLayoutListener(this);
            }

            // The first width reaches updateColumns here; later width changes go through
            // layoutChangeListener.
            updateColumns(flipper.getWidth());
            flipper.addOnLayoutChangeListener(layoutChangeListener);
        }
    };

    private final View.OnLayoutChangeListener layoutChangeListener =
            new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(
                View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // This listener is registered only on the flipper.
            if (v != flipper) {
                throw new RuntimeException(v + "");
            }

            int w = right - left;
            int oldW = oldRight - oldLeft;

            // Height-only changes leave the columns as they are.
            if (oldW == w) {
                return;
            }

            updateColumns(w);
        }
    };

    private final AsyncQuery.Callbacks loaderCallbacks =
            new AsyncQuery.Callbacks() {

        @Override
        public void onStart(AsyncQuery query) {

            // A full reload is starting: both pages show progress, pending thumbnail work stops,
            // and both grids are emptied before the host is told of the reset.
            setDirectoryVisible(false);
            setFileVisible(false);

            directoryAdapter.cancelPendingLoads();
            fileAdapter.cancelPendingLoads();

            directoryGrid.setAdapter(null);
            fileGrid.setAdapter(NO_FILES);

            callback.onReset(BrowserFragment.this);
        }

        @Override
        public void onTimedCursorLoaded(
                AsyncQuery query, long directoryId, Cursor cursor) {

            // Results for one directory. Headers stay off, and the grid stays hidden while a full
            // load is still running.
            clearFileAdapter();
            setFileVisible(!loading);

            HeaderThumbnailAdapter adapter =
                    prepareFileAdapter();

            adapter.setHeadersEnabled(false);
            adapter.changeCursor(cursor);
            fileGrid.setAdapter(adapter);

            scrollToTop(fileGrid);
        }

        @Override
        public void onCursorLoaded(
                AsyncQuery query, Cursor cursor) {

            // Results for all files, shown with section headers.
            clearFileAdapter();
            setFileVisible(!loading);

            HeaderThumbnailAdapter adapter =
                    prepareFileAdapter();

            adapter.setHeadersEnabled(true);
            adapter.changeCursor(cursor);
            fileGrid.setAdapter(adapter);

            scrollToTop(fileGrid);
        }

        @Override
        public void onDone(AsyncQuery query) {

            // Clears the shared cache, then sets loading to false before re-querying, so the
            // results that follow make the grids visible.
            directoryThumbnailCache.clear();
            fileThumbnailCache.clear();
            loading = false;
            // Forced reload of the current page against the new data, after which the host is told
            // that loading has finished.
            showListType(getListType(), true);

            callback.onLoaded(BrowserFragment.this);
        }

        @Override
        public void onCursorLoadedOnce(AsyncQuery query, Cursor cursor) {

            // changeCursor closes any previous directory cursor before the adapter is set on the
            // grid.
            setDirectoryVisible(!loading);

            directoryAdapter.changeCursor(cursor);
            directoryGrid.setAdapter(directoryAdapter);

            scrollToTop(directoryGrid);
        }
    };

    private final Runnable clearAdapterTask = new Runnable() {

        @Override
        public void run() {

            // Only a ThumbnailAdapter loses its cursor, which changeCursor closes. The NO_FILES
            // placeholder is simply set again.
            ListAdapter adapter = fileGrid.getAdapter();
            if (adapter instanceof ThumbnailAdapter) {
                CursorAdapter cursorAdapter = (CursorAdapter) adapter;
                cursorAdapter.changeCursor(null);
                cursorAdapter.notifyDataSetChanged();
            }
            fileGrid.setAdapter(NO_FILES);
        }
    };

    //------------------------------------------------
    // 列挙体
    //------------------------------------------------

    /**
     * リストの状態を列挙したもの
     */
    public enum ListType {
        /**
         * The codes match the list type numbers used by rowLayoutFor: 0 for directories, 1 for
         * files.
         */
        DIRECTORY(0),
        FILE(1),
        ALL(2);

        final int code;

        ListType(int code) {
            this.code = code;
        }

        /**
         * DIRECTORY is flipper page 0; FILE and ALL share page 1.
         */
        private int flipperIndex() {
            switch (this) {
                case DIRECTORY:
                    return 0;
                case FILE:
                case ALL:
                    return 1;
                default:
                    throw new RuntimeException("unknown list type " + this);
            }
        }
    }

    /**
     * GRID fits columns automatically and LIST uses one column, as columnCountFor shows.
     */
    public enum ViewMode {
        GRID(0),
        LIST(1);

        final int code;

        ViewMode(int code) {
            this.code = code;
        }
    }

    //------------------------------------------------
    // インターフェース
    //------------------------------------------------
    /**
     * フラグメントのコールバック定義
     */
    public interface Callback {

        /**
         * フラグメントがリスト状態をリセットした場合に呼び出される
         * @param fragment リスト状態をリセットしたフラグメント
         */
        void onReset(BrowserFragment fragment);

        /**
         * ファイル一覧で項目を選択したときに呼び出される
         * @param fragment フラグメント
         * @param path 選択した項目のパス
         */
        void onFileSelected(BrowserFragment fragment, String path);

        /**
         * ディレクトリ一覧で項目を選択したときに呼び出される
         * @param fragment フラグメント
         * @param path 選択した項目のパス
         * @param id 選択した項目のID
         */
        void onDirectorySelected(BrowserFragment fragment, String path, long id);

        /**
         * リストタイプを変更したとき、表示コンテントを更新したときに呼び出される
         * @param fragment フラグメント
         * @param listType 表示しているリストタイプ
         */
        void onListTypeChanged(BrowserFragment fragment, ListType listType);

        /**
         * リストをロード完了したときに呼び出される
         * @param fragment リストをロード完了したフラグメント
         */
        void onLoaded(BrowserFragment fragment);
    }
}
