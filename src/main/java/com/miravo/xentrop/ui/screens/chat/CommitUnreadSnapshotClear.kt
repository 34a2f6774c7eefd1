/*
 * Marks the conversation's messages read in the message table, then clears its unread count.
 */
package com.miravo.xentrop.ui.screens.chat

internal suspend fun ChatViewModel.commitUnreadSnapshotClear(conversationId: String) {
        app.database.messageDao().markAllMessagesRead(conversationId)
        app.database.conversationDao().clearUnread(conversationId)
    }
