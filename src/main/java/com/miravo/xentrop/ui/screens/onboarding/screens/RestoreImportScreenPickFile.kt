/*
 * Click handler that opens a file picker through the supplied launcher.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class RestoreImportScreenPickFile(private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() {
        // The wildcard MIME filter lets any file type be chosen.
        filePicker.launch(arrayOf("*/*"))
    }
}
