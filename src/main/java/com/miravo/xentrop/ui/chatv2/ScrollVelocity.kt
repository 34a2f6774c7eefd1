package com.miravo.xentrop.ui.chatv2

/**
 * Velocity in px/s; returns 0 when the time delta is too small or negative.
 */
fun estimateScrollVelocityPxPerSec(
    prevOffsetPx: Int,
    prevNanos: Long,
    newOffsetPx: Int,
    newNanos: Long,
): Float {
    val dt = (newNanos - prevNanos) / 1_000_000_000.0
    // Deltas under 0.1 ms, including zero or negative, give 0 instead of a spike.
    if (dt < 0.0001) return 0f
    val dOff = (newOffsetPx - prevOffsetPx).toDouble()
    return (dOff / dt).toFloat()
}
