/*
 * Exports a backup with the state's password to a document URI, reports progress only while the
 * shared flag is set, and returns the stats or the failure as a Result.
 */
package com.miravo.xentrop.ui.screens.onboarding

import android.net.Uri

import com.miravo.xentrop.service.BackupService
import com.miravo.xentrop.service.backup.BackupExportProgress

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

// Exports into a temporary cache file first, then copies it to the chosen document; the temp file is always removed.
internal suspend fun OnboardingViewModel.exportBackupToUri(
    uri: Uri,
    s: OnboardingUiState,
    progressActive: AtomicBoolean
): Result<BackupService.BackupStats> {
    val tempFile = File.createTempFile("onboarding_backup_", ".xbk", app.cacheDir)
    return try {
        // use closes the output stream before the file is copied to the URI; getOrThrow routes an
        // export failure into the catch below.
        val stats = tempFile.outputStream().use { out ->
            backupService.exportBackup(
                s.backupPassword,
                out,
                backupProgressReporter(progressActive)
            ).getOrThrow()
        }
        // The fixed 0.96 step is skipped once the flag is cleared, as the callback's updates are.
        if (progressActive.get()) {
            updateBackupExportProgress(
                BackupExportProgress(0.96f, "Verifying .xbk...")
            )
        }
        backupSafDocumentWriter.writeToUri(uri, tempFile).getOrThrow()
        Result.success(stats)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        tempFile.delete()
    }
}
