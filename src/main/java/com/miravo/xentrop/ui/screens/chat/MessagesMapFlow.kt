/*
 * A cold flow that maps message entity lists to UI model lists: each collect subscribes to the
 * source and routes every emission through MessagesMapCollector.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessagesMapFlow(
    private val sourceFlow: Flow<List<MessageEntity>>,
    private val model: ChatViewModel
) : Flow<List<MessageUiModel>> {
    override suspend fun collect(collector: FlowCollector<List<MessageUiModel>>) {
        sourceFlow.collect(MessagesMapCollector(collector = collector, model = model))
    }
}
