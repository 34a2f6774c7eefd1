/*
 * Renders the filtered conversations as lazy-list rows, one TerraConversationItem per entry.
 * Clicking a row passes its id to the supplied callback. The delete action only stores that
 * conversation in the shared conversationToDelete state, and DeleteConversationAction or
 * DismissDeleteAction later clears that state.
 */
package com.miravo.xentrop.ui.screens.conversations

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.miravo.xentrop.ui.components.TerraConversationItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ConversationsListContent(
    private val filteredConversations: List<ConversationUiModel>,
    private val selectedConversationId: String?,
    private val onConversationClick: (String) -> Unit,
    private val conversationToDelete: MutableState<ConversationUiModel?>,
) : (LazyListScope) -> Unit {
    override fun invoke(LazyColumn: LazyListScope) {
        val conversations = filteredConversations
        // Keying by id keeps row state with its conversation when filtering or reordering shifts
        // indices; ids must be unique or the lazy list throws.
        val conversationKey: (ConversationUiModel) -> Any = { it.id }
        // Returning null puts every row in one content type, so any row's composition can be
        // reused for any other.
        val conversationContentType: (ConversationUiModel) -> Any? = {
            null
        }
        LazyColumn.items(
            count = conversations.size,
            key = { index -> conversationKey(conversations[index]) },
            contentType = { index -> conversationContentType(conversations[index]) },
        ) { index ->
            val conv = conversations[index]
            // Time shows as HH:mm in the device locale, or null without a last message time;
            // selection never matches when selectedConversationId is null.
            TerraConversationItem(
                name = conv.displayName,
                lastMessage = conv.lastMessageText,
                timestamp = conv.lastMessageTime?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it)) },
                unreadCount = conv.unreadCount,
                isSelected = conv.id == selectedConversationId,
                isVerified = conv.isVerified,
                avatarUrl = conv.avatarUrl,
                onClick = { onConversationClick(conv.id) },
                // Marks the conversation as pending deletion
                onDeleteClick = { conversationToDelete.value = conv },
            )
        }
    }
}
