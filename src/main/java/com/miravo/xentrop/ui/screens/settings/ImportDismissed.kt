/*
 * Dismiss handler for the import-password dialog: clears the same four states ImportConfirmed
 * resets, hiding the dialog, wiping the password and its visibility and dropping the Uri, without
 * starting any import.
 */
package com.miravo.xentrop.ui.screens.settings

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ImportDismissed(
    private val showImportPassword: MutableState<Boolean>,
    private val importPassword: MutableState<String>,
    private val importPasswordVisible: MutableState<Boolean>,
    private val selectedImportUri: MutableState<Uri?>
) : () -> Unit {
    override operator fun invoke() {
        showImportPassword.value = false
        importPassword.value = ""
        importPasswordVisible.value = false
        selectedImportUri.value = null
    }
}
