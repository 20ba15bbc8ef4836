/*
 * Turns a URI into an existing local path. File URIs give their path directly. On KitKat and
 * later, content URIs shaped like document URIs go to getDocumentPath, which handles three known
 * authorities by their document id. Everything else falls back to queryData, the "_data" column
 * lookup. Whatever path comes out is returned only if a file exists there.
 */
package jp.alvetor.gifplayer.loader;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * Finds the local file behind a URI.
 */
public final class PathResolver {
    private PathResolver() {
    }

    /**
     * The path of a file URI, or of the existing file behind a content URI: a document of the
     * external storage, media or downloads providers, or any provider with a "_data" column, such
     * as MediaStore. Null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (UriUtils.isFileUri(uri)) {
            return uri.getPath();
        }
        if (!UriUtils.isContentUri(uri)) {
            return null;
        }
        // ".../document/<id>" as DocumentsContract builds it; the authority is checked below, so no
        // package query is needed.
        List<String> segments = uri.getPathSegments();
        String path;
        // A URI ending in "/document/<id>" takes the document branch; a path such as
        // "/images/media/42" goes straight to queryData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && segments.size() >= 2
                && "document".equals(segments.get(segments.size() - 2))) {
            path = getDocumentPath(context, uri);
        } else {
            path = queryData(context, uri, null, null);
        }
        // The existence check drops paths to deleted files, and paths built from document ids that
        // do not map to a real file.
        return path != null && new File(path).exists() ? path : null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:Pictures/a.gif" or "<volume uuid>:Pictures/a.gif"
            int colon = docId.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String volume = docId.substring(0, colon);
            // Volume "primary" (in any case) maps to the external storage directory. Other volumes
            // are looked up by id, and when that gives null the path falls back to
            // /storage/<volume>.
            File root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory()
                    : StorageUtils.findStorageVolume(context, volume);
            if (root == null) {
                root = new File("/storage", volume);
            }
            // Example: "primary:Pictures/a.gif" gives <external storage>/Pictures/a.gif.
            return new File(root, docId.substring(colon + 1)).getPath();
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:42"
            String[] parts = docId.split(":", 2);
            if (parts.length < 2) {
                return null;
            }
            Uri contentUri;
            if ("image".equals(parts[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(parts[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(parts[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Files.getContentUri("external");
            }
            // The id after the colon, e.g. 42 in "image:42", selects the row by _ID in the chosen
            // table; types other than image, video and audio use the general files table.
            return queryData(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]});
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // "raw:/storage/.../a.gif" or a download id
            if (docId.startsWith("raw:")) {
                // "raw:" is 4 characters long, so the rest is the absolute path itself.
                return docId.substring(4);
            }
            try {
                // A numeric id is appended to the public downloads URI; a non-numeric id gives
                // null.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return queryData(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Unknown authorities get the generic "_data" query on the document URI itself.
        return queryData(context, uri, null, null);
    }

    /** The "_data" column of the first row, or null when the provider has none or fails. */
    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            // Only the DATA column is asked for; a null cursor, no rows, a missing column or an
            // empty value all give null.
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = col < 0 ? null : cursor.getString(col);
                return TextUtils.isEmpty(path) ? null : path;
            }
        } catch (RuntimeException e) {
            // Providers without a "_data" column throw IllegalArgumentException.
            Log.w("PathResolver", "" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
