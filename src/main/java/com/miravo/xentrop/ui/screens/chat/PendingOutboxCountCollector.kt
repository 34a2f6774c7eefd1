/*
 * Writes each emitted pending count straight into the model's _pendingOutboxCount, so the latest
 * value wins.
 */
package com.miravo.xentrop.ui.screens.chat

internal class PendingOutboxCountCollector(
    private val model: ChatViewModel
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model._pendingOutboxCount.value = value
    }
}
