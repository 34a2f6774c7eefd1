/*
 * Dismiss handler that only clears the abandon-restore prompt flag and leaves any restore running
 * as it is.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class AbandonRestoreDismissAction(
    private val showAbandonRestoreConfirmState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showAbandonRestoreConfirmState.value = false
    }
}
