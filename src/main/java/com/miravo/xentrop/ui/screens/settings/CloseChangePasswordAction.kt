/*
 * Callback that sets the shared showChangePassword flag to false; calling it again leaves it
 * false.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class CloseChangePasswordAction(
    private val showChangePassword: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showChangePassword.value = false
    }
}
