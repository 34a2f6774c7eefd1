/*
 * Click handler for one dual-purpose button: it confirms the restore while a preview exists,
 * otherwise it submits the selected file.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.miravo.xentrop.ui.screens.onboarding.OnboardingRestorePreview

private class RestoreImportScreenConfirmOrPick(private val restorePreview: OnboardingRestorePreview?, private val onConfirmRestore: () -> Unit, private val selectedUri: MutableState<Uri?>, private val onFileSelected: (Uri) -> Unit) : () -> Unit {
    override fun invoke() {
        // When there is no preview and no URI has been picked, the call does nothing.
        if (restorePreview != null) onConfirmRestore() else selectedUri.value?.let(onFileSelected)
    }
}
