/*
 * Text change callback that writes each new value unchanged into the held password state.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class PasswordChangeCallback(
    private val passwordState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(password: String) {
        passwordState.value = password
    }
}
