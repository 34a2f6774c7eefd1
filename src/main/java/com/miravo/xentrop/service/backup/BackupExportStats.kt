/*
 * Records the counts and byte totals of one export, along with the version, scope and media mode
 * that produced them.
 */
package com.miravo.xentrop.service.backup

data class BackupExportStats(
    val contacts: Int,
    val conversations: Int,
    val messages: Int,
    val calls: Int,
    val mediaFiles: Int,
    val mediaBytes: Long,
    val skippedMediaFiles: Int,
    val sizeBytes: Long,
    val version: Int,
    val scope: BackupScope,
    val mediaMode: BackupMediaMode
)
