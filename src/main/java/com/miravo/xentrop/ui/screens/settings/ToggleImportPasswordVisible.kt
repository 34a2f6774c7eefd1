/*
 * Callable that inverts the import-password visibility flag on each call;
 * ImportPasswordVisibilityButton uses it as its click handler.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ToggleImportPasswordVisible(
    private val importPasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        importPasswordVisible.value = !importPasswordVisible.value
    }
}
