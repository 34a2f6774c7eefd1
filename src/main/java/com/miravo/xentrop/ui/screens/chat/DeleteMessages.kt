package com.miravo.xentrop.ui.screens.chat

import android.util.Log

/** Bulk delete of [messageIds]; a failure for one id is logged and the rest continue. */
    suspend fun ChatViewModel.deleteMessages(messageIds: List<String>, forEveryone: Boolean, conversationId: String) {
        for (id in messageIds) {
            try {
                // Call items are only deleted locally.
                val isCall = id.startsWith("call_")
                // Only the "call_" id prefix identifies calls here, so call ids always take the
                // local-only path.
                val result = if (forEveryone && isCall) {
                    messagingService.deleteMessageForMe(id)
                } else if (forEveryone) {
                    messagingService.deleteMessageForEveryone(conversationId, id)
                } else {
                    messagingService.deleteMessageForMe(id)
                }
                // A failed result is rethrown so that the catch below logs it.
                result.getOrThrow()
            } catch (e: Exception) {
                // A failure is only logged and never reaches the UI state.
                Log.e("ChatViewModel", "Bulk delete failed for $id: ${e.message}")
            }
        }
    }
