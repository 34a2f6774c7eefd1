/*
 * Holds backup export settings; with no arguments it means an all-time, manual export without
 * local media.
 */
package com.miravo.xentrop.service.backup

data class BackupExportOptions(
    val scope: BackupScope = BackupScope.AllTime,
    val includeLocalMedia: Boolean = false,
    val source: BackupSource = BackupSource.Manual
) {
    /**
     * Recomputed on every read from includeLocalMedia, so a copy with that flag changed also
     * changes the mode.
     */
    val mediaMode: BackupMediaMode
        get() = if (includeLocalMedia) BackupMediaMode.LocalMedia else BackupMediaMode.MetadataOnly
}
