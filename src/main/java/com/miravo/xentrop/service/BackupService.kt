/*
 * Wraps encrypted backup export and restore behind suspend functions that move work onto
 * Dispatchers.IO. Export goes to a backup coordinator, and restore goes to a restore coordinator
 * that shares one RestoreJournal. The File export overload opens an output through the SAF writer
 * and feeds it to the stream overload, which maps the coordinator's stats to BackupStats and logs
 * a summary. A restore runs in one step through importBackup, or in two steps: preflightRestore
 * and then importPreflightedBackup. pendingRestoreJournal reads the same journal the restore
 * coordinator writes, so callers can offer to resume, clear or abandon an interrupted restore.
 */
package com.miravo.xentrop.service

import android.content.Context
import android.util.Log

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.backup.BackupCoordinator
import com.miravo.xentrop.service.backup.BackupExportOptions
import com.miravo.xentrop.service.backup.BackupExportProgress
import com.miravo.xentrop.service.backup.BackupMediaPackager
import com.miravo.xentrop.service.backup.BackupSafWriter
import com.miravo.xentrop.service.backup.RestoreCoordinator
import com.miravo.xentrop.service.backup.RestoreJournal
import com.miravo.xentrop.service.backup.RestoreJournalEntry
import com.miravo.xentrop.service.backup.RestoreJournalPhase
import com.miravo.xentrop.service.backup.RestoreMode
import com.miravo.xentrop.service.backup.RestorePreflight
import com.miravo.xentrop.service.backup.RestoreResult

import java.io.File
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * BackupService - Coordinates encrypted backup export and import.
 *
 * Export is delegated to [BackupCoordinator], restore to [RestoreCoordinator].
 * This layer assembles them and runs the work on the IO dispatcher.
 */
