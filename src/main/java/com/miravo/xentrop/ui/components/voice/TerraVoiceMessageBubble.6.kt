package com.miravo.xentrop.ui.components.voice

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Horizontal line split at [cx]: played segment from the left inset to `cx`, remaining segment from `cx` to the right inset.
 * [insetX] keeps the round caps (half stroke) inside the track.
 */
internal fun horizontalLinePaths(cx: Float, w: Float, h: Float, insetX: Float): Pair<Path, Path> {
    val midY = h * 0.5f
    val x0 = insetX
    // Keeps x1 from falling left of x0 when w is below 2 * insetX; otherwise coerceIn below would
    // throw on an empty range.
    val x1 = (w - insetX).coerceAtLeast(insetX)
    // Clamps the head into the track, e.g. w = 100, insetX = 2 gives 2..98, so cx = 120 draws at
    // 98.
    val cxc = cx.coerceIn(x0, x1)
    val playedPath = Path().apply {
        moveTo(x0, midY)
        lineTo(cxc, midY)
    }
    val remainPath = Path().apply {
        moveTo(cxc, midY)
        lineTo(x1, midY)
    }
    return playedPath to remainPath
}

/** Inset from content edges for [horizontalLinePaths]: half the stroke width plus half a pixel, so round caps stay inside. */
internal fun voiceScrubCapInsetPx(h: Float, isTouching: Boolean): Float =
    voiceScrubStrokePx(h, isTouching) * 0.5f + 0.5f

@Composable
private fun StaticVoiceProgressBar(
    progress: Float,
    colorPlayed: Color,
    colorRemain: Color,
    colorDot: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(VoiceBubbleLayout.waveformHeight),
        ) {
            val fullW = size.width
            val h = size.height
            val capInset = voiceScrubCapInsetPx(h, isTouching = false)
            // At least 1 keeps the track width positive when the canvas is narrower than both
            // insets.
            val innerW = (fullW - 2f * capInset).coerceAtLeast(1f)
            val clamped = progress.coerceIn(0f, 1f)
            // Example: fullW = 200, capInset = 3 gives innerW = 194, so progress 0.5 puts the head
            // at 3 + 97 = 100.
            val headX = capInset + clamped * innerW
            val (playedPath, remainPath) = horizontalLinePaths(headX, fullW, h, capInset)
            val strokePx = voiceScrubStrokePx(h, isTouching = false)
            val dotRadius = h * 0.116071428571f
            val lineStroke = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            val centerY = h * 0.5f
            // Draw order: remaining line, then played line over it, then the dot on top.
            drawPath(
                path = remainPath,
                color = colorRemain,
                style = lineStroke,
            )
            // Skipped at zero progress, where the played path has no length and the clip would be
            // empty.
            if (clamped > 0f) {
                // Trims the played stroke's round caps to capInset..headX so the played colour
                // ends exactly at the head.
                clipRect(
                    left = capInset,
                    top = 0f,
                    right = headX,
                    bottom = h,
                    clipOp = ClipOp.Intersect,
                ) {
                    drawPath(
                        path = playedPath,
                        color = colorPlayed,
                        style = lineStroke,
                    )
                }
            }
            drawCircle(
                color = colorDot,
                radius = dotRadius,
                center = Offset(headX, centerY),
            )
        }
    }
}

/** Live [Settings.Global.ANIMATOR_DURATION_SCALE] check, kept in Compose state and refreshed when the setting changes. */
@Composable
private fun rememberVoiceBubbleReduceMotion(context: Context): Boolean {
    val state = remember(context) { mutableStateOf(isAnimatorDurationScaleZero(context)) }
    DisposableEffect(context) {
        // Re-read in case the setting changed between remember and this effect.
        state.value = isAnimatorDurationScaleZero(context)
        val uri = try {
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        } catch (_: Throwable) {
            null
        }
        if (uri == null) {
            onDispose { }
        } else {
            val resolver = context.contentResolver
            // Main looper, so the state is written on the main thread.
            val handler = Handler(Looper.getMainLooper())
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    state.value = isAnimatorDurationScaleZero(context)
                }
            }
            // Unregister only if registration succeeded.
            val registered = Ref.BooleanRef()
            try {
                resolver.registerContentObserver(uri, false, observer)
                registered.element = true
            } catch (_: Throwable) {
                // Reduce-motion toggle won't be observed; static state still readable.
            }
            onDispose {
                if (registered.element) {
                    try {
                        resolver.unregisterContentObserver(observer)
                    } catch (_: Throwable) {
                        // ignore
                    }
                }
            }
        }
    }
    // Reading the state here recomposes callers when the observer changes it.
    return state.value
}

/** Whether the global animator duration scale is zero (animations turned off). */
internal fun isAnimatorDurationScaleZero(context: Context): Boolean =
    try {
        // Any failure reports false, leaving motion on.
        ValueAnimator.getDurationScale() == 0f
    } catch (_: Throwable) {
        false
    }
