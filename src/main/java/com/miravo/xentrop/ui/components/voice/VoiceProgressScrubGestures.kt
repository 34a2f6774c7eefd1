/*
 * Turns pointer input on a capsule progress track into seek calls: a tap seeks to where the finger
 * went down, and a horizontal drag previews positions live and then commits one. A mostly vertical
 * move, or losing the tracked pointer, ends the gesture. Each gesture loop maps x to progress
 * through progressFromX and writes the shared seekProgress, isTouching and touchX states that the
 * UI reads. During a drag, crossings between quarters of the track feed a haptic pipeline. On
 * release, the smoothed velocity goes to an inertia coroutine on scrubScope unless reduceMotion is
 * set.
 */
package com.miravo.xentrop.ui.components.voice

import android.content.Context
import android.os.SystemClock
import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

import com.miravo.xentrop.ui.components.voice.haptics.ScrubQuarterHapticPipeline

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Capsule end-cap inset — pure mapping, no animation or seek side effects. */
private fun progressFromX(trackHeightPx: Float, widthPx: Float, x: Float, capped: Boolean): Float {
    val inset = voiceScrubCapInsetPx(trackHeightPx, capped)
    // The usable segment is the width minus one inset at each end, floored at 1 so the division
    // stays finite when the insets exceed the width. For example, width 100 and inset 10 give a
    // segment of 80.
    val seg = (widthPx - 2f * inset).coerceAtLeast(1f)
    // Continuing the example, x = 50 gives 40 / 80 = 0.5; any x inside either inset clamps to 0 or
    // 1.
    return ((x - inset) / seg).coerceIn(0f, 1f)
}

/**
 * Tap-to-seek (release without drag); horizontal drag with live [onSeek] preview.
 *
 * **Horizontal drag** only starts once the horizontal distance exceeds the touch slop and the vertical
 * distance; a vertical move beyond the touch slop ends the gesture.
 *
 * A tap or a release commits through [onSeek] with `true` (a drag release goes through inertia unless
 * [reduceMotion]); previews pass `false`. A drag that ends without a release (vertical move, lost pointer,
 * cancellation) still commits the last visual progress.
 */
