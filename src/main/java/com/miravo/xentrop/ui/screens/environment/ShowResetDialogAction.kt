/*
 * Opens the reset dialog by setting the shared flag that the dialog watches.
 */
package com.miravo.xentrop.ui.screens.environment

import androidx.compose.runtime.MutableState

internal class ShowResetDialogAction(
    private val showResetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetDialog.value = true
    }
}
