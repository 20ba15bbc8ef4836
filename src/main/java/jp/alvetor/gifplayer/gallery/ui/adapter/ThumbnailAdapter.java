/*
 * Binds cursor rows of images to item views: it fills the title, directory and date text and loads
 * each thumbnail off the main thread. bindView shows a cached thumbnail at once when a valid one
 * exists. Otherwise it shows an empty drawable sized like the loader's target and starts a
 * background task. That task checks the cache, decodes through the loader and stores the result,
 * then, back on the main thread, shows it only if the view still carries the same URI tag. Holders
 * with started tasks are tracked weakly, so swapping the cursor cancels their loads and
 * animations.
 */
package jp.alvetor.gifplayer.gallery.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.BitmapLoader;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.ThumbnailCache;
import jp.alvetor.gifplayer.gallery.ui.view.ThumbnailListImageView;

public class ThumbnailAdapter extends CursorAdapter {

	private ThumbnailCache thumbnailCache;
	/**
	 * Weak keys let a holder whose item view is gone drop out without being removed explicitly.
	 */
	private Set<ViewHolder> activeHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

	private LayoutInflater inflater;
	private LayoutSizes layoutSizes;

	private int animationId;

	private BitmapLoader bitmapLoader;

	/**
	 * Applied to each thumbnail view's layout params in bindView; both stay 0 until setItemSize is
	 * called.
	 */
	private int itemWidth;
	private int itemHeight;

	private DateFormat dateFormat;
	/**
	 * A single Date is reset for each bound row rather than a new one being created on every bind.
	 */
	private Date date;

