/*
 * Reasons a gallery save can fail, carried in GallerySaveResult by MediaGalleryExport.
 */
package com.miravo.xentrop.util

enum class GallerySaveFailure {
    BLANK_PATH,
    SOURCE_UNAVAILABLE,
    STORAGE_UNAVAILABLE,
    MEDIA_STORE_INSERT,
    MEDIA_STORE_WRITE,
    UNKNOWN
}
