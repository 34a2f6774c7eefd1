/*
 * Confirms the reset. It resets the environment through the settings view model, then clears the
 * shared flag to close the dialog, then shows a toast.
 */
package com.miravo.xentrop.ui.screens.environment

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.miravo.xentrop.ui.screens.settings.SettingsViewModel

internal class ResetEnvironmentAction(
    private val settingsViewModel: SettingsViewModel,
    private val context: Context,
    private val showResetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        settingsViewModel.resetEnvironment()
        // Runs only after resetEnvironment returns, so a throwing reset leaves the dialog open.
        showResetDialog.value = false
        Toast.makeText(context, "Switched to Xentrop relay", Toast.LENGTH_SHORT).show()
    }
}
