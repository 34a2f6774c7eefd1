/*
 * Sends a read receipt for each listed message in order; the first failure is logged and skips the
 * remaining receipts without rethrowing.
 */
package com.miravo.xentrop.ui.screens.chat

import android.util.Log

class SendReadReceiptsCoroutine(
    private val messageIds: List<String>,
    private val model: ChatViewModel,
    private val conversationId: String
) {
    suspend fun invoke() {
        try {
            messageIds.forEach { msgId ->
                model.messagingService.sendReadReceipt(conversationId, msgId)
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Send read receipts failed: ${e.message}")
        }
    }
}
