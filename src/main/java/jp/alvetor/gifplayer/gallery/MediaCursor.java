/*
 * Presents gallery media as an Android cursor whose typed getters all read through one lookup by
 * column name. Subclasses supply each row's values through the abstract getters. getValue maps the
 * requested column's name to one of those getters at the cursor's current position. Only seven
 * names are known, and any other name throws.
 */
package jp.alvetor.gifplayer.gallery;

import android.database.AbstractCursor;

/**
 * Cursor over gallery media entries.
 *
 */
abstract class MediaCursor extends AbstractCursor {
    private String[] columnNames;

    /**
     * Example: with columns {"_id","name"}, getString(1) at position 3 returns getName(3). Results
     * come back boxed, so the getter must match the box: getLong on _id works, but getInt on _id
     * fails the cast because getId yields a Long.
     */
    private Object getValue(int column) {
        String name = columnNames[column];
        int position = getPosition();
        if ("_id".equals(name)) {
            return getId(position);
        }
        if ("type".equals(name)) {
            return getMediaType(position);
        }
        if ("path".equals(name)) {
            return getPath(position);
        }
        if ("directory".equals(name)) {
            return getDirectory(position);
        }
        if ("name".equals(name)) {
            return getName(position);
        }
        if ("thumbnail".equals(name)) {
            return getThumbnail(position);
        }
        if ("modified".equals(name)) {
            return getModified(position);
        }
        throw new RuntimeException("column name: " + name);
    }

    /**
     * With the names cleared, any getter called after close throws a NullPointerException, and
     * getColumnNames returns null.
     */
    @Override
    public void close() {
        super.close();
        columnNames = null;
    }

    /**
     * A null column list selects the default columns from GalleryContract.
     */
    public MediaCursor(String[] columns) {
        columnNames = (columns == null) ? GalleryContract.getColumns() : columns;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public double getDouble(int column) {
        return (Double) getValue(column);
    }

    @Override
    public float getFloat(int column) {
        return (Float) getValue(column);
    }

    @Override
    public int getInt(int column) {
        return (Integer) getValue(column);
    }

    @Override
    public long getLong(int column) {
        return (Long) getValue(column);
    }

    @Override
    public short getShort(int column) {
        return (Short) getValue(column);
    }

    @Override
    public String getString(int column) {
        return (String) getValue(column);
    }

    /**
     * Only path, directory, name and thumbnail are objects that can be null; the numeric columns
     * are boxed and never null.
     */
    @Override
    public boolean isNull(int column) {
        return getValue(column) == null;
    }

    protected abstract long getId(int position);
    protected abstract int getMediaType(int position);
    protected abstract String getPath(int position);
    protected abstract String getDirectory(int position);
    protected abstract String getName(int position);
    protected abstract String getThumbnail(int position);
    protected abstract long getModified(int position);
}
