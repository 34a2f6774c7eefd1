/*
 * Stores wakeup-related events as rows through a DAO. Each row gets a random id, truncated hashes
 * of any call and conversation ids, and a JSON snapshot of power and notification state. `record`
 * is the suspending entry point, and `recordAsync` launches it on a scope the caller supplies. An
 * atomic counter shared by every write on the instance triggers deletion of old rows once every 25
 * successful inserts. The nested constant objects hold the string values that callers pass as
 * source, category and status.
 */
package com.miravo.xentrop.service.reliability

import android.content.Context
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.miravo.xentrop.data.dao.WakeupEventDao
import com.miravo.xentrop.data.entity.WakeupEventEntity
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Writes the 14-day wakeup ledger.
 *
 * Every write goes through the DAO on the IO dispatcher. Write failures are only logged and never
 * propagate to callers.
 */
class WakeupLedger(
    context: Context,
    private val dao: WakeupEventDao
) {
    private val appContext = context.applicationContext
    /**
     * Advanced only by `pruneIfNeeded`, so it counts successful inserts, not calls to `record`.
     */
    private val pruneCounter = AtomicInteger(0)

    /**
     * `category` fills the subsystem column, `status` the result column and `reason` the reason
     * code. Raw call and conversation ids are never stored. The default `correlationId` is new on
     * each call, so related events are linked only when the caller passes the same id.
     */
    suspend fun record(
        correlationId: String = newCorrelationId(),
        source: String,
        category: String,
        event: String,
        status: String,
        reason: String? = null,
        callId: String? = null,
        conversationId: String? = null,
        details: String? = null
    ): Unit = withContext(Dispatchers.IO) {
        try {
            dao.insert(WakeupEventEntity(
                id = UUID.randomUUID().toString(),
                correlationId = correlationId,
                source = source,
                subsystem = category,
                event = event,
                result = status,
                reasonCode = reason,
                callIdHash = callId?.let(::hashLocalId),
                conversationIdHash = conversationId?.let(::hashLocalId),
                deviceState = captureDeviceState(),
                detailsJson = details
            ))
            // Reached only after the insert returns, so failed inserts never move the counter. A
            // failing delete is caught by the same handler.
            pruneIfNeeded()
        } catch (error: Throwable) {
            Log.w(TAG, "Wakeup ledger write failed: ${error.message}")
        }
    }

    fun recordAsync(
        scope: CoroutineScope,
        correlationId: String = newCorrelationId(),
        source: String,
        category: String,
        event: String,
        status: String,
        reason: String? = null,
        callId: String? = null,
        conversationId: String? = null,
        details: String? = null
    ) {
        // Returns at once with no completion signal. If the scope is cancelled before the block
        // runs, the event is not written.
        scope.launch(Dispatchers.IO) {
            record(
                correlationId = correlationId,
                source = source,
                category = category,
                event = event,
                status = status,
                reason = reason,
                callId = callId,
                conversationId = conversationId,
                details = details
            )
        }
    }

    private suspend fun pruneIfNeeded() {
        // Counter values 25, 50, 75 and so on prune, while 1 to 24 return early.
        if (pruneCounter.incrementAndGet() % PRUNE_EVERY_WRITES != 0) return
        // Wall-clock milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms before now.
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        dao.deleteOlderThan(cutoff)
    }

    private fun captureDeviceState(): String {
        // If this is null, the three power fields are null, and `JSONObject.put` with a null value
        // removes the key, so they are absent rather than null.
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return JSONObject()
            .put("interactive", powerManager?.isInteractive)
            .put("powerSaveMode", powerManager?.isPowerSaveMode)
            .put("ignoringBatteryOptimizations", powerManager?.isIgnoringBatteryOptimizations(appContext.packageName))
            .put("notificationsEnabled", NotificationManagerCompat.from(appContext).areNotificationsEnabled())
            .toString()
    }

    private fun hashLocalId(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // SHA-256 gives 32 bytes, which is 64 hex characters. Keeping the first 24 characters
        // retains 96 bits. `toByteArray` encodes as UTF-8.
        return digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    companion object {
        private const val TAG = "WakeupLedger"
        private const val RETENTION_MS = 14L * 24L * 60L * 60L * 1000L
        private const val PRUNE_EVERY_WRITES = 25

        fun newCorrelationId(): String = UUID.randomUUID().toString()

        /**
         * Builds the string for the `details` parameter. A null value is kept as an explicit JSON
         * null, while other non-primitive values are stored as their `toString` text. A repeated
         * key overwrites the earlier one.
         */
        fun details(vararg pairs: Pair<String, Any?>): String {
            val json = JSONObject()
            pairs.forEach { (key, value) ->
                when (value) {
                    null -> json.put(key, JSONObject.NULL)
                    is Boolean, is Number, is String -> json.put(key, value)
                    else -> json.put(key, value.toString())
                }
            }
            return json.toString()
        }
    }

    /**
     * Values for the `source` parameter.
     */
    object Source {
        const val FCM = "fcm"
        const val WEBSOCKET = "websocket"
        const val APP = "app"
        const val FGS = "fgs"
        const val CALL = "call"
        const val WORK_MANAGER = "work_manager"
    }

    /**
     * Values for the `category` parameter, stored in the subsystem column.
     */
    object Subsystem {
        const val NOTIFICATION = "notification"
        const val FULL_SCREEN_INTENT = "full_screen_intent"
        const val RINGTONE = "ringtone"
        const val TELECOM = "telecom"
        const val CALL_UI = "call_ui"
        const val CALL_PRESENTATION = "call_presentation"
        const val CALL_SYNC = "call_sync"
        const val ALERT_STATE = "alert_state"
        const val MESSAGE_SYNC = "message_sync"
        const val FGS = "fgs"
    }

    /**
     * Values for the `status` parameter.
     */
    object Result {
        const val STARTED = "started"
        const val SUCCEEDED = "succeeded"
        const val SKIPPED = "skipped"
        const val BLOCKED = "blocked"
        const val FAILED = "failed"
        const val EXPIRED = "expired"
    }
}
