/*
 * Confirm handler for the abandon-restore prompt: it asks the view model to abandon the running
 * restore, then hides the prompt.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class AbandonRestoreAction(
    private val viewModel: SettingsViewModel,
    private val showAbandonRestoreConfirmState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        viewModel.abandonMutatingRestore()
        showAbandonRestoreConfirmState.value = false
    }
}
