/*
 * Pairs a progress fraction with a message text for export progress updates.
 */
package com.miravo.xentrop.service.backup

data class BackupExportProgress(
    val fraction: Float,
    val message: String
)
