/*
 * Hands out URI comparators for ordering a folder's files; newDefaultInstance gives a
 * ProviderSortOrder with code 0 and no provider.
 */
package jp.alvetor.gifplayer.loader;

import android.net.Uri;

import java.util.Comparator;

/**
 * Orders the file URIs of one folder the way the gallery orders its items.
 */
public interface FileSortManager {
    Comparator<Uri> createUriComparator();

    /** Name A to Z with no gallery times. */
    static FileSortManager newDefaultInstance() {
        return new ProviderSortOrder(SortOrder.DEFAULT_CODE);
    }
}
