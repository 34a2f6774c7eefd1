/*
 * Feeds a collector the message list of one conversation, or one empty list when the id is null.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class MessagesFlatMapLatest(
    private val model: ChatViewModel
) {
    suspend fun invoke(collector: FlowCollector<List<MessageEntity>>, id: String?) {
        val flow = if (id == null) flowOf(emptyList())
        else model._messageWindowLimit.flatMapLatest { limit ->
            model.messageRepository.getMessages(id, limit)
        }
        collector.emitAll(flow)
    }
}
