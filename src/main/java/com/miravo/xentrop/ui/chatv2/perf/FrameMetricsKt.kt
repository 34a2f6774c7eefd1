/*
 * Warns on every frame slower than slowThresholdMs; changing either parameter restarts the loop.
 */
package com.miravo.xentrop.ui.chatv2.perf

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos

private const val TAG = "ChatV2FrameMetrics"

@Composable
fun FrameMetricsOverlay(
    logSlowFrames: Boolean = true,
    slowThresholdMs: Long = 17L
) {
    LaunchedEffect(logSlowFrames, slowThresholdMs) {
        // Stays null until the first frame, which only records its time.
        var prev: Long? = null
        while (true) {
            withFrameNanos { nanos ->
                val previous = prev
                if (previous != null) {
                    // Integer division truncates, so a 17.9 ms gap counts as 17 and is not logged
                    // by default.
                    val dt = ((nanos - previous) / 1_000_000L)
                    if (logSlowFrames && dt > slowThresholdMs) {
                        Log.w(TAG, "slow frame: ${dt}ms")
                    }
                }
                prev = nanos
            }
        }
    }
}
