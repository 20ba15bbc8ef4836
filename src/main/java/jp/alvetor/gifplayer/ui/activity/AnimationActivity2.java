/*
 * Runs full-screen GIF playback by hosting a player fragment and a toolbar fragment and passing
 * each one's callbacks to the other. It also drives the system bars, an optional ad strip, and
 * frame saving and sharing. onCreate builds a UriSource from the intent or from saved state and
 * finishes when that source is null or empty. It then either builds the views and the player, or,
 * when storage permission request 10 is still pending, removes both and waits for
 * onPermissionGranted or onPermissionDenied. Show and hide requests for the system bars go through
 * one Handler and are ignored while activeRequests is non-empty. A URI change from the loader
 * rebuilds the player after a short delay, or on the next onResume if the activity is in the
 * background.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jp.alvetor.common.ads.AdAvailability;
import jp.alvetor.common.ads.AdRequest;
import jp.alvetor.common.ads.AdView;
import jp.alvetor.common.ads.AdViewImpl;
import jp.alvetor.gifplayer.AppConfig;
import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.imganim.AnimationController;
import jp.alvetor.gifplayer.loader.ImageSaver;
import jp.alvetor.gifplayer.loader.SortOrder;
import jp.alvetor.gifplayer.loader.UriSource;
import jp.alvetor.gifplayer.loader.UriUtils;
import jp.alvetor.gifplayer.ui.dialog.SaveFrameDialog;
import jp.alvetor.gifplayer.ui.animationtoolbar.AnimationPlayerFragment;
import jp.alvetor.gifplayer.ui.animationtoolbar.AnimationPlayerToolbarFragment;
import jp.alvetor.gifplayer.ui.view.AnimatedImageView;

/**
 * GIFアニメーション再生を行うアクティビティ。
 */
