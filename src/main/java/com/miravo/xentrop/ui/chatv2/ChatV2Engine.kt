/*
 * Keeps every message sorted oldest-first by timestamp, then id, and mirrors those ids
 * newest-first so list index 0 is the newest message. Render entries in items are refreshed by
 * passing small index ranges to regroupIndexRange after each insert or patch, or the whole list on
 * reset. A prefix length along the newest-first ids forms the sliding window that snapshotWindowed
 * exposes. PagingWindow decides when and how far onViewportChanged grows that window, with a 200
 * ms cooldown between growths.
 */
package com.miravo.xentrop.ui.chatv2

import android.os.SystemClock

import com.miravo.xentrop.ui.chatv2.data.DomainMessage
import com.miravo.xentrop.ui.chatv2.data.PagingWindow

import kotlin.math.max
import kotlin.math.min

/**
 * ENGINE — sliding window (see [PagingWindow]), thin anchor / newest-jump.
 */
class ChatV2Engine(
    private val paging: PagingWindow = PagingWindow(),
) {
    /**
     * Sorted by timestamp then id; items and newestFirstIds are both derived from this list.
     */
    private val domainChronological: MutableList<DomainMessage> = mutableListOf()
    /**
     * Render entries keyed by message id; filled only through regroupIndexRange.
     */
    private val items: MutableMap<String, RenderMessage> = linkedMapOf()
    /**
     * Reverse of domainChronological's ids; append and rebuildAllRenderFromScratch keep the two in
     * step.
     */
    private val newestFirstIds: MutableList<String> = mutableListOf()

    /** Expanded-to index count along [newestFirstIds] (LazyColumn prefix). */
    private var windowEndExclusive: Int = 0

    /**
     * Zero means no growth since reset, which skips the cooldown check.
     */
    private var lastWindowExpandElapsedMs: Long = 0L

    /**
     * Replaces all state; the window starts at whatever paging.initialWindowEnd returns for the
     * new total.
     */
    fun reset(initial: List<DomainMessage>) {
        domainChronological.clear()
        items.clear()
        newestFirstIds.clear()
        lastWindowExpandElapsedMs = 0L
        // Same ordering as append: timestamp first, then id for equal timestamps.
        domainChronological.addAll(initial.sortedWith { a, b -> compareDomain(a, b) })
        rebuildAllRenderFromScratch()
        // Computed after the rebuild because it needs the refilled newestFirstIds size.
        windowEndExclusive = paging.initialWindowEnd(newestFirstIds.size)
    }

    fun append(message: DomainMessage) {
        // Example: timestamps [10, 20, 30] and a new message at 20 with an id sorting after the
        // existing one gives index 2.
        val insertIdx = findInsertIndex(message)
        domainChronological.add(insertIdx, message)
        // Two neighbours on each side are regrouped, since the new message can change their
        // grouping; both bounds are clamped to the list.
        val lo = max(0, insertIdx - 2)
        val hi = min(domainChronological.lastIndex, insertIdx + 2)
        regroupIndexRange(domainChronological, lo, hi, items)
        // Mirrors the chronological position: appending after 5 messages gives lastIndex 5,
        // insertIdx 5, so newest-first index 0.
        val rdIndex = domainChronological.lastIndex - insertIdx
        newestFirstIds.add(rdIndex, message.id)
        // Every append widens the window to the full list.
        windowEndExclusive = newestFirstIds.size
    }

    /** Mutate one message; regroup stays narrow unless [DomainMessage.isMine] flips, then whole sender runs are regrouped. */
    fun patchDomain(
        id: String,
        transform: (DomainMessage) -> DomainMessage,
    ) {
        // Linear scan; an unknown id makes the call a no-op.
        val idx = domainChronological.indexOfFirst { it.id == id }
        if (idx < 0) return
        val oldM = domainChronological[idx]
        val newM = transform(oldM)
        // Only isMine matters, because sameSender compares nothing else, so only a flip can merge
        // or split runs.
        val fromMineFlip = oldM.isMine != newM.isMine
        domainChronological[idx] = newM
        if (fromMineFlip) {
            // Runs are found after the replacement, so their bounds reflect the new isMine value.
            regroupSenderRunsAround(idx)
        } else {
            val from = max(0, idx - 2)
            val to = min(domainChronological.lastIndex, idx + 2)
            regroupIndexRange(domainChronological, from, to, items)
        }
    }

    /**
     * Call from the UI when the LazyColumn viewport updates (index 0 = newest).
     * Returns true if the sliding window grew.
     */
    fun onViewportChanged(
        lastVisibleItemIndex: Int,
        scrollVelocityPxPerSec: Float = 0f,
    ): Boolean {
        val total = newestFirstIds.size
        // When PagingWindow declines, the window stays as is and false is returned.
        if (!paging.shouldExpandOlder(lastVisibleItemIndex, windowEndExclusive, total, scrollVelocityPxPerSec)) return false
        val now = SystemClock.elapsedRealtime()
        // Example: after a growth at 1000 ms, a call at 1150 is rejected, while one at 1200 passes
        // because 200 is not below the cooldown.
        if (lastWindowExpandElapsedMs != 0L && now - lastWindowExpandElapsedMs < WINDOW_EXPAND_COOLDOWN_MS) return false
        windowEndExclusive = paging.nextWindowEnd(windowEndExclusive, total)
        // Recorded only when the window actually grows.
        lastWindowExpandElapsedMs = now
        return true
    }

    fun snapshotWindowed(): ChatV2State {
        // take clamps to the list size, so a window end past the end is harmless.
        val slice = newestFirstIds.take(windowEndExclusive)
        val m = HashMap<String, RenderMessage>(slice.size)
        for (id in slice) {
            // Ids without a render entry are left out of items but stay in orderedIds.
            items[id]?.let { m[id] = it }
        }
        return ChatV2State(orderedIds = slice, items = m)
    }

    /** Widens the window to cover every message. */
    fun jumpToNewestWindow() {
        windowEndExclusive = newestFirstIds.size
    }

    /**
     * Both collections are cleared first; an empty message list leaves them empty.
     */
    private fun rebuildAllRenderFromScratch() {
        items.clear()
        newestFirstIds.clear()
        if (domainChronological.isEmpty()) return
        regroupIndexRange(domainChronological, 0, domainChronological.lastIndex, items)
        // Walks backwards so index 0 ends up as the newest message.
        for (i in domainChronological.lastIndex downTo 0) {
            newestFirstIds.add(domainChronological[i].id)
        }
    }

    /**
     * Regroups the whole run around center plus three messages each side; for a run 4..7 in 20
     * messages that is 1..10.
     */
    private fun regroupSenderRunsAround(center: Int) {
        val n = domainChronological.size
        val start = findRunStart(center)
        val end = findRunEnd(center)
        val from = max(0, start - 3)
        val to = min(n - 1, end + 3)
        regroupIndexRange(domainChronological, from, to, items)
    }

    private fun sameSender(
        a: DomainMessage,
        b: DomainMessage,
    ): Boolean = a.isMine == b.isMine

    /**
     * Steps back while the previous message has the same sender, returning the run's first index.
     */
    private fun findRunStart(index: Int): Int {
        var i = index
        while (i > 0 && sameSender(domainChronological[i - 1], domainChronological[i])) i--
        return i
    }

    /**
     * Steps forward likewise, returning the run's last index.
     */
    private fun findRunEnd(index: Int): Int {
        var i = index
        val last = domainChronological.lastIndex
        while (i < last && sameSender(domainChronological[i], domainChronological[i + 1])) i++
        return i
    }

    /**
     * Lower-bound search: returns the first index whose element does not compare below message;
     * ushr keeps lo + hi from turning negative.
     */
    private fun findInsertIndex(message: DomainMessage): Int {
        var lo = 0
        var hi = domainChronological.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (compareDomain(domainChronological[mid], message) < 0) lo = mid + 1 else hi = mid
        }
        return lo
    }

    private fun compareDomain(
        a: DomainMessage,
        b: DomainMessage,
    ): Int {
        // Timestamp decides first; the string comparison of ids breaks ties so equal timestamps
        // still sort the same way every time.
        val t = a.timestampMillis.compareTo(b.timestampMillis)
        if (t != 0) return t
        return a.id.compareTo(b.id)
    }

    private companion object {
        /** Never grow the sliding window more often than this (elapsed realtime, checked in onViewportChanged). */
        const val WINDOW_EXPAND_COOLDOWN_MS: Long = 200L
    }
}
