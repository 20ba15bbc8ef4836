/*
 * Wraps a one-table SQLite database of scan folders: addDirectory inserts paths, query and count
 * read them, and removeIds and removeAll delete rows. Every instance reaches the database through
 * a static helper held for the application context, so opening is shared. The schema is made by
 * onCreate the first time either database getter runs. The unique constraint on the path column is
 * what lets addDirectory ignore duplicates.
 */
package jp.alvetor.gifplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Arrays;

/**
 * The app's own list of folders the gallery scans, kept in an SQLite table with the columns
 * "_id" and "data" (the absolute path, unique). One database helper is shared by the application,
 * so instances are cheap and need no closing; callers close the cursors they get.
 */
public class MediaStoreQuery {
    private static final String TABLE = "directories";
    private static final String DATA = "data";

    /**
     * Shared across instances and replaced only when the application context differs; guarded by
     * the class lock in getHelper.
     */
    private static Helper helper;

    private final SQLiteOpenHelper db;

    public MediaStoreQuery(Context context) {
        db = getHelper(context);
    }

    /**
     * A new application context (a test's, say) gets a new helper.
     */
    private static synchronized Helper getHelper(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by reference.
        if (helper == null || helper.context != appContext) {
            helper = new Helper(appContext);
        }
        return helper;
    }

    /**
     * Queries the table; the arguments are those of {@link SQLiteDatabase#query}.
     */
    public Cursor query(String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.getReadableDatabase().query(TABLE, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }

    /**
     * The path in the cursor's current row.
     */
    public static String getPath(Cursor cursor) {
        // Throws IllegalArgumentException when the cursor was queried without the data column.
        return cursor.getString(cursor.getColumnIndexOrThrow(DATA));
    }

    /**
     * Adds the directory by its absolute path. Returns the new row id, or -1 when the path is
     * already listed.
     */
    public long addDirectory(File directory) {
        ContentValues values = new ContentValues();
        values.put(DATA, directory.getAbsolutePath());
        // CONFLICT_IGNORE leaves the existing row alone when the path is taken, and the call then
        // returns -1.
        return db.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), TABLE);
    }

    /**
     * Removes the rows with these ids and returns how many went.
     */
    public int removeIds(long[] ids) {
        // Needed before the marks array is built: an empty ids would give a length of -1 and a
        // NegativeArraySizeException.
        if (ids.length == 0) {
            return 0;
        }
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = Long.toString(ids[i]);
        }
        // Alternates placeholders and commas: for 3 ids the array is 5 long and reads "?,?,?",
        // giving "_id in (?,?,?)" with each id bound as a string.
        char[] marks = new char[ids.length * 2 - 1];
        Arrays.fill(marks, ',');
        for (int i = 0; i < marks.length; i += 2) {
            marks[i] = '?';
        }
        return db.getWritableDatabase().delete(TABLE,
                "_id in (" + new String(marks) + ")", args);
    }

    public int removeAll() {
        return db.getWritableDatabase().delete(TABLE, null, null);
    }

    private static class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            // Database file name and schema version 1; SQLiteOpenHelper calls onUpgrade only when
            // this version number is raised.
            super(context, "scan_directories.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE + " (_id integer primary key, "
                    + DATA + " text unique)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
