/*
 * Supplies a remembered no-argument callback that sets the given state to true, which opens an
 * info dialog.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberShowInfoDialogAction(showInfoDialog: MutableState<Boolean>): () -> Unit {
    // remember has no key, so the first state passed stays captured.
    return remember { ShowInfoDialogAction(showInfoDialog) }
}

private class ShowInfoDialogAction(private val showInfoDialog: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showInfoDialog.value = true
    }
}
