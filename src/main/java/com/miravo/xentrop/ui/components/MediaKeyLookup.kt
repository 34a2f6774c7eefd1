package com.miravo.xentrop.ui.components

/**
 * Returns the media key for the image at [index], falling back to its path
 * when no key exists for that index.
 */
private class MediaKeyLookup(
    private val mediaKeys: List<String>,
    private val mediaPaths: List<String>,
) : (Int) -> String {
    /**
     * This throws when index is past the end of both lists.
     */
    override fun invoke(index: Int): String =
        mediaKeys.getOrNull(index) ?: mediaPaths[index]
}