internal suspend fun PointerInputScope.voiceProgressScrubGestures(
    scrubQuarterHaptics: ScrubQuarterHapticPipeline,
    trackHPx: Float,
    onSeek: (Float, Boolean) -> Unit,
    reduceMotion: Boolean,
    scrubScope: CoroutineScope,
    progress: Float,
    view: View,
    context: Context,
    breathSinLatest: State<Float>,
    haptic: HapticFeedback,
    seekProgress: MutableFloatState,
    isTouching: MutableState<Boolean>,
    touchX: MutableFloatState,
    inertiaAnim: Animatable<Float, AnimationVector1D>,
    inertiaActive: MutableState<Boolean>,
) {
    // Distance in pixels that a move must exceed before it counts as a drag or as a vertical
    // cancel.
    val touchSlop = viewConfiguration.touchSlop

    awaitEachGesture {
        // A down already consumed by another handler still starts a scrub gesture.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Quarter-crossing haptic state starts fresh for every gesture.
        scrubQuarterHaptics.reset()

        val pid = down.id
        var draggingTrack = false
        var committed = false
        val touchDownX = down.position.x
        val touchDownY = down.position.y
        var lastX = down.position.x
        var lastTimeMs = 0L
        var velocitySmooth = 0f
        var velSettle = 0

        val widthPx = size.width.toFloat()
        // A track with no width or height ends the gesture before any shared state or seek is
        // touched.
        if (widthPx <= 0f || trackHPx <= 0f) return@awaitEachGesture

        // -1 means no quarter recorded yet; prevQ reads it before drag start sets it, so the first
        // drag sample never fires a boundary haptic.
        var lastQIntermediate = -1

        try {
            var pointer = awaitPointerEvent(PointerEventPass.Main)
            var continueLoop = true
            while (continueLoop) {
                val change = pointer.changes.firstOrNull { it.id == pid }
                if (change != null && !change.pressed) {
                    if (!draggingTrack) {
                        change.consume()
                        // A tap maps the touch-down x with capped = false, while drags and
                        // releases use capped = true, so the two can use different cap insets.
                        val tapFrac = progressFromX(trackHPx, widthPx, touchDownX, capped = false)
                        hapticScrubPrimary(haptic)
                        onSeek(tapFrac, true)
                        committed = true
                        continueLoop = false
                        continue
                    }

                    change.consume()
                    val releaseX = change.position.x
                    val upDx = releaseX - lastX
                    val snappedFrac = progressFromX(trackHPx, widthPx, releaseX, capped = true)
                    seekProgress.floatValue = snappedFrac
                    isTouching.value = false
                    touchX.floatValue = -1f
                    val finalRelease = snappedFrac.coerceIn(0f, 1f)
                    if (reduceMotion) {
                        onSeek(finalRelease, true)
                        committed = true
                        continueLoop = false
                        continue
                    }
                    // Inertia runs in scrubScope rather than the gesture scope, so it can continue
                    // after this gesture returns. It receives the smoothed velocity and the last
                    // frame's delta upDx.
                    scrubScope.launch {
                        voiceProgressInertiaAfterGestureRelease(
                            inertiaAnim,
                            finalRelease,
                            velocitySmooth,
                            upDx,
                            onSeek,
                            inertiaActive,
                        )
                    }
                    // Marking the release as committed keeps the catch block from issuing a second
                    // commit.
                    committed = true
                    continueLoop = false
                    continue
                }

                val prevQ = lastQIntermediate

                // If this event has no change for the tracked pointer, the gesture ends.
                var loopEnd = change == null
                var justBeganDrag = false
                var curX = change?.position?.x ?: lastX

                if (change != null && !draggingTrack) {
                    val dx = change.position.x - touchDownX
                    val dy = change.position.y - touchDownY
                    val ax = abs(dx)
                    val ay = abs(dy)
                    // Vertical wins only when it is beyond the slop and larger than the horizontal
                    // move. With slop 8: dx 3, dy 12 ends the gesture, while dx 12, dy 5 starts a
                    // drag. Smaller or tied moves keep waiting.
                    if (ay > touchSlop && ay > ax) {
                        loopEnd = true
                    } else if (ax > touchSlop && ax > ay) {
                        loopEnd = false
                        draggingTrack = true
                        justBeganDrag = true
                    }
                }

                if (loopEnd) {
                    // Only an active, uncommitted drag commits its last previewed progress; a
                    // gesture cancelled before dragging seeks nothing.
                    if (!committed && draggingTrack) {
                        val cancelFrac = seekProgress.floatValue.coerceIn(0f, 1f)
                        onSeek(cancelFrac, true)
                    }
                    continueLoop = false
                    continue
                }

                if (justBeganDrag) {
                    curX = change!!.position.x
                    // This seeds seekProgress with the current playback progress; the same
                    // iteration overwrites it with the finger's position further down.
                    seekProgress.floatValue = progress
                    isTouching.value = true
                    touchX.floatValue = curX
                    hapticScrubPrimary(haptic)
                    val qStart = progressFromX(trackHPx, widthPx, curX, capped = true)
                    // The quarter index is floor(progress × 4): 0.6 gives 2, and coerceIn keeps
                    // 1.0 in quarter 3.
                    lastQIntermediate = (qStart * 4f).toInt().coerceIn(0, 3)
                    // Timing starts at drag begin, so the first dt measures from here and not from
                    // a zero timestamp.
                    lastTimeMs = SystemClock.uptimeMillis()
                    velocitySmooth = 0f
                    lastX = curX
                    velSettle = 0
                }

                if (!draggingTrack) {
                    pointer = awaitPointerEvent(PointerEventPass.Main)
                    continue
                }

                val now = SystemClock.uptimeMillis()
                // Flooring dt at 1 ms avoids dividing by zero on same-millisecond events; velocity
                // is in pixels per millisecond.
                val dt = (now - lastTimeMs).toFloat().coerceAtLeast(1f)
                val vDrag = (curX - lastX) / dt
                // First sample after drag start is zeroed, the second taken raw, later ones smoothed.
                val stable =
                    if (velSettle == 0) {
                        velSettle++
                        0f
                    } else if (velSettle < 2) {
                        velSettle++
                        vDrag
                    } else {
                        // Exponential smoothing: a raw 2 after a previous 1 gives 0.6 + 0.7 = 1.3.
                        vDrag * 0.3f + velocitySmooth * 0.7f
                    }
                velocitySmooth = stable

                touchX.floatValue = curX
                val frac = progressFromX(trackHPx, widthPx, curX, capped = true)
                seekProgress.floatValue = frac
                onSeek(frac, false)

                val qiCur = (frac * 4f).toInt().coerceIn(0, 3)
                lastQIntermediate = qiCur
                if (prevQ >= 0 && qiCur != prevQ) {
                    // Speed is normalised against 1.5 px/ms: 0.75 gives 0.5, and anything at or
                    // above 1.5 gives 1.
                    val boundaryStrength = (abs(stable) / 1.5f).coerceIn(0f, 1f)
                    scrubQuarterHaptics.onQuarterBoundary(
                        view = view,
                        context = context,
                        velocityNorm = boundaryStrength,
                        energySin = breathSinLatest.value,
                        reduceMotion = reduceMotion,
                    )
                }

                // Consuming the move stops other handlers from acting on the same drag.
                change?.consume()
                lastTimeMs = now
                lastX = curX
                pointer = awaitPointerEvent(PointerEventPass.Main)
            }
            // On a normal exit the touch indicator is cleared; the release path has already done
            // this, but a cancelled gesture has not.
            isTouching.value = false
            touchX.floatValue = -1f
        } catch (e: Throwable) {
            if (!committed && draggingTrack) {
                val cancelFrac = seekProgress.floatValue.coerceIn(0f, 1f)
                onSeek(cancelFrac, true)
            }
            isTouching.value = false
            touchX.floatValue = -1f
            throw e
        }
    }
}
