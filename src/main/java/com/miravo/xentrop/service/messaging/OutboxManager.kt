package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.XentropDatabase
import com.miravo.xentrop.data.entity.OutboxEntity
import com.miravo.xentrop.network.RelayClient
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// Pure-data helpers for outbox retry scheduling and draining.

/** On-wire (base64) size of a relay blob read from [file]: 4 bytes per 3 raw bytes. */
internal fun relayBase64Size(file: File): Long = file.length() * 4 / 3

/**
 * The delay is 2 s × 2^retryCount, capped at 120 s. Retry 0 waits 2000 ms, retry 3 waits 16000 ms,
 * and retry 6 or more waits 120000 ms. Capping the exponent keeps the shift from overflowing.
 */
internal fun outboxRetryDelayMs(retryCount: Int): Long {
    val exponent = retryCount.coerceAtMost(6)
    return (2_000L * (1L shl exponent)).coerceAtMost(120_000L)
}

/**
 * An entry with status 0 or -1 is a candidate once its retry time is due; an entry with
 * status 1 is a candidate when its last attempt is older than [staleThreshold].
 */
internal fun isOutboxDrainCandidateAfterRestart(
    status: Int,
    nextRetryAt: Long?,
    lastAttemptAt: Long?,
    now: Long,
    staleThreshold: Long
): Boolean {
    // && binds tighter than ||. A null nextRetryAt counts as due.
    val retryNotDue = status != 0 &&
        status != -1 ||
        (nextRetryAt != null && nextRetryAt > now)
    val staleClaimRecoverable = status == 1 &&
        lastAttemptAt != null &&
        lastAttemptAt < staleThreshold
    return !retryNotDue || staleClaimRecoverable
}

/**
 * Manages the outbox: uploads staged media, writes the relay blobs of pending
 * entries, and requeues undelivered entries with a retry backoff.
 */
class OutboxManager(private val messageEvents: MutableSharedFlow<MessageEvent>) {

    private val app = XentropApp.getInstance()

    private val database: XentropDatabase get() = app.database
    private val relayClient: RelayClient get() = app.relayClient
    /**
     * With SupervisorJob, a failing drain coroutine does not cancel the others or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val drainMutex = Mutex()
    @Volatile private var drainRequestedWhileRunning = false
    private val activeOutboxAttempts = ConcurrentHashMap.newKeySet<String>()
    private var periodicJob: Job? = null

    companion object {
        private const val TAG = "OutboxManager"
        private const val DRAIN_INTERVAL_MS = 30_000L
        // Upper bound for the base64-encoded media body of a relay upload.
        private const val RELAY_BLOB_BASE64_LIMIT_BYTES = 45_000_000L
    }

    fun startPeriodicDrain() {
        // The earlier loop is cancelled, so calling this twice does not start two loops.
        periodicJob?.cancel()
        periodicJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first periodic drain runs 30 seconds after start.
                delay(DRAIN_INTERVAL_MS)
                try {
                    drainOutbox()
                } catch (e: Exception) {
                    Log.w(TAG, "Periodic drain error: ${e.message}")
                }
            }
        }
    }

    fun stop() {
        // This cancels only the periodic loop; drains already launched in the scope keep running.
        periodicJob?.cancel()
    }

    /**
     * Launches a drain of all pending outbox rows in the background.
     */
    fun processNow() {
        scope.launch { try { drainOutbox() } catch (e: Exception) { Log.w(TAG, "Immediate drain error: ${e.message}") } }
    }

