/*
 * A foreground service that keeps the message and call realtime connections up and syncs inboxes,
 * writing each step to the wakeup ledger. onStartCommand sends start and unknown actions to a
 * preference check, which runs on an IO coroutine and then, on the main thread, launches a single
 * supervisor loop guarded by isRunning. The loop connects the transports, runs a call-priority
 * sync and then a full sync, and repeats every heartbeat until its job is cancelled. Stop
 * requests, timeouts and onDestroy all go through stopSupervisor. onDestroy then also cancels the
 * whole scope.
 */
package com.miravo.xentrop.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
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
import kotlinx.coroutines.withContext

class RealtimeSupervisorService : Service() {

    /**
     * The SupervisorJob keeps one failing child, such as a ledger write or the loop, from
     * cancelling the scope or its siblings. IO suits the preference reads, network calls and
     * ledger writes launched here.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Read and written only on the main thread. startSupervisor runs through withContext(Main),
     * and stopSupervisor runs from lifecycle callbacks.
     */
    private var isRunning = false
    private var supervisorJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // From Android 14 the foreground type must be passed explicitly. Starting foreground in
        // onCreate meets the platform's deadline after startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            )
        } else {
            startForeground(NOTIFICATION_ID, createNotification())
        }
        XentropApp.instance.wakeupLedger.recordAsync(
            scope = serviceScope,
            event = "realtime_supervisor_fgs_started",
            status = "succeeded",
            source = "fgs",
            category = "fgs"
        )
    }

    /**
     * A null intent, as a START_STICKY restart delivers, falls into the else branch and restarts
     * the supervisor. Every path except stop returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startSupervisorIfEnabled(startId)
            ACTION_STOP -> {
                stopSupervisor()
                stopForegroundAndSelf(startId)
                // NOT_STICKY keeps the system from recreating a service that was stopped on
                // purpose.
                return START_NOT_STICKY
            }
            else -> {
                Log.w(TAG, "Unknown action ${intent?.action}; starting supervisor")
                startSupervisorIfEnabled(startId)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopSupervisor()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * The system calls this when a time-limited foreground type runs out. The service has to stop
     * itself here.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Foreground service timeout for type=$fgsType; stopping supervisor")
        stopSupervisor()
        stopForegroundAndSelf(startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The preference is read off the main thread. startId is carried along so that a later start
     * request is not undone by this one's skip.
     */
    private fun startSupervisorIfEnabled(startId: Int) {
        serviceScope.launch {
            val app = XentropApp.instance
            val enabled = app.preferences.getKeepCallsReady()
            if (!enabled) {
                app.wakeupLedger.record(
                    event = "realtime_supervisor_start_skipped",
                    status = "skipped",
                    source = "fgs",
                    category = "fgs",
                    reason = "call_readiness_disabled"
                )
                withContext(Dispatchers.Main) {
                    // stopSelfResult stops the service only if startId is the latest one received.
                    // A newer ACTION_START that arrived meanwhile keeps it alive.
                    stopForegroundAndSelf(startId)
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                startSupervisor()
            }
        }
    }

    private fun stopForegroundAndSelf(startId: Int) {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
    }

    private fun startSupervisor() {
        // Repeated start commands, for example a sticky restart plus an explicit start, do not
        // launch a second loop.
        if (isRunning) return
        isRunning = true

        // One correlation id ties the started record to the first connect and sync. Each heartbeat
        // tick gets its own id.
        val correlationId = WakeupLedger.newCorrelationId()
        supervisorJob = serviceScope.launch {
            val app = XentropApp.instance
            app.wakeupLedger.record(
                correlationId = correlationId,
                event = "realtime_supervisor_started",
                status = "started",
                source = "fgs",
                category = "message_sync",
                details = WakeupLedger.details("fcmAvailable" to app.isFcmAvailable)
            )

            connectTransports(correlationId)
            syncAll(correlationId, "supervisor_initial_sync")

            // The wait is delay plus the work time, not a fixed rate. If a tick's connect and sync
            // take 5 s, ticks come about 35 s apart. Cancelling supervisorJob or the scope ends
            // the loop at delay or at the isActive check.
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)
                val tickId = WakeupLedger.newCorrelationId()
                app.wakeupLedger.record(
                    correlationId = tickId,
                    event = "realtime_supervisor_heartbeat",
                    status = "succeeded",
                    source = "fgs",
                    category = "fgs",
                    details = WakeupLedger.details(
                        "messageWs" to app.realtimeConnection.isConnected(),
                        "callWs" to app.callRealtimeConnection.isConnected()
                    )
                )
                // connectTransports only reconnects a transport that reports it is disconnected,
                // so a healthy tick only records the connected event.
                connectTransports(tickId)
                syncAll(tickId, "supervisor_periodic_sync")
            }
        }
    }

    /**
     * Returns early when no loop is running. A stop after ACTION_STOP or onTimeout followed by
     * onDestroy therefore records "stopped" only once.
     */
    private fun stopSupervisor() {
        if (!isRunning) return
        isRunning = false
        supervisorJob?.cancel()
        supervisorJob = null
        XentropApp.instance.wakeupLedger.recordAsync(
            scope = serviceScope,
            event = "realtime_supervisor_stopped",
            status = "succeeded",
            source = "fgs",
            category = "fgs"
        )
    }

    /**
     * Failures are recorded, not thrown, so the loop carries on. If the message transport's
     * connect throws, the call transport is not attempted until the next tick.
     */
    private suspend fun connectTransports(correlationId: String) {
        val app = XentropApp.instance
        try {
            if (!app.realtimeConnection.isConnected()) {
                app.realtimeConnection.connect()
            }

            if (!app.callRealtimeConnection.isConnected()) {
                // A missing call mailbox only skips the call transport.
                val callMailbox = try {
                    app.messagingService.directCrypto.getMyCallMailbox()
                } catch (_: Exception) {
                    null
                }
                if (callMailbox != null) {
                    app.callRealtimeConnection.connect(callMailbox)
                }
            }

            app.wakeupLedger.record(
                correlationId = correlationId,
                event = "realtime_transports_connected",
                status = "succeeded",
                source = "fgs",
                category = "message_sync"
            )
        } catch (e: CancellationException) {
            // catch (Exception) would otherwise also catch CancellationException. Rethrowing lets
            // the job actually end instead of logging the cancel as a connect failure.
            throw e
        } catch (e: Exception) {
            app.wakeupLedger.record(
                correlationId = correlationId,
                event = "realtime_transport_connect_failed",
                status = "failed",
                source = "fgs",
                category = "message_sync",
                reason = "transport_connect_failed",
                details = WakeupLedger.details("error" to e.message)
            )
        }
    }

    /**
     * The call-critical inbox is synced before the full sync. Failed Results are recorded and do
     * not stop the next step. A thrown exception skips everything after it and is recorded as
     * sync_exception under the message_sync category.
     */
    private suspend fun syncAll(correlationId: String, eventPrefix: String) {
        val app = XentropApp.instance
        try {
            val callStartedAt = System.currentTimeMillis()
            app.wakeupLedger.record(
                correlationId = correlationId,
                event = "${eventPrefix}_call_priority_started",
                status = "started",
                source = "fgs",
                category = "call_sync"
            )
            // getOrDefault(0) records 0 processed on failure, and exceptionOrNull gives the error
            // message. On success the error detail is null.
            val callResult = app.messagingService.syncCallCriticalInbox()
            app.wakeupLedger.record(
                correlationId = correlationId,
                event = if (callResult.isSuccess) "${eventPrefix}_call_priority_completed" else "${eventPrefix}_call_priority_failed",
                status = if (callResult.isSuccess) "succeeded" else "failed",
                source = "fgs",
                category = "call_sync",
                reason = if (callResult.isSuccess) null else "call_priority_sync_failed",
                details = WakeupLedger.details(
                    "processed" to callResult.getOrDefault(0),
                    "durationMs" to (System.currentTimeMillis() - callStartedAt),
                    "error" to callResult.exceptionOrNull()?.message
                )
            )

            app.wakeupLedger.record(
                correlationId = correlationId,
                event = "${eventPrefix}_started",
                status = "started",
                source = "fgs",
                category = "message_sync"
            )
            val result = app.messagingService.syncAll()
            if (result.isSuccess) {
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    event = "${eventPrefix}_completed",
                    status = "succeeded",
                    source = "fgs",
                    category = "message_sync",
                    details = WakeupLedger.details("processed" to result.getOrDefault(0))
                )
            } else {
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    event = "${eventPrefix}_failed",
                    status = "failed",
                    source = "fgs",
                    category = "message_sync",
                    reason = "sync_result_failed",
                    details = WakeupLedger.details("error" to result.exceptionOrNull()?.message)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in connectTransports, so a stopped supervisor exits
            // mid-sync.
            throw e
        } catch (e: Exception) {
            app.wakeupLedger.record(
                correlationId = correlationId,
                event = "${eventPrefix}_failed",
                status = "failed",
                source = "fgs",
                category = "message_sync",
                reason = "sync_exception",
                details = WakeupLedger.details("error" to e.message)
            )
        }
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_IMMUTABLE. Android 12 and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // Listed manufacturers get a separate channel and LOW priority, and all others get MIN. On
        // Android 8 and later the channel's importance governs, and priority only applies below
        // that.
        val channelId = if (isAggressiveOem()) "call_readiness_v3" else "service_v2"
        val priority = if (isAggressiveOem()) {
            NotificationCompat.PRIORITY_LOW
        } else {
            NotificationCompat.PRIORITY_MIN
        }

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Xentrop")
            .setContentText("Calls ready")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setLocalOnly(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setPriority(priority)
            .build()
    }

    /**
     * Substring match on lowercased manufacturer and brand joined by a space. Manufacturer
     * "Xiaomi" with brand "Redmi" gives "xiaomi redmi", which matches. orEmpty guards against null
     * values.
     */
    private fun isAggressiveOem(): Boolean {
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        val brand = Build.BRAND.orEmpty().lowercase()
        val combined = "$manufacturer $brand"
        return combined.contains("realme") ||
            combined.contains("oppo") ||
            combined.contains("oplus") ||
            combined.contains("oneplus") ||
            combined.contains("xiaomi") ||
            combined.contains("redmi") ||
            combined.contains("poco") ||
            combined.contains("vivo") ||
            combined.contains("iqoo") ||
            combined.contains("huawei") ||
            combined.contains("honor")
    }

    companion object {
        const val ACTION_START = "com.miravo.xentrop.action.START_REALTIME_SUPERVISOR"
        const val ACTION_STOP = "com.miravo.xentrop.action.STOP_REALTIME_SUPERVISOR"
        /**
         * startForeground rejects an id of 0. The same id is used for every foreground start.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * 30 000 ms of delay between the end of one tick's sync and the next heartbeat.
         */
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        private const val TAG = "RealtimeSupervisor"
    }
}
