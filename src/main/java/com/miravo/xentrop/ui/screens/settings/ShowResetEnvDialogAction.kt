/*
 * Click callback that only raises the reset-environment dialog flag; the dialog and the reset are
 * left to code observing it.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ShowResetEnvDialogAction(
    private val showResetEnvDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showResetEnvDialog.value = true
    }
}
