/*
 * Schedules and runs background message sync through WorkManager. There are three ways to enqueue
 * it: a unique periodic job that is left in place if one already exists, plain one-time expedited
 * jobs, and a unique push-wake job that newer pushes replace and that carries a correlation id and
 * wake source as input data. doWork reads those inputs and records each stage in the wakeup
 * ledger. It then checks identity and connectivity, wakes the foreground pipeline, syncs the
 * call-critical inbox, drains the outbox, runs a full sync and rebinds realtime. Exceptions become
 * retries until the attempt limit, then failure.
 */
package com.miravo.xentrop.service

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.notification.NotificationIdRegistry
import com.miravo.xentrop.service.reliability.WakeupLedger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker for syncing E2E encrypted messages.
 */
class MessageSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "MessageSyncWorker"
        /**
         * These input-data keys are written by triggerPushWake and read back in doWork, so both
         * sides must use the same strings.
         */
        private const val KEY_CORRELATION_ID = "correlation_id"
        private const val KEY_WAKE_SOURCE = "wake_source"
        /**
         * This unique name is shared by schedule and cancel; the push-wake job uses its own name,
         * and triggerNow jobs have no name at all.
         */
        const val WORK_NAME = "message_sync"
        private const val PUSH_WAKE_WORK_NAME = "message_sync_push_wake"
        
        // Sync every 15 minutes
        const val PERIODIC_SYNC_INTERVAL_MINUTES = 15L
        /**
         * With a 15-minute period and a 5-minute flex, each run may start anywhere in the last 5
         * minutes of its interval, roughly minutes 10 to 15.
         */
        const val FLEX_INTERVAL_MINUTES = 5L
        
        /**
         * Schedule periodic background sync.
         */
        fun schedule(context: Context) {
            // WorkManager holds the job until a connection exists, yet doWork still checks its own
            // network observer before syncing.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // The exponential backoff starts at WorkManager's minimum delay and applies whenever
            // doWork returns retry.
            val syncRequest = PeriodicWorkRequestBuilder<MessageSyncWorker>(
                PERIODIC_SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES,
                FLEX_INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    WorkRequest.MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .build()
            
            // KEEP means repeated calls to schedule leave the existing job and its timing
            // untouched rather than restarting the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,  // Keep existing if already scheduled
                syncRequest
            )
            
            Log.i(TAG, "Scheduled periodic sync every $PERIODIC_SYNC_INTERVAL_MINUTES minutes")
        }
        
        /**
         * Trigger an immediate sync.
         */
        fun triggerNow(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // No input data is set, so doWork makes a fresh correlation id and records the wake
            // source as "scheduled".
            val syncRequest = OneTimeWorkRequestBuilder<MessageSyncWorker>()
                // Expedited work may be denied by quota; fall back to normal one-time work.
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(constraints)
                .build()
            
            // This is a plain enqueue, not unique work, so several quick calls queue several
            // independent sync jobs.
            WorkManager.getInstance(context).enqueue(syncRequest)
            Log.d(TAG, "Triggered immediate sync (expedited)")
        }

        /**
         * Sync triggered by a push wake: unique replace avoids piling up duplicate expedited jobs.
         */
        fun triggerPushWake(context: Context, correlationId: String) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The correlation id passed in here is reused by doWork, so the ledger entries for
            // this run share the id from the push path.
            val syncRequest = OneTimeWorkRequestBuilder<MessageSyncWorker>()
                .setInputData(workDataOf(
                    KEY_CORRELATION_ID to correlationId,
                    KEY_WAKE_SOURCE to "fcm_push"
                ))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any earlier push-wake job that is still pending or running, so only
            // the latest push's correlation id is kept.
            WorkManager.getInstance(context).enqueueUniqueWork(
                PUSH_WAKE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                syncRequest
            )
            Log.d(TAG, "Triggered FCM push wake sync (expedited)")
        }
        
        /**
         * Cancel periodic sync.
         */
        fun cancel(context: Context) {
            // This only cancels the periodic job; push-wake and triggerNow jobs stay queued.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.i(TAG, "Cancelled periodic sync")
        }
    }

    /**
     * The whole body runs inside withContext, so each return@withContext exits with the Result
     * that WorkManager receives.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Runs started without input data get a new id from the ledger, so every run can be traced
        // even when it was not started by a push.
        val correlationId = inputData.getString(KEY_CORRELATION_ID)
            ?: WakeupLedger.newCorrelationId()
        val wakeSource = inputData.getString(KEY_WAKE_SOURCE) ?: "scheduled"
        try {
            // The app singleton and ledger are fetched inside the try, so an exception here goes
            // to the catch block and its retry logic.
            val app = XentropApp.instance
            val ledger = app.wakeupLedger
            ledger.record(
                correlationId = correlationId,
                source = "work_manager",
                category = "message_sync",
                event = "work_manager_sync_started",
                status = "started",
                details = WakeupLedger.details(
                    "attempt" to runAttemptCount,
                    "wakeSource" to wakeSource
                )
            )
            // Check if user has identity before syncing
            if (!app.cryptoManager.hasIdentity()) {
                Log.d(TAG, "No identity - skipping sync")
                ledger.record(
                    correlationId = correlationId,
                    source = "work_manager",
                    category = "message_sync",
                    event = "work_manager_sync_skipped",
                    status = "skipped",
                    reason = "no_identity"
                )
                // Returning success ends this run without backoff; the periodic job still fires
                // again at its next interval.
                return@withContext Result.success()
            }
            
            Log.i(TAG, "Starting background sync")
            
            // Check network
            if (!app.networkObserver.isCurrentlyOnline()) {
                Log.d(TAG, "Offline - will retry when connected")
                ledger.record(
                    correlationId = correlationId,
                    source = "work_manager",
                    category = "message_sync",
                    event = "work_manager_sync_failed",
                    status = "failed",
                    reason = "offline"
                )
                // This branch retries on every attempt, whatever the count, unlike the capped
                // retry in the catch block.
                return@withContext Result.retry()
            }

            // Make sure the foreground messaging pipeline is running before syncing.
            try {
                // Failures are only logged, so a pipeline that cannot be woken does not stop the
                // sync below.
                app.ensureForegroundMessagingPipeline()
            } catch (e: Exception) {
                Log.w(TAG, "Supervisor wake in worker failed: ${e.message}")
            }

            ledger.record(
                correlationId = correlationId,
                source = "work_manager",
                category = "call_sync",
                event = "work_manager_call_priority_started",
                status = "started",
                details = WakeupLedger.details("wakeSource" to wakeSource)
            )
            // The call-critical inbox is synced first; a failure here is only written to the
            // ledger, with 0 as the processed count, and the remaining steps still run.
            val callResult = app.messagingService.syncCallCriticalInbox()
            ledger.record(
                correlationId = correlationId,
                source = "work_manager",
                category = "call_sync",
                event = if (callResult.isSuccess) {
                    "work_manager_call_priority_completed"
                } else {
                    "work_manager_call_priority_failed"
                },
                status = if (callResult.isSuccess) "succeeded" else "failed",
                reason = if (callResult.isSuccess) null else "call_priority_sync_failed",
                details = WakeupLedger.details(
                    "processed" to callResult.getOrDefault(0),
                    "error" to callResult.exceptionOrNull()?.message
                )
            )

            // Flush pending outgoing messages before pulling new ones.
            try {
                // Any exception from draining the outbox is swallowed, so pending outgoing
                // messages never block pulling new ones.
                app.messagingService.outboxManager.drainOutbox()
            } catch (_: Exception) {
                // Best effort only; sync can still proceed.
            }
            
            val result = app.messagingService.syncAll()
            // A failed syncAll is rethrown after the realtime rebind. The count falls back to 0, and the
            // placeholder notification stays until a sync succeeds.
            val messageCount = result.getOrNull() ?: 0
            // The wake placeholder notification is cleared only after a successful full sync.
            if (result.isSuccess) {
                NotificationIdRegistry.cancelSecureWakePlaceholder(applicationContext)
            }

            // Re-attach the realtime message connection after syncing.
            app.rebindMessageRealtime("work_manager_sync")
            // The rethrow comes after the rebind so the realtime connection is restored even when
            // sync fails; a non-Exception Throwable is wrapped so the Exception catch below still
            // handles it.
            result.exceptionOrNull()?.let { throw (it as? Exception ?: Exception(it)) }
            
            Log.i(TAG, "Background sync complete: $messageCount messages processed")
            // The completed event is recorded only on success, because a failure has already been
            // rethrown above.
            ledger.record(
                correlationId = correlationId,
                source = "work_manager",
                category = "message_sync",
                event = "work_manager_sync_completed",
                status = "succeeded",
                details = WakeupLedger.details(
                    "processed" to messageCount
                )
            )
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Background sync failed: ${e.message}")
            // Recording in the ledger can itself throw, so it is wrapped to make sure the retry
            // decision below is still returned.
            try {
                val ledger = XentropApp.instance.wakeupLedger
                ledger.record(
                    correlationId = correlationId,
                    source = "work_manager",
                    category = "message_sync",
                    event = "work_manager_sync_failed",
                    status = "failed",
                    reason = "worker_exception",
                    details = WakeupLedger.details(
                        "error" to e.message,
                        "attempt" to runAttemptCount
                    )
                )
            } catch (_: Throwable) {
                // Ledger is best-effort.
            }
            // runAttemptCount starts at 0, so failures on attempts 0, 1 and 2 retry, and a failure
            // on attempt 3 (the fourth run) gives up with failure.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
