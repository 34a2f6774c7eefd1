/*
 * Immutable record of one media file: message ID, name, size, hash string and encoded data.
 */
package com.miravo.xentrop.service.backup

data class BackupMediaFile(
    val messageId: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val dataBase64: String,
)
