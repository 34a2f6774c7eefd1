/*
 * Dismiss handler that only hides the forget-password prompt and leaves the stored password
 * untouched.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ForgetPasswordDismissAction(
    private val showForgetPasswordConfirmState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showForgetPasswordConfirmState.value = false
    }
}
