/*
 * Turns the rows of a caller-described media query into directories of files and answers three
 * kinds of cursor request from that data: every file, one row per directory, or the files of one
 * directory chosen by id. prepare, called from onReload, runs the query, drops rows it cannot use,
 * groups the rest by parent path and sorts them with the SortOrder comparators. It then publishes
 * the result together with a path-to-timestamp index. Each query method copies items out of the
 * snapshot into a new array, sorts that array with the comparator it is given, and wraps it in an
 * ItemCursor.
 */
package jp.alvetor.gifplayer.gallery;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.OperationCanceledException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.alvetor.gifplayer.gallery.cache.thumbnail.BitmapLoader;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.UriBitmapLoader;

/**
 * Reads the rows of a media query once, groups them into directories by parent folder, and serves
 * cursors from that in-memory snapshot. The snapshot, the path index and the state are
 * changed under lock2; thumbnails read the snapshot without it.
 */
public class GalleryLoader extends AsyncQuery {
	public static final Uri contentUri = GalleryContract.getContentUri(GalleryLoader.class);

	private static class FileItem implements GalleryItem {
		final long id;
		final GalleryContract.ItemType fileType;
		final File file;
		/**
		 * Milliseconds, where zero means unknown; in that case getModified asks the file system on
		 * every call.
		 */
		long modified;

		FileItem(long id, String path, GalleryContract.ItemType fileType, long modified) {
			this(id, new File(path), fileType, modified);
		}

		FileItem(long id, File file, GalleryContract.ItemType fileType, long modified) {
			this.id = id;
			this.file = file;
			this.fileType = fileType == null ? GalleryContract.ItemType.FILE : fileType;
			this.modified = modified;
		}

		Uri toUri() {
			return Uri.fromFile(file);
		}

		@Override
		public File getFile() {
			return file;
		}

		@Override
		public String getFilePath() {
			return file.getPath();
		}

		@Override
		public String getName() {
			return file.getName();
		}

		@Override
		public long getModified() {
			return modified == 0 ? file.lastModified() : modified;
		}
	}

	/**
	 * A folder entry whose id comes from the shared generator and whose modified value is always
	 * 0, so getModified reads the folder's own timestamp from disk. items is filled in query order
	 * during prepare and sorted afterwards.
	 */
	private final static class Directory extends FileItem implements GalleryDirectory {
		final List<FileItem> items = new ArrayList<>();

		Directory(long id, String dir) {
			super(id, dir, GalleryContract.ItemType.DIRECTORY, 0);
		}

		@Override
		public GalleryItem getFirstItem() {
			return items.isEmpty() ? null : items.get(0);
		}

		void addFile(long id, File file, long modified) {
			items.add(new FileItem(id, file, GalleryContract.ItemType.FILE, modified));
		}
	}

	/**
	 * Adapts a comparator over the public GalleryDirectory type to the private Directory type, so
	 * the directory list can be sorted with it.
	 */
	private final static class DirectoryComparator implements Comparator<Directory> {
		final Comparator<GalleryDirectory> comparator;

		DirectoryComparator(Comparator<GalleryDirectory> comparator) {
			this.comparator = comparator;
		}

		public int compareDirectories(Directory lhs, Directory rhs) {
			return comparator.compare(lhs, rhs);
		}

		@Override
		public int compare(Directory lhs, Directory rhs) {
			return compareDirectories(lhs, rhs);
		}
	}

	/**
	 * The same adapter for files. Because Directory extends FileItem, query also uses it to sort
	 * the directory rows.
	 */
	private final static class ItemComparator implements Comparator<FileItem> {
		final Comparator<GalleryItem> comparator;

		ItemComparator(Comparator<GalleryItem> comparator) {
			this.comparator = comparator;
		}

		public int compareItems(FileItem lhs, FileItem rhs) {
			return comparator.compare(lhs, rhs);
		}

		@Override
		public int compare(FileItem lhs, FileItem rhs) {
			return compareItems(lhs, rhs);
		}
	}

