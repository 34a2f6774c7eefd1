/*
 * Dismisses the reset-environment dialog by setting its shared flag false; nothing is reset.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

class HideResetEnvDialogAction(
    private val showResetEnvDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showResetEnvDialog.value = false
    }
}
