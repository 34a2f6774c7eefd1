/*
 * Reads a video file's duration from its metadata and formats it with MediaUtils, turning any
 * failure into an empty string.
 */
package com.miravo.xentrop.ui.components

import android.media.MediaMetadataRetriever
import com.miravo.xentrop.util.MediaUtils

// Reads the video's duration; returns an empty string when it can't be read.
internal fun videoDuration(path: String): String {
    try {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration falls back to 0 ms, which is still formatted
            // rather than treated as a failure.
            val durationMs = durationStr?.toLongOrNull() ?: 0L
            return MediaUtils.formatDuration(durationMs)
        } finally {
            // Errors from release are ignored, so they can't replace the already computed result.
            try { retriever.release() } catch (_: Exception) {}
        }
    } catch (_: Exception) {
        return ""
    }
}
