/*
 * Applies the selector to each emitted chat UI state and forwards the result, one value per state.
 */
package com.miravo.xentrop.ui.screens.chat

import kotlinx.coroutines.flow.FlowCollector

class UiSelectMapCollector(
    private val collector: FlowCollector<Any>,
    private val callee: (ChatUiState) -> Any
) : FlowCollector<ChatUiState> {
    override suspend fun emit(value: ChatUiState) {
        collector.emit(callee(value))
    }
}
