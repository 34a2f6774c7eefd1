package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.XentropApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MessageSender(internal val app: XentropApp) {

    companion object {
        private const val TAG = "MessageSender"
    }

    suspend fun sendDeliveryReceipt_0E7RQCE(conversationId: String, messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val controlId = receiptControlId(messageId, "delivered")
        val control = JSONObject().apply {
            put("id", controlId)
            put("type", "receipt")
            put("message_id", messageId)
            put("status", "delivered")
            put("timestamp", System.currentTimeMillis())
        }
        persistControlForDelivery_BWLJW6A(conversationId, controlId, control).also { result ->
            if (result.isSuccess) {
                Log.d(TAG, "Delivery receipt queued: ${messageId.take(8)}")
                // Immediate processing is requested only after the control is stored.
                app.messagingService.outboxManager.processNow(controlId)
            }
        }
    }

    /// Send a read receipt for a message
    suspend fun sendReadReceipt_0E7RQCE(conversationId: String, messageId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val conversation = database.conversationDao().getConversation(conversationId)
            // Local read state is marked only when the conversation exists and has a contact; the
            // receipt is queued either way.
            conversation?.contactId?.let { contactId ->
                database.deliveryReceiptDao().markRead(messageId, contactId)
            }

            val controlId = receiptControlId(messageId, "read")
            // Computed only to find the delivered receipt queued for this message, which is
            // removed once the read receipt is stored.
            val deliveredId = receiptControlId(messageId, "delivered")
            val control = JSONObject().apply {
                put("id", controlId)
                put("type", "receipt")
                put("message_id", messageId)
                put("status", "read")
                put("timestamp", System.currentTimeMillis())
            }
            persistControlForDelivery_BWLJW6A(conversationId, controlId, control).also { result ->
                if (result.isSuccess) {
                    // Drop the queued delivered receipt for the same message from the outbox.
                    database.outboxDao().delete(deliveredId)
                    Log.d(TAG, "Read receipt queued: ${messageId.take(8)}")
                    app.messagingService.outboxManager.processNow(controlId)
                }
            }
        }

    /**
     * Ids are deterministic per message and status, so repeating a receipt yields the same id, and
     * the read path can rebuild the delivered id in order to drop it.
     */
    private fun receiptControlId(messageId: String, status: String): String {
        return "receipt:$messageId:$status"
    }

    private suspend fun retrySendControl_yxL6bBk(
        conversationId: String,
        payload: JSONObject,
        operation: String,
        correlationId: String
    ): Result<Unit> {
        val maxAttempts = 4
        var delayMs = 300L

        for (attempt in 0 until maxAttempts) {
            val result = sendControl_0E7RQCE(conversationId, payload)
            if (result.isSuccess) {
                if (attempt > 0) {
                    Log.i(TAG, "$operation for $correlationId succeeded on attempt ${attempt + 1}")
                }
                return Result.success(Unit)
            }

            Log.w(TAG, "$operation for $correlationId attempt ${attempt + 1} failed")
            // Waits 300, 600, then 1200 ms between the four attempts (2100 ms in all); there is no
            // wait after the final failure.
            if (attempt < maxAttempts - 1) {
                delay(delayMs)
                delayMs *= 2
            }
        }

        Log.e(TAG, "$operation for $correlationId failed after $maxAttempts attempts")
        return Result.failure(Exception("$operation failed after $maxAttempts attempts"))
    }
}
