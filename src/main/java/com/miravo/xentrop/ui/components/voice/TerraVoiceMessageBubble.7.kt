package com.miravo.xentrop.ui.components.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.voice.haptics.ScrubQuarterHapticPipeline

// ─── VoiceProgressScrubber ───────────────────────────────────
/**
 * Interactive seekable voice progress bar.
 * - Renders a Canvas bar with a played fill and a remaining track.
 * - Tap or drag to seek; fires onSeek(progress: 0f..1f, seekCompleted: Boolean)
 * - Displays a floating time tooltip at the touch position during active seeking
 */
@Composable
private fun VoiceProgressScrubber(
    progress: Float,
    isPlaying: Boolean,
    reduceMotion: Boolean,
    sharedBreathSin: Float,
    sharedShimmerSweepPhase: Float,
    sharedShimmerJitter: Float,
    colorPlayed: Color,
    colorRemain: Color,
    colorDot: Color,
    colorHaloStroke: Color,
    colorDotSpecular: Color,
    onSeek: (progress: Float, seekCompleted: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    durationMs: Long = 0L,
    onScrubInteractionChange: (Boolean) -> Unit = {},
    isListScrolling: Boolean = false,
) {
    // -1 means no touch position yet. The tooltip stays hidden while this is negative.
    var touchX = remember { mutableFloatStateOf(-1f) }
    // Slot-idle freeze: no scraper motion while another list item is actively scrolling.
    val thumbAnimationsFrozen = reduceMotion || isListScrolling
    var isTouching = remember { mutableStateOf(false) }
    // Seek position while the finger is down
    val seekProgress = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val view = LocalView.current
    val context = LocalContext.current
    // One haptic pipeline per scrubber for quarter-step ticks.
    val transportQuarterPipeline = remember { ScrubQuarterHapticPipeline() }

    // rememberUpdatedState keeps sharedBreathSin readable inside the pointerInput
    // coroutine without restarting it.
    val breathSinLatest = rememberUpdatedState(sharedBreathSin)
    // Shimmer runs only while playing and not frozen by reduced motion or list scrolling.
    val animateShimmer = isPlaying && !thumbAnimationsFrozen
    // sin in -1..1 maps to 0.8..1.0. For example, sin = -1 gives 0.8 and sin = 1 gives 1.0.
    // coerceIn holds that range if the input overshoots.
    val breathingFactor = (0.9f + (sharedBreathSin * 0.1f)).coerceIn(0.8f, 1f)
    val scope = rememberCoroutineScope()
    // Post-release inertia animation
    val inertiaDecay = remember { Animatable(0f) }
    val inertiaPhaseActive = remember { mutableStateOf(false) }

    // Inform parent of touch interaction.
    // Only fire on actual state CHANGES to avoid per-frame LazyColumn invalidations.
    LaunchedEffect(isTouching.value) {
        // This also runs once on first composition, reporting the initial false.
        onScrubInteractionChange(isTouching.value)
    }

    // ── Seek synchronization ──
    // During drag, local touch position overrides the prop value for instant response.
    // After commit, the prop eventually catches up; smooth animation bridges the gap.
    val smoothedProgress by animateFloatAsState(
        targetValue = when {
            isTouching.value -> seekProgress.floatValue
            else -> progress
        },
        animationSpec = if (isTouching.value) {
            // A zero-length tween makes the bar snap to the finger with no lag.
            tween(durationMillis = 0, delayMillis = 0)
        } else if (isListScrolling) {
            // While the list scrolls, progress changes are applied at once, so no animation frames
            // run.
            tween(durationMillis = 0, delayMillis = 0)
        } else {
            // After release, the bar eases toward the prop over 120ms instead of jumping.
            tween(durationMillis = 120, easing = LinearOutSlowInEasing)
        },
        label = "voice_progress_smooth",
    )

    // Visual progress priority: inertia → active touch → prop chase
    val visualProgress = when {
        // Inertia outranks touch, so after release the bar follows the decaying Animatable until
        // inertiaPhaseActive clears, even while the progress prop has not yet caught up.
        inertiaPhaseActive.value -> inertiaDecay.value
        isTouching.value -> seekProgress.floatValue
        else -> smoothedProgress
    }

    BoxWithConstraints(modifier = modifier) {
        // Available width from the constraints.
        val userVisibleWidth: Dp = maxWidth

        // This is a pointerInput key, so a density change restarts gesture handling with the new
        // height.
        val waveformHeightPx = with(density) { VoiceBubbleLayout.waveformHeight.toPx() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .pointerInput(durationMs, waveformHeightPx, reduceMotion) {
                    scrubPointerInput(
                        pipeline = transportQuarterPipeline,
                        waveformHeightPx = waveformHeightPx,
                        onSeek = onSeek,
                        reduceMotion = reduceMotion,
                        scope = scope,
                        progress = progress,
                        view = view,
                        context = context,
                        breathSinLatest = breathSinLatest,
                        haptic = haptic,
                        seekProgress = seekProgress,
                        isTouching = isTouching,
                        touchX = touchX,
                        inertiaAnim = inertiaDecay,
                        inertiaActive = inertiaPhaseActive,
                    )
                }
        ) {
            Canvas(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(VoiceBubbleLayout.waveformHeight),
                onDraw = remember(
                    visualProgress,
                    animateShimmer,
                    sharedShimmerSweepPhase,
                    breathingFactor,
                    sharedShimmerJitter,
                    colorPlayed,
                    colorRemain,
                    colorHaloStroke,
                    colorDot,
                    colorDotSpecular,
                ) {
                    scrubberOnDraw(
                        lineProgress = visualProgress,
                        vbH = 28f,
                        shimmerActive = animateShimmer,
                        sweepPhase = sharedShimmerSweepPhase,
                        breathing = breathingFactor,
                        jitter = sharedShimmerJitter,
                        colorPlayed = colorPlayed,
                        colorRemain = colorRemain,
                        colorHaloStroke = colorHaloStroke,
                        colorDot = colorDot,
                        colorDotSpecular = colorDotSpecular,
                        isTouching = isTouching,
                    )
                },
            )

            // ── Time tooltip ──
            if (isTouching.value && durationMs > 0 && touchX.floatValue >= 0) {
                // For example, seekProgress 0.25 with durationMs 60000 gives 15000ms.
                val touchMs = (seekProgress.floatValue * durationMs).toLong()
                val tooltipWidth = 44.dp
                // Center tooltip on the finger, clamped to the available width
                val tooltipOffsetDp = with(density) { touchX.floatValue.toDp() }
                // Centers the 44dp tooltip on the finger. With a 200dp width, a touch at 10dp
                // gives -12dp, clamped to 0; at 195dp it gives 173dp, clamped to 156dp. The
                // coerceAtLeast on the upper bound keeps coerceIn from throwing when the width is
                // under 44dp.
                val clampedOffset = (tooltipOffsetDp - tooltipWidth / 2f)
                    .coerceIn(0.dp, (userVisibleWidth - tooltipWidth).coerceAtLeast(0.dp))
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(bottom = 4.dp)
                        .offset(x = clampedOffset)
                        .background(
                            Color.Black.copy(alpha = 0.78f),
                            RoundedCornerShape(6.dp),
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tabular figures keep the digit widths equal, so the tooltip doesn't change
                    // width while scrubbing.
                    Text(
                        text = com.miravo.xentrop.ui.components.voice.formatVoiceDurationMs(touchMs),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
    }
}
