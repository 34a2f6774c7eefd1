/*
 * Keeps messages syncing in the background as a foreground service, showing an ongoing, silent
 * notification for as long as it runs. A start command launches one full sync, opens the message
 * realtime connection if it is down, and then starts a polling loop that repeats the reconnect
 * checks and the sync. The running flag and the two job handles are state shared between start,
 * stop and destroy. Every job runs in one supervisor scope on the IO dispatcher. Each sync attempt
 * is written to the wakeup ledger under a fresh correlation id, so its start, completion or
 * failure entries can be matched up.
 */
package com.miravo.xentrop.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.miravo.xentrop.R
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.reliability.WakeupLedger
import com.miravo.xentrop.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Message sync foreground service with fallback polling.
 *
 * On start (START_SYNC):
 *   1. Run a full sync of pending messages
 *   2. Connect to WebSocket for real-time messages if it is not connected
 *   3. Start fallback polling every 30s in case WS drops
 */
class MessageSyncService : Service() {

    companion object {
        private const val TAG = "MessageSyncService"
        /**
         * Passed to startForeground and used as the id of the ongoing notification built by
         * createNotification.
         */
        private const val NOTIFICATION_ID = 1001
        const val ACTION_START = "com.miravo.xentrop.action.START_SYNC"
        const val ACTION_STOP = "com.miravo.xentrop.action.STOP_SYNC"

        private const val POLL_INTERVAL_MS = 30_000L    // fallback polling every 30s
        private const val MIN_RECONNECT_DELAY_MS = 1_000L
        private const val MAX_RECONNECT_DELAY_MS = 60_000L
    }

