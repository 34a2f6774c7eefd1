/*
 * Hooks JankStats onto an activity's window, in debug builds only. Each janky frame goes to three
 * places: the chat scroll metrics, a verbose log line carrying their snapshot, and the live perf
 * streamer. The last tracker attached is kept in stats until its activity is destroyed.
 */
package com.miravo.xentrop.ui.debug

import android.util.Log

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.metrics.performance.JankStats

import com.miravo.xentrop.BuildConfig
import com.miravo.xentrop.ui.screens.chat.ChatScrollDebugMetrics

/**
 * Debug-only: tracks [JankStats] on the activity window and reports janky frames.
 */
object DebugJankStatsTracker {
    private const val TAG = "XentropJankStats"

    private var stats: JankStats? = null

    fun attachIfDebug(activity: ComponentActivity) {
        // Release builds return before any tracker or observer is created.
        if (!BuildConfig.DEBUG) return
        val js = JankStats.createAndTrack(activity.window) { frameData ->
            if (!frameData.isJank) return@createAndTrack
            // Converts nanoseconds to whole milliseconds by integer division, so 16_700_000 ns
            // gives 16.
            val uiMs = frameData.frameDurationUiNanos / 1_000_000
            ChatScrollDebugMetrics.recordJankFrame(uiMs)
            val snap = ChatScrollDebugMetrics.snapshotForDebug()
            Log.v(TAG, "jank uiMs=$uiMs $snap")
            LivePerfStreamer.notifyJank(uiMs)
        }
        stats = js
        // Tracks only while the activity is started; disabled on stop and destroy.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                js.isTrackingEnabled = true
            }

            override fun onStop(owner: LifecycleOwner) {
                js.isTrackingEnabled = false
            }

            override fun onDestroy(owner: LifecycleOwner) {
                js.isTrackingEnabled = false
                // Clears the field only if a later attach has not already replaced it with another
                // tracker.
                if (stats === js) {
                    stats = null
                }
            }
        })
    }
}
