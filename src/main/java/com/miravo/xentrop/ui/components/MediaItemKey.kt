package com.miravo.xentrop.ui.components

/**
 * Generate key for media items.
 *
 * Returns a string key built from the first component of the item at the
 * given index.
 */
class MediaItemKey(
    private val group: DateGroup,
) {
    operator fun invoke(localIndex: Int): String {
        // localIndex must be a valid index into group.items. Items with the same first value get
        // the same key.
        return "media_${group.items[localIndex].first}"
    }
}
