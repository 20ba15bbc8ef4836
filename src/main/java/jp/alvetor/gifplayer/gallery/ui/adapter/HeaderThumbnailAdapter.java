/*
 * Adds sticky section headers to the thumbnail grid, one per directory. Each new directory met
 * while header IDs are requested gets the next number, starting from 1. The mapping is reset with
 * every new cursor, so an ID means the same directory only within one cursor. With headers
 * disabled, every position reports ID 0 and header views are hidden.
 */
package jp.alvetor.gifplayer.gallery.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.HashMap;

import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.BitmapLoader;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.ThumbnailCache;

public class HeaderThumbnailAdapter extends ThumbnailAdapter implements StickyGridHeadersSimpleAdapter {

	public HeaderThumbnailAdapter(Context context, Cursor c, LayoutSizes sizes, BitmapLoader bitmapLoader,
			ThumbnailCache thumbnailCache, int animationId) {
		super(context, c, sizes, bitmapLoader, thumbnailCache, animationId);
	}

	private boolean headersEnabled;
	private HashMap<String, Integer> sectionIds = new HashMap<String, Integer>();
	private int nextSectionId = 1;

	/**
	 * Numbers are handed out in the order directories are first asked about, and a directory keeps
	 * its number when it appears again. For example, items in /a, /a, /b, /a get 1, 1, 2, 1.
	 */
	@Override
	public long getHeaderId(int position) {
		if (headersEnabled) {
			// No row exists past the end, so 0 is returned instead of reading the cursor.
			if (position >= getCount()) {
				return 0;
			}
			Cursor c = (Cursor) getItem(position);
			String directory = GalleryContract.getDirectory(c);
			Integer knownId = sectionIds.get(directory);
			int id;
			if (knownId != null) {
				id = knownId;
			} else {
				id = nextSectionId++;
				sectionIds.put(directory, id);
			}
			return id;
		}
		return 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A recycled header view is reused even when headers are off; in that case it is only
		// hidden.
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.list_section_header, parent, false);
		}
		if (headersEnabled) {
			convertView.setVisibility(View.VISIBLE);
			Cursor c = (Cursor) getItem(position);
			String directory = (c == null ? null : GalleryContract.getDirectory(c));

			TextView section = (TextView) convertView.findViewById(R.id.section);
			TextView sectionDirectory = (TextView) convertView.findViewById(R.id.sectionDirectory);
			if (directory == null) {
				section.setText(null);
				sectionDirectory.setText(null);
			} else {
				// The directory's last path segment becomes the title and its parent path goes
				// below it; for example, /sdcard/Pictures shows "Pictures" over "/sdcard".
				File dir = new File(directory);
				section.setText(dir.getName());
				sectionDirectory.setText(dir.getParent());
			}
		} else {
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * @param enabled
	 *            true の場合, セクションヘッダを表示します.
	 */
	public void setHeadersEnabled(boolean enabled) {
		// Nothing is refreshed here, so the change shows only once the grid rebinds.
		this.headersEnabled = enabled;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Clearing here keeps numbers from the old cursor out of the new one; the parent then
		// cancels pending thumbnail loads.
		sectionIds.clear();
		nextSectionId = 1;
		return super.swapCursor(cursor);
	}

	public boolean isHeadersEnabled() {
		return headersEnabled;
	}

}
