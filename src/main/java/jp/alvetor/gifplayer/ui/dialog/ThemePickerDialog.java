/*
 * Theme picker that shows a grid of round two-colour swatches, one for each theme from Themes. The
 * current theme arrives through the arguments. Tapping a different theme notifies the host
 * activity through ThemeSelectedListener, and any tap dismisses the dialog. ThemeAdapter builds
 * each swatch from the theme's colours and caches it by theme id, and ThemeSwatchDrawable paints
 * it.
 */
package jp.alvetor.gifplayer.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.app.Themes;
import jp.alvetor.gifplayer.app.Themes.Theme;

public class ThemePickerDialog extends BaseDialog {

    public static final String TAG = "jp.alvetor.gifplayer.ui.a.b";

    private ThemeSelectedListener listener;
    private Theme selectedTheme;
    private int selectedIndex = -1;
    private Theme[] themes;

    public interface ThemeSelectedListener {
        void onThemeSelected(ThemePickerDialog dialog, Theme theme);
    }

    /**
     * The current theme is stored as a parcelable under "def" and read back in onCreate.
     */
    public static ThemePickerDialog newInstance(Theme currentTheme) {
        ThemePickerDialog dlg = new ThemePickerDialog();
        Bundle args = new Bundle();
        args.putParcelable("def", currentTheme);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedTheme = getArguments().getParcelable("def");
        // The full theme list is rebuilt from Themes on every create.
        themes = Themes.create().getAllThemes();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ThemeSelectedListener; any other context makes this cast
        // throw ClassCastException.
        listener = (ThemeSelectedListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ThemeAdapter adapter = new ThemeAdapter(getActivity(), themes);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.app_theme_picker, null);
        GridView gridView = contentView.findViewById(R.id.appThemes);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Theme theme = adapter.getThemeAt(i);
                // This is an object identity check: the listener is called only when the tapped
                // theme is not the very same object as the preselected one, and the dialog closes
                // either way.
                if (selectedTheme != theme) {
                    listener.onThemeSelected(ThemePickerDialog.this, theme);
                }
                ThemePickerDialog.this.dismissAllowingStateLoss();
            }
        });
        gridView.setAdapter(adapter);
        // Only a cancel button is added; a theme is chosen by tapping a grid cell.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.theme)
                 .setView(contentView)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    private static class ThemeAdapter extends ArrayAdapter<Theme> {
        /**
         * The order matters: index 0 (colorPrimary) becomes the swatch's topColor and index 1
         * (colorBackground) its bottomColor.
         */
        private static final int[] ATTRS = {R.attr.colorPrimary, android.R.attr.colorBackground};
        /**
         * Holds one swatch per theme id, sized for Themes.THEME_COUNT entries; the same drawable
         * object is set on every view that shows that theme.
         */
        private final SparseArray<ThemeSwatchDrawable> swatchCache = new SparseArray<>(Themes.THEME_COUNT);

        private LayoutInflater inflater;

        ThemeAdapter(Context context, Theme[] themes) {
            super(context, R.layout.app_theme_picker_item, themes);
            inflater = LayoutInflater.from(context);
        }

        /**
         * A null item is reported as an AssertionError instead of being returned.
         */
        Theme getThemeAt(int position) {
            Theme theme = super.getItem(position);
            if (theme == null) {
                throw new AssertionError();
            }
            return theme;
        }

        @Override
        public Theme getItem(int position) {
            return getThemeAt(position);
        }

        @Override
        public long getItemId(int i) {
            // The theme's own id serves as the item id, so ids stay tied to themes rather than to
            // positions.
            return getThemeAt(i).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; a new one is inflated only when the grid has none to
            // offer.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_theme_picker_item, parent, false);
            }
            ImageView imageView = convertView.findViewById(R.id.appTheme);
            Theme theme = getThemeAt(position);
            ThemeSwatchDrawable swatch = swatchCache.get(theme.id);
            if (swatch == null) {
                // The attributes are resolved in a context wrapped with this theme, so each swatch
                // takes that theme's colours; a missing attribute gives 0, which is a fully
                // transparent half.
                TypedArray array = theme.wrap(getContext()).obtainStyledAttributes(ATTRS);
                swatch = new ThemeSwatchDrawable();
                swatch.setTopColor(array.getColor(0, 0));
                swatch.setBottomColor(array.getColor(1, 0));
                // The TypedArray is recycled once both colours have been copied out.
                array.recycle();
                swatchCache.put(theme.id, swatch);
            }
            imageView.setImageDrawable(swatch);
            return convertView;
        }
    }

    private static class ThemeSwatchDrawable extends Drawable {
        private int topColor;
        private Paint paint;
        private int bottomColor;

        public ThemeSwatchDrawable() {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setStrokeWidth(1.0f);
        }

        public void setBottomColor(int bottomColor) {
            this.bottomColor = bottomColor;
        }

        public void setTopColor(int topColor) {
            this.topColor = topColor;
        }

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Angles run clockwise from 3 o'clock: topColor fills the upper half (180 to 360) and
            // bottomColor the lower half.
            RectF rectF = new RectF(bounds);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.topColor);
            // With useCenter set to true, each arc is a filled wedge back to the centre, so the
            // two calls together cover the whole oval.
            canvas.drawArc(rectF, 180.0f, 180.0f, true, this.paint);
            this.paint.setColor(this.bottomColor);
            canvas.drawArc(rectF, 360.0f, 180.0f, true, this.paint);

            // For 48x48 bounds, size is 48 and r = (48 - 1) / 2 = 23.5, which leaves room for the
            // 1-pixel stroke. The circle's centre is (r, r), measured from the canvas origin
            // rather than from bounds.left and bounds.top.
            float size = Math.min(rectF.right - rectF.left, rectF.bottom - rectF.top);
            float r = (size - this.paint.getStrokeWidth()) / 2.0f;
            this.paint.setColor(Color.GRAY);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(r, r, r, this.paint);
        }

        /**
         * Alpha and colour filters are ignored, and getOpacity reports UNKNOWN.
         */
        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter colorFilter) {
        }

        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }
}
