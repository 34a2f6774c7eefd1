package com.miravo.xentrop.ui.components

private class GalleryThumbnailContentType(
    private val items: List<String>
) : (Int) -> Any? {
    // Items have no content type; the item is still looked up by index.
    override fun invoke(index: Int): Any? {
        // An index outside items throws here, although the looked-up value is discarded.
        items[index]
        return null
    }
}
