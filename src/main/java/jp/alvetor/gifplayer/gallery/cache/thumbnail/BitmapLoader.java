/*
 * Turns a URI into a bitmap of a settable target size and keeps one placeholder bitmap for
 * failures. A single lock guards the size, the released flag and the stored placeholder. load
 * takes a snapshot of the size under the lock and then runs the subclass decode outside it, so a
 * long decode never blocks setSize. Once released, load returns null, and onRelease has run
 * exactly once.
 */
package jp.alvetor.gifplayer.gallery.cache.thumbnail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;

public abstract class BitmapLoader {

	private final Object lock = new Object();
	private Resources resources;
	private boolean released;

	private Bitmap placeholder;
	private int width;
	private int height;

	private Context context;

	protected abstract Bitmap decode(Uri uri, int width, int height);

	protected abstract void onRelease();

	/**
	 * Reuses the stored placeholder only while it is alive and matches the requested size.
	 * Otherwise it draws the system report-image icon centred on a transparent bitmap: for
	 * example, a 48x48 icon in a 200x150 bitmap lands at (76, 51). Drawing happens outside the
	 * lock, so two threads may each build one, and the last one stored is kept. Any failure gives
	 * null.
	 */
	protected Bitmap createPlaceholder(int width, int height) {
		if (width == 0 || height == 0) {
			return null;
		}
		synchronized (lock) {
			if (!released && placeholder != null && !placeholder.isRecycled() && placeholder.getWidth() == width
					&& placeholder.getHeight() == height) {
				return placeholder;
			}
		}
		try {
			Bitmap defaultPic = BitmapFactory.decodeResource(resources, android.R.drawable.ic_menu_report_image);
			Bitmap placeholder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(placeholder);
			cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			cv.drawBitmap(defaultPic, (width - defaultPic.getWidth()) / 2, (height - defaultPic.getHeight()) / 2, null);

			synchronized (lock) {
				// After release the new bitmap is still handed to the caller but not stored, so
				// placeholder stays null as release left it.
				if (!released) {
					this.placeholder = placeholder;
				}
				return placeholder;
			}
		} catch (Throwable t) {
			return null;
		}
	}

	public BitmapLoader(Context context, int initialWidth, int initialHeight) {
		this.context = context;
		this.resources = context.getResources();
		width = initialWidth;
		height = initialHeight;

	}

	public final Bitmap load(Uri uri) {
		int width;
		int height;
		synchronized (lock) {
			if (released) {
				return null;
			}
			width = this.width;
			height = this.height;
		}
		try {
			// Any Throwable from the subclass, out-of-memory errors included, becomes a null
			// result.
			return decode(uri, width, height);
		} catch (Throwable t) {
			return null;
		}
	}

	public final void release() {
		synchronized (lock) {
			if (released) {
				return;
			}
			released = true;
			placeholder = null;
			// onRelease runs while the lock is held, so subclass code there must not wait on
			// another thread that calls into this loader.
			onRelease();
		}
	}

	/**
	 * @param size
	 *            幅, 高さ 両方の目標の大きさ
	 */
	public void setSquareSize(int size) {
		synchronized (lock) {
			// The lock is reentrant, so setSize takes it again without blocking.
			setSize(size, size);
		}
	}

	public void setSize(int width, int height) {
		synchronized (lock) {
			this.width = width;
			this.height = height;
		}
	}

	public final boolean isReleased() {
		synchronized (lock) {
			return released;
		}
	}

	public int getWidth() {
		synchronized (lock) {
			return width;
		}
	}

	public int getHeight() {
		synchronized (lock) {
			return height;
		}
	}
}
