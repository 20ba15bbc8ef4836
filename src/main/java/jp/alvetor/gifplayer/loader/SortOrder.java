/*
 * Value type for the gallery's sort setting and the comparison rules behind it. The constructor
 * unpacks an int code into order and key, and encode and the parcel write pack it back. The
 * comparators for folders, items and (in ProviderSortOrder) URIs all funnel into the static
 * compare, so every list breaks ties the same way.
 */
package jp.alvetor.gifplayer.loader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import jp.alvetor.gifplayer.gallery.GalleryDirectory;
import jp.alvetor.gifplayer.gallery.GalleryItem;

/**
 * A sort setting: order 0 ascending, 1 descending; key 0 name, 1 modified time. It is stored and
 * passed as one int, pack(order, key) = key * 2 + order, so the codes 0 to 3 are name A to Z,
 * name Z to A, oldest first and newest first.
 */
public class SortOrder implements Parcelable {
    public static final int ORDER_ASCENDING = 0;
    public static final int ORDER_DESCENDING = 1;
    public static final int KEY_NAME = 0;
    public static final int KEY_MODIFIED = 1;
    /** Name A to Z. */
    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_SORT_ORDER = DEFAULT_CODE;

    protected int order;
    protected int key;

    public SortOrder(int code) {
        order = code & 1;
        // Example: code 3 gives order 1 and key 1, newest first; higher bits are dropped, so code
        // 5 reads as 1.
        key = (code >> 1) & 1;
    }

    public static int pack(int order, int key) {
        // Inverse of the constructor's unpacking: order 0 with key 1 gives 2, oldest first.
        return ((key & 1) << 1) | (order & 1);
    }

    public int encode() {
        return pack(order, key);
    }

    public int getKey() {
        return key;
    }

    /**
     * Orders the gallery's folders. A folder's time is that of its first item, which the gallery
     * has already put in this order (the newest GIF for newest first); an empty folder has its own.
     */
    public Comparator<GalleryDirectory> createDirectoryComparator() {
        // Order and key are copied, so the comparator ignores later changes to this object.
        final int order = this.order, key = this.key;
        return new Comparator<GalleryDirectory>() {
            @Override
            public int compare(GalleryDirectory lhs, GalleryDirectory rhs) {
                return SortOrder.compare(order, key, lhs.getName(), lhs.getFilePath(), modified(lhs),
                        rhs.getName(), rhs.getFilePath(), modified(rhs));
            }

            private long modified(GalleryDirectory directory) {
                GalleryItem first = directory.getFirstItem();
                return (first == null ? directory : first).getModified();
            }
        };
    }

    public Comparator<GalleryItem> createItemComparator() {
        final int order = this.order, key = this.key;
        return new Comparator<GalleryItem>() {
            @Override
            public int compare(GalleryItem lhs, GalleryItem rhs) {
                return SortOrder.compare(order, key, lhs.getName(), lhs.getFilePath(), lhs.getModified(),
                        rhs.getName(), rhs.getFilePath(), rhs.getModified());
            }
        };
    }

    /**
     * Sorts by the key, then by name and path ignoring ASCII case (SQLite's "collate nocase"),
     * then by exact path; descending reverses the whole order.
     */
    static int compare(int order, int key, String name1, String path1, long modified1,
                       String name2, String path2, long modified2) {
        // Times are compared without subtraction, so large differences cannot overflow the int
        // result.
        int r = key == KEY_MODIFIED ? (modified1 < modified2 ? -1 : modified1 == modified2 ? 0 : 1) : 0;
        if (r == 0) {
            r = compareNoCase(name1, name2);
        }
        if (r == 0) {
            r = compareNoCase(path1, path2);
        }
        // The exact compare separates paths that differ only in case: "/A.gif" comes before
        // "/a.gif".
        if (r == 0 && path1 != null && path2 != null) {
            r = path1.compareTo(path2);
        }
        // Negating after every tie-break reverses the tie order too, so descending is the exact
        // mirror of ascending.
        return order == ORDER_DESCENDING ? -r : r;
    }

    static int compareNoCase(String s1, String s2) {
        if (s1 == null || s2 == null) {
            // Null sorts before any string, and two nulls are equal.
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int n = Math.min(s1.length(), s2.length());
        for (int i = 0; i < n; i++) {
            char c1 = s1.charAt(i), c2 = s2.charAt(i);
            // Example: 'B' against 'a' folds to 'b' against 'a' and gives 1, so "B.gif" sorts
            // after "a.gif".
            if (c1 != c2) {
                // Only A-Z fold, as in SQLite's NOCASE.
                if (c1 >= 'A' && c1 <= 'Z') c1 += 'a' - 'A';
                if (c2 >= 'A' && c2 <= 'Z') c2 += 'a' - 'A';
                if (c1 != c2) {
                    // Code point order, as SQLite's UTF-8 compare: surrogates sort above U+FFFF.
                    return codePointRank(c1) - codePointRank(c2);
                }
            }
        }
        // With equal prefixes the shorter string comes first: "ab" before "abc".
        return s1.length() - s2.length();
    }

    private static int codePointRank(char c) {
        // Keeps values below U+D800 as they are, lifts surrogates D800-DFFF to F800-FFFF, and
        // lowers E000-FFFF to D800-F7FF. So U+D83D ranks F83D, above U+FF01 at F701.
        return c < 0xD800 ? c : c < 0xE000 ? c + 0x2000 : c - 0x800;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(encode());
    }

    public static final Parcelable.Creator<SortOrder> CREATOR = new Parcelable.Creator<SortOrder>() {
        @Override
        public SortOrder createFromParcel(Parcel source) {
            return new SortOrder(source.readInt());
        }

        @Override
        public SortOrder[] newArray(int size) {
            return new SortOrder[size];
        }
    };
}
