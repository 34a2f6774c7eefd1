/*
 * Holds a storage-usage snapshot for the settings screen: byte sizes, message and file counts, and
 * loading or clearing flags, with two totals recomputed from the fields on every read.
 */
package com.miravo.xentrop.ui.screens.settings

data class StorageInfo(
    val databaseSize: Long = 0,
    val mediaSize: Long = 0,
    val reclaimableMediaSize: Long = 0,
    val thumbnailSize: Long = 0,
    val encryptedSize: Long = 0,
    val outboxSize: Long = 0,
    val cacheSize: Long = 0,
    val freeSpace: Long = 0,
    val messageCount: Long = 0,
    val mediaMessageCount: Long = 0,
    val mediaFileCount: Int = 0,
    val isLoading: Boolean = true,
    val isClearingMedia: Boolean = false,
    val isClearingAll: Boolean = false,
    val error: String? = null
) {
    /**
     * Counts only reclaimable media, thumbnails and cache, e.g. 100 + 20 + 5 gives 125.
     */
    val reclaimableSize: Long get() = reclaimableMediaSize + thumbnailSize + cacheSize
    /**
     * Uses the full mediaSize rather than reclaimableMediaSize.
     */
    val totalSize: Long get() = databaseSize + mediaSize + thumbnailSize + encryptedSize + outboxSize + cacheSize
}
