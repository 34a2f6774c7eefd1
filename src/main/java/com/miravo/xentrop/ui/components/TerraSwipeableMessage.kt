/*
 * Renders a chat message row that the user can drag sideways to trigger a reply, while still
 * reporting taps and long presses. One pointer-input loop sorts each gesture into a tap, long
 * press, vertical scroll or horizontal swipe. It writes the drag distance into a caller-owned
 * Animatable, and that value both shifts the content and fades in a small circular indicator
 * behind it. Flags remembered per gestureSessionKey stop the threshold haptic and the reply
 * callback from firing twice in one gesture. When the gesture ends, the offset snaps or springs
 * back to zero.
 */
package com.miravo.xentrop.ui.components

import android.content.res.Resources
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.TerraCyan
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Converts the threshold to pixels with the system display density rather than the composition's
 * density, once, on first use; at density 2.75 this is 60 * 2.75 = 165 px.
 */
private val swipeThresholdPx by lazy { 
    val density = Resources.getSystem().displayMetrics.density
    SWIPE_THRESHOLD_DP * density 
}
/**
 * Caps how far the content can travel; at density 2.75 this is 275 px, so the drag can pass the
 * reply threshold by about 110 px.
 */
private val maxSwipePx by lazy { 
    val density = Resources.getSystem().displayMetrics.density
    MAX_SWIPE_DP * density 
}

/**
 * Releasing at or past the threshold sends a reply; MAX_SWIPE_DP bounds the travel.
 */
private const val SWIPE_THRESHOLD_DP = 60f
private const val MAX_SWIPE_DP = 100f

// Requires this much more horizontal than vertical movement before treating as reply swipe
private const val HORIZONTAL_LOCK_RATIO = 1.25f

/**
 * Own messages (isFromMe) can only move left, to negative offsets, and others only right;
 * horizontalDragOffset belongs to the caller, so it can read or reset the offset as well.
 */
