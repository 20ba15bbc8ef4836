/*
 * Declares what the gallery reads from each entry: its file, path, display name and modification
 * time.
 */
package jp.alvetor.gifplayer.gallery;

import java.io.File;

public interface GalleryItem {
	File getFile();
	String getFilePath();
	String getName();
	long getModified();
}
