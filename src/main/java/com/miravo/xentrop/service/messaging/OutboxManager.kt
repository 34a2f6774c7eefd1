package com.miravo.xentrop.service.messaging

import java.io.File
import kotlin.ranges.coerceAtMost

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