@Composable
fun TerraSwipeableMessage(
    isFromMe: Boolean,
    onSwipeReply: () -> Unit,
    horizontalDragOffset: Animatable<Float, AnimationVector1D>,
    gestureSessionKey: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onLongPress: (Rect) -> Unit = {},
    onClick: () -> Unit = {},
    onSwipeLocked: () -> Unit = {},
    content: @Composable () -> Unit
) {
    val hapticFeedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    // The pointerInput block restarts only when enabled or isFromMe changes, so it reads callbacks
    // through these holders to call the latest lambdas instead of the ones captured at its start.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnSwipeReply by rememberUpdatedState(onSwipeReply)
    val currentOnSwipeLocked by rememberUpdatedState(onSwipeLocked)

    // Per-session flags, recreated when gestureSessionKey changes
    val thresholdHapticFired = remember(gestureSessionKey) { BooleanArray(1) { false } }
    // One-element arrays serve as mutable boxes that the gesture coroutine writes without causing
    // recomposition; they are also cleared at the start of each gesture.
    val replyFired = remember(gestureSessionKey) { BooleanArray(1) { false } }

    // Swipe progress toward the threshold, from 0 to 1; an offset of -82.5 px with a 165 px
    // threshold gives 0.5. It is read during composition, so it follows every snapTo.
    val progress = (kotlin.math.abs(horizontalDragOffset.value) / swipeThresholdPx).coerceIn(0f, 1f)

    // Window bounds of this row's content, passed to onLongPress.
    val contentBoundsInWindow = remember { arrayOf(Rect.Zero) }

    // Aligns the indicator to the side that the moving content uncovers: the end for own messages,
    // the start for others.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = if (isFromMe) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The indicator appears only after 10 px of travel. Its scale never drops below 0.72, and
        // its alpha rises to 0.88 at the threshold; at progress 0.5, scale is 0.72 and alpha is
        // 0.44.
        if (enabled && kotlin.math.abs(horizontalDragOffset.value) > 10f) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .size(28.dp)
                    .scale(progress.coerceIn(0.72f, 1f))
                    .alpha((progress * 0.88f).coerceIn(0f, 0.88f)),
                contentAlignment = Alignment.Center
            ) {
                // An empty Surface draws a faint tinted circle with a thin border; it has no
                // content.
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = TerraCyan.copy(alpha = 0.11f),
                    border = BorderStroke(0.6.dp, TerraCyan.copy(alpha = 0.28f))
                ) { }
            }
        }

        // The offset is applied at placement, and onGloballyPositioned records the shifted bounds,
        // which the long-press callback receives.
        Box(
            modifier = Modifier
                .offset { IntOffset(horizontalDragOffset.value.roundToInt(), 0) }
                .onGloballyPositioned { contentBoundsInWindow[0] = it.boundsInWindow() }
                .then(
                    if (progress > 0f) {
                        // The shadow deepens with progress, to 6 dp at the threshold; progress 0.5
                        // gives 3 dp.
                        Modifier.shadow(
                            elevation = (progress * 6f).dp,
                            ambientColor = Color.Black.copy(alpha = 0.15f),
                            spotColor = Color.Black.copy(alpha = 0.15f)
                        )
                    } else Modifier
                )
                // Horizontal-lock detection: a vertical move ends the gesture, a confident
                // horizontal move locks it as a reply swipe; tap/long-press still work.
                .pointerInput(enabled, isFromMe) {
                    // When disabled, the row handles no gestures at all, including taps and long
                    // presses.
                    if (!enabled) return@pointerInput
                    awaitEachGesture {
                        // requireUnconsumed = false lets the row start tracking even when a child
                        // already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val touchSlop = viewConfiguration.touchSlop
                        var holdActive = true
                        var isHorizontalSwipe = false
                        var isVerticalScroll = false
                        var accumulatedDragX = 0f
                        var accumulatedDragY = 0f
                        var latestOffset = 0f
                        var trackingPointerId = down.id
                        val longPressWindowMs = viewConfiguration.longPressTimeoutMillis
                        // The long-press deadline counts from the down event's own timestamp,
                        // using the platform long-press timeout.
                        val gestureDeadline = down.uptimeMillis + longPressWindowMs

                        try {
                            thresholdHapticFired[0] = false
                            replyFired[0] = false

                            loop@ while (true) {
                                // Waiting is time-limited only while a long press is still
                                // possible. coerceAtLeast(1) keeps the timeout positive once the
                                // deadline has passed. After the hold is cancelled or a swipe
                                // locks, the loop waits without a limit.
                                val timeoutMs = if (!holdActive || isHorizontalSwipe) Long.MAX_VALUE
                                    else {
                                        val remaining = gestureDeadline - SystemClock.uptimeMillis()
                                        remaining.coerceAtLeast(1L)
                                    }

                                val event = if (timeoutMs == Long.MAX_VALUE) {
                                    awaitPointerEvent(PointerEventPass.Main)
                                } else {
                                    withTimeoutOrNull(timeoutMs) {
                                        awaitPointerEvent(PointerEventPass.Main)
                                    }
                                }

                                // A timeout means the finger stayed down and within slop until the
                                // deadline, so this is a long press. The loop then consumes every
                                // event until all pointers lift, so that lift never reaches the
                                // click branch.
                                if (event == null) {
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    currentOnLongPress(contentBoundsInWindow[0])
                                    // Wait until every pointer is released
                                    do {
                                        val release = awaitPointerEvent(PointerEventPass.Main)
                                    } while (release.changes.any { it.pressed })
                                    break@loop
                                }

                                // The loop follows the same pointer. If that pointer is gone, it
                                // takes over any pointer still pressed; if none is pressed, the
                                // gesture ends.
                                val change = event.changes.firstOrNull { it.id == trackingPointerId }
                                    ?: event.changes.firstOrNull { it.pressed }
                                    ?: break@loop
                                trackingPointerId = change.id

                                if (!change.pressed) {
                                    // A lift counts as a click only before the long-press
                                    // deadline, within slop, and with no swipe or scroll.
                                    if (holdActive && !isHorizontalSwipe && !isVerticalScroll) {
                                        currentOnClick()
                                    }
                                    break@loop
                                }

                                val movement = change.positionChange()
                                // Events with no movement are skipped and do not count toward
                                // direction detection.
                                if (movement == Offset.Zero) continue@loop

                                when {
                                    !isHorizontalSwipe -> {
                                        // Before locking, the loop sums the total movement since
                                        // the finger went down, so direction is judged on net
                                        // travel rather than on single events.
                                        accumulatedDragX += movement.x
                                        accumulatedDragY += movement.y
                                        val absX = kotlin.math.abs(accumulatedDragX)
                                        val absY = kotlin.math.abs(accumulatedDragY)

                                        when {
                                            // Vertical movement wins ties. The loop exits without
                                            // consuming the change, leaving the scroll to a
                                            // parent, and the finally block snaps the offset to
                                            // zero.
                                            absY > touchSlop && absY >= absX -> {
                                                isVerticalScroll = true
                                                break@loop
                                            }
                                            // Locking needs X past slop and more than 1.25 times
                                            // Y. With a slop of 24, X 30 and Y 20 locks (30 > 25),
                                            // but X 30 and Y 25 stays undecided, because X would
                                            // need to exceed 31.25.
                                            absX > touchSlop && absX > absY * HORIZONTAL_LOCK_RATIO -> {
                                                // Horizontal wins — claim the gesture
                                                currentOnSwipeLocked()
                                                isHorizontalSwipe = true
                                                holdActive = false
                                                change.consume()
                                                // Only this event's movement is added to the current
                                                // offset, not the distance covered before the lock.
                                                // The clamp keeps the offset on its allowed side:
                                                // from -max to 0 for own messages, from 0 to max for
                                                // others.
                                                val carryOver = horizontalDragOffset.value + movement.x
                                                val clamped = if (isFromMe) carryOver.coerceIn(-maxSwipePx, 0f)
                                                    else carryOver.coerceIn(0f, maxSwipePx)
                                                latestOffset = clamped
                                                // Each snap runs in a separately launched coroutine.
                                                // latestOffset is tracked locally, so the next move
                                                // does not depend on the Animatable having updated
                                                // yet.
                                                scope.launch { horizontalDragOffset.snapTo(clamped) }
                                                if (kotlin.math.abs(clamped) >= swipeThresholdPx && !thresholdHapticFired[0]) {
                                                    thresholdHapticFired[0] = true
                                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                                }
                                            }
                                            else -> {
                                                /* keep disambiguating; past slop there is no long press */
                                                if (absX > touchSlop || absY > touchSlop) holdActive = false
                                            }
                                        }
                                    }
                                    else -> {
                                        // After the lock, every move is consumed so parents do not
                                        // scroll. For example, -150 plus a -30 move gives -180,
                                        // which stays under the 275 cap, crosses 165 and fires the
                                        // one haptic.
                                        change.consume()
                                        val updated = latestOffset + movement.x
                                        val clamped = if (isFromMe) updated.coerceIn(-maxSwipePx, 0f)
                                            else updated.coerceIn(0f, maxSwipePx)
                                        latestOffset = clamped
                                        scope.launch { horizontalDragOffset.snapTo(clamped) }
                                        if (kotlin.math.abs(clamped) >= swipeThresholdPx && !thresholdHapticFired[0]) {
                                            thresholdHapticFired[0] = true
                                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                        }
                                    }
                                }
                            }

                            // The reply fires only for a locked swipe that ends at or past the
                            // threshold, so dragging back below it before lifting cancels the
                            // reply. It also fires when the loop ends because the tracked pointer
                            // was lost.
                            if (isHorizontalSwipe &&
                                kotlin.math.abs(latestOffset) >= swipeThresholdPx &&
                                !replyFired[0]
                            ) {
                                replyFired[0] = true
                                currentOnSwipeReply()
                            }
                        } finally {
                            // The reset runs even when the gesture coroutine is cancelled. It
                            // snaps after a vertical scroll or when the offset is already zero,
                            // and otherwise springs back with damping 0.75 and stiffness 400.
                            scope.launch {
                                if (isVerticalScroll || horizontalDragOffset.value == 0f) {
                                    horizontalDragOffset.snapTo(0f)
                                } else {
                                    horizontalDragOffset.animateTo(
                                        targetValue = 0f,
                                        animationSpec = spring(
                                            dampingRatio = 0.75f,
                                            stiffness = 400f
                                        )
                                    )
                                }
                            }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Content is drawn inside the offset box, so it moves, casts the shadow and receives
            // the gestures together.
            content()
        }
    }
}
