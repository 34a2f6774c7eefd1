/*
 * Process-wide gate that marks one conversation as active for at most 3.5 s so that non-critical
 * work can wait for it. State is an atomic id plus a deadline on the elapsed-realtime clock, which
 * isActive checks.
 */
package com.miravo.xentrop.ui.screens.chat

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

internal object ChatOpenWorkGate {
    private const val POLL_MS = 50L
    private const val HARD_TIMEOUT_MS = 3_500L

    private val activeConversationId = AtomicReference<String?>(null)
    private val activeUntilMs = AtomicLong(0L)

    /**
     * A second enter replaces the previous id and restarts the deadline.
     */
    fun enter(conversationId: String) {
        activeConversationId.set(conversationId)
        activeUntilMs.set(SystemClock.elapsedRealtime() + HARD_TIMEOUT_MS)
    }

    fun release(conversationId: String) {
        // Clears only if this id is still active, so a late release cannot cancel a newer enter.
        if (activeConversationId.compareAndSet(conversationId, null)) {
            activeUntilMs.set(0L)
        }
    }

    fun isActive(): Boolean {
        val deadline = activeUntilMs.get()
        if (deadline <= 0L) return false
        // An expired gate is cleared so a forgotten release cannot block work forever.
        if (SystemClock.elapsedRealtime() > deadline) {
            activeUntilMs.set(0L)
            activeConversationId.set(null)
            return false
        }
        return true
    }

    /**
     * Returns true once cleared, false if maxWaitMs ran out; zero maxWaitMs checks once without
     * delaying.
     */
    suspend fun awaitNonCritical(maxWaitMs: Long): Boolean {
        val stopAt = SystemClock.elapsedRealtime() + maxWaitMs
        while (isActive() && SystemClock.elapsedRealtime() < stopAt) {
            delay(POLL_MS)
        }
        return !isActive()
    }
}
