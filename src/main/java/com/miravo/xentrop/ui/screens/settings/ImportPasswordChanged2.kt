package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

/**
 * Like ImportPasswordChanged, stores every edit unchanged, empty text included.
 */
internal class ImportPasswordChanged2(
    private val importPassword: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        importPassword.value = it
    }
}
