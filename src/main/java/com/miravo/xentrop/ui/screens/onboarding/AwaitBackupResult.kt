/*
 * Suspends until the deferred backup finishes and returns its Result unchanged.
 */
package com.miravo.xentrop.ui.screens.onboarding

import com.miravo.xentrop.service.BackupService

import kotlinx.coroutines.Deferred

private suspend fun awaitBackupResult(backupJob: Deferred<Result<BackupService.BackupStats>>): Result<BackupService.BackupStats> {
    return backupJob.await()
}
