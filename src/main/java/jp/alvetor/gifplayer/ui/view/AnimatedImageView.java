/*
 * Shows an image read from a URI in a zoomable view and, when allowed, plays it as a GIF through
 * an AnimationController that calls back into this view with each frame. loadImage() blocks until
 * the view has a size, then resets the view, decodes the still image, fits it to the screen, and
 * starts any animation asked for while loading. Frames replace the displayed image; onStop
 * recycles the last frame and restores the still image. bitmapLock makes recycling wait for a draw
 * in progress, and loadLock serializes loads on one view.
 */
package jp.alvetor.gifplayer.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.io.File;
import java.io.IOException;

import jp.alvetor.gifplayer.imganim.Animation2;
import jp.alvetor.gifplayer.imganim.AnimationController;
import jp.alvetor.gifplayer.imganim.GifUriAnimation;
import jp.alvetor.gifplayer.loader.UriUtils;

/**
 * 拡大縮小などの操作とアニメーション表示に対応したイメージビュー。
 */
public class AnimatedImageView extends ZoomImageView implements AnimationController.AnimationListener {
	/**
	 * Shared by every instance, decoded on first need and decoded again if it has been recycled.
	 */
	private static Bitmap errorBitmap;
	/**
	 * Shared and rewritten by each createErrorBitmap call, then used by onDraw right after that
	 * call.
	 */
	private static final Matrix centerMatrix = new Matrix();
	private final Object loadLock = new Object();
	private Uri uri;
	/**
	 * True only while loadImage's locked body runs; the pager skips views with this set when
	 * reusing one.
	 */
	private boolean loading;
	/**
	 * Set when the still image could not be read; onDraw then shows the error icon, and animation
	 * start and reload are refused.
	 */
	private boolean loadFailed;
	/**
	 * The first decoded image, kept so it can be shown again when animation stops; animation
	 * frames are other bitmaps.
	 */
	private Bitmap stillImage;
	private OnAnimationListener animationListener;
	private AnimationController animationControl;
	private Animation2 animation;
	private long animationStartDelay;
	private OnSingleTapListener singleTapListener;
	private boolean animationEnabled = true;
	/**
	 * Compared by reloadIfChanged; stays 0 for non-file URIs because getFileLastModified returns 0
	 * for them.
	 */
	private long lastModified;
	/**
	 * Milliseconds from touch down to up of the last single tap, passed on once the tap is
	 * confirmed.
	 */
	private long tapTime;
	private OnScrollTouchedListener scrollTouchListener;
	/**
	 * True between scale begin and end, so onScrollClamped sends no edge report during a pinch.
	 */
	private boolean scaling;
	private final Object bitmapLock = new Object(); // 描画中にイメージがrecycleされないようにするためのロック
	private boolean pendingStart; // イメージ未読み込みのためアニメーションを開始できなかった場合にtrue

