/*
 * Collects playback events, ignores all but FocusDenied, and answers a denial with a haptic tick
 * and a short toast. The shared lastFocusDeniedShownAtMs state holds when feedback was last shown,
 * so denials that arrive within the throttle window are dropped.
 */
package com.miravo.xentrop.ui.screens.chat

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.miravo.xentrop.R
import com.miravo.xentrop.ui.components.voice.playback.PlaybackEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMainBodyFocusDeniedCollector(
    private val haptic: HapticFeedback,
    private val context: Context,
    private val lastFocusDeniedShownAtMs: MutableLongState
) : FlowCollector<PlaybackEvent> {
    override suspend fun emit(value: PlaybackEvent) {
        if (value !is PlaybackEvent.FocusDenied) return
        // elapsedRealtime is monotonic, so wall-clock changes cannot upset the throttle.
        val now = SystemClock.elapsedRealtime()
        // Show the focus-denied feedback at most once per second.
        if (now - lastFocusDeniedShownAtMs.longValue < 1000L) return
        // The stamp moves only when feedback shows: with the last shown at 1000, an event at 1500
        // is skipped (500 < 1000) and the stamp stays 1000, while an event at 2000 passes (1000 is
        // not < 1000).
        lastFocusDeniedShownAtMs.longValue = now
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        Toast.makeText(
            context.applicationContext,
            context.getString(R.string.voice_playback_focus_denied),
            Toast.LENGTH_SHORT
        ).show()
    }
}
