/*
 * Reads one pointer gesture, from first down until every pointer lifts, as a pinch zoom, pan,
 * vertical drag, tap or double tap. Zoom and pan are written to shared float states, and the
 * shared last-tap time links taps across separate calls. Drags go through the start, delta and end
 * callbacks only near unzoomed scale. Each call returns after one gesture.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/**
 * Handles drag/zoom/tap gestures for a single pager page.
 * When zoomed in, panning is allowed on both axes independently,
 * regardless of swipe direction.
 */
internal class GalleryImagePageDragGestures(
    private val onDragStart: () -> Unit,
    private val onDrag: (Float) -> Unit,
    private val onDragEnd: () -> Unit,
    private val onTap: () -> Unit,
    private val zoomScale: MutableFloatState,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
    private val lastTapTimeMs: MutableLongState
) {
    suspend fun AwaitPointerEventScope.detectGestures() {
        val down = awaitFirstDown()
        val startTime = System.currentTimeMillis()
        var isDragging = false
        var isZooming = false
        var cumulativeDx = 0f
        var cumulativeDy = 0f

        var event = awaitPointerEvent()
        while (true) {
            val pressed = event.changes.filter { it.pressed }

            // Once two pointers press, the gesture stays in zoom mode; isZooming is never cleared,
            // so single-finger drag cannot resume.
            if (pressed.size >= 2) {
                isZooming = true
                val zoomChange = event.calculateZoom()
                val pan = event.calculatePan()
                zoomScale.floatValue = (zoomScale.floatValue * zoomChange).coerceIn(0.5f, 5f)
                if (zoomScale.floatValue > 1f) {
                    // Pan limit scales with zoom: at 2.4× each axis may shift ±700 px; at or below
                    // 1× pan recenters.
                    val maxPan = (zoomScale.floatValue - 1f) * 500f
                    panX.floatValue = (panX.floatValue + pan.x).coerceIn(-maxPan, maxPan)
                    panY.floatValue = (panY.floatValue + pan.y).coerceIn(-maxPan, maxPan)
                } else {
                    panX.floatValue = 0f
                    panY.floatValue = 0f
                }
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            } else if (pressed.size == 1 && !isZooming) {
                val change = pressed.first()
                if (change.positionChanged()) {
                    val dx = change.position.x - change.previousPosition.x
                    val dy = change.position.y - change.previousPosition.y
                    cumulativeDx += dx
                    cumulativeDy += dy

                    // E.g. dy 20, dx 10 starts a drag; dy 20, dx 16 does not, since 20 < 16 × 1.3.
                    if (!isDragging &&
                        abs(cumulativeDy) > 18f &&
                        abs(cumulativeDy) > abs(cumulativeDx) * 1.3f &&
                        zoomScale.floatValue <= 1.05f
                    ) {
                        isDragging = true
                        onDragStart()
                    }

                    if (isDragging) {
                        // Only this event's dy is passed, so the callback must accumulate offsets
                        // itself.
                        onDrag(dy)
                        change.consume()
                    } else if (zoomScale.floatValue > 1.05f) {
                        val maxPan = (zoomScale.floatValue - 1f) * 500f
                        panX.floatValue = (panX.floatValue + dx).coerceIn(-maxPan, maxPan)
                        panY.floatValue = (panY.floatValue + dy).coerceIn(-maxPan, maxPan)
                        change.consume()
                    }
                }
            }

            if (pressed.isEmpty()) {
                if (isDragging) onDragEnd()
                // Tap: no zoom or drag, under 12 px per axis and under 250 ms.
                if (!isZooming && !isDragging &&
                    abs(cumulativeDx) < 12f && abs(cumulativeDy) < 12f &&
                    System.currentTimeMillis() - startTime < 250L
                ) {
                    val now = System.currentTimeMillis()
                    // A second tap within 300 ms toggles zoom: above 1.1× resets to 1×, otherwise
                    // zooms to 2.5×.
                    if (now - lastTapTimeMs.longValue < 300L) {
                        if (zoomScale.floatValue > 1.1f) {
                            zoomScale.floatValue = 1f
                            panX.floatValue = 0f
                            panY.floatValue = 0f
                        } else {
                            val targetZoom = 2.5f
                            zoomScale.floatValue = targetZoom
                            val maxPan = (targetZoom - 1f) * 500f
                            // Pans toward the tapped point: 1000 px wide, tap at x 300 gives (500
                            // − 300) × 1.5 = 300, inside ±750.
                            panX.floatValue = ((size.width / 2f - down.position.x) * 1.5f).coerceIn(-maxPan, maxPan)
                            panY.floatValue = ((size.height / 2f - down.position.y) * 1.5f).coerceIn(-maxPan, maxPan)
                        }
                        // Zeroing the time keeps a third quick tap from counting as another double
                        // tap.
                        lastTapTimeMs.longValue = 0L
                    } else {
                        // The first tap of a double tap has already fired onTap.
                        lastTapTimeMs.longValue = now
                        onTap()
                    }
                }
                break
            }

            event = awaitPointerEvent()
        }
    }
}
