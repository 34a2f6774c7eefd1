/*
 * Classifies media paths by suffix, maps MIME type strings to file extensions, wraps
 * MediaMetadataRetriever so it is released after use, and formats millisecond durations as minutes
 * and seconds. The object holds no state, so its functions can be called in any order.
 */
package com.miravo.xentrop.util

import android.media.MediaMetadataRetriever

object MediaUtils {

    /**
     * Checks only the string suffix, ignoring case, and never touches the file system: "clip.MOV"
     * is true, while "clip.mp4.part" is false.
     */
    fun isVideoPath(path: String): Boolean {
        return path.endsWith(".mp4", ignoreCase = true) ||
                path.endsWith(".webm", ignoreCase = true) ||
                path.endsWith(".3gp", ignoreCase = true) ||
                path.endsWith(".mkv", ignoreCase = true) ||
                path.endsWith(".mov", ignoreCase = true)
    }

    fun isGifPath(path: String): Boolean {
        return path.endsWith(".gif", ignoreCase = true)
    }

    fun mimeToExtension(mimeType: String): String {
        // Branches are tested in order and the first match wins, so any other type containing "video/"
        // returns ".mp4" before later branches are reached. Unmatched types get ".bin".
        return when {
            mimeType.contains("webm") -> ".webm"
            // Excludes video types, so "video/mp4" falls through to ".mp4" while "audio/mp4" and
            // "audio/mp4a-latm" map to ".m4a".
            !mimeType.startsWith("video/") &&
                (mimeType.contains("m4a") || mimeType.contains("mp4a") || mimeType == "audio/mp4") -> ".m4a"
            mimeType.contains("mp4") || mimeType == "video/mpeg" || mimeType.contains("video/") -> ".mp4"
            mimeType.contains("gif") -> ".gif"
            mimeType.contains("png") -> ".png"
            mimeType.contains("webp") -> ".webp"
            mimeType.contains("ogg") -> ".ogg"
            mimeType.contains("wav") -> ".wav"
            mimeType.contains("pdf") -> ".pdf"
            mimeType.contains("msword") -> ".doc"
            mimeType.contains("wordprocessingml") -> ".docx"
            mimeType.contains("ms-excel") -> ".xls"
            mimeType.contains("spreadsheetml") -> ".xlsx"
            mimeType.contains("ms-powerpoint") -> ".ppt"
            mimeType.contains("presentationml") -> ".pptx"
            mimeType.contains("opendocument.text") -> ".odt"
            mimeType.contains("opendocument.spreadsheet") -> ".ods"
            mimeType.contains("opendocument.presentation") -> ".odp"
            mimeType == "text/plain" -> ".txt"
            mimeType == "text/csv" -> ".csv"
            mimeType == "text/html" -> ".html"
            mimeType.contains("rtf") -> ".rtf"
            // Must stay above the zip branch because "application/gzip" also contains "zip"; the
            // epub check sits above it for the same reason, since "application/epub+zip" contains
            // "zip".
            mimeType.contains("gzip") -> ".gz"
            mimeType.contains("epub") -> ".epub"
            mimeType.contains("zip") -> ".zip"
            mimeType.contains("x-rar") -> ".rar"
            mimeType.contains("x-7z") -> ".7z"
            mimeType.contains("x-tar") -> ".tar"
            mimeType.contains("apk") || mimeType == "application/vnd.android.package-archive" -> ".apk"
            mimeType.contains("json") -> ".json"
            mimeType.contains("xml") -> ".xml"
            else -> ".bin"
        }
    }

    /**
     * The finally block releases the retriever whether block returns or throws. Any exception from
     * release is swallowed so it cannot replace the block's result or exception, and block must
     * not keep the retriever after it returns.
     */
    inline fun <T> useRetriever(block: (android.media.MediaMetadataRetriever) -> T): T {
        val retriever = MediaMetadataRetriever()
        return try {
            block(retriever)
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    fun formatDuration(ms: Long): String {
        // Integer division drops leftover milliseconds, and minutes never roll into hours: 125999
        // ms gives 125 s and "2:05", while 3600000 ms gives "60:00".
        val seconds = (ms / 1000).toInt()
        val m = seconds / 60
        val s = seconds % 60
        return "%d:%02d".format(m, s)
    }
}
