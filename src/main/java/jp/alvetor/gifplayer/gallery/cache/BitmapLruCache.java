/*
 * Holds bitmaps under a limit measured in kilobytes of pixel memory and drops the least recently
 * used ones once the total passes it, optionally recycling each bitmap that leaves. Every public
 * method locks on the wrapper, and each one treats a recycled bitmap as absent, so callers get
 * either a live bitmap or null.
 */
package jp.alvetor.gifplayer.gallery.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache<K> {

	private class SizedLruCache extends LruCache<K, Bitmap> {

		public SizedLruCache(int maxSize) {
			super(maxSize);
		}

		/**
		 * Weight in whole kilobytes, rounded down: a 100x100 ARGB_8888 bitmap has 400 row bytes,
		 * so 400 * 100 / 1024 = 39. A bitmap under 1 KB weighs 0 and so never counts toward the
		 * limit.
		 */
		protected int measure(K key, Bitmap value) {
			if (value == null) {
				return 0;
			}
			return value.getRowBytes() * value.getHeight() / 1024;
		}

		/**
		 * This runs on eviction, remove and replacement alike. So when recycleOnEvict is set, a
		 * removed or replaced bitmap is recycled too, unless it replaces itself.
		 */
		protected void onEvict(boolean evicted, K key, Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			if (recycleOnEvict && oldValue != null && oldValue != newValue) {
				oldValue.recycle();
			}
		}

		@Override
		protected void entryRemoved(boolean evicted, K key, Bitmap oldValue, Bitmap newValue) {
			onEvict(evicted, key, oldValue, newValue);
		}

		@Override
		protected int sizeOf(K key, Bitmap value) {
			return measure(key, value);
		}

	}

	private final SizedLruCache cache;
	private boolean recycleOnEvict;

	/**
	 * @param maxSize
	 *            最大容量[KB]
	 * @param recycleOnEvict
	 *            true=キャッシュから追い出されたビットマップを破棄する
	 */
	public BitmapLruCache(int maxSize, boolean recycleOnEvict) {
		cache = new SizedLruCache(maxSize);
		this.recycleOnEvict = recycleOnEvict;
	}

	public Bitmap get(K key) {
		synchronized (this) {
			Bitmap value = cache.get(key);
			// A bitmap recycled elsewhere while cached is dropped here, so it stops taking up
			// capacity.
			if (value == null || value.isRecycled()) {
				cache.remove(key);
				return null;
			}
			return value;
		}
	}

	/**
	 * ビットマップをキャッシュに追加します. 容量が制限を超えた場合, 最近もっとも使われていないアイテムを破棄します.
	 * 
	 * @return 以前にキャッシュに登録されていたビットマップがある場合, それを返します
	 */
	public Bitmap put(K key, Bitmap value) {
		synchronized (this) {
			// Putting null or a recycled bitmap removes the key instead, because LruCache rejects
			// null values.
			if (value == null || value.isRecycled()) {
				return remove(key);
			}
			Bitmap oldValue = cache.put(key, value);
			// With recycling on, the removal callback has already recycled a replaced bitmap
			// during this put, so the caller gets null in that case.
			if (oldValue != null && oldValue.isRecycled()) {
				oldValue = null;
			}
			return oldValue;
		}
	}

	public void clear() {
		synchronized (this) {
			// Every entry leaves through the removal callback, so with recycling on each cached
			// bitmap is recycled here.
			cache.evictAll();
		}
	}

	public Bitmap remove(K key) {
		synchronized (this) {
			Bitmap value = cache.remove(key);
			if (value != null && value.isRecycled()) {
				value = null;
			}
			return value;
		}
	}

}
