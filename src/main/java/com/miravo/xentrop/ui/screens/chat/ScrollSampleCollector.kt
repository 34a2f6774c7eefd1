/*
 * Handles each scroll sample. It forwards the scroll and follow state to the view model and stamps
 * the motion timestamps. It also reacts when following-newest flips and captures a viewport anchor
 * when scrolling stops. The Ref fields carry the previous sample, its time and the last seen flags
 * between calls. ScrollSampleLambda reads a previous sample and time through the same Ref types to
 * derive velocity.
 */
package com.miravo.xentrop.ui.screens.chat

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ScrollSampleCollector(
    private val viewModel: ChatViewModel,
    private val previousUptimeMs: Ref.LongRef,
    private val lastFollowingNewest: Ref.ObjectRef<Boolean?>,
    private val lastScrollInProgress: Ref.ObjectRef<Boolean?>,
    private val previous: Ref.ObjectRef<ChatScrollControllerSample?>,
    private val lastScrollActivityAtMs: MutableLongState,
    private val lastHighVelocityScrollAtMs: MutableLongState,
    private val currentNewMessageCount: State<Int>,
    private val stickToNewestAfterJump: MutableState<Boolean>,
    private val savedViewportRestoreComplete: MutableState<Boolean>,
    private val lastViewportAnchorIdleCaptureAtMs: MutableLongState,
    private val currentCaptureViewportAnchor: State<(ViewportAnchorCaptureReason) -> Unit>
) : FlowCollector<ChatScrollControllerSample> {
    override suspend fun emit(sample: ChatScrollControllerSample) {
        viewModel.updateTimelineScrollState(
            isScrolling = sample.isScrollInProgress,
            isUserDragging = sample.isUserDragging,
            isFollowingNewest = sample.isFollowingNewest
        )

        val nowUptimeMs = SystemClock.uptimeMillis()
        // Any movement refreshes the activity time, including leftover velocity while no scroll is
        // in progress.
        val isActive = sample.isScrollInProgress || sample.isUserDragging || sample.velocityPxPerSec > 0f
        if (isActive) {
            lastScrollActivityAtMs.longValue = nowUptimeMs
        }
        // 4500 px/s or more counts as high velocity; for example, 3400 px/s refreshes only the
        // activity time.
        if (sample.velocityPxPerSec >= 4500f) {
            lastHighVelocityScrollAtMs.longValue = nowUptimeMs
        }
        previousUptimeMs.element = nowUptimeMs

        // When the stored flag is null, the first sample counts as a change.
        if (sample.isFollowingNewest != lastFollowingNewest.element) {
            if (sample.isFollowingNewest && currentNewMessageCount.value > 0) {
                viewModel.clearNewMessageCount()
            }
            // Leaving the newest end cancels stick-to-newest from an earlier jump.
            if (!sample.isFollowingNewest) {
                stickToNewestAfterJump.value = false
            }
            lastFollowingNewest.element = sample.isFollowingNewest
        }
        // A capture happens only on the change into idle, after the saved viewport restore has
        // finished, and at most once per 1800 ms. For example, idles at 1000 ms and 2500 ms
        // capture only at 1000 ms.
        if (
            savedViewportRestoreComplete.value &&
            sample.isScrollInProgress != lastScrollInProgress.element &&
            !sample.isScrollInProgress &&
            nowUptimeMs - lastViewportAnchorIdleCaptureAtMs.longValue >= 1800L
        ) {
            lastViewportAnchorIdleCaptureAtMs.longValue = nowUptimeMs
            currentCaptureViewportAnchor.value.invoke(ViewportAnchorCaptureReason.Idle)
        }
        // Updated on every sample, even when no capture happens, so the change check always
        // compares with the sample just before.
        lastScrollInProgress.element = sample.isScrollInProgress
        previous.element = sample
    }
}
