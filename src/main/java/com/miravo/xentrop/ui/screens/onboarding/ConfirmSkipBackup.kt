/*
 * Confirms skipping the backup: it first sets showSkipBackupWarning to false, then calls
 * viewModel.skipBackup.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ConfirmSkipBackup(private val viewModel: OnboardingViewModel, private val showSkipBackupWarning: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    showSkipBackupWarning.value = false
    viewModel.skipBackup()
  }
}
