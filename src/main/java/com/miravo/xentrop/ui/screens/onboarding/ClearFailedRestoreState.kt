/*
 * Asks the backup service to clear failed restore state, returning its Result.
 */
package com.miravo.xentrop.ui.screens.onboarding

private fun OnboardingViewModel.clearFailedRestoreState(): Result<Unit> {
    return backupService.clearFailedRestore()
}
