/*
 * Holds everything one single-message entry of the chat list needs and, when invoked inside a lazy
 * item scope, renders it through ChatSingleMessageRow. Most constructor values are passed on
 * unchanged, including selection state and its setters, reaction bar and popup setters, the view
 * model, swipe offsets, the theme flag, the contact name, app, context, the coroutine scope, and
 * the call and media callbacks. Only three values are derived for each item, by looking up the
 * message's id in the render-metadata, reply-label and reply-target maps.
 */
package com.miravo.xentrop.ui.screens.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.miravo.xentrop.XentropApp

import kotlinx.coroutines.CoroutineScope

internal class ChatSingleMessageItem(
    private val chatItem: ChatListItem.SingleMessage,
    private val selectedMessageIds: Set<String>,
    private val isInSelectionMode: Boolean,
    private val showReactionsBar: Boolean,
    private val setShowReactionsBar: (Boolean) -> Unit,
    private val setSelectedMessageIds: (Set<String>) -> Unit,
    private val setReactionPopupAnchor: (ReactionPopupAnchor?) -> Unit,
    private val viewModel: ChatViewModel,
    private val swipeOffsets: SwipeOffsetRegistry,
    private val messageMetaById: Map<String, ChatMessageRenderMeta>,
    private val message: MessageUiModel,
    private val replySenderLabelById: Map<String, String>,
    private val replyTargetById: Map<String, MessageUiModel>,
    private val allMediaIdIndex: Map<String, Int>,
    private val isDark: Boolean,
    private val contactName: String,
    private val app: XentropApp,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onCallClick: (Boolean, String) -> Unit,
    private val onOpenMediaIndex: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ChatSingleMessageRow(
            bubble = chatItem,
            selectedMessageIds = selectedMessageIds,
            isInSelectionMode = isInSelectionMode,
            showReactionsBar = showReactionsBar,
            setShowReactionsBar = setShowReactionsBar,
            setSelectedMessageIds = setSelectedMessageIds,
            setReactionPopupAnchor = setReactionPopupAnchor,
            viewModel = viewModel,
            swipeOffsets = swipeOffsets,
            renderMeta = messageMetaById[message.id],
            replySenderLabel = replySenderLabelById[message.id],
            replyTarget = replyTargetById[message.id],
            allMediaIdIndex = allMediaIdIndex,
            isDark = isDark,
            contactName = contactName,
            app = app,
            context = context,
            scope = scope,
            onCallClick = onCallClick,
            onOpenMediaIndex = onOpenMediaIndex,
        )
    }
}
