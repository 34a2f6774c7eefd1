/*
 * Callable that stores each edit of the import-password field into its shared MutableState.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ImportPasswordChanged(
    private val importPassword: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        importPassword.value = it
    }
}
