package com.miravo.xentrop.ui.screens.chat

/**
 * One row of the chat timeline, with a stable key and content type for the lazy list.
 */
internal sealed class ChatTimelineSlot {
    /**
     * Stable **content key**, not list position.
     */
    abstract val key: String
    abstract val contentType: String

    data object TypingIndicator : ChatTimelineSlot() {
        /**
         * This is a fixed key, so the list must hold at most one typing indicator, since lazy
         * lists reject duplicate keys.
         */
        override val key: String = "typing_indicator"
        override val contentType: String = "typing"
    }

    /**
     * unreadCount is not part of the key, so a count change updates the same item.
     */
    data class UnreadSeparator(val unreadCount: Int) : ChatTimelineSlot() {
        override val key: String = "unread_separator"
        override val contentType: String = "separator"
    }

    data class Message(
        val item: ChatListItem.SingleMessage,
        override val contentType: String,
    ) : ChatTimelineSlot() {
        /**
         * Keys come from message ids, so ids must be unique across all slots in one list.
         */
        override val key: String = item.message.id
    }

    data class MediaGroup(
        val item: ChatListItem.MediaGroup,
    ) : ChatTimelineSlot() {
        override val key: String = mediaGroupStableKey(item.messages)
        override val contentType: String = "media_group"
    }
}
