/*
 * Forwards each message list downstream as a reversed view; asReversed wraps the list without
 * copying, so its indices count from the end.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ReversedMessagesCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<com.miravo.xentrop.data.entity.MessageEntity>>
) : kotlinx.coroutines.flow.FlowCollector<List<com.miravo.xentrop.data.entity.MessageEntity>> {
    override suspend fun emit(value: List<com.miravo.xentrop.data.entity.MessageEntity>) {
        collector.emit(value.asReversed())
    }
}
