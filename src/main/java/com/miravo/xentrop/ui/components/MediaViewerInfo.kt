package com.miravo.xentrop.ui.components

/**
 * Lightweight passthrough object carrying media + sender/timestamp metadata
 * for the full-screen MediaViewer.
 */
data class MediaViewerInfo(
    val senderName: String? = null,
    val timestamp: String? = null,
    val caption: String? = null,
    // Native pixel dimensions of the media
    val width: Int? = null,
    val height: Int? = null,
    // Video length in ms
    val durationMs: Long? = null,
    val mimeType: String? = null,
    val isFromMe: Boolean = false,
    val status: MessageStatus? = null
)
