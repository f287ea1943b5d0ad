package app.seltera.gallery;

/**
 * Entry type of GalleryState.sectionCache; nothing reads or fills that cache yet.
 */
public class GalleryItem {
}
