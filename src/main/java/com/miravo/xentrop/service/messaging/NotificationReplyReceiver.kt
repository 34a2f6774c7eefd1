package com.miravo.xentrop.service.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import com.miravo.xentrop.XentropApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles the inline-reply action from a message notification. The user replies without
 * opening the app: the reply is appended into the notification as a local reply
 * (instantly) and sent off the main thread with up to three attempts; on permanent
 * failure the latest local reply is marked failed, otherwise it is marked sent.
 */
class NotificationReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing conversation id or a blank reply returns before goAsync(), so the notification
        // is left unchanged and nothing is sent.
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return
        val reply = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(KEY_REPLY)
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return

        // goAsync() keeps the broadcast alive after onReceive returns; the finally block always
        // calls finish(), even if a send or renderer call throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val xentropApp = XentropApp.getInstance()
                val renderer = xentropApp.messageNotificationRenderer
                // The reply is shown in the notification before the first send, so the user sees
                // it at once whatever the outcome.
                renderer.appendLocalReply(conversationId, reply)
                // Back-off before the second and third attempt.
                val delaysMs = longArrayOf(250, 500, 1_000)
                var attempt = 0
                var lastFailure: Exception? = null
                while (attempt < delaysMs.size) {
                    // The wait before attempt n+1 is delaysMs[n-1]: 250 ms before the second and
                    // 500 ms before the third.
                    if (attempt > 0) delay(delaysMs[attempt - 1])
                    try {
                        xentropApp.messagingService.sendTextMessage(conversationId, reply)
                        Log.i(TAG, "Inline reply sent for $conversationId on attempt ${attempt + 1}")
                        // Cleared on success, so a later success after failed attempts still marks
                        // the reply sent.
                        lastFailure = null
                        break
                    } catch (e: Exception) {
                        attempt++
                        lastFailure = e
                        Log.w(TAG, "Inline reply attempt $attempt failed: ${e.message}")
                    }
                }
                // Non-null only when every attempt threw.
                val firstFailure = lastFailure
                if (firstFailure != null) {
                    Log.e(TAG, "Inline reply failed after ${delaysMs.size} attempts: ${firstFailure.message}")
                    renderer.markLatestLocalReplyFailed(conversationId, reply, firstFailure.message)
                } else {
                    renderer.markLatestLocalReplySent(conversationId, reply)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val TAG = "NotificationReplyRcvr"
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val KEY_REPLY = "key_reply"
    }
}
