/*
 * Runs an automatic encrypted backup in the background. It reads the schedule, folder and saved
 * password from app preferences, and records a skipped status (still returning success) when a
 * precondition is missing. Otherwise it exports a backup to a cache temp file, copies it into the
 * chosen document tree, stores the time and location, clears the failure flag and prunes older
 * auto-backup files by the retention setting. Any thrown error is recorded with a next-due hint
 * and retried for a limited number of attempts. The temp file is deleted whether the export and
 * copy succeed or not.
 */
package com.miravo.xentrop.service.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.BackupService
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = XentropApp.instance
        val schedule = BackupSchedule.fromWireName(app.preferences.getBackupSchedule())
        val statuses = BackupStatusRepository(applicationContext, app)
        // The Never schedule ends with success and records no status, so WorkManager does not
        // retry it.
        if (schedule == BackupSchedule.Never) return@withContext Result.success()

        val folderUri = app.preferences.getBackupFolderUri()
        val password = app.preferences.getBackupPassword()
        val allowScheduledPassword = app.preferences.getBackupAllowScheduledPassword()
        if (folderUri.isNullOrBlank()) {
            statuses.recordScheduledSkipped("backup folder not selected")
            return@withContext Result.success()
        }
        // Auto backup needs both the opt-in flag and a stored password. Either one missing counts
        // as a skip, not a failure, so no retry follows.
        if (!allowScheduledPassword || password.isNullOrBlank()) {
            statuses.recordScheduledSkipped("backup password not saved for auto backup")
            return@withContext Result.success()
        }

        // When a monthly backup is not yet due, this run ends without writing anything or
        // recording a status.
        if (!shouldRunNow(schedule, app)) return@withContext Result.success()

        return@withContext try {
            val tmpFile = File.createTempFile("auto_backup_", ".xbk", applicationContext.cacheDir)
            try {
                val backupService = BackupService(applicationContext)
                // exportBackup returns a Result. getOrThrow turns an export failure into an
                // exception for the outer catch, after use has closed the stream.
                FileOutputStream(tmpFile).use { out ->
                    backupService.exportBackup(
                        passphrase = password,
                        outputStream = out,
                        options = BackupExportOptions(
                            scope = BackupScope.AllTime,
                            includeLocalMedia = false,
                            source = BackupSource.Scheduled,
                        ),
                    )
                }.getOrThrow()

                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val result = BackupSafDocumentWriter(applicationContext).writeToTree(
                    treeUri = Uri.parse(folderUri),
                    finalName = BackupRetentionPolicy.autoBackupFileName(stamp),
                    sourceFile = tmpFile,
                ).getOrThrow()
                // A write the provider did not finalize is treated as a failure, so the
                // last-backup timestamp below is not advanced.
                if (!result.finalized) {
                    throw IllegalArgumentException("storage provider did not finish backup ${result.displayName}")
                }
                app.preferences.setLastBackupTimestamp(System.currentTimeMillis())
                app.preferences.setLastBackupLocationName(result.displayName ?: "backup folder")
                app.preferences.clearBackupFailure()

                // Pruning runs only after the new file is written, so that file is among those
                // listed and ranked.
                pruneRetention(Uri.parse(folderUri), BackupRetention.fromWireName(app.preferences.getBackupRetention()))
            } finally {
                tmpFile.delete()
            }
            Result.success()
        } catch (t: Throwable) {
            // This next-due time is only stored with the failure. WorkManager's own backoff
            // decides when a retry actually runs.
            val nextDue = System.currentTimeMillis() + BACKOFF_HINT_MILLIS
            statuses.recordBackupFailure(t.message ?: "Auto backup failed", nextDue)
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 return retry and the fourth
            // attempt reports failure.
            if (runAttemptCount < MAX_WORKER_RETRIES) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    private suspend fun shouldRunNow(schedule: BackupSchedule, app: XentropApp): Boolean {
        // Only Monthly is compared against the last backup. Every other schedule runs each time
        // the worker fires.
        if (schedule != BackupSchedule.Monthly) return true
        val lastBackup = app.preferences.getLastBackupTimestamp()
        // A timestamp of zero or less means no backup was ever recorded, so the backup runs at
        // once.
        if (lastBackup <= 0L) return true
        // Calendar adds one calendar month, not a fixed number of days. A backup made 10 days ago
        // is therefore not yet due.
        val calendar = Calendar.getInstance().apply {
            timeInMillis = lastBackup
            add(Calendar.MONTH, 1)
        }
        return System.currentTimeMillis() >= calendar.timeInMillis
    }

    private fun pruneRetention(treeUri: Uri, retention: BackupRetention) {
        if (retention == BackupRetention.KeepForever) return
        val tree = DocumentFile.fromTreeUri(applicationContext, treeUri) ?: return
        val now = System.currentTimeMillis()
        // Only files whose names match the auto-backup pattern are ranked, newest first.
        // shouldPrune gets each file's rank (0 is the newest) and its modification time. Files
        // with other names are never deleted.
        tree.listFiles()
            .filter { it.isFile && BackupRetentionPolicy.isAutoBackupFileName(it.name) }
            .sortedByDescending { it.lastModified() }
            .forEachIndexed { index, file ->
                if (BackupRetentionPolicy.shouldPrune(index, file.lastModified(), retention, now)) {
                    file.delete()
                }
            }
    }

    companion object {
        private const val MAX_WORKER_RETRIES = 3
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
         */
        private const val BACKOFF_HINT_MILLIS = 30 * 60 * 1000L
    }
}
