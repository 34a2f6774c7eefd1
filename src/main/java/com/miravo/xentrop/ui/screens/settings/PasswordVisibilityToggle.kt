/*
 * Flips the password visibility flag on each call, so two taps bring back the starting state.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class PasswordVisibilityToggle(
    private val passwordVisibleState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        passwordVisibleState.value = !passwordVisibleState.value
    }
}
