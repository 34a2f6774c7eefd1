/*
 * Merges the restore journal and the stored backup failure and skip reasons into one status
 * snapshot, and writes those reasons back through app preferences. currentStatus reads the journal
 * and preferences, then passes them to snapshotFrom, which picks a single kind and message by
 * fixed precedence. The record and clear methods only delegate to preferences, so their effect
 * appears on the next currentStatus call.
 */
package com.miravo.xentrop.service.backup

import android.content.Context
import com.miravo.xentrop.XentropApp

class BackupStatusRepository(
    private val context: Context,
    private val app: XentropApp = XentropApp.instance,
    private val restoreJournal: RestoreJournal = RestoreJournal(context.applicationContext),
) {
    suspend fun currentStatus(): BackupStatusSnapshot {
        val restore = restoreJournal.read()
        val failure = app.preferences.getLastBackupFailureReason()
        val skipped = app.preferences.getLastBackupSkippedReason()
        return snapshotFrom(
            restore = restore,
            failure = failure,
            skipped = skipped,
            updatedAt = app.preferences.getLastBackupStatusUpdatedAt(),
        )
    }

    suspend fun recordScheduledSkipped(reason: String) {
        app.preferences.recordBackupSkipped(reason)
    }

    suspend fun recordBackupFailure(reason: String, nextAttemptAt: Long? = null) {
        app.preferences.recordBackupFailure(reason, nextAttemptAt)
    }

    suspend fun clearBackupIssue() {
        app.preferences.clearBackupFailure()
    }

    companion object {
        // An unfinished restore takes precedence over backup failure and skip reasons.
        internal fun snapshotFrom(
            restore: RestoreJournalEntry?,
            failure: String?,
            skipped: String?,
            updatedAt: Long,
        ): BackupStatusSnapshot {
            // Idle and Complete count as no restore in progress and fall through to the backup
            // checks. Failed maps to RestoreFailed, ReadyForRestore to RestoreReady, and every
            // other phase to RestoreRecoveryNeeded, stamped with the journal's own updatedAt.
            if (restore != null && restore.phase != RestoreJournalPhase.Idle && restore.phase != RestoreJournalPhase.Complete) {
                val kind = when (restore.phase) {
                    RestoreJournalPhase.Failed -> BackupStatusKind.RestoreFailed
                    RestoreJournalPhase.ReadyForRestore -> BackupStatusKind.RestoreReady
                    else -> BackupStatusKind.RestoreRecoveryNeeded
                }
                return BackupStatusSnapshot(
                    kind = kind,
                    message = restoreMessage(restore),
                    updatedAt = restore.updatedAt,
                    recovery = restore,
                )
            }
            // Blank reasons count as absent, and a failure wins over a skip: failure "timeout"
            // with skip "no network" yields BackupFailed with "Backup pipeline failed: timeout".
            if (!failure.isNullOrBlank()) {
                return BackupStatusSnapshot(
                    kind = BackupStatusKind.BackupFailed,
                    message = "Backup pipeline failed: $failure",
                    updatedAt = updatedAt,
                )
            }
            if (!skipped.isNullOrBlank()) {
                return BackupStatusSnapshot(
                    kind = BackupStatusKind.ScheduledSkipped,
                    message = "Auto-backup blocked: $skipped",
                    updatedAt = updatedAt,
                )
            }
            // When there is nothing to report, the message is empty.
            return BackupStatusSnapshot(
                kind = BackupStatusKind.Ok,
                message = "",
                updatedAt = updatedAt,
            )
        }

        private fun restoreMessage(entry: RestoreJournalEntry): String {
            // The name falls back from display name to file name to the literal "backup".
            val sourceDisplayName = entry.sourceDisplayName ?: entry.backupFileName ?: "backup"
            // Flags are checked in order and the first true one wins, so mustResume overrides
            // failedAfterMutation when both are set.
            return when {
                entry.mustResume -> "Restore must resume: ${entry.phase.wireName} for $sourceDisplayName"
                entry.failedAfterMutation -> "Restore failed after mutation. Resume or confirm cleanup."
                entry.canCleanFailed -> "Restore failed: ${entry.error ?: "Unknown error"}"
                entry.canCancelSafely -> "Restore waiting: ${entry.phase.wireName} for $sourceDisplayName"
                else -> "Restore recovery needed: ${entry.phase.wireName}"
            }
        }
    }
}
