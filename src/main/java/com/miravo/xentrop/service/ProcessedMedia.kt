/*
 * Carries one processed media item: its file paths, encryption key, MIME type, size, dimensions
 * and, for videos, duration.
 */
package com.miravo.xentrop.service

data class ProcessedMedia(
    val mediaId: String,
    val localPath: String,
    val thumbnailPath: String,
    val encryptedPath: String,
    val encryptionKey: ByteArray,
    val mimeType: String,
    val fileSize: Long,
    val width: Int,
    val height: Int,
    val isVideo: Boolean = false,
    val durationMs: Long = 0,
) {
    fun zeroize() { encryptionKey.fill(0) }
    /**
     * Equality and hashing use mediaId alone, so instances with different keys or paths still
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true; if (javaClass != other?.javaClass) return false
        return mediaId == (other as ProcessedMedia).mediaId
    }
    override fun hashCode(): Int = mediaId.hashCode()
}
