package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

/**
 * Like ConfirmPasswordChanged, stores every edit unchanged, empty text included.
 */
internal class ConfirmPasswordChanged2(
    private val passwordConfirm: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        passwordConfirm.value = it
    }
}
