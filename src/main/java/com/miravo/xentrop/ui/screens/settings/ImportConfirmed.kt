/*
 * Confirm handler for the import-password dialog: hands the typed password and chosen Uri to the
 * view model, then resets every dialog state.
 */
package com.miravo.xentrop.ui.screens.settings

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ImportConfirmed(
    private val selectedImportUri: MutableState<Uri?>,
    private val viewModel: SettingsViewModel,
    private val importPassword: MutableState<String>,
    private val showImportPassword: MutableState<Boolean>,
    private val importPasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        val uri: Uri? = selectedImportUri.value
        // A null Uri skips the preflight, yet the dialog state below is still reset.
        if (uri != null) {
            viewModel.preflightImport(importPassword.value, uri)
        }
        showImportPassword.value = false
        importPassword.value = ""
        importPasswordVisible.value = false
        selectedImportUri.value = null
    }
}