	/**
	 * Describes the content query that prepare runs: the URI, the columns that hold the id, path,
	 * modification time and an optional media type, and a selection and order that are passed
	 * through to the resolver unchanged.
	 */
	public static final class GalleryQuery {
		private final Uri uri;
		private final String idColumn;
		private final String pathColumn;
		private final String modifiedColumn;
		private String selection;
		private String[] selectionArgs;
		private String orderBy;
		private final String typeColumn;
		private String mediaType;

		public GalleryQuery(Uri uri, String idColumn, String pathColumn, String modifiedColumn, String typeColumn) {
			this.uri = uri;
			this.idColumn = idColumn;
			this.pathColumn = pathColumn;
			this.modifiedColumn = modifiedColumn;
			this.typeColumn = typeColumn;
		}

		public String getPathColumn() {
			return pathColumn;
		}

		public GalleryQuery setSelection(String selection) {
			this.selection = selection;
			return this;
		}

		public GalleryQuery setOrderBy(String orderBy) {
			this.orderBy = orderBy;
			return this;
		}

		/**
		 * The type column is requested only when one was named; otherwise prepare uses mediaType
		 * for every row.
		 */
		String[] getColumns() {
			if (typeColumn == null)
				return new String[]{idColumn, pathColumn, modifiedColumn};
			else
				return new String[]{idColumn, pathColumn, modifiedColumn, typeColumn};
		}

