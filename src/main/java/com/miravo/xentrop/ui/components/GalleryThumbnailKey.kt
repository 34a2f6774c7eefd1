/*
 * Builds a lazy-list key function by passing each index and its path to the key lambda.
 */
package com.miravo.xentrop.ui.components

private class GalleryThumbnailKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
