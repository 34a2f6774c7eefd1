/*
 * Sets the shared showSkipBackupWarning flag to false when invoked and does nothing else, leaving
 * the view model untouched.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class DismissSkipBackupWarning(private val showSkipBackupWarning: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    showSkipBackupWarning.value = false
  }
}
