/*
 * Immutable snapshot the chat engine publishes: row keys in display order, the item for each key,
 * the conversation id and derived render data.
 */
package com.miravo.xentrop.ui.screens.chat.engine

import com.miravo.xentrop.ui.screens.chat.ChatListItem
import com.miravo.xentrop.ui.screens.chat.ChatRenderDerivedData

data class ChatRenderState(
    val orderedKeys: List<String>,
    val items: Map<String, ChatListItem>,
    val conversationId: String? = null,
    val derivedData: ChatRenderDerivedData = ChatRenderDerivedData.empty
)
