/*
 * Runs a repair sequence and records its start and its outcome in the wakeup ledger under one
 * correlation id. Both public entry points call runRepair and differ only in how they handle
 * durable call sessions: the general path recovers them, while the boot path logs a skipped event.
 * The steps run in a fixed order inside one runCatching, so the first exception ends the sequence
 * and produces a failed event instead of a completed one.
 */
package com.miravo.xentrop.service.reliability

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.MessageSyncWorker
import com.miravo.xentrop.service.call.PhoneAccountManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PostUpdateReliabilityRepair {

    private const val TAG = "ReliabilityRepair"

    /**
     * The trigger is both the ledger reason and the suffix of the recovery label, so trigger
     * "manual" recovers sessions labelled "reliability_repair_manual".
     */
    suspend fun run(
        context: Context,
        trigger: String,
        correlationId: String = WakeupLedger.newCorrelationId(),
    ) {
        runRepair(
            context = context,
            trigger = trigger,
            correlationId = correlationId,
            recoverDurableCalls = { app ->
                app.callManager.recoverDurableCallSessions("reliability_repair_$trigger")
            },
        )
    }

    /**
     * After boot, durable call recovery is replaced by a ledger entry with status skipped; that
     * entry shares the correlation id that runRepair uses for its own events.
     */
    suspend fun runAfterBootCompleted(
        context: Context,
        correlationId: String = WakeupLedger.newCorrelationId(),
    ) {
        runRepair(
            context = context,
            trigger = "boot_completed",
            correlationId = correlationId,
            recoverDurableCalls = { app ->
                app.wakeupLedger.record(
                    correlationId = correlationId,
                    source = "app",
                    category = "call_sync",
                    event = "durable_call_recovery_skipped",
                    status = "skipped",
                    reason = "boot_completed_fgs_restricted",
                    details = WakeupLedger.details("trigger" to "boot_completed"),
                )
            },
        )
    }

    /**
     * recoverDurableCalls runs after message sync is scheduled and triggered, and before the
     * messaging pipeline and readiness check, so an exception from it skips both of those steps.
     */
    private suspend fun runRepair(
        context: Context,
        trigger: String,
        correlationId: String,
        recoverDurableCalls: suspend (XentropApp) -> Unit,
    ) {
        val app = context.applicationContext as? XentropApp ?: XentropApp.getInstance()
        app.wakeupLedger.record(
            correlationId = correlationId,
            source = "app",
            category = "call_sync",
            event = "reliability_repair_started",
            status = "started",
            reason = trigger,
        )
        var readiness: ReliabilityReadinessSnapshot? = null
        runCatching {
            // Channel repair and phone account registration run on the main dispatcher; the later
            // steps continue on the caller's context.
            withContext(Dispatchers.Main) {
                app.repairNotificationChannels()
                PhoneAccountManager.register(app)
            }
            clearStaleCallNotifications(app)
            MessageSyncWorker.schedule(app)
            MessageSyncWorker.triggerNow(app)
            recoverDurableCalls(app)
            // Without a crypto identity the messaging pipeline step is skipped, and the repair can
            // still complete.
            if (app.cryptoManager.hasIdentity()) {
                app.ensureForegroundMessagingPipeline(correlationId, "app")
            }
            readiness = ReliabilityReadinessChecker(app).checkCallReadiness()
        }.onSuccess {
            // Re-check if the snapshot was not captured during the repair.
            val snapshot = readiness ?: ReliabilityReadinessChecker(app).checkCallReadiness()
            // Only BLOCKED changes the status; for example, a DEGRADED snapshot is logged with
            // status "succeeded" and reason "degraded".
            val outcome = when (snapshot.state) {
                ReliabilityReadinessState.READY,
                ReliabilityReadinessState.DEGRADED,
                -> "succeeded"
                ReliabilityReadinessState.BLOCKED -> "blocked"
            }
            // UNKNOWN items are reported with the DEGRADED ones, so X BLOCKED, Y UNKNOWN and Z
            // DEGRADED give blockedCodes "X" and degradedCodes "Y,Z".
            app.wakeupLedger.record(
                correlationId = correlationId,
                source = "app",
                category = "call_sync",
                event = "reliability_repair_completed",
                status = outcome,
                reason = snapshot.state.name.lowercase(),
                details = WakeupLedger.details(
                    "trigger" to trigger,
                    "summary" to snapshot.summary,
                    "blockedCount" to snapshot.blockedCount,
                    "degradedCount" to snapshot.degradedCount,
                    "blockedCodes" to snapshot.items.filter { it.status == ReliabilityReadinessStatus.BLOCKED }.joinToString(",") { it.code },
                    "degradedCodes" to snapshot.items.filter { it.status == ReliabilityReadinessStatus.DEGRADED || it.status == ReliabilityReadinessStatus.UNKNOWN }.joinToString(",") { it.code },
                ),
            )
        }.onFailure { e ->
            Log.w(TAG, "Reliability repair failed: ${e.message}", e)
            // The ledger keeps only the exception message, which may be null; the stack trace goes
            // only to the log call above.
            app.wakeupLedger.record(
                correlationId = correlationId,
                source = "app",
                category = "call_sync",
                event = "reliability_repair_failed",
                status = "failed",
                reason = "repair_exception",
                details = WakeupLedger.details(
                    "trigger" to trigger,
                    "error" to e.message,
                ),
            )
        }
    }

    /**
     * If no NotificationManager is returned, nothing is cancelled; otherwise three fixed
     * notification ids are cancelled.
     */
    private fun clearStaleCallNotifications(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.cancel(2001)
        manager.cancel(3001)
        manager.cancel(3003)
    }
}
