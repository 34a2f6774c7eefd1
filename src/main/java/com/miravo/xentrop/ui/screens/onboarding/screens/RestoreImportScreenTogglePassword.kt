/*
 * Click handler that inverts the stored password-visibility flag on each call.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import androidx.compose.runtime.MutableState

private class RestoreImportScreenTogglePassword(private val passwordVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}
