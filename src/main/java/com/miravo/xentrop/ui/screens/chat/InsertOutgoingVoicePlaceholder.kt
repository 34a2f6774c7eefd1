/*
 * Stores an outgoing voice message row, then makes it the conversation's latest message with a
 * fixed preview text and the given time.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.data.entity.MessageEntity

internal suspend fun ChatViewModel.insertOutgoingVoicePlaceholder(
        message: MessageEntity,
        conversationId: String,
        messageId: String,
        timestamp: Long,
    ) {
        app.database.messageDao().insert(message)
        app.database.conversationDao().updateLastMessage(
            conversationId, messageId, "Voice message", timestamp
        )
    }
