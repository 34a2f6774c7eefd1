/*
 * Hands the password and backup file to the backup service's restore preflight check and returns
 * its Result unchanged.
 */
package com.miravo.xentrop.ui.screens.onboarding

import com.miravo.xentrop.service.backup.RestorePreflight
import java.io.File

internal suspend fun importBackupPreflightResult(
    vm: OnboardingViewModel,
    password: String,
    tempFile: File
): Result<RestorePreflight> {
    return vm.backupService.preflightRestore(password, tempFile)
}
