/*
 * Flags for which user actions are allowed on a media item.
 */
package com.miravo.xentrop.ui.media

data class MediaPresentationActions(
    val canOpen: Boolean,
    val canRetry: Boolean,
    val canDownload: Boolean,
    val canSave: Boolean,
    val canShare: Boolean
)
