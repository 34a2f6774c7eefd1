package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.miravo.xentrop.ui.components.MessageAction

/**
 * Binds the shared selection state to MessageAction.DeleteForEveryone. The message list is captured at
 * construction, so an instance kept past a recomposition acts on that older list.
 */
internal class ChatMainBodyDeleteForEveryoneAction(
    private val flatMessagesChronological: List<MessageUiModel>,
    private val viewModel: ChatViewModel,
    private val clipboardManager: ClipboardManager,
    private val selectedMessageIds: MutableState<Set<String>>,
    private val pendingDeleteMessages: MutableState<List<MessageUiModel>>,
    private val messageInfoTarget: MutableState<MessageUiModel?>,
) : () -> Unit {
    override fun invoke() {
        chatMainBodyPerformSelectionAction(
            flatMessagesChronological = flatMessagesChronological,
            viewModel = viewModel,
            clipboardManager = clipboardManager,
            selectedMessageIds = selectedMessageIds,
            pendingDeleteMessages = pendingDeleteMessages,
            messageInfoTarget = messageInfoTarget,
            action = MessageAction.DeleteForEveryone,
        )
    }
}
