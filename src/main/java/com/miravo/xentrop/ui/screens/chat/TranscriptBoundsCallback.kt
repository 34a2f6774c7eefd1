/*
 * Callback that stores the given transcript bounds string in the shared debug state, replacing the
 * previous value.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class TranscriptBoundsCallback(
    private val transcriptBoundsForDebugDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        transcriptBoundsForDebugDelegate.value = it
    }
}
