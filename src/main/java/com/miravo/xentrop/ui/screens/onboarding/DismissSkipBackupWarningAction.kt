/*
 * Does the same as DismissSkipBackupWarning: invoking it only sets showSkipBackupWarning to false,
 * with no view model involved.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class DismissSkipBackupWarningAction(private val showSkipBackupWarning: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    showSkipBackupWarning.value = false
  }
}
