package com.miravo.xentrop.ui.chatv2.data

import kotlin.math.abs
import kotlin.math.min

/** Tracks tail-anchored virtual windowing state for a message list. */
class PagingWindow(
    val pageSize: Int = 200,
    /** Rows from top of viewport to window start that trigger an older-page load. */
    val expandThresholdRows: Int = 24,
    /** Extra margin (approx rows) ahead of the fetch threshold for predictive loads. */
    val predictiveLeadRows: Int = 40,
    /** Divides |px/s| velocity of the message list to extend predictive margin (capped). */
    private val velocityToLeadDivisorPx: Float = 2500f,
    private val maxVelocityLeadRows: Int = 48
) {

    /**
     * Negative totals clamp to 0; 150 items give 150, 500 give 200.
     */
    fun initialWindowEnd(totalItems: Int): Int = min(pageSize, maxOf(0, totalItems))

    /**
     * Returns true when newest visible row index indicates user approaching older history.
     * @param lastVisibleItemIndex last visible item index (inclusive).
     */
    fun shouldExpandOlder(
        lastVisibleItemIndex: Int,
        windowEndExclusive: Int,
        totalItems: Int,
        /** Vertical scroll speed (px/s); only the magnitude is used. */
        scrollVelocityPxPerSec: Float = 0f
    ): Boolean {
        // Nothing older remains once the window covers every item.
        if (windowEndExclusive >= totalItems) return false
        if (lastVisibleItemIndex < 0) return false
        // Example: 6,000 px/s gives 2 extra rows; capped at 48 rows.
        val leadFromVelocity =
            (abs(scrollVelocityPxPerSec) / velocityToLeadDivisorPx).toInt().coerceIn(0, maxVelocityLeadRows)
        // With defaults at rest: 24 + 40 + 0 = 64 rows.
        val effectiveThreshold = expandThresholdRows + predictiveLeadRows + leadFromVelocity
        // Small windows fall back to the plain threshold without predictive lead.
        val windowStart = if (windowEndExclusive <= effectiveThreshold) {
            windowEndExclusive - expandThresholdRows
        } else {
            windowEndExclusive - effectiveThreshold
        }
        // Example: end 200, threshold 64 means index 136 or later triggers expansion.
        return lastVisibleItemIndex >= maxOf(0, windowStart)
    }

    /**
     * Grows by one page, never past totalItems; 950 of 1,000 gives 1,000.
     */
    fun nextWindowEnd(currentEndExclusive: Int, totalItems: Int): Int =
        min(totalItems, currentEndExclusive + pageSize)
}
