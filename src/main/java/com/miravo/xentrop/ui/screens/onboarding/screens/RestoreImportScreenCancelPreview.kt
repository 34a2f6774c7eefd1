/*
 * Click handler that abandons a restore preview by clearing the chosen file's URI and name before
 * notifying the caller.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

private class RestoreImportScreenCancelPreview(
    private val onCancelPreview: () -> Unit,
    private val selectedUri: MutableState<Uri?>,
    private val selectedFileName: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedUri.value = null
        selectedFileName.value = null
        // The selection is cleared first, so the callback runs with no file chosen.
        onCancelPreview()
    }
}
