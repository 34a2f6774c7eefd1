package com.miravo.xentrop.ui.components.voice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.MessageStatus
import com.miravo.xentrop.ui.components.rememberGlassTokens
import com.miravo.xentrop.ui.components.voice.playback.ActivePlaybackSnapshot

private fun readScrubLevel(state: MutableFloatState) = state.floatValue
internal fun readScrubOffset(state: MutableFloatState) = state.floatValue
internal fun writeScrubPressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readScrubPressed(state: MutableState<Boolean>) = state.value
internal fun writeScrubOffset(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
private fun readScrubDragValue(state: State<Float>) = state.value

private fun readScrubActive(state: MutableState<Boolean>) = state.value
internal fun writeScrubActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeScrubLevel(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readBubbleFlag(state: State<Boolean>) = state.value
private fun readBubbleFlagValue(state: State<Boolean?>) = state.value
private fun writeBubbleIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeActiveSnapshot(state: MutableState<ActivePlaybackSnapshot?>, value: ActivePlaybackSnapshot?) {
    state.value = value
}
internal fun writeActiveIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
internal fun writeActiveTime(state: MutableLongState, value: Long) {
    state.longValue = value
}
private fun writeActiveLength(state: MutableLongState, value: Long) {
    state.longValue = value
}
internal fun writeActiveFlag(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}
private fun writeActiveDuration(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writeActiveOffset(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readActiveLabel(state: State<String>) = state.value

/**
 * Gives the light text-handle tick used as scrub feedback.
 */
internal fun hapticScrubPrimary(feedback: HapticFeedback) {
    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

@Composable
private fun GlassVoiceStatus(
    status: MessageStatus,
    accentColor: Color,
    mutedColor: Color = rememberGlassTokens().textMuted
) {
    // Only READ and FAILED get their own tint; every other status uses the muted colour.
    val tint = when (status) {
        MessageStatus.READ -> accentColor
        MessageStatus.FAILED -> MaterialTheme.colorScheme.error
        else -> mutedColor
    }
    // DELIVERED and READ share one icon and differ only in tint and description; any status not
    // listed here draws nothing.
    when (status) {
        MessageStatus.SENDING -> Icon(
            imageVector = Icons.Outlined.Schedule,
            contentDescription = "Queued for relay",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        MessageStatus.SENT -> Icon(
            imageVector = Icons.Outlined.Check,
            contentDescription = "On relay",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        MessageStatus.DELIVERED -> Icon(
            imageVector = Icons.Outlined.DoneAll,
            contentDescription = "Delivered receipt",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        MessageStatus.READ -> Icon(
            imageVector = Icons.Outlined.DoneAll,
            contentDescription = "Read receipt",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        MessageStatus.FAILED -> Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = "Failed",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        else -> Unit
    }
}

/** Playback speed label that runs [onClick] when tapped. */
@Composable
private fun SpeedButton(
    speed: Float,
    onClick: () -> Unit,
    isDark: Boolean,
    accentColor: Color,
    textSecondary: Color,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Whole speeds drop the decimal, so 2.0 shows "2×" while 1.5 shows "1.5×".
    val label = if (speed == speed.toInt().toFloat()) "${speed.toInt()}×" else "${speed}×"
    // Only speeds above 1× take the accent colour; 1× and slower stay muted.
    val baseColor = if (speed > 1f) {
        accentColor
    } else if (isDark) {
        Color.White.copy(alpha = if (compact) 0.38f else 0.45f)
    } else {
        textSecondary.copy(alpha = if (compact) 0.48f else 0.55f)
    }
    // Every branch is dimmed again by 0.72, so a dark, non-compact 1× label ends near 0.45 × 0.72
    // ≈ 0.32 alpha and the accent at 0.72.
    val resolvedColor = baseColor.copy(alpha = baseColor.alpha * 0.72f)
    // Taps draw no ripple; the interaction source is remembered so it survives recomposition.
    Box(
        modifier = modifier
            .then(
                if (compact) {
                    // Compact mode holds a fixed width, while the regular button only sets a
                    // minimum and can widen for a longer label.
                    Modifier.width(VoiceBubbleLayout.speedButtonCompactFixedWidth)
                } else {
                    Modifier.widthIn(min = VoiceBubbleLayout.speedButtonMinWidth)
                }
            )
            .clip(RoundedCornerShape(6.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .semantics(mergeDescendants = false) {
                // Children are not merged, so this description is set on the box and the Text
                // child keeps its own semantics.
                contentDescription = "Playback speed $label, does not start or pause audio"
            },
        contentAlignment = Alignment.Center
    ) {
        // Tabular figures ("tnum") give every digit the same width, so the label keeps its width
        // as the speed changes.
        Text(
            text = label,
            color = resolvedColor,
            fontSize = if (compact) 9.sp else 12.sp,
            fontWeight = if (compact) FontWeight.Normal else FontWeight.Medium,
            letterSpacing = if (compact) 0.02.em else 0.03.em,
            lineHeight = if (compact) 9.sp else 12.sp,
            style = MaterialTheme.typography.labelSmall.copy(
                fontFeatureSettings = "tnum"
            )
        )
    }
}

/** Stroke width for the scrubber, scaled to its height and touch state. */
internal fun voiceScrubStrokePx(heightPx: Float, isTouching: Boolean): Float {
    // Stroke grows linearly with height: 2.75 px idle and 3.2 px while touching at a 28 px height,
    // so a 56 px scrubber gets 5.5 and 6.4.
    return (if (isTouching) 3.2f else 2.75f) / 28f * heightPx
}
