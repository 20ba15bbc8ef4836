/*
 * Classifies a Uri by its scheme and turns file URIs into File objects. Scheme checks ignore case
 * and treat a null uri or scheme as no match.
 */
package jp.alvetor.gifplayer.loader;

import android.net.Uri;

import java.io.File;

public final class UriUtils {
    public static boolean isContentUri(Uri uri) {
        return hasScheme(uri, "content");
    }

    private static boolean hasScheme(Uri uri, String scheme) {
        if (uri == null) {
            return false;
        }
        final String s = uri.getScheme();
        // The scheme is lowercased first, so FILE and file both match.
        return s != null && scheme.equals(s.toLowerCase());
    }

    public static String getFileName(Uri uri) {
        File file = toFile(uri);
        if (file == null) {
            return null;
        }
        return file.getName();
    }

    public static boolean isFileUri(Uri uri) {
        return hasScheme(uri, "file");
    }

    /**
     * Only file URIs map to a File built from the URI's path. Content and other schemes return
     * null, and getFileName then returns null too.
     */
    public static File toFile(Uri uri) {
        if (!isFileUri(uri)) {
            return null;
        }
        return new File(uri.getPath());
    }
}
