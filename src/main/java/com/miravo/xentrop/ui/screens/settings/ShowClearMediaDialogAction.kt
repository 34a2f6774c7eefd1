/*
 * Callback that opens the clear-media dialog by setting its shared MutableState flag to true.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

class ShowClearMediaDialogAction(private val showClearMediaDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showClearMediaDialog.value = true }
}
