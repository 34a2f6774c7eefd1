/*
 * Callable that copies each String it receives into the shared MutableState holding the
 * confirmation text.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordChanged(
    private val passwordConfirm: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        passwordConfirm.value = it
    }
}
