/*
 * Image view for thumbnail lists that always takes exactly the size its parent offers, and skips
 * drawing when its bitmap can no longer be used.
 */
package jp.alvetor.gifplayer.gallery.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbnailListImageView extends ImageView {
    public ThumbnailListImageView(Context context) {
        super(context);
        init();
    }

    public ThumbnailListImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThumbnailListImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A BitmapDrawable whose bitmap is null or recycled draws nothing, because Canvas
            // throws when asked to draw a recycled bitmap; the view is left blank instead.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both dimensions are forced to EXACTLY at the offered size, whatever the incoming mode
        // was; under UNSPECIFIED the offered size can be 0, which gives a 0-sized view.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
