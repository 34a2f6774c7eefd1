/*
 * Forwards every list that the DAO's recent-messages flow emits for one conversation, capped by
 * limit, in reverse of the DAO's order.
 */
package com.miravo.xentrop.ui.screens.chat

import kotlinx.coroutines.flow.emitAll

internal suspend fun kotlinx.coroutines.flow.FlowCollector<List<com.miravo.xentrop.data.entity.MessageEntity>>.emitRecentMessages(
    viewModel: ChatViewModel,
    conversationId: String,
    limit: Int
) {
    emitAll(
        ReversedMessagesFlow(
            viewModel.app.database
                .messageDao()
                .getRecentMessages(conversationId, limit)
        )
    )
}
