/*
 * Receives Firebase Cloud Messaging traffic: refreshed tokens are handed to the app for
 * registration, and each incoming message is logged to the wakeup ledger under a new correlation
 * id and then routed by its "action" data value. Plain sync wakes start the push worker and also
 * run an in-process sync that waits for app init, recovers call sessions, syncs the call-critical
 * inbox before messages, then drains the outbox and rebinds realtime. All background work runs in
 * one IO scope owned by the service. A top-level helper fetches the current token directly.
 */
package com.miravo.xentrop.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.miravo.xentrop.R
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.notification.NotificationIdRegistry
import com.miravo.xentrop.service.reliability.WakeupLedger
import com.miravo.xentrop.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Firebase Cloud Messaging handler.
 */
class XentropFirebaseMessaging : FirebaseMessagingService() {
    
    /**
     * Shared by every launch in this service; the SupervisorJob keeps a failure in one launched
     * coroutine from cancelling the scope or its other children.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Registration runs in the background so the callback returns at once; errors are caught and
     * logged inside registerTokenWithRelay.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "FCM token refreshed")
        
        // Register new token with relay
        serviceScope.launch {
            registerTokenWithRelay(token)
        }
    }
    
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i(TAG, "Push notification received")
        
        val data = message.data
        // One id links every ledger entry for this push, including those written later by
        // handleSyncSignal and the one passed to the push worker.
        val correlationId = WakeupLedger.newCorrelationId()
        val receivedAt = System.currentTimeMillis()
        // A sentTime of zero or below counts as unknown, so deliveryAgeMs becomes null and the
        // wake is never marked late.
        val sentAt = message.sentTime.takeIf { it > 0L }
        val deliveryAgeMs = sentAt?.let { receivedAt - it }
        // Example: sent at 1_000_000 and received at 1_075_000 gives an age of 75_000, which
        // exceeds 60_000 and yields "fcm_received_late"; an age of exactly 60_000 is not late.
        val late = deliveryAgeMs != null && deliveryAgeMs > FCM_LATE_THRESHOLD_MS
        val reasonCode = if (late) {
            "fcm_received_late"
        } else {
            "fcm_received"
        }
        // Record the wake in the ledger without blocking message handling.
        serviceScope.launch {
            // Both entries are written in order inside one coroutine. Only action "test" is
            // reported as a test wake; every other action, including visible_wake, is reported as
            // "sync".
            XentropApp.instance.wakeupLedger.record(
                correlationId = correlationId,
                source = "fcm",
                category = "alert_state",
                event = "alert_wake_received",
                status = "succeeded",
                reason = reasonCode,
                details = WakeupLedger.details(
                    "state" to "wake_received",
                    "wakeKind" to if (data["action"] == "test") "test" else "sync",
                    "sentAt" to sentAt,
                    "receivedAt" to receivedAt,
                    "deliveryAgeMs" to deliveryAgeMs,
                    "priority" to message.priority,
                    "originalPriority" to message.originalPriority
                )
            )
            XentropApp.instance.wakeupLedger.record(
                correlationId = correlationId,
                source = "fcm",
                category = "message_sync",
                event = "fcm_received",
                status = "succeeded",
                reason = reasonCode
            )
        }
        
        when {
            // A visible wake only clears the placeholder notification and starts no sync.
            data["action"] == "visible_wake" -> {
                NotificationIdRegistry.cancelSecureWakePlaceholder(this)
                Log.d(TAG, "Generic visible wake acknowledged")
            }
            data["action"] == "test" -> {
                Log.i(TAG, "Test push received - showing notification")
                showTestNotification()
            }
            else -> {
                // This branch also covers messages with no action at all; the worker and the
                // in-process sync share the same correlation id.
                MessageSyncWorker.triggerPushWake(this, correlationId)
                handleSyncSignal(
                    mailboxHint = data["mailbox"],
                    correlationId = correlationId
                )
            }
        }
    }
    
    /**
     * Show a test notification to verify push is working.
     */
    private fun showTestNotification() {
        // Skip when notifications are disabled (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The enabled check applies only on API 33 and above; on older versions the
            // notification is always posted.
            val notificationManagerCompat = NotificationManagerCompat.from(this)
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                return
            }
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        
        // Intent to open app
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT means every test notification reuses and updates
        // the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // On API 26 and above a "messages" channel must already exist, or the system drops the
        // notification.
        val notification = NotificationCompat.Builder(this, "messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("🎉 Push Working!")
            .setContentText("Xentrop push notifications are set up correctly.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        
        // The fixed id 1002 makes a repeated test replace the earlier notification instead of
        // stacking.
        notificationManager?.notify(1002, notification)
    }

    /**
     * Call sync always runs before message sync, and each stage writes started and finished ledger
     * entries under the caller's correlation id.
     */
    private fun handleSyncSignal(mailboxHint: String?, correlationId: String) {
        serviceScope.launch {
            try {
                val app = XentropApp.instance

                // Wait for init before any dependency access.
                val initComplete = withTimeoutOrNull(15_000L) {
                    app.initComplete.await()
                    true
                }
                if (initComplete != true) {
                    Log.w(TAG, "Init timeout — proceeding anyway")
                }

                // Ensure any active or restored call is being watched.
                app.callManager.recoverDurableCallSessions(reason = "fcm_sync_wake")

                // Call signals first, then messages.
                val startMs = System.currentTimeMillis()
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    source = "fcm",
                    category = "alert_state",
                    event = "alert_sync_started",
                    status = "started"
                )
                // getOrDefault(0) records zero processed when the call sync failed; the failure is
                // ledgered but does not stop message sync.
                val callResult = app.messagingService.syncCallCriticalInbox()
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    source = "fcm",
                    category = "call_sync",
                    event = if (callResult.isSuccess) {
                        "call_priority_sync_completed"
                    } else {
                        "call_priority_sync_failed"
                    },
                    status = if (callResult.isSuccess) "succeeded" else "failed",
                    reason = if (callResult.isSuccess) null else "call_priority_sync_failed",
                    details = WakeupLedger.details(
                        "processed" to callResult.getOrDefault(0),
                        "durationMs" to (System.currentTimeMillis() - startMs),
                        "error" to (callResult.exceptionOrNull()?.message)
                    )
                )

                // Messages.
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    source = "fcm",
                    category = "message_sync",
                    event = "message_sync_started",
                    status = "started"
                )
                // A null hint syncs everything; a hint with no matching conversation also falls
                // back to syncAll instead of doing nothing.
                val result = if (mailboxHint == null) {
                    app.messagingService.syncAll()
                } else {
                    val conversation = app.database.conversationDao().getConversationByMailbox(mailboxHint)
                    if (conversation != null) {
                        app.messagingService.syncConversation(conversation.id)
                    } else {
                        app.messagingService.syncAll()
                    }
                }

                if (result.isSuccess) {
                    val newMessages = result.getOrDefault(0)
                    // The placeholder is cleared only after a successful message sync, even when
                    // zero messages arrived.
                    NotificationIdRegistry.cancelSecureWakePlaceholder(this@XentropFirebaseMessaging)
                    if (newMessages > 0) {
                        Log.i(TAG, "Synced $newMessages new messages (notification posted by MessageProcessor)")
                    }
                    app.wakeupLedger.record(
                        correlationId = correlationId,
                        source = "fcm",
                        category = "message_sync",
                        event = "message_sync_completed",
                        status = "succeeded",
                        details = WakeupLedger.details("processed" to newMessages)
                    )
                } else {
                    app.wakeupLedger.record(
                        correlationId = correlationId,
                        source = "fcm",
                        category = "message_sync",
                        event = "message_sync_failed",
                        status = "failed",
                        reason = "fcm_sync_result_failed",
                        details = WakeupLedger.details("error" to (result.exceptionOrNull()?.message))
                    )
                }

                // Outbox drain and realtime rebind run after message sync whether it succeeded or
                // failed, but are skipped if any earlier step threw.
                app.messagingService.outboxManager.drainOutbox()
                app.rebindMessageRealtime("fcm_sync_wake")
            } catch (e: Exception) {
                Log.e(TAG, "Sync failed: ${e.message}")
                // runCatching keeps a failure while writing this ledger entry from escaping the
                // coroutine.
                runCatching {
                    XentropApp.instance.wakeupLedger.record(
                        correlationId = correlationId,
                        source = "fcm",
                        category = "message_sync",
                        event = "message_sync_failed",
                        status = "failed",
                        reason = "fcm_sync_exception",
                        details = WakeupLedger.details("error" to e.message)
                    )
                }
            }
        }
    }

    /**
     * Failures are logged and swallowed; nothing here retries registration.
     */
    private suspend fun registerTokenWithRelay(token: String) {
        try {
            val app = XentropApp.instance
            app.registerFcmToken(token)
        } catch (e: Exception) {
            Log.e(TAG, "Token registration failed: ${e.message}")
        }
    }
    
    companion object {
        /**
         * Log tag shared with getFcmToken, which uses the same literal.
         */
        private const val TAG = "TerraFCM"
        // Deliveries older than this (measured against sentTime) are recorded as late.
        private const val FCM_LATE_THRESHOLD_MS = 60_000L
    }
}

/**
 * Fetch the current FCM token from Firebase and return it, or null if it cannot be obtained.
 */
suspend fun getFcmToken(): String? {
    // await suspends until the token task finishes; any exception, including a failed task, is
    // logged and turned into null.
    return try {
        val messaging = FirebaseMessaging.getInstance()
        val token = messaging.token.await()
        return token
    } catch (e: Exception) {
        Log.e("TerraFCM", "Failed to get FCM token: ${e.message}")
        null
    }
}
