/*
 * Keeps thumbnails by URI and throws each one out when its source's modification time changes. put
 * records the time it sees when storing. get reads the time again and returns the cached bitmap
 * only if the two match; otherwise it removes the bitmap. The time comes from the file itself for
 * file URIs and from the provider's date_modified column for all other URIs. Every public method
 * synchronizes on this object.
 */
package jp.alvetor.gifplayer.gallery.cache.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.alvetor.gifplayer.gallery.cache.BitmapLruCache;

public class ThumbnailCache {

	private BitmapLruCache<Uri> cache;
	private Map<Uri, Long> modifiedTimes;
	private ContentResolver resolver;
	private boolean released;

	/**
	 * @param maxSize
	 *            キャッシュの最大容量[KB].
	 * @param recycleOnEvict
	 *            true=キャッシュから追い出したサムネイル画像を破棄する.
	 */
	public ThumbnailCache(Context context, int maxSize, boolean recycleOnEvict) {
		resolver = context.getContentResolver();
		cache = new BitmapLruCache<Uri>(maxSize, recycleOnEvict);
		modifiedTimes = new HashMap<Uri, Long>();
	}

	/**
	 * @return 取得できなかった場合は0を返します.<br>
	 *         ファイルが存在するが最終更新日が0の場合は-1を返します.
	 */
	private long getModifiedTime(Uri uri) {
		if (uri == null) {
			return 0;
		}
		String path = uri.getPath();
		if (path == null || path.length() == 0) {
			return 0;
		}
		String scheme = uri.getScheme();
		if ("file".equalsIgnoreCase(scheme)) {
			File file = new File(path);
			long lm = file.lastModified();
			if (lm == 0 && file.exists()) {
				lm = -1;
			}
			return lm;
		} else {
			// A query error, an empty result or a missing column all give 0.
			try {
				String[] columns = { "date_modified" };
				Cursor c = resolver.query(uri, columns, null, null, null);
				if (c == null) {
					return 0;
				}
				try {
					if (!c.moveToFirst()) {
						return 0;
					}
					int col = c.getColumnIndex("date_modified");
					if (col == -1) {
						return 0;
					}
					return c.getLong(col);
				} finally {
					c.close();
				}
			} catch (Throwable t) {
				return 0;
			}
		}

	}

	/**
	 * @return キャッシュが取得できなかった場合, またはユーティリティが解放済みの場合, null
	 */
	public Bitmap get(Uri uri) {
		synchronized (this) {
			if (released) {
				return null;
			}
			if (uri == null) {
				return null;
			}
			boolean valid = false;
			Long pLastModified = modifiedTimes.get(uri);
			if (pLastModified != null) {
				long lm = getModifiedTime(uri);
				// Compared as primitives after unboxing. A URI whose time was never readable at
				// put has no entry, so it always misses here; so does one whose current time now
				// reads as 0.
				if (pLastModified == lm) {
					valid = true;
				}
			}
			if (!valid) {
				// 存在しない場合, 最終更新日不一致は破棄する
				cache.remove(uri);
				return null;
			}
			return cache.get(uri);
		}
	}

	/**
	 * @return ユーティリティが解放済みの場合, null
	 */
	public Bitmap put(Uri uri, Bitmap bitmap) {
		synchronized (this) {
			if (released) {
				return null;
			}
			if (uri == null) {
				return null;
			}
			long lm = getModifiedTime(uri);
			// An unreadable time leaves any earlier entry untouched, but the bitmap is stored
			// either way.
			if (lm != 0) {
				modifiedTimes.put(uri, lm);
			}
			return cache.put(uri, bitmap);
		}
	}

	/**
	 * キャッシュしたサムネイル画像をすべてクリア
	 */
	public void clear() {
		synchronized (this) {
			if (released) {
				return;
			}
			cache.clear();
		}
	}

}
