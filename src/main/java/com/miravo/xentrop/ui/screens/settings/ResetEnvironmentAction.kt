/*
 * Confirm action for the reset dialog: calls resetEnvironment on the view model, then sets the
 * dialog flag false to close it.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

class ResetEnvironmentAction(
    private val viewModel: SettingsViewModel,
    private val showResetEnvDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.resetEnvironment()
        showResetEnvDialog.value = false
    }
}
