/*
 * Closes the clear-all confirmation dialog by setting its shared visibility flag to false.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class DismissClearAllDialog(
    private val showClearAllDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearAllDialog.value = false
    }
}
