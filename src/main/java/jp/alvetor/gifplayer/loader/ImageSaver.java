/*
 * Encodes a bitmap into a file under a chosen folder, taking the file name from the given name and
 * the format's extension. save makes the folder, picks a free name when asked, and compresses at
 * quality 95. It removes the file when encoding fails, and for unique saves passes the result to
 * the media scanner with the format's MIME type.
 */
package jp.alvetor.gifplayer.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Writes a bitmap as a JPEG or PNG file.
 */
public class ImageSaver {
    /**
     * The folder could not be made.
     */
    public static class FileCreationException extends Exception {
        public final File directory;

        public FileCreationException(File directory) {
            super("cannot create " + directory);
            this.directory = directory;
        }
    }

    public static final class ImageFormat {
        final Bitmap.CompressFormat format;

        public ImageFormat(Bitmap.CompressFormat format) {
            this.format = format;
        }

        /** ".jpg", ".png", or ".webp" for the WebP formats. */
        String getExtension() {
            return format == Bitmap.CompressFormat.JPEG ? ".jpg"
                    : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        }

        String getMimeType() {
            // For non-JPEG formats the type comes from the extension: ".png" gives "image/png" and
            // ".webp" gives "image/webp".
            return format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/" + getExtension().substring(1);
        }
    }

    private final Context context;

    public ImageSaver(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Saves into dir, making it if needed. The extension of the format is added unless name
     * already ends with it. With unique false an existing file is overwritten (the share caches);
     * with true, as for a frame the user saves into a public folder, an existing file is kept and
     * " (2)", " (3)", ... is added to the name, and the new file is handed to the media scanner.
     *
     * @return the written file
     */
    public File save(Bitmap bitmap, ImageFormat format, File dir, String name, boolean unique)
            throws IOException, FileCreationException {
        // isDirectory is asked again after mkdirs fails, since another caller may have made the
        // folder meanwhile; only when it is still missing does the save fail.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new FileCreationException(dir);
        }
        String ext = format.getExtension();
        // The check ignores case: name "Frame.JPG" with JPEG gives base "Frame" and file
        // "Frame.jpg".
        String base = name.toLowerCase(Locale.US).endsWith(ext)
                ? name.substring(0, name.length() - ext.length()) : name;
        File file = new File(dir, base + ext);
        // Example: with "a.png" and "a (2).png" present, the loop stops at "a (3).png"; with
        // unique false it never runs.
        for (int n = 2; unique && file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        boolean written = false;
        OutputStream out = new FileOutputStream(file);
        try {
            written = bitmap.compress(format.format, 95, out);
            out.flush();
        } finally {
            // Closing comes before the delete so the stream no longer holds the file. written
            // stays false if compress throws, so a partial file is removed then too.
            out.close();
            if (!written) {
                file.delete();
            }
        }
        if (!written) {
            throw new IOException("cannot encode " + file);
        }
        if (unique) {
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()},
                    new String[]{format.getMimeType()}, null);
        }
        return file;
    }
}
