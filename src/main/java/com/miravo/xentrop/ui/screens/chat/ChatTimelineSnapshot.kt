package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.ui.screens.chat.engine.ChatRenderState

/**
 * Immutable snapshot of the chat timeline rows, with lookup indices by stable key and by message id.
 */
internal data class ChatTimelineSnapshot(
    val conversationId: String?,
    val slots: List<ChatTimelineSlot>,
    val slotIndexByKey: Map<String, Int>,
    val messageSlotIndexById: Map<String, Int>,
    val structureFingerprint: Long,
    val firstUnreadId: String?,
    val unreadCountOnOpen: Int
) {
    /**
     * Read from slots each time, so it never drifts from the list.
     */
    val totalItemCount: Int get() = slots.size

    companion object {
        /**
         * Shared blank value before any conversation loads: no slots, empty indices, fingerprint
         * 0L and no unread marker.
         */
        val empty = ChatTimelineSnapshot(
            conversationId = null,
            slots = emptyList(),
            slotIndexByKey = emptyMap(),
            messageSlotIndexById = emptyMap(),
            structureFingerprint = 0L,
            firstUnreadId = null,
            unreadCountOnOpen = 0
        )
    }
}

/** Combine transform that turns the render state and the unread marker into a timeline snapshot. */
internal val chatTimelineSnapshot: suspend (ChatRenderState, String?, Int) -> ChatTimelineSnapshot =
    { state, firstUnreadId, unreadCountOnOpen ->
        buildChatTimelineSnapshot(state, firstUnreadId, unreadCountOnOpen)
    }
