/*
 * Dismisses the clear-data dialog by setting its shared flag false; no data is cleared.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

class HideClearDataDialogAction(
    private val showClearDataDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearDataDialog.value = false
    }
}
