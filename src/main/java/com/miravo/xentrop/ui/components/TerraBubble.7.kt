package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Deleted message bubble ("This message was deleted")
 * Shows a block icon next to italic text
 */
@Composable
fun TerraDeletedMessageBubble(
    isFromMe: Boolean,
    modifier: Modifier = Modifier
) {
    // Theme-aware glass tokens
    val tokens = rememberGlassTokens()
    // The same shape is used for both clip and border, so the outline follows the clipped edge on
    // whichever side the message sits.
    val bubbleShape = Ton618Glass.bubbleShape(isFromMe)
    
    // Extract colors from tokens
    val glassSurface = tokens.systemBubble
    
    // Border color
    val borderColor = if (tokens.isDark()) {
        tokens.textMuted.copy(alpha = 0.18f)
    } else {
        // In light theme the border is a fixed translucent color, not derived from tokens.
        Color(0x223A4654) // Static translucent dark color for light theme
    }
    // Icon and text color
    val iconTextColor = if (tokens.isDark()) {
        // The icon and text share this color so they read as one unit.
        tokens.textMuted
    } else {
        tokens.textSecondary.copy(alpha = 0.82f)
    }
    
    // The row fills the width so the End/Start arrangement can push your own bubbles right and
    // others left. The box then takes 85% and wraps to its content on the same side, so a 400dp
    // row caps the bubble at 340dp.
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Deleted message bubble content
        Box(
            modifier = Modifier
                .fillMaxWidth(0.85f) // Max 85% of the row width
                .wrapContentWidth(if (isFromMe) Alignment.End else Alignment.Start, unbounded = false)
                .clip(bubbleShape)
                .background(glassSurface)
                // Border: visible in any theme
                .border(
                    width = 0.6.dp,
                    color = borderColor,
                    shape = bubbleShape
                )
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The icon is decorative because the text already says the message was deleted, so
                // it has no content description.
                Icon(
                    imageVector = Icons.Default.Block,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = iconTextColor
                )
                Text(
                    text = "This message was deleted",
                    style = MaterialTheme.typography.bodyMedium,
                    color = iconTextColor,
                    fontStyle = FontStyle.Italic,
                    letterSpacing = Ton618Typography.TrackingBody
                )
            }
        }
    }
}
