/*
 * Shows the unread separator with its slot's unread count. The slot must be
 * ChatTimelineSlot.UnreadSeparator, because the plain cast throws for any other type.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatUnreadSeparatorSlot(
    private val slot: ChatTimelineSlot,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ChatUnreadSeparator(unreadCount = (slot as ChatTimelineSlot.UnreadSeparator).unreadCount)
    }
}
