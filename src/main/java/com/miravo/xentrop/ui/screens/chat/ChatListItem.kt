/*
 * Defines the row kinds a chat list shows: date headers, single messages with their group
 * position, and grouped media messages.
 */
package com.miravo.xentrop.ui.screens.chat

sealed class ChatListItem {
    data class DateHeader(val label: String, val key: String) : ChatListItem()
    data class SingleMessage(
        val message: MessageUiModel,
        val isFirstInGroup: Boolean = true,
        val isLastInGroup: Boolean = true
    ) : ChatListItem()
    data class MediaGroup(val messages: List<MessageUiModel>) : ChatListItem()
}