		public GalleryQuery setMediaType(String mediaType) {
			// A null type becomes MEDIA_TYPE_NONE. If setMediaType is never called, the type stays
			// null, and rows without a type column then need an existing file to be kept.
			this.mediaType = mediaType == null
					? String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) : mediaType;
			return this;
		}
	}

	/**
	 * Every getter and setter is synchronized, so a comparator set on another thread is visible to
	 * the next prepare. A null comparator leaves that level in the order the rows arrived;
	 * directories then stay in the order they were first seen.
	 */
	public static final class SortOrder {
		private Comparator<GalleryDirectory> directoryComparator;
		private Comparator<GalleryItem> itemComparator;

		public synchronized Comparator<GalleryDirectory> getDirectoryComparator() {
			return directoryComparator;
		}

		public synchronized SortOrder setDirectoryComparator(Comparator<GalleryDirectory> directoryComparator) {
			this.directoryComparator = directoryComparator;
			return this;
		}

		public synchronized Comparator<GalleryItem> getItemComparator() {
			return itemComparator;
		}

		public synchronized SortOrder setItemComparator(Comparator<GalleryItem> itemComparator) {
			this.itemComparator = itemComparator;
			return this;
		}
	}

	/**
	 * Serves a fixed array of items, one row per element, and uses the cursor position directly as
	 * the array index. close drops the array, so the per-position getters and getCount must not be
	 * called after closing.
	 */
	private final static class ItemCursor extends MediaCursor {
		private FileItem[] items;

		ItemCursor(String[] projection, FileItem[] items) {
			super(projection);
			this.items = items;
		}

		@Override
		protected long getId(int position) {
			return items[position].id;
		}

		@Override
		protected String getPath(int position) {
			return items[position].file.getPath();
		}

		@Override
		protected String getThumbnail(int position) {
			final Uri u = items[position].toUri();
			return u == null ? null : u.toString();
		}

		@Override
		public void close() {
			super.close();
			items = null;
		}

		@Override
		protected int getMediaType(int position) {
			// Reports the enum ordinal: 0 for FILE and 1 for DIRECTORY.
			return items[position].fileType.getOrdinal();
		}

		@Override
		protected String getName(int position) {
			return items[position].file.getName();
		}

		@Override
		protected String getDirectory(int position) {
			// For a directory row this is the folder that contains it, not the folder itself.
			return items[position].file.getParent();
		}

		@Override
		protected long getModified(int position) {
			return items[position].getModified();
		}

		@Override
		public int getCount() {
			return items.length;
		}
	}

	/**
	 * Holds the loader only through a weak reference, so a fetcher does not keep the loader
	 * reachable; once the loader is gone, directory thumbnails come back null.
	 */
	private static class ThumbnailFetcher extends UriBitmapLoader {
		private WeakReference<GalleryLoader> owner;

		ThumbnailFetcher(Context context, GalleryLoader loader, int width, int height) {
			super(context, width, height);
			owner = new WeakReference<>(loader);
		}

		/**
		 * Chooses by what is on disk. A missing path gives a placeholder, a regular file is
		 * decoded directly, and a folder is decoded from the first of its items, in snapshot
		 * order, that still exists. For example, a folder whose first two files were deleted shows
		 * its third file.
		 */
		@Override
		protected Bitmap decode(Uri uri, int width, int height) {
			File f = new File(uri.getPath());
			if (!f.exists()) {
				return createPlaceholder(width, height);
			}
			if (!f.isDirectory()) {
				return super.decode(uri, width, height);
			}
			final GalleryLoader l = owner.get();
			if (l == null)
				return null;
			// Takes one reference to result and works only with it, so a reload that swaps result
			// partway through does not affect this decode.
			final LoadResult snapshot = l.result;
			if (snapshot == null)
				return null;
			Directory dir = snapshot.findDirectory(f);
			// A folder that is not in the snapshot, such as one created after the last load, gets
			// a placeholder.
			if (dir == null || dir.items == null) {
				return createPlaceholder(width, height);
			}
			for (FileItem item : dir.items) {
				if (item.file.exists()) {
					return super.decode(item.toUri(), width, height);
				}
			}
			return createPlaceholder(width, height);
		}
	}

	/**
	 * Moves INITIALIZED -> PREPARING -> PREPARED, or back to INITIALIZED when the load fails.
	 * onReload resets a finished load back to INITIALIZED.
	 */
	private enum LoadState {
		INITIALIZED,
		PREPARING,
		PREPARED
	}

	private Context appContext;
	private ContentResolver resolver;
	private GalleryQuery query;
	private SortOrder sortOrder;
	private GalleryContract.IdGenerator idGenerator;
	private LoadState state;
	/**
	 * Set by the first onRelease, so the signal is cancelled only once.
	 */
	private boolean released;
	/**
	 * One signal for the loader's whole life. After onRelease cancels it, a cancellation check in
	 * prepare throws, and that load publishes an empty result instead of rows.
	 */
	private final CancellationSignal cancellationSignal;
	private final Object lock2 = new Object();
	private LoadResult result; // [lock2]
	/**
	 * The path-to-timestamp index built by the same load as result; getSource hands it out.
	 */
	private TimestampStore index; // [lock2]

	/**
	 * One finished load: the directories in their final order and the total number of files across
	 * them, which sizes the flattened array. Lookups by id or by folder are linear scans.
	 */
	private class LoadResult {
		final ArrayList<Directory> directories;
		final int fileCount;
		LoadResult(ArrayList<Directory> directories, int fileCount) {
			this.directories = directories;
			this.fileCount = fileCount;
		}
		Directory findDirectoryById(long id) {
			for (Directory dir : directories) {
				if (dir.id == id)
					return dir;
			}
			return null;
		}
		Directory findDirectory(File dirPath) {
			if (dirPath == null)
				return null;
			for (Directory dir : directories) {
				if (dirPath.equals(dir.file))
					return dir;
			}
			return null;
		}
		/**
		 * Concatenates the directories' items in their current order, so the files of each
		 * directory stay together unless the caller sorts the array.
		 */
		FileItem[] flattenFiles() {
			FileItem[] items = new FileItem[result.fileCount];
			int i = 0;
			for (Directory d : directories) {
				for (FileItem f : d.items) {
					items[i++] = f;
				}
			}
			return items;
		}
	}

	/**
	 * Keeps only the application context for the permission check. The loader starts INITIALIZED
	 * with no result, so every query method returns null until a prepare publishes.
	 */
	public GalleryLoader(Context context, GalleryQuery query, SortOrder sortOrder) {
		this.appContext = context.getApplicationContext();
		this.resolver = context.getContentResolver();
		this.query = query;
		this.sortOrder = sortOrder;
		this.idGenerator = GalleryContract.getIdGenerator();
		this.cancellationSignal = new CancellationSignal();
		this.state = LoadState.INITIALIZED;
	}

	/**
	 * Returns at once while a load is running. Otherwise it forces INITIALIZED, because prepare
	 * returns early on PREPARED and would not load again.
	 */
	@Override
	protected void onReload() {
		synchronized (lock2) {
			if (state == LoadState.PREPARING)
				return;
			state = LoadState.INITIALIZED;
		}
		prepare(this.cancellationSignal);
	}

	// MUST BE RELEASE cursor.
	private void prepare(CancellationSignal cancel) {
		// Reads the comparators and creates a fresh index under lock2, then queries and builds the
		// directories with the lock released. Finally it publishes result, index and PREPARED in
		// one locked block, so readers see either the old snapshot or the complete new one, never
		// a partial one.
		final Comparator<GalleryDirectory> dirComparator;
		final Comparator<GalleryItem> fileComparator;
		final TimestampStore timestamps;
		synchronized (lock2) {
			if (state == LoadState.PREPARED) {
				return;
			} else if (state != LoadState.INITIALIZED) {
				// The only state left here is PREPARING, which is refused with the state name as
				// the message.
				throw new IllegalStateException("" + state);
			}

			state = LoadState.PREPARING;
			if (sortOrder == null) {
				dirComparator = null;
				fileComparator = null;
			} else {
				dirComparator = sortOrder.getDirectoryComparator();
				fileComparator = sortOrder.getItemComparator();
			}
			timestamps = new TimestampStore();
		}
		LoadResult loaded;
		final ContentResolver resolver = this.resolver;
		Cursor cursor = null;
		Directory directory = null;
		try {
			// Without the storage permission no query is made, and the load ends as an empty
			// result in state PREPARED.
			if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
					PackageManager.PERMISSION_GRANTED) {
				cursor = ContentResolverCompat.query(resolver, query.uri, query.getColumns(),
						query.selection, query.selectionArgs, query.orderBy, cancel);
			}
			// moveToFirst also places the do-while loop on the first row; false means there are no
			// rows.
			if (cursor == null || !cursor.moveToFirst()) {
				loaded = new LoadResult(new ArrayList<Directory>(), 0);
			} else {
				// Maps a lower-cased parent path to its index in directories. Paths that differ
				// only in letter case therefore share one Directory, named after whichever
				// spelling came first.
				final HashMap<String, Integer> dirs = new HashMap<>();
				final ArrayList<Directory> directories = new ArrayList<>();
				int fileCount = 0;

				GalleryContract.IdGenerator generator = this.idGenerator;
				do {
					// Checked on every row, so a cancel during a long result stops the loop; the
					// catch below turns that into an empty result.
					cancel.throwIfCanceled();
					int col = cursor.getColumnIndex(query.pathColumn);
					// A continue in a do-while jumps to the moveToNext condition, so a skipped row
					// still advances the cursor.
					if (col == -1) {
						continue;
					}
					String path = cursor.getString(col);
					if (path == null || path.length() == 0)
						continue;
					col = cursor.getColumnIndex(query.idColumn);
					if (col == -1) {
						continue;
					}
					long id = cursor.getLong(col);
					File file = new File(path);
					col = query.typeColumn == null ? -1 : cursor.getColumnIndex(query.typeColumn);
					// A row's own type takes precedence; without a type column, every row uses the
					// query's mediaType.
					String mediaType = col == -1 ? query.mediaType : cursor.getString(col);
					// Image rows are kept even if the path is not an existing regular file.
					if (!String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).equals(mediaType)
							&& !file.isFile()) {
						continue;
					}
					col = cursor.getColumnIndex(query.modifiedColumn);
					// Multiplied by 1000 to get milliseconds, so the column is read as seconds;
					// for example, 1500000000 becomes 1500000000000. A missing column stores 0,
					// which makes getModified fall back to the file's own time.
					long modified = col == -1 ? 0 : cursor.getLong(col) * 1000;
					String dirPath = file.getParent();
					// Consecutive rows from the same folder reuse the current Directory without a
					// map lookup. This check compares exact paths, so a case variant goes through
					// the map and lands in the same entry.
					if (directory == null || !directory.file.getPath().equals(dirPath)) {
						String key = dirPath.toLowerCase();
						Integer index = dirs.get(key);
						if (index == null) {
							// The shared generator assigns ids per exact path, so a reload gives
							// the same folder the same id, and an id from an earlier load still
							// works with queryTimed.
							long dirId = generator.assignId(dirPath);
							directory = new Directory(dirId, dirPath);
							dirs.put(key, directories.size());
							directories.add(directory);
						} else {
							directory = directories.get(index);
						}
					}
					directory.addFile(id, file, modified);
					// Keyed by the full file path; TimestampStore keeps only the last 300 distinct
					// paths that were put.
					timestamps.putTimestamp(path, modified);
					++fileCount;
				} while (cursor.moveToNext());

				// Files are sorted within each directory before the directories are sorted, so a
				// directory comparator that uses getFirstItem sees the sorted first file.
				if (fileComparator != null) {
					ItemComparator c = new ItemComparator(fileComparator);
					for (Directory d : directories) {
						Collections.sort(d.items, c);
					}
				}
				if (dirComparator != null) {
					Collections.sort(directories, new DirectoryComparator(dirComparator));
				}
				loaded = new LoadResult(directories, fileCount);
			}
		} catch (OperationCanceledException ignored) {
			// A cancelled load still publishes, as an empty PREPARED result that replaces the
			// previous snapshot.
			loaded = new LoadResult(new ArrayList<Directory>(), 0);
		} catch (RuntimeException failed) {
			// Any other failure keeps the last result and goes back to INITIALIZED, so the next
			// onReload loads again.
			synchronized (lock2) {
				state = LoadState.INITIALIZED;
			}
			return;
		} finally {
			// This also runs on the early return in the failure branch, so the cursor is closed on
			// every path.
			if (cursor != null)
				cursor.close();
		}
		synchronized (lock2) {
			result = loaded;
			index = timestamps;
			state = LoadState.PREPARED;
		}
	}

	/**
	 * Returns every file of the snapshot in one cursor, grouped by directory in snapshot order
	 * unless itemComparator reorders the whole array. Sorting works on a new array, so the
	 * snapshot's own lists keep their order.
	 */
	@Override
	protected Cursor queryAll(String[] projection, Comparator<GalleryItem> itemComparator) {
		synchronized (lock2) {
			LoadResult snapshot = this.result;
			if (snapshot == null)
				return null;
			FileItem[] array = snapshot.flattenFiles();
			if (itemComparator != null)
				Arrays.sort(array, new ItemComparator(itemComparator));
			return new ItemCursor(projection, array);
		}
	}

	/**
	 * Returns one row per directory, each with DIRECTORY as its type. Directories are sorted with
	 * the item comparator because Directory is a FileItem.
	 */
	@Override
	protected Cursor query(String[] projection, Comparator<GalleryItem> comparator) {
		synchronized (lock2) {
			LoadResult snapshot = this.result;
			if (snapshot == null)
				return null;
			ArrayList<Directory> directories = snapshot.directories;
			FileItem[] items = new FileItem[directories.size()];
			directories.toArray(items);
			if (comparator != null)
				Arrays.sort(items, new ItemComparator(comparator));
			return new ItemCursor(projection, items);
		}
	}

	/**
	 * Returns the files of the directory with the matching id, or null when there is no snapshot
	 * or no such directory, such as an id from a load in which that folder still had files.
	 */
	@Override
	protected Cursor queryTimed(String[] projection, Comparator<GalleryItem> comparator, long directoryId) {
		synchronized (lock2) {
			LoadResult snapshot = this.result;
			if (snapshot == null)
				return null;
			Directory dir = snapshot.findDirectoryById(directoryId);
			if (dir == null)
				return null;
			List<FileItem> items = dir.items;
			FileItem[] allItems = new FileItem[items.size()];
			items.toArray(allItems);
			if (comparator != null)
				Arrays.sort(allItems, new ItemComparator(comparator));
			return new ItemCursor(projection, allItems);
		}
	}

	@Override
	public BitmapLoader createThumbnail(Context context, int width, int height) {
		return new ThumbnailFetcher(context, this, width, height);
	}

	/**
	 * Returns null until the first load publishes. Each later load replaces the field rather than
	 * changing the old index, so a returned index keeps its contents.
	 */
	@Override
	public GalleryContract.IdLookup getSource() {
		synchronized (lock2) {
			return index;
		}
	}

	/**
	 * Cancels the shared signal only once; a load in progress stops at its next check.
	 */
	@Override
	protected void onRelease() {
		synchronized (lock2) {
			if (!released) {
				released = true;
				cancellationSignal.cancel();
			}
		}
	}
}