	// 背景色：テーマのcolorBackground、取得できない場合は黒
	private int backgroundColor;

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Paint paint = super.getPaint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// Theme colorBackground, or black when the theme does not resolve it.
		TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
		backgroundColor = ta.getColor(0, Color.BLACK);
		ta.recycle();
	}

	/**
	 * エラー表示用イメージを取得します。
	 */
	private static Bitmap createErrorBitmap(Resources res, int width, int height) {
		if (errorBitmap == null || errorBitmap.isRecycled()) {
			errorBitmap = BitmapFactory.decodeResource(res, android.R.drawable.ic_menu_report_image);
		}
		// Moves the icon's centre to the origin, then to the view centre: a 48x48 icon in a
		// 1080x1920 view is translated by -24,-24, then +540,+960, so its top-left lands at
		// 516,936.
		centerMatrix.setTranslate(-(errorBitmap.getWidth() / 2), -(errorBitmap.getHeight() / 2));
		centerMatrix.postTranslate(width / 2f, height / 2f);
		return errorBitmap;
	}

	/**
	 * 指定されたUriから表示名を取得します。
	 *
	 * @param uri 表示名を取得するURI
	 * @return 表示名
	 */
	private String getDisplayName(Uri uri) {
		// Returns null for a null URI, a missing scheme or any scheme other than file and content;
		// the scheme is compared in lower case.
		if (uri == null) return null;
		String scheme = uri.getScheme();
		if (scheme == null) return null;
		switch (scheme.toLowerCase()) {
			case ContentResolver.SCHEME_FILE: {
				return UriUtils.getFileName(uri);
			}
			case ContentResolver.SCHEME_CONTENT: {
				Cursor cursor;
				try {
					// A missing read permission gives null here, so getFileName falls back to the
					// URI path.
					cursor = getContext().getContentResolver().query(uri, null, null, null, null);
				} catch (SecurityException ex) {
					return null;
				}
				if (cursor == null) return null;
				try {
					if (!cursor.moveToFirst()) return null;
					// Prefers DISPLAY_NAME, then TITLE; the finally block closes the cursor on
					// each early return too.
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					if (column != -1) return cursor.getString(column);
					column = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
					if (column == -1) return null;
					return cursor.getString(column);
				} finally {
					cursor.close();
				}
			}
			default: {
				return null;
			}
		}
	}

	/**
	 * 処理の状態を表すコードをリスナーに通知します。
	 *
	 * @param code 通知するコード
	 */
	private void notifyStatusChanged(int code) {
		if (animationListener != null) animationListener.onStatusChanged(code);
	}

	/**
	 * 表示中のUriの最終更新日時を取得します。
	 *
	 * @return 最終更新日時。取得できない場合は0
	 */
	private long getFileLastModified() {
		if (uri == null) return 0;
		// Content URIs give 0, so for them lastModified stays equal and reloadIfChanged never
		// reloads.
		if (!UriUtils.isFileUri(uri)) return 0;
		return new File(uri.getPath()).lastModified();
	}

	/**
	 * 表示しているイメージをリセットします。
	 */
	private void resetImage() {
		super.resetState();
		// Recycled under bitmapLock so a draw in progress finishes first; the field keeps the
		// recycled bitmap, which onStop detects through isRecycled.
		if (stillImage != null) synchronized (bitmapLock) {
			stillImage.recycle();
		}
		loadFailed = false;
		// postInvalidate, because this runs on the loader thread.
		postInvalidate();
	}

	@Override
	public Animation2 fetchAnimation(AnimationController.AnimationHandle handle) {
		return animation;
	}

	@Override
	protected void setScale(float scale, boolean automatic) {
		// Scales outside 0.1 to 50 are dropped and the current scale stays; a fit scale of 0.05
		// for a very large image has no effect.
		if (scale < 0.1f || scale > 50f) return;
		super.setScale(scale, automatic);
	}

	@Override
	public void onStatusChanged(AnimationController.AnimationHandle handle, int code) {
		notifyStatusChanged(code);
	}

	@Override
	public void onLoopEnd(AnimationController.AnimationHandle handle, int frameCount, boolean restarting) {
		if (animationListener != null) animationListener.onLoopEnd(frameCount, restarting);
	}

	@Override
	public void onFrameReady(AnimationController.AnimationHandle handle, Bitmap frame, int index, boolean paused) {
		// Each frame becomes the displayed image, and the matrix is rebuilt so the current zoom
		// and rotation apply to it.
		super.setBaseImage(frame, 1);
		refreshDrawMatrix();
		if (paused && animationListener != null) animationListener.onPausedFrameReady(index);
	}

	public boolean isLoadFailed() {
		return loadFailed;
	}

	@Override
	protected boolean interceptScaleBegin(ScaleGestureDetector detector) {
		// During a pinch both edges are reported as not reached; false leaves the scale handling
		// to the base class.
		scaling = true;
		if (scrollTouchListener != null) scrollTouchListener.onScrollTouched(false, false);
		return false;
	}

	@Override
	public boolean fetchSize(AnimationController.AnimationHandle handle, int[] sizeOut) {
		sizeOut[0] = getOriginalImageWidth();
		sizeOut[1] = getOriginalImageHeight();
		return true;
	}

	public synchronized boolean startAnimation(AnimationController controller) {
		setImageAnimationControl(controller);
		return startAnimationIfReady();
	}

	@Override
	public void onStart(AnimationController.AnimationHandle handle) {
		if (animationListener != null) animationListener.onAnimationStart();
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	protected boolean interceptScaleEnd(ScaleGestureDetector detector) {
		scaling = false;
		onScrollClamped();
		return false;
	}

	@Override
	public boolean canDecode(AnimationController.AnimationHandle handle, int index) {
		return true;
	}

	@Override
	public void onStop(AnimationController.AnimationHandle handle) {
		// The animation object is dropped, and the last frame is recycled unless it is the still
		// image itself.
		animation = null;
		Bitmap current = getBaseImage();

		if (current != null && current != stillImage) {
			synchronized (bitmapLock) {
				current.recycle();
			}
		}
		// The still image is restored, or read again from the URI if it is gone. A read failure
		// shows the error image, as the frame on screen has been recycled.
		if (stillImage != null && !stillImage.isRecycled()) {
			super.setBaseImage(stillImage, 1);
		} else try {
			loadImage(uri);
			stillImage = getBaseImage();
		} catch (IOException ex) {
			loadFailed = true;
		}
		refreshDrawMatrix();
	}

	/**
	 * Returns false with no URI, after a failed load, or with an unchanged timestamp; otherwise it
	 * loads on the calling thread and returns true even if that load fails.
	 */
	public boolean reloadIfChanged() {
		if (uri == null) return false;
		if (loadFailed) return false;
		if (lastModified == getFileLastModified()) return false;
		loadImage();
		return true;
	}

	public void updateLastModified() {
		// Skipped after a failure, so the timestamp of the last good load is kept.
		if (loadFailed) return;
		lastModified = getFileLastModified();
	}

	@Override
	public void onPause(AnimationController.AnimationHandle handle) {
		if (animationListener != null) animationListener.onAnimationPause();
	}

	public void disableAnimation() {
		animationEnabled = false;
	}

	@Override
	public void onResume(AnimationController.AnimationHandle handle) {
		if (animationListener != null) animationListener.onAnimationResume();
	}

	public void enableAnimation() {
		animationEnabled = true;
	}

	/**
	 * Returns false with no URI, on interrupt while waiting, or when the URI changed meanwhile; a
	 * failed read still returns true with loadFailed set.
	 */
	public boolean loadImage() {
		if (uri == null) return false;
		Uri current = uri;

		synchronized (loadLock) {
			loading = true;

			try {
				try {
					// Polls every millisecond until the view has been measured, since the fit
					// scale needs its size; an interrupt, as when the loader thread stops,
					// abandons the load.
					while (getWidth() == 0 || getHeight() == 0) {
						Thread.sleep(1);
					}
				} catch (InterruptedException ex) {
					return false;
				}

				// Clears loadFailed and the previous image before decoding.
				resetImage();

				// 待機中にUriが更新されたら読み込むのは中止
				if (!current.equals(uri)) return false;

				try {
					loadImage(current);
				} catch (IOException ex) {
					loadFailed = true;
				}

				// 更新されてないかまたチェック
				if (!current.equals(uri)) return false;

				stillImage = getBaseImage();
				// A null image after the read also counts as a failure.
				if (stillImage == null) loadFailed = true;
				else {
					setScale(getFitScreenScale(), true);
					refreshDrawMatrix();
				}

				// ロード中にアニメーションを開始させようとしていた場合はここで開始
				if (pendingStart && stillImage != null) {
					startAnimationIfReady();
				}
			} finally {
				// Cleared on every path, including the early returns.
				loading = false;
			}
			return true;
		}
	}

	@Override
	public int getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public Bitmap getCurrentImage() {
		return getBaseImage();
	}

	public String getExtension() {
		String name = getFileName();
		// Includes the dot: "anim.gif" gives ".gif", "a.b.gif" gives ".gif", and a name without a
		// dot gives "".
		int index = name.lastIndexOf('.');
		return index == -1 ? "" : name.substring(index);
	}

	public String getFileName() {
		if (uri == null) return "";

		// 表示名が取得できる場合はそれを返す
		String displayName = getDisplayName(uri);
		if (displayName != null) {
			return displayName;
		}

		// 取得できない場合はURIから解析する
		String value = uri.getLastPathSegment();
		if (value == null) {
			value = uri.getPath();
		}
		if (value == null) {
			return "";
		}
		return value;
	}

	public String getNameWithoutExtension() {
		String name = getFileName();
		if (name.isEmpty()) return "";
		// "anim.gif" gives "anim"; ".gif" gives "" because the dot is at index 0.
		int index = name.lastIndexOf('.');
		if (index != -1) {
			return name.substring(0, index);
		}
		return name;
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	protected void onScrollClamped() {
		super.onScrollClamped();
		// The check treats scrollX in unscaled image units: view 1080, scale 2, image width 1000
		// gives w 540, so scrollX 0 reports left and 460 reports right; an image no wider than the
		// view reports both edges.
		if (scrollTouchListener != null && !scaling) {
			float scale = getScale();
			float scrollX = getScrollLeft();

			int width = getRotatedOriginalImageWidth();
			int w = (int) (getWidth() / scale);

			if (scale * width > getWidth()) {
				scrollTouchListener.onScrollTouched(scrollX <= 0, scrollX + w >= width);
			} else {
				scrollTouchListener.onScrollTouched(true, true);
			}
		}
	}

	@Override
	public boolean isAtLeftEdge() {
		return super.isAtLeftEdge();
	}

	@Override
	public boolean isAtRightEdge() {
		return super.isAtRightEdge();
	}

	@Override
	public void cycleRotation() {
		super.cycleRotation();
		// Rotation swaps the image's width and height, so the matrix is rebuilt.
		refreshDrawMatrix();
	}

	/**
	 * 画像のアニメーション表示の即時開始を試行します。
	 *
	 * @return アニメーションを開始できた場合にtrue、できなかった場合にfalse
	 */
	public synchronized boolean startAnimationIfReady() {
		// Disabled animation, a failed load, no controller, or a side over 2048 pixels return
		// false without deferring; only a missing still image sets pendingStart for loadImage to
		// pick up.
		if (!animationEnabled) return false;
		if (loadFailed) return false;
		if (animationControl == null) return false;
		if (getOriginalImageWidth() > 2048 || getOriginalImageHeight() > 2048) return false;
		if (stillImage == null) {
			pendingStart = true;
			return false;
		}
		pendingStart = false;
		// Any running animation is cancelled before a new GifUriAnimation is built from the
		// current URI.
		animationControl.cancel();
		animation = new GifUriAnimation(getContext().getApplicationContext(), uri);
		animationControl.startAnimation(this, animationStartDelay);
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelZoom();
		cancelFling();
		if (stillImage != null) synchronized (bitmapLock) {
			stillImage.recycle();
		}
		// With the URI cleared, reloadIfChanged and getFileName return early after detach.
		stillImage = null;
		uri = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the centred error icon instead of the image; an OutOfMemoryError while decoding it
		// leaves the view blank.
		if (loadFailed) {
			try {
				Bitmap errorImage = createErrorBitmap(getResources(), getWidth(), getHeight());
				canvas.drawBitmap(errorImage, centerMatrix, null);
			} catch (OutOfMemoryError ex) {
			}
			return;
		}

		// Held while drawing so that recycle calls under the same lock wait.
		synchronized (bitmapLock) {
			super.onDraw(canvas);
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (singleTapListener != null) singleTapListener.onSingleTap(e, tapTime);
		return super.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		tapTime = e.getEventTime() - e.getDownTime();
		return super.onSingleTapUp(e);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refreshDrawMatrix();
	}

	/**
	 * イメージ表示幅を画面に合わせます。
	 */
	public void setFitScreenScale(boolean refreshMatrix) {
		setScale(getFitScreenScale(), true);
		if (refreshMatrix) refreshDrawMatrix();
	}

	public synchronized void setImageAnimationControl(AnimationController controller) {
		animationControl = controller;
	}

	/**
	 * アニメーション開始までの遅延を設定します。
	 */
	public void setImageAnimationStartDelay(long delay) {
		animationStartDelay = delay;
	}

	public void setOnAnimationListener(OnAnimationListener listener) {
		animationListener = listener;
	}

	/**
	 * 表示位置が左右の端にあるかを通知するリスナーを設定します。
	 */
	public void setOnScrollTouched(OnScrollTouchedListener listener) {
		scrollTouchListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}

	public void setUri(Uri uri) {
		// Only stores the URI; loadImage must be called, and a change during a load makes that
		// load stop.
		this.uri = uri;
	}

	/**
	 * アニメーションの状態を示すイベントのリスナーです。
	 */
	public interface OnAnimationListener {
		void onAnimationStart();
		void onAnimationPause();
		void onAnimationResume();
		void onStatusChanged(int code);
		/**
		 * frameCount and restarting are passed on unchanged from the controller's loop-end
		 * callback.
		 */
		void onLoopEnd(int frameCount, boolean restarting);
		void onPausedFrameReady(int index);
	}

	/**
	 * 表示位置が左右の端にあるかを通知するリスナーです。
	 */
	public interface OnScrollTouchedListener {
		/**
		 * true means the displayed area reaches that side of the image.
		 */
		void onScrollTouched(boolean left, boolean right);
	}

	public interface OnSingleTapListener {
		/**
		 * pressTime is the tap's duration from touch down to touch up, in milliseconds.
		 */
		void onSingleTap(MotionEvent e, long pressTime);
	}
}
