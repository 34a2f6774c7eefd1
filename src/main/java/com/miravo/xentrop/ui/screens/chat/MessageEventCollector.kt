/*
 * Applies messaging events to an open chat's ChatViewModel. Messages received in this conversation
 * send a read receipt and clear its unread state, and send outcomes clear or flag upload progress.
 * Typing events drive an indicator that clears itself after 8000 ms, and profile updates for the
 * current contact refresh its avatar. It writes the view model's state fields and typing job
 * directly.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class MessageEventCollector(
    private val conversationId: String,
    private val viewModel: ChatViewModel
) : FlowCollector<com.miravo.xentrop.service.messaging.MessageEvent> {
    override suspend fun emit(event: com.miravo.xentrop.service.messaging.MessageEvent) {
        when (event) {
            is com.miravo.xentrop.service.messaging.MessageEvent.MessageReceived -> {
                // Events for other conversations are skipped, so receipts and read marks only
                // touch this chat.
                if (event.conversationId == conversationId) {
                    viewModel.sendReadReceiptForLiveMessage(conversationId, event.messageId)
                    viewModel.app.database.conversationDao().clearUnread(conversationId)
                    viewModel.app.database.messageDao().markAllMessagesRead(conversationId)
                }
            }

            is com.miravo.xentrop.service.messaging.MessageEvent.MessageSent -> {
                viewModel.clearUploadProgress(event.messageId)
            }
            is com.miravo.xentrop.service.messaging.MessageEvent.MessageFailed -> {
                viewModel.clearUploadProgress(event.messageId)
                // Replaces the state with a copy that carries the reason, so reason timeout shows
                // Failed to send message: timeout.
                viewModel._uiState.value = viewModel._uiState.value.copy(errorMessage = "Failed to send message: ${event.reason}")
            }
            is com.miravo.xentrop.service.messaging.MessageEvent.MediaUploadProgress -> viewModel.updateUploadProgress(event.messageId, event.progress)
            is com.miravo.xentrop.service.messaging.MessageEvent.MediaUploadRetryableFailure -> viewModel.markUploadRetryableFailure(event.messageId, event.reason)
            is com.miravo.xentrop.service.messaging.MessageEvent.MessageStatusUpdated -> {
                // Only statuses 1, 2 and 3 end progress tracking; other values leave progress
                // shown.
                if (event.status in listOf(1, 2, 3)) viewModel.clearUploadProgress(event.messageId)
            }
            is com.miravo.xentrop.service.messaging.MessageEvent.TypingIndicator -> {
                if (event.conversationId == conversationId) {
                    viewModel._isTyping.value = event.isTyping
                    if (event.isTyping) {
                        // Cancelling before relaunching restarts the 8000 ms window on each typing
                        // event, so only the latest timer can clear the flag.
                        viewModel.typingClearJob?.cancel()
                        viewModel.typingClearJob = viewModel.viewModelScope.launch {
                            delay(8000)
                            viewModel._isTyping.value = false
                        }
                    } else viewModel.typingClearJob?.cancel()
                }
            }
            is com.miravo.xentrop.service.messaging.MessageEvent.ContactProfileUpdated -> {
                if (event.contactId == viewModel._uiState.value.contactId) {
                    viewModel.refreshContactAvatar(true)
                }
            }
            else -> {}
        }
    }
}
