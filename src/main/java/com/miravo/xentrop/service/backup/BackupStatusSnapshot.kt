/*
 * Holds the latest backup or restore state for display: a kind, a message, an update time and an
 * optional recovery journal entry. needsAttention is true only for the failed, skipped and
 * recovery-needed kinds.
 */
package com.miravo.xentrop.service.backup

data class BackupStatusSnapshot(
    val kind: BackupStatusKind,
    val message: String,
    val updatedAt: Long = 0L,
    val recovery: RestoreJournalEntry? = null
) {
    val needsAttention: Boolean
        get() = when (kind) {
            BackupStatusKind.BackupFailed,
            BackupStatusKind.ScheduledSkipped,
            BackupStatusKind.RestoreRecoveryNeeded,
            BackupStatusKind.RestoreFailed -> true
            else -> false
        }
}
