/*
 * Carries one processed voice note: its file path, encryption key, MIME type, size and duration.
 */
package com.miravo.xentrop.service

data class ProcessedVoice(
    val voiceId: String,
    val localPath: String,
    val encryptionKey: ByteArray,
    val mimeType: String,
    val fileSize: Long,
    val durationMs: Long,
) {
    /**
     * Overwrites the key bytes with zeros in place.
     */
    fun zeroize() { encryptionKey.fill(0) }
    /**
     * Identity rests on voiceId only, not on the key bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true; if (javaClass != other?.javaClass) return false
        return voiceId == (other as ProcessedVoice).voiceId
    }
    override fun hashCode(): Int = voiceId.hashCode()
}