class BackupService(
    private val context: Context
) {
    companion object {
        private const val TAG = "BackupService"
    }

    /**
     * Read from the application singleton when the service is constructed, not from the context
     * passed in.
     */
    private val app: XentropApp = XentropApp.instance
    private val backupCoordinator = BackupCoordinator(app)
    private val backupSafWriter = BackupSafWriter()
    private val backupMediaPackager = BackupMediaPackager(context.applicationContext)
    /**
     * applicationContext is used so this long-lived journal holds the application context rather
     * than a caller's Activity context.
     */
    private val restoreJournal = RestoreJournal(context.applicationContext)
    private val restoreCoordinator = RestoreCoordinator(
        journal = restoreJournal
    )

    /**
     * Returns the journaled restore entry, or null when there is none or it is
     * idle or complete.
     */
    fun pendingRestoreJournal(): RestoreJournalEntry? {
        // A missing journal returns null. Idle and Complete are then filtered out, so any other
        // phase, such as one left partway through a restore, is reported as pending.
        val entry = restoreJournal.read() ?: return null
        return entry.takeUnless {
            it.phase == RestoreJournalPhase.Idle || it.phase == RestoreJournalPhase.Complete
        }
    }

    /**
     * Export encrypted backup.
     * Returns stats about what was exported.
     */
    suspend fun exportBackup(passphrase: String, outputStream: OutputStream): Result<BackupStats> =
        exportBackup(passphrase, outputStream, BackupExportOptions())

    /**
     * Uses default export options and only adds the progress callback.
     */
    suspend fun exportBackup(
        passphrase: String,
        outputStream: OutputStream,
        onProgress: (BackupExportProgress) -> Unit
    ): Result<BackupStats> =
        exportBackup(
            passphrase = passphrase,
            outputStream = outputStream,
            options = BackupExportOptions(),
            onProgress = onProgress
        )

    /**
     * Result.map only transforms a success, so a failure from the coordinator is returned
     * unchanged and nothing is logged for it.
     */
    suspend fun exportBackup(
        passphrase: String,
        outputStream: OutputStream,
        options: BackupExportOptions,
        onProgress: ((BackupExportProgress) -> Unit)? = null
    ): Result<BackupStats> = withContext(Dispatchers.IO) {
        backupCoordinator.exportBackup(
            passphrase = passphrase,
            outputStream = outputStream,
            options = options,
            onProgress = onProgress
        ).map { stats -> 
            val result = BackupStats(
                contacts = stats.contacts,
                conversations = stats.conversations,
                messages = stats.messages,
                calls = stats.calls,
                sizeBytes = stats.sizeBytes
            )
            // The kilobyte figure uses integer division, so 1,500 bytes logs as 1KB and anything
            // under 1,024 bytes logs as 0KB. The version appears only in this log because
            // BackupStats has no field for it.
            Log.i(TAG, "Backup exported v${stats.version}: ${result.contacts} contacts, ${result.conversations} conversations, ${result.messages} messages, ${result.calls} calls, ${result.sizeBytes / 1024}KB")
            result
        }
    }

    suspend fun exportBackup(passphrase: String, outputFile: File): Result<File> =
        exportBackup(passphrase, outputFile, BackupExportOptions())

    suspend fun exportBackup(
        passphrase: String,
        outputFile: File,
        options: BackupExportOptions,
        onProgress: ((BackupExportProgress) -> Unit)? = null
    ): Result<File> = withContext(Dispatchers.IO) {
        // getOrThrow rethrows a failed export inside the write block, so the error surfaces as an
        // exception there instead of being lost as an ignored Result.
        backupSafWriter.writeFile(outputFile) { output ->
            exportBackup(
                passphrase = passphrase,
                outputStream = output,
                options = options,
                onProgress = onProgress
            ).getOrThrow()
        }
    }

    /** Checks a backup before it is restored. */
    fun preflightRestore(passphrase: String, backupFile: File): Result<RestorePreflight> =
        restoreCoordinator.preflight(passphrase, backupFile)

    /**
     * Unlike the suspend methods, this function, preflightRestore and abandonMutatingRestore are
     * plain functions and run on the caller's thread.
     */
    fun clearFailedRestore(): Result<Unit> =
        restoreCoordinator.clearFailedRestore()

    fun abandonMutatingRestore(): Result<Unit> =
        restoreCoordinator.abandonMutatingRestore()

    /** Resume an interrupted restore using the same backup passphrase. */
    suspend fun resumeRestore(passphrase: String): Result<RestoreResult> =
        withContext(Dispatchers.IO) {
            // The passphrase should be the one the interrupted restore used, and it is passed
            // straight to the coordinator.
            restoreCoordinator.resumeRestore(passphrase)
        }

    /**
     * Import encrypted backup from file.
     * Returns the number of restored contacts.
     */
    suspend fun importBackup(passphrase: String, backupFile: File): Result<Int> =
        withContext(Dispatchers.IO) {
            // Passes null as the requested mode, leaving the choice to the restore coordinator.
            importBackup(passphrase = passphrase, backupFile = backupFile, mode = null)
        }

    /** Import with an explicit restore mode. */
    suspend fun importBackup(
        passphrase: String,
        backupFile: File,
        mode: RestoreMode?
    ): Result<Int> = withContext(Dispatchers.IO) {
        // File.length() returns 0 for a missing file, so this line logs 0KB and the coordinator
        // then reports the failure.
        Log.i(TAG, "Starting backup import (${backupFile.length() / 1024}KB)...")
        restoreCoordinator.restore(
            passphrase = passphrase,
            backupFile = backupFile,
            requestedMode = mode
        ).map { restored ->
            Log.i(
                TAG,
                "Import complete: ${restored.contacts} contacts, " +
                    "${restored.messages} messages, ${restored.calls} calls"
            )
            // Only the contact count is returned; message and call counts appear only in the log.
            // Callers that need full counts can use importPreflightedBackup or resumeRestore,
            // which return the whole RestoreResult.
            restored.contacts
        }
    }

    /** Restores a backup that has already been preflighted. */
    suspend fun importPreflightedBackup(
        preflight: RestorePreflight,
        mode: RestoreMode?
    ): Result<RestoreResult> = withContext(Dispatchers.IO) {
        restoreCoordinator.restorePreflighted(preflight, mode)
    }

    /**
     * Has the same counts and size as the coordinator's stats, without the backup version.
     */
    data class BackupStats(
        val contacts: Int,
        val conversations: Int,
        val messages: Int,
        val calls: Int,
        val sizeBytes: Long
    )
}
