/*
 * Closes the reset dialog by clearing the shared flag that controls whether it shows.
 */
package com.miravo.xentrop.ui.screens.environment

import androidx.compose.runtime.MutableState

internal class DismissResetDialogAction(
    private val showResetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetDialog.value = false
    }
}
