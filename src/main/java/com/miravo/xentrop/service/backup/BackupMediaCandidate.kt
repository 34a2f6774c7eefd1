/*
 * Immutable record pairing a message ID with a local path and byte size.
 */
package com.miravo.xentrop.service.backup

data class BackupMediaCandidate(
    val messageId: String,
    val localPath: String,
    val sizeBytes: Long,
)
