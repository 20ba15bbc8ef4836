/*
 * GIF animation read from an Android Uri. File URIs are opened by path; any other scheme is opened
 * as a read-only descriptor through the ContentResolver, and its raw fd is handed to the native
 * decoder.
 */
package jp.alvetor.gifplayer.imganim;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.alvetor.gifplayer.loader.UriUtils;

public class GifUriAnimation extends GifAnimation {

    private final Context context;
    private final Uri uri;
    /**
     * Null for file URIs. Otherwise it stays open for the life of the animation and is closed only
     * in close().
     */
    private ParcelFileDescriptor fileDescriptor;

    public GifUriAnimation(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean open() {
        try {
            if (UriUtils.isFileUri(uri)) {
                return openFile(uri.getPath());
            } else {
                fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (fileDescriptor == null ){
                    return false;
                }
                return openFd(fileDescriptor.getFd());
            }
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public void close() {
        // The descriptor is closed before the native decoder, and any IOException from closing it
        // is ignored.
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
            }
        }
        super.close();
    }
}
