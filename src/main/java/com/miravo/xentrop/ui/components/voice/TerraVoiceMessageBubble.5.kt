package com.miravo.xentrop.ui.components.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.GlassTokens
import com.miravo.xentrop.ui.components.MessageStatus
import com.miravo.xentrop.ui.components.messageTextMuted
import com.miravo.xentrop.ui.components.messageTextPrimary

@Composable
private fun VoiceBubbleMetaBand(
    remainingMs: Long,
    timestamp: String,
    isFromMe: Boolean,
    isDark: Boolean,
    accentColor: Color,
    currentSpeed: Float,
    onSpeedClick: () -> Unit,
    showSpeedControl: Boolean,
    subtleColor: Color,
    status: MessageStatus,
    tokens: GlassTokens
) {
    val messageTextPrimaryColor = messageTextPrimary(tokens, isFromMe)
    val messageTextMutedColor = messageTextMuted(tokens, isFromMe)
    Spacer(modifier = Modifier.height(VoiceBubbleLayout.metaBandTopInset))
    // The divider is fully transparent, so it only adds its thickness as vertical spacing. With
    // zero thickness it is skipped entirely.
    if (VoiceBubbleLayout.metaBandDividerThickness > 0.dp) {
        HorizontalDivider(
            thickness = VoiceBubbleLayout.metaBandDividerThickness,
            color = messageTextMutedColor.copy(alpha = 0f)
        )
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(end = 2.dp)) {
        // Timestamp never takes more than 35% of the band width.
        val timestampWidth = minOf(VoiceBubbleLayout.metaTimestampMaxWidth, maxWidth * 0.35f)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Row measures unweighted children first, so the timestamp group takes its width
            // before this weighted group gets the rest. The zero minimum lets this group shrink
            // instead of pushing the timestamp out.
            Row(
                modifier = Modifier.weight(1f).widthIn(min = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tabular figures plus the minimum width keep the countdown from changing width
                // each tick, so the speed button beside it does not jitter.
                Text(
                    text = formatVoiceRemainingCeilMs(remainingMs),
                    modifier = Modifier
                        .widthIn(min = VoiceBubbleLayout.remainingTimeMinWidth)
                        .padding(end = VoiceBubbleLayout.metaRemainingEndGap)
                        .semantics { contentDescription = formatVoiceRemainingCeilMs(remainingMs) },
                    color = if (isDark) Color.White.copy(alpha = 0.306f) else messageTextPrimaryColor.copy(alpha = 0.272f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.03f.em,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum")
                )
                if (showSpeedControl) {
                    SpeedButton(
                        currentSpeed,
                        onSpeedClick,
                        isDark,
                        accentColor,
                        subtleColor,
                        Modifier.height(VoiceBubbleLayout.transportSpeedRowHeight),
                        true
                    )
                }
            }
            // The start gap sits inside this width limit, so the extra 18dp must cover that gap
            // and the status icon. Otherwise the timestamp itself gets squeezed.
            Row(
                modifier = Modifier
                    .widthIn(max = timestampWidth + 18.dp)
                    .padding(start = VoiceBubbleLayout.metaSpeedToTimestampGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = timestamp,
                    modifier = Modifier
                        .widthIn(min = 0.dp, max = timestampWidth)
                        .semantics { contentDescription = timestamp },
                    color = messageTextMutedColor,
                    fontSize = 10.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFeatureSettings = "tnum",
                        letterSpacing = (-0.01f).em
                    )
                )
                // Delivery status is shown only on the sender's own messages.
                if (isFromMe) {
                    Box(modifier = Modifier.align(Alignment.CenterVertically).padding(start = VoiceBubbleLayout.metaTimestampToStatusGap)) {
                        GlassVoiceStatus(status, accentColor, messageTextMutedColor)
                    }
                }
            }
        }
    }
}
