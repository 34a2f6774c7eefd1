package com.miravo.xentrop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Delivery status tick of a chat bubble. Read messages take the accent colour,
 * failed ones the theme's error colour, all others the muted colour.
 */
@Composable
fun GlassMessageStatus(
    status: MessageStatus,
    accentColor: Color,
    mutedColor: Color = Ton618Glass.textMuted(),
) {
    // The colour animates over 220 ms, so a change such as DELIVERED to READ fades in rather than
    // snapping. It is resolved before the icon is chosen, so every branch draws with the same
    // animated value.
    val color by animateColorAsState(
        targetValue = when (status) {
            MessageStatus.READ -> accentColor
            // FAILED always takes the theme's error colour and ignores both the accent and muted
            // arguments.
            MessageStatus.FAILED -> MaterialTheme.colorScheme.error
            else -> mutedColor
        },
        animationSpec = tween(220),
        label = "statusTickColor",
    )
    when (status) {
        MessageStatus.SENDING -> Icon(Icons.Outlined.Schedule, "Queued for relay", Modifier.size(12.dp), color)
        MessageStatus.SENT -> Icon(Icons.Outlined.Check, "On relay", Modifier.size(12.dp), color)
        MessageStatus.DELIVERED -> Icon(Icons.Outlined.DoneAll, "Delivered receipt", Modifier.size(12.dp), color)
        // READ uses the same double tick as DELIVERED, so only the accent colour and the spoken
        // description tell the two apart.
        MessageStatus.READ -> Icon(Icons.Outlined.DoneAll, "Read receipt", Modifier.size(12.dp), color)
        MessageStatus.FAILED -> Icon(Icons.Outlined.ErrorOutline, "Failed", Modifier.size(12.dp), color)
    }
}

@Composable
fun TerraSystemMessage(text: String, modifier: Modifier = Modifier) {
    val tokens = rememberGlassTokens()
    // The outer box spans the row and centres the pill, while the inner box wraps its text.
    Box(modifier = modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(tokens.systemBubble)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Centre alignment only shows when the text wraps onto several lines inside the pill.
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
                color = tokens.textSecondary,
                letterSpacing = Ton618Typography.TrackingLabel,
                textAlign = TextAlign.Center,
            )
        }
    }
}
