/*
 * Decodes an image through the content resolver into exactly the requested width and height, in
 * RGB_565. It first reads only the bounds, picks a subsample factor from them, then decodes at
 * that factor. If the result's size differs, it scales and centre-crops it onto a new bitmap. Any
 * failure along the way falls back to the inherited placeholder.
 */
package jp.alvetor.gifplayer.gallery.cache.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import java.io.InputStream;

/**
 * 目的のサイズの画像をロードする. ロードはコンテンツリゾルバ経由でストリームを開いて行う.
 * 
 */
public class UriBitmapLoader extends BitmapLoader {

	private Paint paint;
	private ContentResolver resolver;

	public UriBitmapLoader(Context context, int initialWidth, int initialHeight) {
		this(context, initialWidth, initialHeight, null);
	}

	/**
	 * @param paint
	 *            ダウンサンプリング, 歪み補正に使う {@link Paint}. <br>
	 *            null指定の場合, デフォルトのPaintを使用します.
	 */
	public UriBitmapLoader(Context context, int initialWidth, int initialHeight, Paint paint) {
		super(context, initialWidth, initialHeight);
		if (paint == null) {
			this.paint = new Paint();
			this.paint.setAntiAlias(true);
			this.paint.setFilterBitmap(true);
		} else
			this.paint = paint;
		resolver = context.getContentResolver();
	}

	/**
	 * 読み込む画像のサイズを少なくするためのサンプルサイズを計算します.
	 */
	protected static int computeSampleSize(int width_to, int height_to, int width_from, int height_from) {
		int sampleSize = Math.max(width_from / (int) (width_to * 1.5) + 1, height_from / (int) (height_to * 1.5) + 1);
		int result = 0;
		if (sampleSize > 1) {
			if (sampleSize % 2 == 0) {
				result = sampleSize;
			} else {
				// 奇数の場合はそれ以下の最大の2のべき乗
				for (int size = 2; size <= sampleSize; size <<= 1) {
					result = size;
				}
			}
		}
		return result;
	}

	@Override
	protected Bitmap decode(Uri uri, int width, int height) {
		// Release may happen between the check in load and this call, so it is checked again.
		if (isReleased()) {
			return null;
		}
		if (uri == null || width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			// サイズを計算
			InputStream is = resolver.openInputStream(uri);
			if (is == null) {
				return null;
			}
			BitmapFactory.Options options;
			try {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
			options.inSampleSize = computeSampleSize(width, height, options.outWidth, options.outHeight);

			// デコードして足りない分はリサイズ
			options.inJustDecodeBounds = false;
			is = resolver.openInputStream(uri);
			if (is == null) {
				return null;
			}
			Bitmap decoded = null;

			try {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				decoded = BitmapFactory.decodeStream(is, null, options);

				// If the decoder returns null, this throws, and that case also ends in the
				// placeholder.
				if (decoded.getWidth() != width || decoded.getHeight() != height) {
					float ratio;
					int width_from = decoded.getWidth();
					int height_from = decoded.getHeight();
					// The scale makes the shorter source side fit the matching target side, and
					// the translation centres the overflow. For example, a 250x150 decode into
					// 100x100 gives ratio 100/150, a scaled width of 166 and a shift of 33 pixels
					// to the left.
					if (width_from > height_from) {
						ratio = (float) height / (float) height_from;
					} else {
						ratio = (float) width / (float) width_from;
					}
					Canvas canvas;
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					canvas = new Canvas(bitmap);

					Matrix mat = new Matrix();
					mat.postScale(ratio, ratio);
					mat.postTranslate(-(((int) (width_from * ratio) - width) / 2), -(((int) (height_from * ratio) - height) / 2));

					canvas.drawBitmap(decoded, mat, paint);
				} else {
					bitmap = decoded;
				}
			} finally {
				// The intermediate decode is recycled only when a new bitmap was drawn from it;
				// when the decode itself is returned it must stay alive.
				if (decoded != bitmap) {
					decoded.recycle();
				}
				is.close();
			}

		} catch (Throwable t) {
			// Covers I/O errors, decode failures and out-of-memory errors alike; the placeholder
			// itself may also be null.
			bitmap = createPlaceholder(width, height);
		}

		return bitmap;
	}

	@Override
	protected void onRelease() {
		// nop
	}

}
