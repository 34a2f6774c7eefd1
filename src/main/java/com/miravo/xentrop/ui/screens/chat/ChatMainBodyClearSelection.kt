/*
 * Clears the message selection by replacing the shared set of selected IDs with an empty set.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatMainBodyClearSelection(
    private val selectedMessageIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedMessageIdsState.value = emptySet()
    }
}