	private static class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView date;
		ThumbnailListImageView thumbnail;
		ThumbnailLoadTask loadTask;
	}

	/**
	 * An invisible drawable whose intrinsic size is the loader's target size at the moment it is
	 * created, giving the image view an empty image of thumbnail size.
	 */
	private static class PlaceholderDrawable extends Drawable {

		int intrinsicHeight;

		int intrinsicWidth;

		PlaceholderDrawable(BitmapLoader loader) {
			intrinsicWidth = loader.getWidth();
			intrinsicHeight = loader.getHeight();
		}

		@Override
		public void draw(Canvas canvas) {
			// 何もしない
		}

		@Override
		public int getIntrinsicHeight() {
			return intrinsicHeight;
		}

		@Override
		public int getIntrinsicWidth() {
			return intrinsicWidth;
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

	}

	/**
	 * A null result, either before a load finishes or after a failed one, shows the empty sized
	 * drawable.
	 */
	private static void showThumbnail(ThumbnailListImageView imageView, Bitmap thumbnail, BitmapLoader loader) {
		if (thumbnail == null) {
			imageView.setImageDrawable(new PlaceholderDrawable(loader));
		} else {
			imageView.setImageBitmap(thumbnail);
		}
	}

	private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private Uri uri;
		private BitmapLoader loader;
		private WeakReference<ThumbnailListImageView> imageRef;
		private ThumbnailCache cache;

		ThumbnailLoadTask(Uri uri, ThumbnailListImageView thumbnail, BitmapLoader loader, ThumbnailCache cache) {
			this.uri = uri;
			this.imageRef = new WeakReference<ThumbnailListImageView>(thumbnail);
			this.loader = loader;
			this.cache = cache;
		}

		/**
		 * Runs on a background thread. The cache is checked again because it may have been filled
		 * since bindView looked. A cancellation noticed after that check skips the decode.
		 */
		protected Bitmap decodeThumbnail(Void... params) {
			Bitmap bitmap = null;
			if (cache != null) {
				bitmap = cache.get(uri);
			}
			if (isCancelled()) {
				return null;
			}
			if (bitmap == null) {
				bitmap = loader.load(uri);
				if (bitmap != null) {
					if (cache != null) {
						cache.put(uri, bitmap);
					}
				}
			}
			return bitmap;
		}

		protected void showResult(Bitmap bitmap) {

			ThumbnailListImageView view = imageRef.get();
			if (view != null) {
				// The view may have been rebound to another row during the load; the URI tag set
				// in bindView decides whether this result still belongs to it.
				Uri targetUri = (Uri) view.getTag(R.id.thumb_uri);
				if (uri.equals(targetUri)) {
					showThumbnail(view, bitmap, loader);

					Animation loadAnim = (Animation) view.getTag(R.id.view_animation);
					if (loadAnim != null) {
						view.startAnimation(loadAnim);
					}
				}
			}

			// The finished task stays referenced from its holder, so clearing these leaves it no
			// longer pointing at the loader or cache.
			cache = null;
			loader = null;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return decodeThumbnail(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cache = null;
			loader = null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showResult(result);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(layoutSizes.itemLayoutRes, parent, false);

		ViewHolder holder = new ViewHolder();

		// Views missing from the layout come back null. bindView skips each null text view and all
		// thumbnail work, but a nonzero animation id requires the thumbnail view to be present.
		holder.thumbnail = (ThumbnailListImageView) v.findViewById(layoutSizes.thumbnailId);
		holder.title = (TextView) v.findViewById(layoutSizes.titleId);
		holder.subtitle = (TextView) v.findViewById(layoutSizes.subtitleId);
		holder.date = (TextView) v.findViewById(layoutSizes.dateId);

		// The animation is created once per item view and kept as a tag, then started each time a
		// background load shows its result.
		if (animationId != 0) {
			Animation loadAnim = AnimationUtils.loadAnimation(context, animationId);
			holder.thumbnail.setTag(R.id.view_animation, loadAnim);
		}

		v.setTag(holder);
		return v;
	}

	public void setItemSize(int width, int height, boolean invalidate) {
		itemWidth = width;
		itemHeight = height;
		if (invalidate) {
			// Rebinding the visible items applies the new size to their layout params.
			notifyDataSetChanged();
		}
	}

	public void setSquareItemSize(int itemSize, boolean invalidate) {
		setItemSize(itemSize, itemSize, invalidate);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		TextView tv;
		tv = holder.title;
		if (tv != null) {
			tv.setText(GalleryContract.getName(cursor));
		}
		tv = holder.subtitle;
		if (tv != null) {
			tv.setText(GalleryContract.getDirectory(cursor));
		}
		tv = holder.date;
		if (tv != null) {
			date.setTime(GalleryContract.getModified(cursor));
			tv.setText(dateFormat.format(date));
		}

		Bitmap thumbnail = null;
		Uri uri;

		ThumbnailListImageView thumbnailView = holder.thumbnail;
		if (thumbnailView != null) {
			// Stops a load animation still running from the row this view showed before.
			thumbnailView.clearAnimation();

			ViewGroup.LayoutParams params = thumbnailView.getLayoutParams();
			// Params are changed only when they differ, so a bind at the same size does not
			// request a new layout.
			if (params != null && (params.width != itemWidth || params.height != itemHeight)) {
				params.width = itemWidth;
				params.height = itemHeight;
				thumbnailView.setLayoutParams(params);
			}
			uri = GalleryContract.getThumbnail(cursor);
			if (uri != null) {
				boolean filled = false;
				if (holder.loadTask != null) {
					// Cancels the load started for the row this view showed before, whose result
					// is no longer needed.
					holder.loadTask.cancel(true);
				}
				if (thumbnailCache != null) {
					thumbnail = thumbnailCache.get(uri);
					// This check catches a bitmap recycled after the cache handed it out.
					if (thumbnail != null && !thumbnail.isRecycled()) {
						showThumbnail(thumbnailView, thumbnail, bitmapLoader);
						filled = true;
					}
				}
				if (!filled) {
					showThumbnail(thumbnailView, null, bitmapLoader);
					holder.loadTask = new ThumbnailLoadTask(uri, thumbnailView, bitmapLoader, thumbnailCache);
					holder.loadTask.execute();
					activeHolders.add(holder);
				}
			}
			// The tag is set after the task starts, and also when the URI is null. The task reads
			// it only in its main-thread completion, after this bind has finished. A null or
			// different tag keeps any older task's result off this view.
			thumbnailView.setTag(R.id.thumb_uri, uri);
		}
	}

	public ThumbnailAdapter(Context context, Cursor c, LayoutSizes sizes, BitmapLoader bitmapLoader, ThumbnailCache thumbnailCache,
			int animationId) {
		super(context, c, 0);
		// The sizes are copied, so later changes to the caller's public id fields do not reach
		// this adapter.
		this.layoutSizes = sizes.copy();
		inflater = LayoutInflater.from(context);
		this.bitmapLoader = bitmapLoader;
		this.thumbnailCache = thumbnailCache;
		this.animationId = animationId;
		dateFormat = android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
		date = new Date();
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Loads for rows of the old cursor are stopped before the cursor changes.
		cancelPendingLoads();
		return super.swapCursor(cursor);
	}

	protected LayoutInflater getInflater() {
		return inflater;
	}

	public void cancelPendingLoads() {
		for (ViewHolder holder : activeHolders) {
			if (holder == null) {
				continue;
			}
			if (holder.loadTask != null) {
				holder.loadTask.cancel(true);
			}
			// holder.thumbnail is not null here, because holders enter the set only from bindView
			// when a thumbnail view exists.
			Animation loadAnim = holder.thumbnail.getAnimation();
			if (loadAnim != null) {
				loadAnim.cancel();
			}
		}
		// Holders whose tasks already finished are forgotten as well; cancelling a finished task
		// earlier in the loop had no effect.
		activeHolders.clear();
	}

	private HashMap<String, Long> sectionDates = new HashMap<String, Long>();

	public static final class LayoutSizes implements Cloneable {
		public final int itemLayoutRes;
		public int thumbnailId, titleId, subtitleId, dateId;

		public LayoutSizes(int itemLayout, int thumbnailId, int titleId, int subtitleId, int dateId) {
			itemLayoutRes = itemLayout;
			this.thumbnailId = thumbnailId;
			this.titleId = titleId;
			this.subtitleId = subtitleId;
			this.dateId = dateId;
		}

		@Override
		protected Object clone() {
			return copy();
		}

		protected LayoutSizes copy() {
			try {
				// Object.clone copies the fields one by one, which yields a full copy here because
				// every field is an int.
				return (LayoutSizes) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

	}

}
