/*
 * Converts each emitted list of message entities into UI models through the view model's toUiModel
 * and passes the mapped list downstream.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.flow.FlowCollector

class MessagesMapCollector(
    private val collector: FlowCollector<List<MessageUiModel>>,
    private val model: ChatViewModel
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { model.toUiModel(it) })
    }
}
