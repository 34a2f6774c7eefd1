/*
 * Shows the skip-backup warning by setting the shared Compose state to true; nothing here resets
 * it.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.runtime.MutableState

internal class OnboardingScreenShowSkipBackupWarning(
    private val showSkipBackupWarningDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSkipBackupWarningDelegate.value = true
    }
}
