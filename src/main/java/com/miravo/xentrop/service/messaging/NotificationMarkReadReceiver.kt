/*
 * Handles a message notification's mark-as-read action off the main thread. It captures the
 * conversation's unread received message ids, commits the read state in one transaction, then
 * sends a read receipt per id, clears notification history and records a ledger entry.
 */
package com.miravo.xentrop.service.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.room.withTransaction
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.reliability.WakeupLedger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BroadcastReceiver for the "Mark as Read" notification action.
 */
class NotificationMarkReadReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "NotifMarkReadRcvr"
        const val EXTRA_CONVERSATION_ID = "conversation_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing conversation id returns before goAsync, so no pending result is left open.
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return
        val pending = goAsync()
        // Use IO dispatcher
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = XentropApp.instance
                // Ids are captured before the update below marks them read, so the receipt loop
                // still has them.
                val messages = app.database.messageDao().getUnreadReceivedMessageIds(conversationId)
                // Marking messages read and clearing the unread count commit together or not at
                // all.
                app.database.withTransaction {
                    app.database.messageDao().markAllMessagesRead(conversationId)
                    app.database.conversationDao().clearUnread(conversationId)
                }
                // Receipts go out only after the commit; an exception partway skips the remaining
                // receipts and the ledger entry.
                for (msgId in messages) {
                    app.messagingService.sendReadReceipt(conversationId, msgId)
                }
                app.messagingService.messageProcessor.clearNotificationHistory(conversationId)
                app.wakeupLedger.record(
                    source = "app",
                    category = "notification",
                    event = "message_notification_mark_read",
                    status = "succeeded",
                    conversationId = conversationId,
                    details = WakeupLedger.details("readReceiptCount" to messages.size),
                )
                Log.i(TAG, "Marked conversation $conversationId as read from notification")
            } catch (e: Exception) {
                Log.e(TAG, "Mark-as-read from notification failed: ${e.message}")
            } finally {
                // Runs after success or failure, so the goAsync result is always finished.
                pending.finish()
            }
        }
    }
}
