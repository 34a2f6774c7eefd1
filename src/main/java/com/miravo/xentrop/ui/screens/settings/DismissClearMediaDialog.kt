/*
 * Closes the clear-media confirmation dialog by setting its shared visibility flag to false.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class DismissClearMediaDialog(
    private val showClearMediaDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearMediaDialog.value = false
    }
}
