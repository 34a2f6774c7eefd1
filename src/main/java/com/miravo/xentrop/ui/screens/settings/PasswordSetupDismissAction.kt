/*
 * Cancel handler for password setup. It closes the dialog and resets the password, confirmation,
 * visibility and scheduled-password flag to their defaults.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class PasswordSetupDismissAction(
    private val showPasswordSetupState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
    private val passwordConfirmState: MutableState<String>,
    private val passwordVisibleState: MutableState<Boolean>,
    private val allowScheduledPasswordState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showPasswordSetupState.value = false
        // This is the same reset as in ExportConfirmAction, but nothing is stored as pending and
        // nothing is launched, so no input carries over.
        passwordState.value = ""
        passwordConfirmState.value = ""
        passwordVisibleState.value = false
        allowScheduledPasswordState.value = false
    }
}
