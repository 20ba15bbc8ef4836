package jp.alvetor.gifplayer.gallery;

public interface GalleryDirectory extends GalleryItem {
	/**
	 * May return null. GalleryLoader's Directory does so for an empty directory.
	 */
	GalleryItem getFirstItem();
}