public class AnimationActivity2 extends BaseActivity implements
        AnimationPlayerFragment.Listener, AnimationPlayerToolbarFragment.Listener {
    /** フレーム保存先ディレクトリパス。 */
    public static final String outputDir = Environment.getExternalStorageDirectory().getPath() + "/GifPlayer+";
    /** アニメーションフレーム表示領域。 */
    private AnimationPlayerFragment playerFragment;
    /** アニメーションツールバー。 */
    private AnimationPlayerToolbarFragment toolbarFragment;
    /** ハンドラ。 */
    private Handler handler = new Handler();
    /** 表示中の Toast。 */
    private Toast currentToast;
    /** 広告ビュー。 */
    private AdView adView;
    /** 広告コンテナ。 */
    private ViewGroup adContainer;
    /** 広告消去ボタン。 */
    private ImageButton closeAdButton;
    /** 広告ビューのフィルタ。 */
    private View adFilterView;
    /** 外部記憶装置アクセス許可が得られないときの表示コンテナ。 */
    private ViewGroup permissionContainer;
    /** GIFファイルのローダー。 */
    private UriSource gifLoader;
    /** ギャラリーが読んだ更新日時の表。並び替えに使う。 */
    private GalleryContract.IdLookup fileInfo;
    /** 一時的に保存したファイルのパス。 */
    private String savedFilePath;
    /** 画像保存クラス。 */
    private ImageSaver imageSaver;
    /** フレーム保存ファイル形式。 */
    private static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;
    /** シェア中フラグ。 */
    private boolean shareLaunched;
    /** 背景に回っているか。 */
    private boolean inBackground;
    /** 再開時に再読み込みするか。 */
    private boolean reloadOnResume;
    /** アクティブリクエスト。 */
    private final Set<Integer> activeRequests = new HashSet<>();
    /** 広告を閉じた時刻。 */
    private static long lastAdClosedTime;
    /** システムUI非表示フラグ。 */
    private static int hideUiFlags;
    /** システムUI表示フラグ。 */
    private static final int showUiFlags;
    /** 並び順。 */
    private SortOrder sortOrder;

    /** システムUIを隠す処理。 */
    private final Runnable hideUiRunnable = new Runnable() {
        /** {@inheritDoc} */
        @Override
        public void run() {
            // Returns quietly when the window does not exist yet. Otherwise it applies the hide
            // mask and re-attaches uiVisibilityListener, so toolbar visibility keeps following
            // later changes to the system bars.
            Window w = getWindow();
            if (w == null) {
                return;
            }
            View decor = w.getDecorView();
            decor.setSystemUiVisibility(hideUiFlags);
            decor.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
        }
    };

    /** システムUIを表示する処理。 */
    private final Runnable showUiRunnable = new Runnable() {
        /** {@inheritDoc} */
        @Override
        public void run() {
            // Same shape as the hide task but applies showUiFlags. Both tasks attach the same
            // listener, so whichever runs last leaves it in place.
            Window w = getWindow();
            if (w == null) {
                return;
            }
            View decor = w.getDecorView();
            decor.setSystemUiVisibility(showUiFlags);
            decor.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
        }
    };

    /**
     * True only when every bit of flag is set in flags. For example, flags 0b110 with flag 0b010
     * gives true, while flag 0b011 gives false because bit 0 is missing.
     */
    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /** システムUIの表示・非表示を監視してツールバーを制御する。 */
    private final View.OnSystemUiVisibilityChangeListener uiVisibilityListener =
        new View.OnSystemUiVisibilityChangeListener() {
            /** {@inheritDoc} */
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A visibility of 0 means no hiding bit is set, so the bars have come back; the
                // toolbar is shown and its auto-hide timer restarted. A non-zero value hides the
                // toolbar only when fullscreen is set together with hidden navigation or low
                // profile, which are the two hide masks built in the static block.
                if (visibility == 0) {
                    // システムUIが表示された
                    showToolbar();
                    keepToolbarVisible();
                } else if (hasFlag(visibility, View.SYSTEM_UI_FLAG_FULLSCREEN)
                        && (hasFlag(visibility, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                        || hasFlag(visibility, View.SYSTEM_UI_FLAG_LOW_PROFILE))) {
                    // ステータスバーとナビゲーションバーが隠された
                    hideToolbar();
                }
            }
        };

    /** プレイヤーを作り直す。 */
    private final Runnable replacePlayerRunnable = new Runnable() {
        /** {@inheritDoc} */
        @Override
        public void run() {
            // Removes the old player before committing a fresh one built from gifLoader.lastUri.
            // State loss is allowed because this runs from a posted callback that may fire after
            // onSaveInstanceState.
            removePlayer();
            openPlayerTransaction(true).commitAllowingStateLoss();
        }
    };

    static {
        // システムUIのフラグを設定
        int hideFlagsMask = 0x0;
        int showFlagsMask = 0x0;
        // KitKat and later hide the bars with immersive mode and hidden navigation. Jelly Bean
        // falls back to fullscreen plus low profile. Below Jelly Bean both masks stay 0, and
        // setupWindowFlags then uses FLAG_FULLSCREEN instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideFlagsMask = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            // The show masks keep the layout-stable and layout-fullscreen bits, so content stays
            // laid out behind the bars and does not shift when the bars come and go.
            showFlagsMask = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hideFlagsMask = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            showFlagsMask = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // showUiFlags is final, so it can be assigned only here, once, when the class is
        // initialized.
        hideUiFlags = hideFlagsMask;
        showUiFlags = showFlagsMask;
    }

    /**
     * アニメーションコントローラを取得する。
     *
     * @return アニメーション制御
     */
    @Nullable
    private AnimationController getAnimationController() {
        // Null whenever no player fragment is attached, for instance while waiting for storage
        // permission, so every caller checks the result.
        return playerFragment == null ? null : playerFragment.getAnimationControl();
    }

    /**
     * ページ数を取得する。
     *
     * @return ページ数
     */
    private int getPageCount() {
        // Returns 0 without a player. onMoveToLast then asks for page -1, but seekPlayer does
        // nothing without a player either.
        return playerFragment == null ? 0 : playerFragment.getPageCount();
    }

    /**
     * システムUIを隠す。
     */
    private void hideSystemUi() {
        // While any request is recorded in activeRequests, the bars are left as they are;
        // permission handling relies on this to keep them shown.
        if (hasActiveRequests()) {
            return;
        }
        // システムUIを非表示にする
        handler.removeCallbacks(showUiRunnable);
        // Cancelling both pending tasks before posting means only the latest request runs. A show
        // posted a moment earlier cannot be applied after this hide.
        handler.removeCallbacks(hideUiRunnable);
        handler.post(hideUiRunnable);
    }

    /**
     * システムUIを表示する。
     */
    private void showSystemUi() {
        if (hasActiveRequests()) {
            return;
        }
        // システムUIを表示する
        handler.removeCallbacks(hideUiRunnable);
        // Mirror of hideSystemUi: in a quick hide-then-show sequence, the last call wins.
        handler.removeCallbacks(showUiRunnable);
        handler.post(showUiRunnable);
    }

    /**
     * ファイル情報を取得する。
     *
     * @return ファイル情報
     */
    private GalleryContract.IdLookup getFileInfo() {
        return fileInfo;
    }

    /**
     * {@link ImageSaver} インスタンスを取得する。
     *
     * @return ImageSaver
     */
    @NonNull
    private ImageSaver getImageSaver() {
        // Created lazily on the first save or share, using the application context, and reused
        // afterwards.
        if (imageSaver == null) {
            imageSaver = new ImageSaver(getApplicationContext());
        }
        return imageSaver;
    }

    /**
     * ツールバーが表示されている。
     */
    private void keepToolbarVisible() {
        if (toolbarFragment != null) {
            toolbarFragment.keepToolbarVisible();
        }
    }

    /** ツールバーを隠す。 */
    private void hideToolbar() {
        // Hiding the toolbar also hides the bars. When the bars disappear, uiVisibilityListener
        // calls back into hideToolbar, which keeps the two in step whichever side starts.
        if (toolbarFragment != null) {
            toolbarFragment.hideToolbar();
        }
        hideSystemUi();
    }

    /** ツールバーを表示する。 */
    private void showToolbar() {
        // Showing the toolbar also posts a show for the bars. That show is skipped while a request
        // is active.
        if (toolbarFragment != null) {
            toolbarFragment.showToolbar();
        }
        showSystemUi();
    }

    /**
     * ウィンドウのフラグを設定する。
     */
    private void setupWindowFlags() {
        // The window setup is wrapped in a Runnable so it can be deferred to the handler when the
        // window does not exist yet.
        final Runnable initFlags = new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
                Window w = getWindow();
                // hideUiFlags is 0 only below Jelly Bean, where the system UI flags are not
                // available; the window flag is how the screen goes fullscreen there.
                if (hideUiFlags == 0) {
                    // 画面を全画面にする
                    w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                // From Lollipop the window draws the bars itself, tinted with the toolbar
                // background colour so they match the toolbar when shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // ステータスバーとナビゲーションバーの色を設定する
                    int barColor = ResourcesCompat.getColor(getResources(),
                            R.color.player_toolbar_background, getTheme());
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.setStatusBarColor(barColor);
                    w.setNavigationBarColor(barColor);
                }
            }
        };
        Window w = getWindow();
        if (w == null) {
            // Without a window, the setup is tried once more on the next handler turn and not
            // repeated after that.
            handler.post(initFlags);
            return;
        }

        initFlags.run();
    }

    private void initLayout() {

    }

    /**
     * 広告フレームを隠す。
     */
    private void hideAd() {
        // The ad is paused and destroyed and the reference cleared. After that, isAdVisible
        // reports false and onDestroy does not destroy it a second time.
        if (adView != null) {
            adView.pause();
            adView.destroy();
            adView = null;
        }
        // The dark filter under the ad is hidden and its reference dropped along with the ad.
        if (adFilterView != null) {
            adFilterView.setVisibility(View.GONE);
            adFilterView = null;
        }
        // Both views were assigned by loadAd before it attached the close button's listener, and
        // that listener is the only caller shown here.
        closeAdButton.setVisibility(View.GONE);
        adContainer.setVisibility(View.GONE);
    }

    /**
     * 広告を閉じるボタンの幅を調整する。
     */
    private void resizeCloseButton() {
        // There is nothing to size until an ad view exists and the close button has been looked
        // up.
        if (adView == null || closeAdButton == null) {
            return;
        }
        Display disp = getWindowManager().getDefaultDisplay();

        // ボタン幅は 320dp の広告を除いた残り幅で、最大 50dp
        DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);
        Point size = new Point();
        disp.getSize(size);
        // leftWidth is the screen width minus 320dp for the ad, capped at 50dp. At density 2.0, a
        // 1080 px screen leaves 1080 - 640 = 440 px, capped to 100 px. At density 3.0 it leaves
        // 120 px, which is under the 150 px cap, so the button is 120 px wide.
        int leftWidth = (int) (size.x - getResources().getDisplayMetrics().density * 320.0f);
        // When the ad takes the whole width, the button keeps its current size and visibility.
        if (leftWidth > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    leftWidth > (int) (dm.density * 50) ? (int) (dm.density * 50) : leftWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            closeAdButton.setLayoutParams(params);
            closeAdButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 広告をロードする。
     */
    private void loadAd() {
        // Both views are looked up before the availability checks, so they are assigned even when
        // no ad ends up being shown.
        adContainer = (ViewGroup) findViewById(R.id.ad_space);
        adFilterView = findViewById(R.id.ad_filter);

        // Ads unavailable: the container collapses and no ad view is created, so adView stays null
        // and isAdVisible returns false.
        if (!AdAvailability.isAvailable(getApplicationContext())) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        // 広告を閉じてから5分間は表示しない
        if (!getApp().getSettings().isEnabled(1)) {
            // The cooldown is 1000 * 60 * 5 = 300000 ms of uptime and applies only when the
            // setting checked above is off. For example, after closing at uptime 1,000,000 ms the
            // ad stays hidden until uptime reaches 1,300,000 ms; after that the stamp resets to 0.
            if (lastAdClosedTime == 0l || lastAdClosedTime + (1000l * 60 * 5) <= SystemClock.uptimeMillis()) {
                lastAdClosedTime = 0l;
            } else {
                adContainer.setVisibility(View.GONE);
                if (adFilterView != null) {
                    adFilterView.setVisibility(View.GONE);
                    adFilterView = null;
                }
                return;
            }
        }

        // The close button is resized whether the ad loads or fails, so its width is set either
        // way.
        adView = new AdViewImpl(this);
        adView.setup(false,
                new AdRequest("ca-app-pub-0000000000000000/0000000000", AppConfig.AD_REQUEST_OPTION));
        adView.setAdListener(new AdView.AdListener() {
            /** {@inheritDoc} */
            @Override
            public void onAdLoaded(AdView ad) {
                resizeCloseButton();
            }
            /** {@inheritDoc} */
            @Override
            public void onAdFailed(AdView ad) {
                resizeCloseButton();
            }
        });
        // The ad view is inserted as the first child of the container before loading starts.
        adContainer.addView(adView, 0);
        adView.loadAd();
        // The close button's listener is attached only on the first call in this instance. loadAd
        // can run again after permission request 10 is granted.
        if (closeAdButton == null) {
            closeAdButton = (ImageButton) findViewById(R.id.close_ad);
            closeAdButton.setOnClickListener(new View.OnClickListener() {
                /** {@inheritDoc} */
                @Override
                public void onClick(View v) {
                    // The close time lives in a static field, so the five-minute cooldown also
                    // applies to new instances of this activity in the same process.
                    lastAdClosedTime = SystemClock.uptimeMillis();
                    hideAd();
                }
            });
        }
    }

    /**
     * フレーム保存。
     */
    private void saveFrame() {
        // Permission request code 11 pauses playback and returns. onPermissionGranted(11) calls
        // saveFrame again.
        if (!checkWritePermission(11)) {
            // Pausing keeps the current frame on screen while the permission prompt is open.
            AnimationController controller = getAnimationController();
            if (controller != null) {
                controller.pause();
            }
            return;
        }

        AnimatedImageView v = getGifView();
        if (v == null || v.isReleased()) {
            return;
        }
        AnimationController controller = getAnimationController();
        if (controller == null) {
            return;
        }
        // A negative index means no frame is current yet, so there is nothing to save.
        int frame = controller.getFrameIndex();
        if (frame < 0) {
            return;
        }
        // Playback pauses so the frame stays put while the dialog is open; saveFrameToFile reads
        // whatever bitmap the view shows when the user confirms.
        controller.pause();

        // ファイル名を作成
        String base = v.getNameWithoutExtension();
        // The suggested name is the base plus the frame number counted from one. A base of anim at
        // index 4 gives anim_5, and an empty base gives gif_5.
        if (base.isEmpty()) {
            base = "gif";
        }
        // newInstance returns null and shows nothing when a dialog with the same tag already
        // exists, so repeated taps open only one.
        FrameSaveDialog.newInstance(getSupportFragmentManager(),
                base + "_" + (frame + 1));
    }

    /** GIFをシェアする。 */
    private void shareGif() {
        // From Android N the GIF is shared through shareGifWithProvider, which turns file URIs
        // into content URIs from this app's provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareGifWithProvider();
        } else {
            AnimatedImageView v = getGifView();
            if (v == null || v.isReleased()) {
                return;
            }
            Uri uri = v.getUri();
            if (uri == null) {
                return;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/gif")
                    .putExtra(Intent.EXTRA_STREAM, uri);
            // NO_HISTORY keeps the share target off the back stack. shareLaunched makes isPaused
            // report true and makes onPause pause the ad until onResume clears it.
            share.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            shareLaunched = true;
            startActivity(share);
        }
    }

    /**
     * 自身のFileProviderからシェアする。
     */
    private void shareGifWithProvider() {
        AnimatedImageView v = getGifView();
        if (v == null || v.isReleased()) {
            return;
        }
        Uri uri = v.getUri();
        if (uri == null) {
            return;
        }

        Uri shareUri;
        boolean grantUriPermission;
        // File URIs become content URIs from this app's provider and need a read grant. Content
        // URIs are passed on unchanged with no grant. Any other scheme is not shared.
        if (UriUtils.isFileUri(uri)) {
            File file = new File(uri.getPath());
            shareUri = FileProvider.getUriForFile(getApplicationContext(),
                    "jp.alvetor.gifplayer.file", file);
            grantUriPermission = true;
        } else if (UriUtils.isContentUri(uri)) {
            shareUri = uri;
            grantUriPermission = false;
        } else {
            return;
        }
        shareFile(shareUri, "image/gif", grantUriPermission);
    }

    /** フレームをシェアする。 */
    private void shareFrame() {
        // From Android N the frame goes through the internal cache and a provider URI instead of a
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareFrameViaCache();
            return;
        }
        AnimatedImageView v = getGifView();
        if (v == null || v.isReleased()) {
            return;
        }
        Bitmap bmp = v.getCurrentImage();
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            return;
        }
        // 以前保存したものを削除
        File[] oldFiles = cacheDir.listFiles();
        // Deletes every file in the external cache directory, so only the newest shared frame
        // remains there.
        if (oldFiles != null) {
            for (File file : oldFiles) {
                file.delete();
            }
        }
        try {
            ImageSaver.ImageFormat format = new ImageSaver.ImageFormat(imageFormat);
            // The file is named after the current time in milliseconds. Its path is kept so that
            // onActivityResult for request 1 can delete it after the share.
            File file = getImageSaver().save(bmp,
                    format, cacheDir, String.valueOf(System.currentTimeMillis()), false);
            savedFilePath = file.getPath();
        } catch (IOException e) {
            // Write errors and directory-creation failures each show their own long toast and stop
            // the share.
            Toast.makeText(getApplicationContext(), R.string.save_frame_error, Toast.LENGTH_LONG).show();
            return;
        } catch (ImageSaver.FileCreationException e) {
            Toast.makeText(getApplicationContext(), R.string.mes_failed_mkdir, Toast.LENGTH_LONG).show();
            return;
        }

        // シェアする
        if (savedFilePath == null) {
            return;
        }
        File file = new File(savedFilePath);
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        shareLaunched = true;
        // Started for a result with request code 1, so the temporary JPEG is deleted when the
        // share target returns.
        startActivityForResult(it, 1);
    }

    /** フレームをキャッシュ経由でシェアする。 */
    private void shareFrameViaCache() {
        AnimatedImageView v = getGifView();
        if (v == null || v.isReleased()) {
            return;
        }
        Bitmap bmp = v.getCurrentImage();
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        // Uses the internal cache directory; the receiving app reads the file through a provider
        // content URI with a read grant.
        File cacheDir = getCacheDir();
        if (cacheDir == null) {
            return;
        }
        // 以前保存したものを削除
        for (File file : cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only files ending in .jpg are deleted; other files in the cache are kept.
                return filename.endsWith(".jpg");
            }
        })) {
            file.delete();
        }
        try {
            String name = v.getFileName();
            // An empty view file name falls back to the current time in milliseconds plus .jpg.
            if (name.isEmpty()) {
                name = System.currentTimeMillis() + ".jpg";
            }
            ImageSaver.ImageFormat format = new ImageSaver.ImageFormat(imageFormat);
            File file = getImageSaver().save(bmp, format, cacheDir, name, false);
            savedFilePath = file.getPath();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.save_frame_error, Toast.LENGTH_LONG).show();
            return;
        } catch (ImageSaver.FileCreationException e) {
            Toast.makeText(getApplicationContext(), R.string.mes_failed_mkdir, Toast.LENGTH_LONG).show();
            return;
        }

        // シェアする
        if (savedFilePath == null) {
            return;
        }
        File file = new File(savedFilePath);
        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                "jp.alvetor.gifplayer.file", file);
        // This file is not deleted after the share. It stays in the cache until the next frame
        // share removes files ending in .jpg.
        shareFile(uri, "image/jpeg", true);
    }

    /**
     * 1フレーム進む。
     */
    private void nextFrame() {
        AnimationController controller = getAnimationController();
        if (controller != null) {
            controller.next();
        }
    }

    /**
     * 前のフレームに戻る。
     */
    private void prevFrame() {
        AnimationController controller = getAnimationController();
        if (controller != null) {
            // While the controller is restarting, stepping back is refused and an out-of-memory
            // toast is shown instead.
            if (controller.isRestarting()) {
                showStringToast(R.string.out_of_memory, Toast.LENGTH_SHORT);
            } else {
                controller.previous();
            }
        }
    }

    /** 再読み込みを予約する。 */
    private void scheduleReload() {
        AnimatedImageView v = getGifView();
        if (v != null) {
            // Storing the shown URI lets the rebuilt player open on the same file, because
            // openPlayerTransaction reads gifLoader.lastUri.
            gifLoader.lastUri = v.getUri();
        }
        // Removing any pending rebuild first merges a burst of URI changes into one rebuild, 100
        // ms after the last change.
        handler.removeCallbacks(replacePlayerRunnable);
        handler.postDelayed(replacePlayerRunnable, 100);
    }

    /** URIの変更を受けて再読み込みする。 */
    private class GifLoadListener implements UriSource.Listener {
        /** {@inheritDoc} */
        @Override
        public void onUri(UriSource loader, Uri uri) {
            // While paused, the rebuild is only flagged, and onResume carries it out, so fragment
            // work is not posted against a stopped activity.
            if (inBackground) {
                reloadOnResume = true;
            } else {
                scheduleReload();
            }
        }
    }

    /**
     * プレイヤーのフラグメントトランザクションを開く。
     *
     * @param fresh 新しくするか
     * @return フラグメントトランザクション
     */
    @SuppressLint("CommitTransaction")
    private FragmentTransaction openPlayerTransaction(boolean fresh) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = AnimationPlayerFragment.TAG;
        // With fresh set, any existing fragment is ignored and a new one replaces it. Otherwise a
        // tagged fragment already in the manager, such as one restored after rotation, is kept and
        // an empty transaction is returned.
        playerFragment = fresh ? null
                : (AnimationPlayerFragment) fm.findFragmentByTag(tag);
        if (playerFragment == null) {
            playerFragment = AnimationPlayerFragment.newInstance(
                    gifLoader.lastUri);
            return fm.beginTransaction().replace(R.id.player_container, playerFragment, tag);
        }
        return fm.beginTransaction();
    }

    /**
     * 保存先、ファイル名からフレームを保存する。
     *
     * @param path パス
     * @param name ファイル名
     * @param type 保存ファイル形式
     * @return 保存先ファイルパス
     * @throws IOException 入出力エラー
     * @throws ImageSaver.FileCreationException 保存先ディレクトリの作成に失敗
     */
    private String saveFrameToFile(String path, String name,
                                   int type) throws IOException, ImageSaver.FileCreationException {
        AnimatedImageView v = getGifView();
        if (v == null || v.isReleased()) {
            return null;
        }
        Bitmap.CompressFormat compress;
        // Type 0 saves as JPEG and type 1 as PNG; any other value throws IllegalStateException.
        switch (type) {
            case 0:
                compress = Bitmap.CompressFormat.JPEG;
                break;
            case 1:
                compress = Bitmap.CompressFormat.PNG;
                break;
            default:
                throw new IllegalStateException();
        }
        Bitmap bmp = v.getCurrentImage();
        if (bmp == null) {
            return null;
        }
        ImageSaver.ImageFormat format = new ImageSaver.ImageFormat(compress);
        // Saves into the directory chosen in the dialog. A released view or a missing bitmap
        // returns null instead of throwing, and onSave reports that as a save error.
        File file = getImageSaver().save(bmp, format, new File(path), name, true);
        return file.getPath();
    }

    /**
     * ローダーを生成する。
     *
     * @param fileInfo 並び替えに使う更新日時の表、null可
     * @return ローダ
     */
    private UriSource createLoader(GalleryContract.IdLookup fileInfo) {
        UriSource loader = null;
        // Any NullPointerException while building the source becomes a null loader. onCreate
        // treats that as file not found, and onPermissionGranted finishes the activity.
        try {
            loader = UriSource.createSource(getApplicationContext(),
                    getIntent(), fileInfo, sortOrder);
            loader.setListener(new GifLoadListener());
        } catch (NullPointerException e) {
            return null;
        }
        return loader;
    }

    /** ファイルをシェアする。 */
    private void shareFile(Uri uri, String type, boolean grant) {
        // With grant set, the receiving app gets read access to the URI, which this app's provider
        // URIs need.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .setType(type);
        if (grant) {
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareLaunched = true;
        startActivity(share);
    }

    /**
     * メッセージでトーストする。
     *
     * @param text メッセージ
     * @param duration トースト表示期間
     */
    private void showToast(CharSequence text, int duration) {
        // The previous toast is cancelled first, so rapid messages replace each other instead of
        // queueing up.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(getApplicationContext(), text, duration);
        currentToast.show();
    }

    /**
     * メッセージでトーストする。
     *
     * @param res メッセージコード
     * @param duration トースト表示期間
     */
    private void showStringToast(@StringRes int res, int duration) {
        showToast(getString(res), duration);
    }

    /**
     * リクエストを追加する。
     *
     * @param requestCode リクエストコード
     */
    private void addActiveRequest(int requestCode) {
        activeRequests.add(requestCode);
    }

    /**
     * リクエストを削除する。
     *
     * @param requestCode リクエストコード
     */
    private void removeActiveRequest(int requestCode) {
        // -1 is never removed. Once onPermissionDenied adds it, hasActiveRequests stays true for
        // the rest of this instance and the bars are no longer toggled.
        if (requestCode != -1) {
            activeRequests.remove(requestCode);
        }
    }

    /**
     * 位置を変更する。
     *
     * @param location 位置
     */
    private void seekPlayer(int location) {
        if (playerFragment != null) {
            playerFragment.setCurrentPage(location);
        }
    }

    /**
     * アニメーションビューを取得する。
     *
     * @return アニメーションビュー
     */
    @Nullable
    private AnimatedImageView getGifView() {
        return playerFragment == null ? null : playerFragment.getCurrentAnimationView();
    }

    /**
     * アクティブなリクエストがあるか。
     *
     * @return リクエストがあれば {@code true}
     */
    private boolean hasActiveRequests() {
        return !activeRequests.isEmpty();
    }

    /**
     * アニメーション再生を削除する。
     */
    private void removePlayer() {
        FragmentManager fm = getSupportFragmentManager();
        // Falls back to the tagged fragment in the manager when no reference is held, which covers
        // a fragment the system restored.
        Fragment f = playerFragment == null ? fm.findFragmentByTag(AnimationPlayerFragment.TAG)
                : playerFragment;
        if (f != null) {
            // State loss is allowed because removal can run from posted callbacks and from
            // permission results.
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
        }
        playerFragment = null;
    }

    /**
     * ファイル情報表示ツールバーを追加する。
     */
    private void addToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = AnimationPlayerToolbarFragment.TAG;
        toolbarFragment = (AnimationPlayerToolbarFragment)
                fm.findFragmentByTag(tag);
        if (toolbarFragment == null) {
            toolbarFragment = AnimationPlayerToolbarFragment.newInstance();
        }
        // Replacing with the same tag re-attaches a restored toolbar instead of stacking a second
        // one.
        fm.beginTransaction().replace(R.id.toolbar_container, toolbarFragment, tag).commit();
    }

    /**
     * ファイル情報表示ツールバーを削除する。
     */
    private void removeToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = toolbarFragment == null ? fm.findFragmentByTag(AnimationPlayerToolbarFragment.TAG)
                : toolbarFragment;
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
        toolbarFragment = null;
    }

    /**
     * Viewをセットアップする。
     */
    private void setupViews() {
        addToolbar();
        loadAd();
    }

    /**
     * 外部記憶装置アクセス許可が必要な旨を表示しておく。
     */
    private void showStoragePermissionNotice() {
        // Runs only once; a non-null container means the notice is already showing.
        if (permissionContainer != null) {
            return;
        }
        permissionContainer = (ViewGroup) findViewById(R.id.about_storage_permission_container);
        View content = LayoutInflater.from(this).inflate(R.layout.about_storage_permission,
                permissionContainer, true);
        content.setVisibility(View.VISIBLE);
        content.findViewById(R.id.open_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 設定を開く
                openAppSettings();
            }
        });

        Window w = getWindow();
        if (w != null) {
            // システムUIを表示する
            View decor = w.getDecorView();
            // The listener is detached before the bars are shown, so later changes to the bars no
            // longer drive the toolbar that was removed.
            decor.setOnSystemUiVisibilityChangeListener(null);
            decor.setSystemUiVisibility(showUiFlags);
        }
    }

    /**
     * ツールバーを隠す時刻を取得する。
     *
     * @return ツールバーを隠す時刻
     */
    private long getToolbarHideDeadline() {
        return toolbarFragment == null ? 0 : toolbarFragment.getHideDeadline();
    }

    /**
     * 再生を再開する。
     */
    private void resumePlayback() {
        if (playerFragment != null) {
            playerFragment.resumeAnimation();
        }
    }

    @Override
    public void onPlayerTouched(AnimationPlayerFragment fragment) {
        keepToolbarVisible();
    }

    @Override
    public long getHideDeadline(AnimationPlayerFragment fragment) {
        return getToolbarHideDeadline();
    }

    @Override
    public void onSpeedChanged(AnimationPlayerToolbarFragment fragment, float speed) {
        AnimationController controller = getAnimationController();
        if (controller != null) {
            controller.setSpeed(speed);
        }
    }

    @Override
    public void onToolbarVisibilityChanged(AnimationPlayerToolbarFragment fragment, int visibility,
                                           Animation animation) {
        // The filter under the ad follows the toolbar's visibility and plays the same animation.
        adFilterView.setVisibility(visibility);
        adFilterView.startAnimation(animation);
    }

    @Override
    public boolean isAdVisible(AnimationPlayerToolbarFragment fragment) {
        return adView != null && adView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onToolbarHidden(AnimationPlayerToolbarFragment fragment) {
        hideSystemUi();
    }

    @Override
    public void onToolbarShown(AnimationPlayerToolbarFragment fragment) {
        showSystemUi();
    }

    @Override
    public void onRotate(AnimationPlayerToolbarFragment fragment) {
        AnimatedImageView v = getGifView();
        if (v != null) {
            v.cycleRotation();
        }
        // Playback resumes after the view moves to its next rotation.
        resumePlayback();
    }

    @Override
    public boolean isLocalAnimation(AnimationPlayerToolbarFragment fragment) {
        // Reads the LOCAL boolean extra of the launching intent, which is false when absent.
        return getIntent().getBooleanExtra("LOCAL", false);
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Request 1 is the pre-N frame share. The temporary JPEG is deleted whatever the
                // result code, and the path is cleared.
                if (savedFilePath != null) {
                    new File(savedFilePath).delete();
                    savedFilePath = null;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // レイアウト後に広告を閉じるボタンの幅を調整する
        if (closeAdButton != null) {
            // Screen width changes with orientation, so the button is resized after the next
            // layout pass.
            closeAdButton.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        /** {@inheritDoc} */
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver observer = closeAdButton.getViewTreeObserver();
                            if (observer != null) {
                                // The listener removes itself so it runs once per change.
                                // removeGlobalOnLayoutListener is the name used before Jelly Bean.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    observer.removeGlobalOnLayoutListener(this);
                                } else {
                                    observer.removeOnGlobalLayoutListener(this);
                                }
                            }
                            resizeCloseButton();
                        }
                    });
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved theme is applied before super.onCreate so that inflated views use it.
        applySavedTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation_player2);

        // インテントを処理する
        Intent intent = getIntent();
        GalleryContract.IdLookup fileInfo = null;
        UriSource loader = null;
        if (intent != null) {
            sortOrder = intent.getParcelableExtra("SORT");

            // A fresh launch looks up file info by the id in the modified extra, where 0 means
            // none. A restore reads the parcelable and the last shown URI written by
            // onSaveInstanceState.
            if (savedInstanceState == null) {
                int fileInfoId = intent.getIntExtra("modified", 0);
                fileInfo = fileInfoId == 0 ? null
                        : getApp().findFileInfo(fileInfoId);
                loader = createLoader(fileInfo);
                this.fileInfo = fileInfo;
            } else {
                fileInfo = savedInstanceState.getParcelable("modified");
                Uri uri = savedInstanceState.getParcelable("file");
                loader = createLoader(fileInfo);
                if (loader != null) {
                    // The restored URI becomes the loader's starting point, so the player reopens
                    // on the same file.
                    loader.lastUri = uri;
                }
                this.fileInfo = fileInfo;
            }
        }

        // ローダを取得できなかった場合は表示しない
        if (loader == null || loader.isEmpty()) {
            // A null or empty loader ends the activity with a toast before any window or fragment
            // setup.
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        gifLoader = loader;

        setupWindowFlags();
        // The hide task runs directly rather than being posted, so the activity starts fullscreen
        // before any request is recorded.
        hideUiRunnable.run();
        initLayout();

        // 外部ストレージへのアクセス許可がなければ許可を待つ
        if (loader.getIndex() > 0
                && !checkWritePermission(10)) {
            // The order matters here. hideToolbar posts a hide, and showSystemUi then cancels
            // that pending hide and posts a show. Both run before addActiveRequest(1), which then
            // blocks further show or hide requests until permission request 10 is granted.
            removePlayer();
            removeToolbar();
            hideToolbar();
            showSystemUi();
            addActiveRequest(1);
        } else {
            setupViews();
            // The non-fresh transaction reuses a player fragment restored with the activity.
            openPlayerTransaction(false).commit();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Pending rebuilds and the loader listener are dropped so that no rebuild is posted after
        // destroy.
        handler.removeCallbacks(replacePlayerRunnable);
        if (gifLoader != null) {
            gifLoader.clearListener();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // The ad is paused only when leaving for a share target.
        if (shareLaunched && adView != null) {
            adView.pause();
        }
        inBackground = true;
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
        // Returning from a share clears the flag, so isPaused reports false again.
        shareLaunched = false;

        if (adView != null) {
            adView.resume();
        }
        // Performs a rebuild that a URI change flagged while the activity was in the background.
        if (reloadOnResume) {
            reloadOnResume = false;
            scheduleReload();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores what onCreate reads back on restore; the URI is written only when the view has
        // one.
        outState.putParcelable("modified", getFileInfo());
        AnimatedImageView v = getGifView();
        if (v != null) {
            Uri uri = v.getUri();
            if (uri != null) {
                outState.putParcelable("file", uri);
            }
        }
    }

    @Override
    public void onAnimationStart(AnimationPlayerFragment fragment) {
        if (toolbarFragment != null) {
            toolbarFragment.showPauseIcon();
        }
    }

    @Override
    public void onAnimationStop(AnimationPlayerFragment fragment) {
        if (toolbarFragment != null) {
            toolbarFragment.showPlayIcon();
        }
    }

    @Override
    public void onFileNameChanged(AnimationPlayerFragment fragment, String filename) {
        if (toolbarFragment != null) {
            toolbarFragment.setTitle(filename);
        }
    }

    @Override
    public void onFrameShown(AnimationPlayerFragment fragment, int frame) {
        if (toolbarFragment != null) {
            toolbarFragment.setFrameNumberText(frame);
        }
    }

    @Override
    public void onPlayPause(AnimationPlayerToolbarFragment fragment) {
        AnimationController controller = getAnimationController();
        if (controller != null) {
            controller.togglePause();
        }
    }

    @Override
    public boolean isPaused(AnimationPlayerFragment fragment) {
        // Playback counts as paused exactly while a share target launched from here is in front.
        return shareLaunched;
    }

    @Override
    public void onSingleTap(AnimationPlayerFragment fragment) {
        if (toolbarFragment != null) {
            toolbarFragment.autoHideNow();
        }
    }

    @Override
    public void onControlsEnabledChanged(AnimationPlayerFragment fragment, boolean canSeek) {
        if (toolbarFragment != null) {
            toolbarFragment.setControlsEnabled(canSeek);
        }
    }

    @Override
    public void onFirstUriSet(AnimationPlayerFragment fragment, Uri firstUri) {
        // When the player supplies no first URI, the loader's last URI is used, as set on restore
        // or before a rebuild.
        if (firstUri == null) {
            firstUri = gifLoader.lastUri;
        }
        fragment.showUris(gifLoader.getUris(), firstUri);
    }

    @Override
    public void onToolbarRequested(AnimationPlayerFragment fragment) {
        showToolbar();
    }

    @Override
    public void onMoveToFirstAvailable(AnimationPlayerFragment fragment, boolean available) {
        if (toolbarFragment != null) {
            toolbarFragment.setMoveToFirstVisible(available);
        }
    }

    @Override
    public void onMoveToLastAvailable(AnimationPlayerFragment fragment, boolean available) {
        if (toolbarFragment != null) {
            toolbarFragment.setMoveToLastVisible(available);
        }
    }

    @Override
    public void onFrameStepAvailable(AnimationPlayerFragment fragment, boolean available) {
        if (toolbarFragment != null) {
            toolbarFragment.setButtonsEnabledLater(available);
        }
    }

    @Override
    public float getPlaybackSpeed(AnimationPlayerFragment fragment) {
        return toolbarFragment == null ? 1.f
                : toolbarFragment.getPlaybackSpeed();
    }

    @Override
    public void onPrevFrame(AnimationPlayerToolbarFragment fragment) {
        prevFrame();
    }

    @Override
    public void onNextFrame(AnimationPlayerToolbarFragment fragment) {
        nextFrame();
    }

    @Override
    public void onSave(AnimationPlayerToolbarFragment fragment) {
        saveFrame();
    }

    @Override
    public void onShareFrames(AnimationPlayerToolbarFragment fragment) {
        shareGif();
    }

    @Override
    public void onShareImage(AnimationPlayerToolbarFragment fragment) {
        shareFrame();
    }

    @Override
    public void onMoveToFirst(AnimationPlayerToolbarFragment fragment) {
        seekPlayer(0);
    }

    @Override
    public void onMoveToLast(AnimationPlayerToolbarFragment fragment) {
        // Seeks to the count minus one; for example, 5 pages seek to index 4.
        seekPlayer(getPageCount() - 1);
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 10:
                // Clears the waiting marker, so hiding the bars works again, then builds the
                // views, recreates the loader and adds the player.
                removeActiveRequest(1);
                hideSystemUi();
                setupViews();
                gifLoader = createLoader(getFileInfo());
                if (gifLoader == null) {
                    finish();
                    break;
                }
                openPlayerTransaction(false).commitAllowingStateLoss();
                break;
            case 11:
                saveFrame();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPermissionRationale(int requestCode) {
        switch (requestCode) {
            case 10:
                // Request 10 gates playback, so the activity closes after the rationale toast.
                // Request 11 only reports that frames cannot be saved.
                showStringToast(R.string.about_storage_permission, Toast.LENGTH_LONG);
                finish();
                break;
            case 11:
                showStringToast(R.string.storage_permission_not_granted, Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        switch (requestCode) {
            case 10:
                // 再生などのボタンを操作不能にする
                removeToolbar();
                removePlayer();
                // Order matters: the waiting marker is removed so that showSystemUi can run, then
                // -1 is added, which removeActiveRequest never removes, keeping the bars shown.
                removeActiveRequest(1);
                showSystemUi();
                // アクティブリクエストの有効化
                addActiveRequest(-1);
                // 外部記憶装置へのアクセス許可が必要な旨を表示する
                showStoragePermissionNotice();
                break;
            case 11:
                showStringToast(R.string.storage_permission_not_granted, Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }

    public static final class FrameSaveDialog extends SaveFrameDialog {
        /**
         * @param fm 管理クラス
         * @param name 画像名
         * @return ダイアログ
         */
        public static FrameSaveDialog newInstance(FragmentManager fm, String name) {
            // Keyed by the class's simple name, so at most one save dialog exists in the manager
            // at a time.
            String tag = FrameSaveDialog.class.getSimpleName();
            if (fm.findFragmentByTag(tag) != null) {
                return null;
            }
            Bundle args = new Bundle();
            // The dialog opens on outputDir with the suggested name.
            SaveFrameDialog.putArguments(args, outputDir, name);
            FrameSaveDialog sf = new FrameSaveDialog();
            sf.setArguments(args);
            sf.show(fm, tag);
            return sf;
        }

        @Override
        protected int getSaveButtonLabel() {
            return android.R.string.ok;
        }

        @Override
        protected void onSave(String path, String name, int type) {
            // The host may be gone by the time the user confirms; in that case nothing is saved.
            AnimationActivity2 activity = (AnimationActivity2) getActivity();
            if (activity == null) {
                return;
            }
            Toast t;
            try {
                // A null path, from a released view or a missing bitmap, shows a save error.
                // Success shows the saved path under the completion message.
                String res = activity.saveFrameToFile(path, name, type);
                if (res == null) {
                    t = Toast.makeText(activity, R.string.save_frame_error, Toast.LENGTH_LONG);
                } else {
                    String label = getString(R.string.save_frame_completed) + "\n\n" + res;
                    t = Toast.makeText(activity, label, Toast.LENGTH_SHORT);
                }
                t.show();
                // Returns after showing, so the show at the end serves only the exception
                // branches.
                return;
            } catch (IOException e) {
                t = Toast.makeText(activity, R.string.save_frame_error, Toast.LENGTH_LONG);
            } catch (ImageSaver.FileCreationException e) {
                // A directory-creation failure also names the directory carried by the exception.
                t = Toast.makeText(activity,
                        String.format("%s\n'%s'", getString(R.string.mes_failed_mkdir), e.directory),
                        Toast.LENGTH_LONG);
            }
            t.show();
        }
    }
}
