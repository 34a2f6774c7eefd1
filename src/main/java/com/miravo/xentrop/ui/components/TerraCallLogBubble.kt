/*
 * Renders one call log entry as a rounded, clickable pill in the chat timeline. The status picks
 * the label text and icon tint: red for missed calls, grey for declined or unanswered calls, and
 * every other status shows direction, call kind and an optional duration from formatCallDuration.
 * The background, label color and shadow follow isXentropInDarkTheme, and the background also
 * depends on the call direction.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMade
import androidx.compose.material.icons.automirrored.outlined.CallReceived
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import kotlin.ranges.coerceAtLeast

/** Chat timeline row for a call log entry. */
@Composable
fun TerraCallLogBubble(
    isVideo: Boolean,
    isIncoming: Boolean,
    status: Int,
    durationSeconds: Long,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val isDark = isXentropInDarkTheme()
    val accent = Color(0xFF66BB6A)
    val missedAccent = Color(0xFFEF5350)
    val failureAccent = Color(if (isDark) 0xFFB0B8C0 else 0xFF6F7A84)
    val labelColor = Color(if (isDark) 0xFFEAF2F7 else 0xFF1F2A33)
    // Dark theme is checked first, then direction, giving one of four backgrounds.
    val bubbleColors = when {
        isDark && isIncoming -> Color(0xFF151C22)
        isDark -> Color(0xFF142232)
        isIncoming -> Color.White
        else -> Color(0xFFEAF4FF)
    }
    // Any status other than missed, rejected or no answer, including values not named here, falls
    // into the else branch and reads as a connected call.
    val (text, tint) = when (status) {
        CallEntity.STATUS_MISSED -> (if (isVideo) "Missed video call" else "Missed call") to missedAccent
        CallEntity.STATUS_REJECTED -> "Declined" to failureAccent
        CallEntity.STATUS_NO_ANSWER -> "No answer" to failureAccent
        else -> {
            // A zero or negative duration drops the suffix. For example, 125 seconds gives "2:05",
            // so an outgoing voice call reads "Outgoing call · 2:05".
            val duration = durationSeconds.takeIf { it > 0 }?.let { formatCallDuration(it) }
            val direction = if (isIncoming) "Incoming" else "Outgoing"
            val label = if (isVideo) "video call" else "call"
            val durationLabel = duration?.let { " · $it" }.orEmpty()
            "$direction $label$durationLabel" to accent
        }
    }
    // When onLongClick is null, a long press gets no handler.
    val clickableModifier =
        Modifier.combinedClickable(
            onClick = onClick,
            onLongClick = onLongClick,
        )
    // Padding comes before the clickable modifier, so the 4dp vertical margin lies outside the
    // touch area. A shadow is drawn only in the light theme.
    Surface(
        modifier = modifier
            .padding(vertical = 4.dp)
            .then(clickableModifier),
        shape = RoundedCornerShape(20.dp),
        color = bubbleColors,
        tonalElevation = 0.dp,
        shadowElevation = if (isDark) 0.dp else 1.dp,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // Video calls always show the camera icon, whatever their direction; only voice calls
            // show a direction arrow.
            Icon(
                imageVector = if (isVideo) {
                    Icons.Default.Videocam
                } else if (isIncoming) {
                    Icons.AutoMirrored.Outlined.CallReceived
                } else {
                    Icons.AutoMirrored.Outlined.CallMade
                },
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = if (status == CallEntity.STATUS_COMPLETED) labelColor else tint,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Negative input is clamped to zero, and minutes never roll into hours, so 3725 seconds gives
 * "62:05".
 */
private fun formatCallDuration(seconds: Long): String {
    val total = seconds.coerceAtLeast(0L)
    val mins = total / 60
    val secs = total % 60
    return "%d:%02d".format(mins, secs)
}
