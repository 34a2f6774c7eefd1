/*
 * Builds a progress callback for backup export that forwards each update to the view model only
 * while the shared flag is still true.
 */
package com.miravo.xentrop.ui.screens.onboarding

import com.miravo.xentrop.service.backup.BackupExportProgress

import java.util.concurrent.atomic.AtomicBoolean

internal fun OnboardingViewModel.backupProgressReporter(
    progressActive: AtomicBoolean
): (BackupExportProgress) -> Unit {
    return { progress ->
        if (progressActive.get()) {
            updateBackupExportProgress(progress)
        }
    }
}
