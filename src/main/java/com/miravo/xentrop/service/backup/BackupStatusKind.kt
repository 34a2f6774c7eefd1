/*
 * Backup and restore status kinds with stable wire strings.
 */
package com.miravo.xentrop.service.backup

enum class BackupStatusKind(val wireName: String) {
    Ok("ok"),
    BackingUp("backing_up"),
    BackupFailed("backup_failed"),
    ScheduledSkipped("scheduled_skipped"),
    RestoreRecoveryNeeded("restore_recovery_needed"),
    RestoreFailed("restore_failed"),
    RestoreReady("restore_ready");

    companion object {
        /**
         * A null or unmatched value maps to Ok rather than failing.
         */
        fun fromWireName(value: String?): BackupStatusKind {
            return entries.firstOrNull { it.wireName == value } ?: Ok
        }
    }
}
