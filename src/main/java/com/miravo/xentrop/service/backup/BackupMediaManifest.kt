/*
 * Bundles a media mode, candidate and embedded file lists, a skipped count, and previews, which
 * default to empty.
 */
package com.miravo.xentrop.service.backup

data class BackupMediaManifest(
    val mode: BackupMediaMode,
    val files: List<BackupMediaCandidate>,
    val embeddedFiles: List<BackupMediaFile>,
    val skipped: Int,
    val previews: List<BackupMediaPreview> = emptyList(),
)
