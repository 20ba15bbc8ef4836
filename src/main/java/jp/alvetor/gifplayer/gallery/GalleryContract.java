/*
 * Holds what the gallery loaders and their readers share: the content URI pattern, the column
 * list, one process-wide path-to-id generator, and helpers that read those columns back from a
 * cursor. A missing column reads as null, or as 0 for modified.
 */
package jp.alvetor.gifplayer.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import java.util.HashMap;

public class GalleryContract {
	public enum ItemType {
		FILE(0),
		DIRECTORY(1);

		final int value;

		ItemType(int value) {
			this.value = value;
		}

		int getOrdinal() {
			return ordinal();
		}
	}

	public interface IdLookup extends Parcelable {
		long lookupId(String path);
	}

	public static final class IdGenerator {
		private final HashMap<String, Long> ids = new HashMap<>();
		private long nextId = 1;

		private IdGenerator() {
		}

		/**
		 * Returns the same id for a path on every call, and a new path gets the next counter
		 * value. Zero is skipped, so it is never handed out even after the counter wraps. The
		 * method is synchronized, so concurrent loads can share one generator.
		 */
		public synchronized long assignId(String path) {
			Long id = ids.get(path);
			if (id != null)
				return id;
			if (nextId == 0)
				++nextId;
			long newId = nextId++;
			ids.put(path, newId);
			return newId;
		}
	}

	/**
	 * A single generator for the whole process, so every loader gives the same directory path the
	 * same id.
	 */
	private static final IdGenerator idGenerator = new IdGenerator();

	static Uri getContentUri(Class<?> clazz) {
		return Uri.parse("content://gallery.gifplayer.example/" + clazz.getSimpleName());
	}

	static String[] getColumns() {
		return new String[]{"_id", "type", "path", "directory", "name", "thumbnail", "modified"};
	}

	static IdGenerator getIdGenerator() {
		return idGenerator;
	}

	public static String getDirectory(Cursor cursor) {
		return CursorColumns.getString(cursor, "directory");
	}

	public static long getModified(Cursor cursor) {
		return CursorColumns.getLongOrDefault(cursor, "modified", 0);
	}

	public static String getName(Cursor cursor) {
		return CursorColumns.getString(cursor, "name");
	}

	public static String getPath(Cursor cursor) {
		return CursorColumns.getString(cursor, "path");
	}

	public static Uri getThumbnail(Cursor cursor) {
		String s = CursorColumns.getString(cursor, "thumbnail");
		return s == null ? null : Uri.parse(s);
	}
}
