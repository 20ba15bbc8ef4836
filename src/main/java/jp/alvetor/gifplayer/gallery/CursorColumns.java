/*
 * Reads a named column from the current cursor row and returns a caller-supplied default instead
 * of failing when the cursor has no column by that name; getString uses null as that default.
 */
package jp.alvetor.gifplayer.gallery;

import android.database.Cursor;

class CursorColumns {
	public static long getLongOrDefault(Cursor c, String column, long defaultValue) {
		int col = c.getColumnIndex(column);
		return col == -1 ? defaultValue : c.getLong(col);
	}

	public static String getString(Cursor c, String column) {
		return getStringOrDefault(c, column, null);
	}

	public static String getStringOrDefault(Cursor c, String column, String defaultValue) {
		int col = c.getColumnIndex(column);
		return col == -1 ? defaultValue : c.getString(col);
	}
}