    fun processNow(outboxId: String) {
        scope.launch {
            try {
                // A row that no longer exists is ignored silently.
                val item = database.outboxDao().getById(outboxId) ?: return@launch
                // Non-media rows are processed directly without the drain mutex; the claim in
                // processEntry still prevents double sends.
                if (item.mediaFilePath == null) {
                    processEntry(item)
                } else {
                    // Media rows go through the full drain.
                    drainOutbox()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Immediate row drain error for ${outboxId.take(8)}: ${e.message}")
                // Any error falls back to a full drain, so the row is still picked up if it is
                // pending.
                try { drainOutbox() } catch (fallback: Exception) {
                    Log.w(TAG, "Fallback drain error: ${fallback.message}")
                }
            }
        }
    }

    /** User-initiated retry: wakes the row and drains the outbox right away. */
    fun retryNow(messageId: String) {
        scope.launch {
            try {
                // wakeForManualRetry is called with a messageId, while the other DAO calls take
                // the outbox id.
                database.outboxDao().wakeForManualRetry(messageId)
                // Immediate visual feedback before the drain picks up the row.
                messageEvents.emit(MessageEvent.MediaUploadProgress(messageId, 0.02f))
                drainOutbox()
            } catch (e: Exception) {
                Log.w(TAG, "Manual outbox retry failed for ${messageId.take(8)}: ${e.message}")
            }
        }
    }

    /**
     * Drain pending outbox entries.
     * Returns the number successfully delivered.
     */
    suspend fun drainOutbox(): Int = withContext(Dispatchers.IO) {
        // If a drain is already running, flag a follow-up run instead of waiting.
        if (!drainMutex.tryLock()) {
            // A drain already holds the mutex, so this call returns 0 at once and only sets the
            // flag; the running drain picks the request up in its loop or in its finally block.
            drainRequestedWhileRunning = true
            Log.d(TAG, "Outbox drain already running; queued follow-up trigger")
            return@withContext 0
        }
        var deliveredTotal = 0
        try {
            do {
                // The flag is cleared before the pending rows are read, so any trigger that
                // arrives during this pass causes one more pass.
                drainRequestedWhileRunning = false
                val items = database.outboxDao().getPendingMessages()
                // The finally block still runs here, so a request flagged during this early return
                // is relaunched there.
                if (items.isEmpty()) return@withContext deliveredTotal

                Log.i(TAG, "Draining outbox: ${items.size} pending")
                var delivered = 0
                for (item in items) {
                    // Only Delivered is counted; NotClaimed and NotDelivered rows add nothing to
                    // the total.
                    if (processEntry(item) == OutboxProcessResult.Delivered) delivered++
                }
                deliveredTotal += delivered
                if (delivered > 0) {
                    Log.i(TAG, "Outbox drain: $delivered/${items.size} delivered")
                }
            } while (drainRequestedWhileRunning)
        } finally {
            // The flag is read before unlocking. A trigger that came after the loop check, and was
            // rejected by tryLock, would otherwise be lost.
            val shouldRunAgain = drainRequestedWhileRunning
            drainMutex.unlock()
            if (shouldRunAgain) {
                scope.launch {
                    try { drainOutbox() } catch (e: Exception) {
                        Log.w(TAG, "Queued follow-up drain error: ${e.message}")
                    }
                }
            }
        }
        deliveredTotal
    }

    private suspend fun processEntry(entry: OutboxEntity): OutboxProcessResult {
        // This in-memory set stops two coroutines in this process from working on the same row.
        // The database claim below covers other workers.
        if (!activeOutboxAttempts.add(entry.id)) return OutboxProcessResult.NotClaimed
        // Claim the row in the database first; zero means another worker owns it.
        if (database.outboxDao().tryClaimForSend(entry.id) == 0) {
            // The in-memory claim is released when the database claim fails, so a later drain can
            // try the row again.
            activeOutboxAttempts.remove(entry.id)
            return OutboxProcessResult.NotClaimed
        }
        try {
            return processClaimedEntry(entry)
        } finally {
            // The row is released even if processing throws.
            activeOutboxAttempts.remove(entry.id)
        }
    }

    private suspend fun processClaimedEntry(entry: OutboxEntity): OutboxProcessResult {
        // Upload staged media first. On failure the item stays in the outbox for
        // retry and MediaUploadRetryableFailure gives the user a tap-to-retry.
        val mediaUploadOk = if (entry.mediaFilePath != null) {
            val mediaFile = File(entry.mediaFilePath)
            if (!mediaFile.exists() || mediaFile.length() == 0L) {
                Log.e(TAG, "Media file missing: ${entry.mediaFilePath} — dropping entry")
                database.outboxDao().delete(entry.id)
                // The staged file is gone, so the message can never be sent.
                database.sendTransactionDao().markMessageFailedFromQueued(entry.id)
                // -1 is the status emitted for a permanently failed message; 1 is emitted on a
                // successful send.
                messageEvents.emit(MessageEvent.MessageStatusUpdated(entry.id, -1))
                return OutboxProcessResult.NotDelivered
            }
            // Relay uploads past the base64 limit cannot succeed; fail the entry
            // now rather than retrying.
            when {
                // S3 uploads are checked first, so the relay size limit below never applies to
                // them.
                entry.mediaUploadKind == "s3" ->
                    tryUploadS3Media(entry, mediaFile)
                relayBase64Size(mediaFile) > RELAY_BLOB_BASE64_LIMIT_BYTES -> {
                    Log.e(TAG, "Media too large for relay upload: ${mediaFile.length()} bytes — failing ${entry.id.take(8)} explicitly")
                    database.outboxDao().delete(entry.id)
                    database.sendTransactionDao().markMessageFailedFromQueued(entry.id)
                    messageEvents.emit(MessageEvent.MessageStatusUpdated(entry.id, -1))
                    return OutboxProcessResult.NotDelivered
                }
                else ->
                    tryUploadRelayMedia(entry, mediaFile)
            }
        } else {
            true
        }

        if (!mediaUploadOk) {
            // The backoff grows with the retry count; the first failure uses
            // outboxRetryDelayMs(retryCount + 1).
            val nextRetry = entry.retryCount + 1
            val backoffMs = outboxRetryDelayMs(nextRetry)
            database.outboxDao().markFailed(
                entry.id, "Media upload pending",
                nextRetry = System.currentTimeMillis() + backoffMs
            )
            Log.d(TAG, "Media upload failed — holding ${entry.id.take(8)}... retry $nextRetry")
            messageEvents.emit(MessageEvent.MediaUploadRetryableFailure(entry.id, "Upload failed. Tap to retry."))
            return OutboxProcessResult.NotDelivered
        }

        // Write the inbox blob and, if present, the shared blob; either success counts as sent.
        var inboxOk = false
        var sharedOk = false

        // Recipient's inbox
        if (entry.inboxBlob != null && entry.inboxMailbox != null) {
            try {
                // A thrown exception is handled like a failed result, so the other path is still
                // tried.
                val result = relayClient.storeBlob(entry.inboxMailbox, entry.inboxBlob, entry.relayId)
                inboxOk = result.isSuccess
            } catch (e: Exception) {
                Log.w(TAG, "Inbox path failed: ${e.message}")
            }
        }

        // Shared mailbox
        if (entry.sharedBlob != null && entry.sharedMailbox != null) {
            try {
                val result = relayClient.storeBlob(entry.sharedMailbox, entry.sharedBlob, entry.relayId)
                sharedOk = result.isSuccess
            } catch (e: Exception) {
                Log.w(TAG, "Shared path failed: ${e.message}")
            }
        }

        // If neither a blob/mailbox pair is set nor any store succeeds, both flags stay false and
        // the entry is requeued.
        if (!inboxOk && !sharedOk) {
            val nextRetry = entry.retryCount + 1
            val backoffMs = outboxRetryDelayMs(nextRetry)
            database.outboxDao().markFailed(
                entry.id, "Network pending",
                nextRetry = System.currentTimeMillis() + backoffMs
            )
            Log.d(TAG, "Requeued ${entry.id.take(8)}... retry $nextRetry in ${backoffMs}ms")
            return OutboxProcessResult.NotDelivered
        }

        // Only content messages complete a send and emit events; control
        // envelopes just drop their outbox row.
        if (!entry.isControlEnvelope) {
            database.sendTransactionDao().completeSend(entry.id)
            messageEvents.emit(MessageEvent.MessageSent(entry.id))
            messageEvents.emit(MessageEvent.MessageStatusUpdated(entry.id, 1))
        } else {
            database.outboxDao().delete(entry.id)
            Log.d(TAG, "Control envelope delivered: ${entry.id.take(18)}...")
        }

        // Overwrite the staged file with zeros and delete it once delivery is confirmed.
        entry.mediaFilePath?.let {
            try {
                val file = File(it)
                if (file.exists() && file.length() > 0) {
                    RandomAccessFile(file, "rw").use { raf ->
                        val zeros = ByteArray(16384)
                        var remaining = file.length()
                        while (remaining > 0) {
                            val chunk = minOf(remaining, zeros.size.toLong()).toInt()
                            raf.write(zeros, 0, chunk)
                            remaining -= chunk
                        }
                    }
                }
                // The file is deleted even when it is empty. A cleanup failure never changes the
                // Delivered result.
                file.delete()
            } catch (e: Exception) {
                // Best-effort cleanup
            }
        }

        Log.i(TAG, "Delivered: ${entry.id.take(8)}...")
        return OutboxProcessResult.Delivered
    }

    /**
     * Uploads the entry's media file to its media mailbox on the relay,
     * reporting progress through [MessageEvent.MediaUploadProgress].
     */
    private suspend fun tryUploadRelayMedia(entry: OutboxEntity, mediaFile: File): Boolean {
        val mailbox = entry.mediaMailbox
        if (mailbox == null) {
            Log.e(TAG, "No media mailbox for ${entry.id.take(8)} — cannot upload")
            return false
        }

        // Base64 adds about a third; fail early on files past the relay limit.
        val base64Size = mediaFile.length() * 4 / 3
        if (base64Size > RELAY_BLOB_BASE64_LIMIT_BYTES) {
            Log.e(
                TAG,
                "File too large for relay (${mediaFile.length()} bytes, ~$base64Size base64) — ${entry.id.take(8)}"
            )
            return false
        }

        return try {
            messageEvents.emit(MessageEvent.MediaUploadProgress(entry.id, 0.08f))
            // Progress p is mapped into 0.08..0.9, so p = 0.5 shows 0.49. Each update is launched
            // separately so the callback does not suspend, which means updates may arrive out of
            // order.
            val result = relayClient.storeBlobFromFile(mailbox, mediaFile, entry.relayId) { p ->
                scope.launch {
                    messageEvents.emit(MessageEvent.MediaUploadProgress(entry.id, (0.08f + p * 0.82f).coerceIn(0.08f, 0.9f)))
                }
            }
            if (result.isSuccess) {
                // 0.92 marks a finished upload; the final state comes from the MessageSent event.
                messageEvents.emit(MessageEvent.MediaUploadProgress(entry.id, 0.92f))
                Log.i(TAG, "Relay upload succeeded for ${entry.id.take(8)}")
                true
            } else {
                Log.w(TAG, "Relay upload failed for ${entry.id.take(8)}: ${result.exceptionOrNull()?.message}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Relay upload error for ${entry.id.take(8)}: ${e.message}")
            false
        }
    }

    /**
     * Uploads the entry's media file to its [OutboxEntity.mediaUploadUrl],
     * reporting progress through [MessageEvent.MediaUploadProgress].
     */
    private suspend fun tryUploadS3Media(entry: OutboxEntity, mediaFile: File): Boolean {
        val uploadUrl = entry.mediaUploadUrl
        if (uploadUrl.isNullOrBlank()) {
            Log.e(TAG, "No S3 upload URL for ${entry.id.take(8)} — cannot upload")
            return false
        }

        return try {
            messageEvents.emit(MessageEvent.MediaUploadProgress(entry.id, 0.08f))
            val uploadResult = relayClient.uploadFileToS3(uploadUrl, mediaFile) { p ->
                scope.launch {
                    messageEvents.emit(MessageEvent.MediaUploadProgress(entry.id, (0.08f + p * 0.82f).coerceIn(0.08f, 0.9f)))
                }
            }
            if (!uploadResult.isSuccess) {
                Log.w(TAG, "S3 upload failed for ${entry.id.take(8)}: ${uploadResult.exceptionOrNull()?.message}")
                return false
            }
            messageEvents.emit(MessageEvent.MediaUploadProgress(entry.id, 0.92f))
            Log.i(TAG, "S3 upload succeeded for ${entry.id.take(8)}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "S3 upload error for ${entry.id.take(8)}: ${e.message}")
            false
        }
    }
}