    /**
     * SupervisorJob keeps a failure in one child, such as a ledger write or the polling loop, from
     * cancelling the scope or its sibling jobs. onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Makes startSync a no-op while a run is active, because onStartCommand can be delivered many
     * times. Only stopSync clears it.
     */
    private var isRunning = false
    private var pollingJob: Job? = null
    private var syncJob: Job? = null

    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // On Android 14 and later the foreground service type is passed explicitly. Earlier
        // versions use the two-argument overload, which has no type parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            startForeground(NOTIFICATION_ID, createNotification())
        }
        // Fire-and-forget write launched in serviceScope, so it is dropped if the scope is
        // cancelled before it finishes.
        XentropApp.instance.wakeupLedger.recordAsync(
            scope = serviceScope,
            source = "fgs",
            category = "fgs",
            event = "message_sync_fgs_started",
            status = "succeeded",
        )
    }

    /**
     * Stop is the only action that does not start syncing. A null action, which a sticky restart
     * delivers, and any unrecognised action both fall through to startSync.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startSync()
            ACTION_STOP -> stopSync()
            null -> startSync()
            else -> {
                Log.w(TAG, "Unknown action ${intent.action}; starting sync defensively")
                startSync()
            }
        }
        // Asks the system to recreate the service after it is killed. The recreated service
        // receives a null intent, which the null branch above handles.
        return START_STICKY
    }

    /**
     * stopSync runs before the scope is cancelled, so the flag is cleared and the job handles are
     * cancelled first. Cancelling the scope also abandons any ledger writes still in flight.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSync()
        serviceScope.cancel()
    }

    private fun startSync() {
        if (isRunning) return
        isRunning = true
        Log.i(TAG, "Starting sync service")

        // One id covers this start record and the initial full sync, so the ledger can group them.
        val correlationId = WakeupLedger.newCorrelationId()
        syncJob = serviceScope.launch {
            val app = XentropApp.instance
            app.wakeupLedger.record(
                correlationId = correlationId,
                source = "fgs",
                category = "message_sync",
                event = "message_sync_service_started",
                status = "started",
            )
            // Full sync: process pending messages from server
            performFullSync(correlationId, "fgs")

            // Connect WebSocket for real-time delivery
            if (!app.realtimeConnection.isConnected()) {
                app.realtimeConnection.connect()
            }

            // Start fallback polling in case WebSocket drops
            if (isActive) startPolling()
        }
    }

    /**
     * Fallback polling: every POLL_INTERVAL_MS, ensure both WebSockets are
     * connected and run a sync.
     */
    private fun startPolling() {
        // Keeps a second loop from starting while the previous one is still alive.
        if (pollingJob?.isActive == true) return
        Log.i(TAG, "Starting fallback polling (every ${POLL_INTERVAL_MS}ms)")
        pollingJob = serviceScope.launch {
            while (isActive) {
                // The wait comes first, so the first poll runs 30 s after the initial sync instead
                // of repeating it straight away. Cancellation ends the loop here.
                delay(POLL_INTERVAL_MS)
                val correlationId = WakeupLedger.newCorrelationId()
                try {
                    val app = XentropApp.instance
                    if (!app.realtimeConnection.isConnected()) {
                        Log.i(TAG, "Message WS down — reconnecting")
                        app.realtimeConnection.connect()
                    }
                    if (!app.callRealtimeConnection.isConnected()) {
                        // Reconnect the call WS only if a call mailbox is available.
                        val callMb = try {
                            app.messagingService.directCrypto.getMyCallMailbox()
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that stopping the job is not counted as
                            // a missing mailbox.
                            throw e
                        } catch (e: Exception) {
                            null
                        }
                        if (callMb != null) {
                            Log.i(TAG, "Call WS down — reconnecting")
                            app.callRealtimeConnection.connect(callMb)
                        }
                    }
                    performFullSync(correlationId, "fgs")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Polling sync failed: ${e.message}")
                    XentropApp.instance.wakeupLedger.record(
                        correlationId = correlationId,
                        source = "fgs",
                        category = "message_sync",
                        event = "message_sync_poll_failed",
                        status = "failed",
                        reason = "polling_sync_failed",
                        details = WakeupLedger.details("error" to e.message),
                    )
                }
            }
        }
    }

    /**
     * Only cancels the work and clears the flag. Cancelling syncJob interrupts the initial sync at
     * its next suspension point, and a later start launches everything again.
     */
    private fun stopSync() {
        Log.i(TAG, "Stopping sync service")
        isRunning = false
        syncJob?.cancel()
        pollingJob?.cancel()
    }

    /**
     * Records failures in two ways. A failed Result gets the reason sync_result_failed, and a
     * thrown exception gets sync_exception. The method only propagates cancellation, so callers do
     * not need their own try.
     */
    private suspend fun performFullSync(correlationId: String, source: String) {
        val app = XentropApp.instance
        try {
            app.wakeupLedger.record(correlationId, source, "message_sync", "message_sync_started", "started")
            val result = app.messagingService.syncAll()
            if (result.isSuccess) {
                // On success this returns the count from syncAll. The default of 0 only applies on
                // failure, which cannot happen in this branch.
                val processed = result.getOrDefault(0)
                if (processed > 0) {
                    Log.i(TAG, "Full sync: processed $processed messages")
                }
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    source = source,
                    category = "message_sync",
                    event = "message_sync_completed",
                    status = "succeeded",
                    details = WakeupLedger.details("processed" to processed),
                )
            } else {
                val error = result.exceptionOrNull()
                Log.w(TAG, "Full sync failed: ${error?.message}")
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    source = source,
                    category = "message_sync",
                    event = "message_sync_failed",
                    status = "failed",
                    reason = "sync_result_failed",
                    details = WakeupLedger.details("error" to error?.message),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the job is not recorded as a sync failure.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Full sync error: ${e.message}")
            app.wakeupLedger.record(
                correlationId = correlationId,
                source = source,
                category = "message_sync",
                event = "message_sync_failed",
                status = "failed",
                reason = "sync_exception",
                details = WakeupLedger.details("error" to e.message),
            )
        }
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // The large icon bitmap is decoded from resources on every call.
        val bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_xentrop_large)

        // Ongoing, silent and minimum priority keep the required foreground notification
        // unobtrusive.
        return NotificationCompat.Builder(this, "service_v2")
            .setContentTitle("Xentrop")
            .setContentText("Securely syncing messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(bmp)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }
}
