package com.miravo.xentrop.service.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.miravo.xentrop.R
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.messaging.NotificationMarkReadReceiver
import com.miravo.xentrop.service.messaging.NotificationReplyReceiver
import com.miravo.xentrop.ui.MainActivity

/**
 * Posts one messaging-style notification per conversation, with an inline reply action and a
 * mark-read action. The lines shown are kept per conversation (see
 * [MessageNotificationHistoryCodec]) so a later message, or an inline reply, redraws the whole
 * conversation.
 */
class MessageNotificationRenderer(private val context: Context) {

    /** One line of a conversation notification. */
    data class NotificationMessageEntry(
        val body: String,
        val timestamp: Long,
        /** "contact" for the peer's messages, "me" for inline replies. */
        val senderRole: String,
        val contentType: Int,
        /** "received", or for replies "sending", "sent" or "failed". */
        val status: String,
    )

    companion object {
        private const val TAG = "MsgNotificationRenderer"
        private const val PREFS_NAME = "message_notification_history"
        private const val MAX_ENTRIES = 12
        const val ROLE_CONTACT = "contact"
        const val ROLE_ME = "me"
        const val STATUS_RECEIVED = "received"
        const val STATUS_SENDING = "sending"
        const val STATUS_SENT = "sent"
        const val STATUS_FAILED = "failed"
    }

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val idRegistry = NotificationIdRegistry(context)

    /** Adds an incoming message to its conversation's notification and posts it. */
    @Synchronized
    fun showIncomingMessage(
        conversationId: String,
        senderName: String,
        body: String,
        contentType: Int,
        timestamp: Long,
    ) {
        prefs.edit().putString(titleKey(conversationId), senderName).apply()
        val entries = history(conversationId) +
            NotificationMessageEntry(body, timestamp, ROLE_CONTACT, contentType, STATUS_RECEIVED)
        saveAndPost(conversationId, entries)
    }

    /** Shows an inline reply at once, before it is sent. */
    @Synchronized
    fun appendLocalReply(conversationId: String, reply: String) {
        val entries = history(conversationId) +
            NotificationMessageEntry(reply, System.currentTimeMillis(), ROLE_ME, 0, STATUS_SENDING)
        saveAndPost(conversationId, entries)
    }

    @Synchronized
    fun markLatestLocalReplySent(conversationId: String, reply: String) {
        updateLatestReply(conversationId, reply, STATUS_SENT)
    }

    @Synchronized
    fun markLatestLocalReplyFailed(conversationId: String, reply: String, error: String?) {
        Log.w(TAG, "Inline reply failed for ${conversationId.take(8)}: $error")
        updateLatestReply(conversationId, reply, STATUS_FAILED)
    }

    /** Cancels the conversation's notification and forgets its lines. */
    @Synchronized
    fun clearNotificationHistory(conversationId: String) {
        prefs.edit().remove(historyKey(conversationId)).remove(titleKey(conversationId)).apply()
        NotificationManagerCompat.from(context).cancel(idRegistry.conversationNotificationId(conversationId))
    }

    /** The lines currently kept for a conversation, oldest first. */
    fun history(conversationId: String): List<NotificationMessageEntry> =
        MessageNotificationHistoryCodec.decode(prefs.getString(historyKey(conversationId), "") ?: "")

    private fun updateLatestReply(conversationId: String, reply: String, status: String) {
        val entries = history(conversationId).toMutableList()
        val index = entries.indexOfLast { it.senderRole == ROLE_ME && it.body == reply }
        if (index < 0) return
        entries[index] = entries[index].copy(status = status)
        saveAndPost(conversationId, entries)
    }

    private fun saveAndPost(conversationId: String, entries: List<NotificationMessageEntry>) {
        val kept = entries.takeLast(MAX_ENTRIES)
        prefs.edit().putString(historyKey(conversationId), MessageNotificationHistoryCodec.encode(kept)).apply()
        post(conversationId, kept)
    }

    private fun post(conversationId: String, entries: List<NotificationMessageEntry>) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) {
            Log.d(TAG, "Notifications disabled; not posting for ${conversationId.take(8)}")
            return
        }
        val title = prefs.getString(titleKey(conversationId), null) ?: "Contact"
        val me = Person.Builder().setName("You").build()
        val contact = Person.Builder().setName(title).setKey(conversationId).build()
        val style = NotificationCompat.MessagingStyle(me).setConversationTitle(null)
        for (entry in entries) {
            val text = if (entry.status == STATUS_FAILED) "${entry.body} (not sent)" else entry.body
            style.addMessage(text, entry.timestamp, if (entry.senderRole == ROLE_ME) null else contact)
        }

        val notificationId = idRegistry.conversationNotificationId(conversationId)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("conversation_id", conversationId)
        }
        val contentIntent = PendingIntent.getActivity(
            context, notificationId, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val replyIntent = Intent(context, NotificationReplyReceiver::class.java).apply {
            putExtra(NotificationReplyReceiver.EXTRA_CONVERSATION_ID, conversationId)
        }
        // Mutable, so the system can attach the RemoteInput text.
        val replyPending = PendingIntent.getBroadcast(
            context, idRegistry.replyRequestCode(conversationId), replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_notification, "Reply", replyPending)
            .addRemoteInput(RemoteInput.Builder(NotificationReplyReceiver.KEY_REPLY).setLabel("Reply").build())
            .setAllowGeneratedReplies(true)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .build()

        val markReadIntent = Intent(context, NotificationMarkReadReceiver::class.java).apply {
            putExtra(NotificationMarkReadReceiver.EXTRA_CONVERSATION_ID, conversationId)
        }
        val markReadPending = PendingIntent.getBroadcast(
            context, idRegistry.markReadRequestCode(conversationId), markReadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val markReadAction = NotificationCompat.Action.Builder(R.drawable.ic_notification, "Mark as read", markReadPending)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

        val latestIncoming = entries.lastOrNull { it.senderRole == ROLE_CONTACT }
        val notification = NotificationCompat.Builder(context, XentropApp.CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(latestIncoming?.body ?: entries.lastOrNull()?.body)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            // Updates for a local reply must not sound again.
            .setOnlyAlertOnce(entries.lastOrNull()?.senderRole == ROLE_ME)
            .addAction(replyAction)
            .addAction(markReadAction)
            .setWhen(entries.lastOrNull()?.timestamp ?: System.currentTimeMillis())
            .build()
        try {
            manager.notify(notificationId, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission missing: ${e.message}")
        }
    }

    private fun historyKey(conversationId: String) = "history_$conversationId"
    private fun titleKey(conversationId: String) = "title_$conversationId"
}
