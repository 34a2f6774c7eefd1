package com.miravo.xentrop.ui.components.voice

import kotlin.math.ceil

/** Formats a voice duration as m:ss, rounding down to whole seconds. */
internal fun formatVoiceDurationMs(ms: Long): String {
    // Truncates, so 59,999 ms shows "0:59". Minutes are not capped, so 3,600,000 ms shows "60:00".
    val s = (ms / 1000).toInt()
    return String.format("%d:%02d", s / 60, s % 60)
}

/** Rounds remaining time up — never shows 0:00 while audio still plays. */
internal fun formatVoiceRemainingCeilMs(ms: Long): String {
    // 1,001 ms shows "0:02". Negative input shows "0:00".
    val s = ceil(ms / 1000.0).toInt().coerceAtLeast(0)
    return String.format("%d:%02d", s / 60, s % 60)
}
