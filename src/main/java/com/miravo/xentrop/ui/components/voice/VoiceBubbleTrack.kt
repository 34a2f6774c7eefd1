package com.miravo.xentrop.ui.components.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.GlassTokens
import com.miravo.xentrop.ui.components.messageTextMuted
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/** Target width of one idle wave, in pixels, before rounding to a whole number of waves. */
private const val IDLE_WAVE_PERIOD_PX = 56f

/**
 * Error tint for a voice bubble's transport: light sent bubbles (white text on blue) get a pale
 * red that reads on blue; every other bubble the theme's error red.
 */
internal fun messageErrorTint(tokens: GlassTokens, isFromMe: Boolean): Color = when {
    !tokens.isDark && isFromMe -> Color(0xFFFFB4B4)
    tokens.isDark -> Color(0xFFF87171)
    else -> Color(0xFFDC2626)
}

/**
 * Where the first trough of the idle wave sits, as a fraction of a [trackWidthPx]-wide track: the
 * track holds a whole number of waves (3 to 12) near [IDLE_WAVE_PERIOD_PX] each, and a trough is
 * three quarters into its wave.
 */
internal fun computeInitialDownWaveTrackCenterFraction(trackWidthPx: Float): Float {
    val waves = (trackWidthPx / IDLE_WAVE_PERIOD_PX).roundToInt().coerceIn(3, 12)
    return 0.75f / waves
}

/**
 * Idle decoration of a voice note that is not playing: a still sine line across the track whose
 * waves match [initialDownWaveCenterXFractionInTrack] (the first trough's center). Unless
 * [reduceMotion], its height follows [energySin], so it settles as the motion drivers come to rest.
 */
@Composable
internal fun TerraVoiceBubbleMotionlessAthenaWaveformDecorator(
    durationMs: Long,
    tint: Color,
    reduceMotion: Boolean,
    energySin: MutableFloatState,
    initialDownWaveCenterXFractionInTrack: Float,
) {
    val periodFraction = (initialDownWaveCenterXFractionInTrack / 0.75f).coerceIn(1f / 12f, 1f / 3f)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(VoiceBubbleLayout.waveformHeight)
            .semantics { contentDescription = "Voice message, ${formatVoiceDurationMs(durationMs)}" }
    ) {
        val w = size.width
        val h = size.height
        val energy = if (reduceMotion) 0f else energySin.floatValue
        val amplitude = h * (0.22f + 0.04f * energy)
        val period = (w * periodFraction).coerceAtLeast(1f)
        val midY = h * 0.5f
        val path = Path()
        val steps = (w / 2f).toInt().coerceAtLeast(2)
        for (i in 0..steps) {
            val x = w * i / steps
            // sin is 0 at the start and reaches its trough (+y, downward) three quarters in.
            val y = midY - amplitude * sin(2.0 * PI * x / period).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(
            path = path,
            color = tint.copy(alpha = 0.55f),
            style = Stroke(width = voiceScrubStrokePx(h, isTouching = false) * 0.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Duration of an idle voice note, under its wave, in the bubble's muted meta color. */
@Composable
internal fun VoiceBubbleMetaFontChronoRow(
    trackWidth: Dp,
    durationMs: Long,
    tokens: GlassTokens,
    isFromMe: Boolean,
) {
    Row(modifier = Modifier.width(trackWidth).padding(start = VoiceBubbleLayout.metaBandStartInset)) {
        Text(
            text = formatVoiceDurationMs(durationMs),
            color = messageTextMuted(tokens, isFromMe),
            fontSize = VoiceBubbleLayout.remainingTimeFontSp.sp,
            letterSpacing = VoiceBubbleLayout.voiceMetaRemainingLetterSpacingEm.em,
            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Live scrub track of the active voice bubble: the interactive scrubber (tap or drag to seek,
 * with previews through [onSeekPreview] and the final position through [onSeekFinished]) above a
 * row with the elapsed time (tap to go back to the start), the speed when not 1x, and the
 * remaining time. While not [enabled] (no file yet, an error, unknown length) the track is drawn
 * but takes no touches.
 */
@Composable
internal fun TerraVoiceBubbleScrubber(
    progress: Float,
    totalMs: Long,
    currentMs: Long,
    enabled: Boolean,
    secondary: Color,
    accent: Color,
    trackWidth: Dp,
    isFromMe: Boolean,
    anyTransportActive: Boolean,
    trackBrush: Brush?,
    onSeekPreview: (Float) -> Unit,
    onSeekFinished: (Float) -> Unit,
    onInteractionActiveChange: (Boolean) -> Unit,
    currentTimeLabel: String,
    onCurrentTimeClick: () -> Unit,
    onDragEnd: () -> Unit,
    reduceMotion: Boolean,
    energySin: MutableFloatState,
    sweepFraction: Float,
    sweepJitter: Float,
    remainingLabel: String,
    trackingSpeedFactor: Float,
    scrubInteractive: Boolean,
) {
    val remainColor = secondary.copy(alpha = if (isFromMe) 0.34f else 0.28f)
    Column(modifier = Modifier.width(trackWidth)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(VoiceBubbleLayout.waveformTouchMinHeight)
                .then(if (trackBrush != null) Modifier.background(trackBrush, RoundedCornerShape(50)) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            if (enabled && scrubInteractive) {
                val onSeek = remember(onSeekPreview, onSeekFinished, onDragEnd) {
                    { fraction: Float, committed: Boolean ->
                        if (committed) {
                            onSeekFinished(fraction)
                            onDragEnd()
                        } else {
                            onSeekPreview(fraction)
                        }
                    }
                }
                VoiceProgressScrubber(
                    progress = progress,
                    isPlaying = anyTransportActive,
                    reduceMotion = reduceMotion,
                    sharedBreathSin = energySin.floatValue,
                    sharedShimmerSweepPhase = sweepFraction,
                    sharedShimmerJitter = sweepJitter,
                    colorPlayed = accent,
                    colorRemain = remainColor,
                    colorDot = accent,
                    colorHaloStroke = accent.copy(alpha = 0.35f),
                    colorDotSpecular = Color.White.copy(alpha = 0.55f),
                    onSeek = onSeek,
                    modifier = Modifier.fillMaxWidth(),
                    durationMs = totalMs,
                    onScrubInteractionChange = onInteractionActiveChange,
                )
            } else {
                StaticVoiceProgressBar(
                    progress = progress,
                    colorPlayed = accent,
                    colorRemain = remainColor,
                    colorDot = accent,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = VoiceBubbleLayout.metaBandStartInset),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val metaStyle = MaterialTheme.typography.labelSmall.copy(
                fontSize = VoiceBubbleLayout.remainingTimeFontSp.sp,
                fontFeatureSettings = "tnum",
            )
            Text(
                text = currentTimeLabel,
                color = secondary,
                style = metaStyle,
                modifier = Modifier.clickable(enabled = enabled && currentMs > 0L, onClick = onCurrentTimeClick),
            )
            Spacer(Modifier.weight(1f))
            if (trackingSpeedFactor != 1f) {
                Text(
                    text = formatSpeedFactor(trackingSpeedFactor) + "x",
                    color = accent,
                    style = metaStyle.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(end = VoiceBubbleLayout.metaSpeedToTimestampGap),
                )
            }
            Text(text = remainingLabel, color = secondary.copy(alpha = VoiceBubbleLayout.metaRemainingTimeAlphaScale), style = metaStyle)
        }
    }
}

/** "1.5", "2": whole speeds drop the trailing ".0". */
private fun formatSpeedFactor(speed: Float): String =
    if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()
