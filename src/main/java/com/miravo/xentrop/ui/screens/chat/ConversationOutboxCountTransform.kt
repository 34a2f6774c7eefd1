package com.miravo.xentrop.ui.screens.chat

import kotlinx.coroutines.flow.emitAll

internal suspend fun kotlinx.coroutines.flow.FlowCollector<Int>.emitOutboxCountFor(
    model: ChatViewModel,
    conversationId: String?
) {
    // With no conversation the count is a constant 0, and the database is never queried.
    val nestedFlow = if (conversationId == null) {
        kotlinx.coroutines.flow.flowOf(0)
    } else {
        kotlinx.coroutines.flow.flow {
            // The pending count is non-critical while the chat opens: wait on the gate (up to 3.5 s) first.
            ChatOpenWorkGate.awaitNonCritical(maxWaitMs = 3500L)
            emitAll(model. app.database.outboxDao().pendingCountForConversation(conversationId))
        }
    }
    emitAll(nestedFlow)
}
