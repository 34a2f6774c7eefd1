/*
 * Tracks one pointer from its first down. Once it moves beyond the slop radius, mostly vertical
 * motion ends tracking and mostly horizontal motion claims a swipe-cancel gesture. On release far
 * enough left, it gives haptic feedback, abandons audio focus, cancels the recorder state and
 * calls onCancel.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

/**
 * Жест свайпу вліво для скасування запису: після горизонтального зсуву понад [slop]
 * відпускання пальця далі за [swipeCancelThresholdPx] вліво скасовує запис.
 */
internal class AwaitSwipeCancel(
    private val slop: Float,
    private val swipeCancelThresholdPx: Float,
    private val haptic: HapticFeedback,
    private val recordingFocusHandle: RecordingAudioFocusHandle,
    private val state: VoiceRecorderState,
    private val onCancel: () -> Unit,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        // Accepts the down even if another handler has already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        val pointerId = down.id
        val downPos = down.position
        var horizontalSwipeCancelGesture = false

        var event = awaitPointerEvent(pass = PointerEventPass.Main)
        while (true) {
            // Stops tracking if the tracked pointer is absent from the event.
            val ptr = event.changes.find { it.id == pointerId } ?: break
            val dx = ptr.position.x - downPos.x
            val dy = ptr.position.y - downPos.y
            // Comparing squared distances avoids a square root: with slop 10, dx -8 and dy -7 give
            // 64 + 49 = 113 > 100.
            if (!horizontalSwipeCancelGesture && dx * dx + dy * dy > slop * slop) {
                // Ties count as vertical, and returning leaves the gesture to other handlers.
                if (abs(dy) >= abs(dx)) {
                    return
                }
                horizontalSwipeCancelGesture = true
            }
            // Only leftward offsets are consumed.
            if (horizontalSwipeCancelGesture && dx < 0f) {
                ptr.consume()
            }
            if (!ptr.pressed) {
                if (horizontalSwipeCancelGesture && dx <= -swipeCancelThresholdPx) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    recordingFocusHandle.abandon()
                    state.cancel()
                    onCancel()
                }
                return
            }
            event = awaitPointerEvent(pass = PointerEventPass.Main)
        }
    }
}
