/*
 * A foreground service keeps one relay WebSocket open, reconnecting with jittered exponential
 * backoff. Alongside it, a keepalive loop restarts the message and call realtime connections when
 * they are down and runs a full sync every 30 seconds. onCreate promotes the service to the
 * foreground and takes a partial wake lock. onStartCommand launches both loops once, guarded by
 * running. onDestroy clears running, cancels the scope, disconnects the socket and releases the
 * lock. The companion start only logs a warning and never launches the service.
 */
package com.miravo.xentrop.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.miravo.xentrop.XentropApp

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

import kotlin.math.min

/**
 * Single foreground service that holds WebSocket + handles reconnection via backoff.
 * [DEPRECATED] Do not start. Transport ownership is consolidated in RealtimeSupervisorService.
 */
@Deprecated(
    "PersistentConnectionService is not a production owner. Use the unified realtime supervisor path.",
    level = DeprecationLevel.WARNING,
)
class PersistentConnectionService : Service() {

    companion object {
        private const val TAG = "PersistConn"
        private const val NOTIFICATION_ID = 9001
        /**
         * Backoff doubles after each disconnect and is capped: 2000, 4000, 8000, 16000, 32000,
         * then min(64000, 60000) = 60000 ms.
         */
        private const val INITIAL_BACKOFF_MS = 2000L
        private const val MAX_BACKOFF_MS = 60_000L

        fun start(context: Context) {
            android.util.Log.w(TAG, "PersistentConnectionService.start ignored for ${context.packageName}; RealtimeSupervisorService is the transport owner")
        }

        /**
         * Still issues stopService, so an instance launched by other means is ended through
         * onDestroy.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, PersistentConnectionService::class.java))
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var running = false
    /**
     * Shared between connectionLoop, which grows it, and the onConnected callback, which resets it
     * to the initial value.
     */
    private var currentBackoff = INITIAL_BACKOFF_MS
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // From API 34, the foreground service type is passed explicitly as remote messaging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification("Connecting..."),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification("Connecting..."))
        }
        acquireWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands reach here, and the flag keeps a second pair of loops from being
        // launched.
        if (!running) {
            running = true
            scope.launch { connectionLoop() }
            scope.launch { keepaliveLoop() }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing running first makes every while loop and post-disconnect branch stop before the
        // socket is torn down.
        running = false
        scope.cancel()
        XentropApp.getInstance().relayClient.disconnectWebSocket()
        releaseWakeLock()
        super.onDestroy()
    }

    private suspend fun connectionLoop() {
        val app = XentropApp.getInstance()

        while (running) {
            val mailbox = app.preferences.getRelayId()
            // With no relay ID, the loop polls every 10 seconds and never connects.
            if (mailbox == null) {
                Log.w(TAG, "No relay ID, waiting 10s...")
                delay(10_000)
                continue
            }

            Log.i(TAG, "Connecting WebSocket for relay=$mailbox")
            updateNotification("Connecting...")

            // New deferreds for each attempt keep callbacks from a previous socket from completing
            // the current wait.
            val closed = CompletableDeferred<Unit>()
            val connected = CompletableDeferred<Unit>()

            app.relayClient.connectWebSocket(
                mailbox,
                onMessage = {
                    scope.launch {
                        try { app.messagingService.syncAll() } catch (e: Exception) {
                            Log.e(TAG, "Failed to sync: ${e.message}")
                        }
                    }
                },
                onConnected = {
                    currentBackoff = INITIAL_BACKOFF_MS
                    renewWakeLock()
                    updateNotification("Connected")
                    connected.complete(Unit)
                },
                onDisconnected = {
                    closed.complete(Unit)
                }
            )

            // Whichever event comes first, the loop then waits for the close, so each iteration
            // lasts one socket lifetime.
            select<Unit> {
                connected.onAwait {}
                closed.onAwait {}
            }
            if (!closed.isCompleted) {
                closed.await()
            }

            if (running) {
                updateNotification("Reconnecting...")
                Log.w(TAG, "Disconnected, backoff=${currentBackoff}ms")
                // Jitter is up to 20% of the current backoff: at 2000 ms the wait is 2000 to 2400
                // ms, and the next backoff becomes 4000.
                val jitter = (Math.random() * currentBackoff * 0.2).toLong()
                delay(currentBackoff + jitter)
                currentBackoff = min(currentBackoff * 2, MAX_BACKOFF_MS)
            }
        }
    }

    private suspend fun keepaliveLoop() {
        val app = XentropApp.getInstance()
        val keepaliveIntervalMs = 30_000L
        // The 10-second head start gives the first connection attempt time before keepalive checks
        // begin.
        delay(10_000)

        while (running) {
            try {
                // Message socket — only (re)start when primary lane is down
                if (!app.realtimeConnection.isConnected()) {
                    Log.i(TAG, "Message WS down — reconnecting")
                    app.realtimeConnection.connect()
                }

                // Call lane — separate mailbox, separate WebSocket lifecycle.
                if (!app.callRealtimeConnection.isConnected()) {
                    // A failure to get the call mailbox is treated as null, which skips the call
                    // lane for this cycle.
                    val callMailbox = try {
                        app.messagingService.directCrypto.getMyCallMailbox()
                    } catch (_: Exception) { null }
                    if (callMailbox != null) {
                        Log.i(TAG, "Call WS down — reconnecting")
                        app.callRealtimeConnection.connect(callMailbox)
                    }
                }

                // Runs every cycle even when both lanes were up; any exception in the cycle is
                // logged and the loop continues after the interval.
                app.messagingService.syncAll()
            } catch (e: Exception) {
                Log.e(TAG, "Keepalive cycle failed: ${e.message}")
            }
            delay(keepaliveIntervalMs)
        }
    }

    private fun buildNotification(status: String): Notification {
        val smallR = com.miravo.xentrop.R.drawable.ic_notification
        val bmp = BitmapFactory.decodeResource(resources, com.miravo.xentrop.R.drawable.ic_xentrop_large)
        // Low priority, ongoing and silent, so repeated status updates replace the notification
        // without alerting.
        return NotificationCompat.Builder(this, "service_v2")
            .setContentTitle("Xentrop")
            .setContentText(status)
            .setSmallIcon(smallR)
            .setLargeIcon(bmp)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(status: String) {
        val mgr = getSystemService(NotificationManager::class.java)
        // Reusing NOTIFICATION_ID replaces the foreground notification in place; a null manager
        // skips the update.
        mgr?.notify(NOTIFICATION_ID, buildNotification(status))
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xentrop:persistent_connection").apply {
            // The 25-minute timeout outlasts the 20-minute renewal period, leaving a 5-minute
            // margin.
            acquire(25 * 60 * 1000L)
        }
        startWakeLockRenewal()
    }

    private fun renewWakeLock() {
        wakeLock?.let {
            // Wake locks are reference counted by default, so releasing before reacquiring keeps
            // the hold count from growing.
            if (it.isHeld) it.release()
            it.acquire(25 * 60 * 1000L)
            Log.d(TAG, "Wake lock renewed")
        }
    }

    private fun startWakeLockRenewal() {
        scope.launch {
            while (running) {
                delay(20 * 60 * 1000L)
                // running is checked again after the long delay so a stopping service does not
                // renew.
                if (running) renewWakeLock()
            }
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        // Clearing the field makes later renewWakeLock calls do nothing.
        wakeLock = null
    }
}
