/*
 * Hides the info dialog by clearing the shared visibility flag when invoked.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState

internal class DismissInfoDialog(private val showInfoDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showInfoDialog.value = false
    }
}
