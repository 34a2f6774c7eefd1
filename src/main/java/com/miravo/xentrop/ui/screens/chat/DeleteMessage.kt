/*
 * Deletes one chat message, either for everyone or only for this device. Call entries always take
 * the local path. A failed result and a thrown exception are both logged and put into the UI
 * state's error message.
 */
package com.miravo.xentrop.ui.screens.chat

import android.util.Log

internal suspend fun ChatViewModel.deleteMessage(message: MessageUiModel, forEveryone: Boolean, conversationId: String) {
        try {
            // Call items are always deleted locally only.
            val isCall = message.type == MessageType.CALL || message.id.startsWith("call_")
            // An item counts as a call when its type is CALL or its id starts with call_, so
            // either marker keeps the delete local.
            val result = if (forEveryone && !isCall) {
                messagingService.deleteMessageForEveryone(conversationId, message.id)
            } else {
                messagingService.deleteMessageForMe(message.id)
            }
            result.fold(
                onSuccess = {
                    Log.i("ChatViewModel", "Message deleted: ${message.id}, forEveryone=$forEveryone")
                },
                onFailure = { e ->
                    Log.e("ChatViewModel", "Delete message failed: ${e.message}")
                    _uiState.value = _uiState.value.copy(errorMessage = e.message)
                }
            )
            // This runs after a success and after a failed result alike, so the dialog closes in
            // both cases. A thrown exception jumps past it.
            hideDeleteDialog()
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Delete message failed: ${e.message}")
            _uiState.value = _uiState.value.copy(errorMessage = e.message)
        }
    }
