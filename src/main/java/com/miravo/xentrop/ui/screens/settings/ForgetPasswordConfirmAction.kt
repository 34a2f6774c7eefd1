/*
 * Confirm handler that has the view model forget the stored backup password, then hides the
 * confirmation prompt.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ForgetPasswordConfirmAction(
    private val viewModel: SettingsViewModel,
    private val showForgetPasswordConfirmState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        viewModel.forgetBackupPassword()
        showForgetPasswordConfirmState.value = false
    }
}
