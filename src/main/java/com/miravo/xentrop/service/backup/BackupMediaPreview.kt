/*
 * Holds one message's JPEG thumbnail as base64 with its hash, size and dimensions.
 */
package com.miravo.xentrop.service.backup

data class BackupMediaPreview(
    val messageId: String,
    val fileName: String,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val sizeBytes: Long,
    val sha256: String,
    val dataBase64: String
)
