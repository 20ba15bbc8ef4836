/*
 * Extends SortOrder with setters and a URI comparator, used when the player orders the files of
 * one folder. The comparator sorts by file name and path and, for the time key, by a modified time
 * fetched once per URI. That time is the provider's value for the path when nonzero, else the
 * file's own lastModified. Only the order code survives parcelling.
 */
package jp.alvetor.gifplayer.loader;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

import jp.alvetor.gifplayer.gallery.GalleryContract;

/**
 * A changeable SortOrder that can also order file URIs. With a provider set, the modified times
 * are those the gallery read (path -> milliseconds, 0 when unknown); a path it does not know, or
 * no provider, falls back to the file's lastModified, as the gallery's own items do. The provider
 * is not parcelled: it travels separately, as the "modified" extra.
 */
public class ProviderSortOrder extends SortOrder implements FileSortManager {
    private GalleryContract.IdLookup provider;

    public ProviderSortOrder(int code) {
        super(code);
    }

    public void setProvider(GalleryContract.IdLookup provider) {
        this.provider = provider;
    }

    public void setOrder(int order) {
        // Masked to 0 or 1, so encode stays within codes 0 to 3.
        this.order = order & 1;
    }

    public void setKey(int key) {
        this.key = key & 1;
    }

    @Override
    public Comparator<Uri> createUriComparator() {
        // Copies are taken now, so setters called after the comparator is made do not change a
        // sort in progress.
        final int order = this.order, key = this.key;
        final GalleryContract.IdLookup provider = this.provider;
        // Times are read once per URI, so a file touched during the sort cannot break it.
        final HashMap<Uri, Long> times = new HashMap<>();
        return new Comparator<Uri>() {
            @Override
            public int compare(Uri lhs, Uri rhs) {
                String p1 = lhs.getPath(), p2 = rhs.getPath();
                // Times are only fetched for the time key; a name sort never touches the provider
                // or the file system.
                long m1 = key == KEY_MODIFIED ? modified(lhs) : 0;
                long m2 = key == KEY_MODIFIED ? modified(rhs) : 0;
                return SortOrder.compare(order, key, name(p1), p1, m1, name(p2), p2, m2);
            }

            private long modified(Uri uri) {
                Long t = times.get(uri);
                if (t == null) {
                    String path = uri.getPath();
                    long v = provider == null || path == null ? 0 : provider.lookupId(path);
                    // A zero from the provider falls back to the file. A URI with no path stays 0,
                    // and a missing file also reads 0 from lastModified.
                    t = v != 0 || path == null ? v : new File(path).lastModified();
                    times.put(uri, t);
                }
                return t;
            }
        };
    }

    private static String name(String path) {
        return path == null ? null : new File(path).getName();
    }

    public static final Parcelable.Creator<ProviderSortOrder> CREATOR = new Parcelable.Creator<ProviderSortOrder>() {
        @Override
        public ProviderSortOrder createFromParcel(Parcel source) {
            return new ProviderSortOrder(source.readInt());
        }

        @Override
        public ProviderSortOrder[] newArray(int size) {
            return new ProviderSortOrder[size];
        }
    };
}
