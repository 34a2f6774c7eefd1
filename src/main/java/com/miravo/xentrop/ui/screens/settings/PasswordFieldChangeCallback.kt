/*
 * Behaves like PasswordChangeCallback: each edit replaces the password state value without any
 * filtering.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class PasswordFieldChangeCallback(
    private val passwordState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(password: String) {
        passwordState.value = password
    }
}
