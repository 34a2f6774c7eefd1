/*
 * Bundles the colors and Dp sizes used to draw chat bubbles; callers must supply all four colors,
 * while the corner radii, width and padding have defaults.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class ChatBubbleStyle(
    val sentColor: Color,
    val receivedColor: Color,
    val sentTextColor: Color,
    val receivedTextColor: Color,
    val cornerRadius: Dp = 16.dp,
    val connectedCornerRadius: Dp = 4.dp,
    val maxWidth: Dp = 280.dp,
    val padding: Dp = 12.dp
)
