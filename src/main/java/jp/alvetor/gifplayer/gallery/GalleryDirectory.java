package jp.alvetor.gifplayer.gallery;

public interface GalleryDirectory extends GalleryItem {
	/**
	 * May return null. The shown implementation does so for an empty directory.
	 */
	GalleryItem getFirstItem();
}
