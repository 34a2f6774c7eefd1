/*
 * Bundles the messages in chronological order, an id lookup, media messages with their paths, and
 * per-message render metadata keyed by id.
 */
package com.miravo.xentrop.ui.screens.chat

data class ChatRenderDerivedData(
    val chronologicalMessages: List<MessageUiModel>,
    val messageById: Map<String, MessageUiModel>,
    val mediaMessages: List<MessageUiModel>,
    val mediaPaths: List<String>,
    val messageMetaById: Map<String, ChatMessageRenderMeta>
) {
    companion object {
        /**
         * Shared instance with every collection empty.
         */
        val empty = ChatRenderDerivedData(
            chronologicalMessages = emptyList(),
            messageById = emptyMap(),
            mediaMessages = emptyList(),
            mediaPaths = emptyList(),
            messageMetaById = emptyMap()
        )
    }
}
