package com.miravo.xentrop.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Chat typography, bubble width and group overlay tokens.
 */
internal object ChatNarrativeTokens {
    /** Max bubble width as a fraction of the available width. */
    val bubbleMaxWidth = 0.82f

    private val bodyRegularStyle =
        TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, letterSpacing = (-0.22).sp, lineHeight = 20.sp)

    /** Long or multi-line bodies: slightly looser tracking and taller leading. */
    private val bodyLongStyle =
        TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, letterSpacing = (-0.16).sp, lineHeight = 22.sp)

    /**
     * Over 140 characters, or any '\n' or '\r', selects the long style; exactly 140 on one line
     * stays regular.
     */
    fun messageBodyStyle(content: String): TextStyle =
        if (content.length > 140 || content.any { it == '\n' || it == '\r' }) {
            bodyLongStyle
        } else {
            bodyRegularStyle
        }

    /**
     * Vertical bubble padding in the compact layout.
     */
    val compactBubblePadV = 5.dp

    val metadataStyle: TextStyle = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = Ton618Typography.trackingLabel,
        lineHeight = 13.sp,
    )

    /** Dark overlay for bubbles in a multi-message run; transparent for a standalone bubble. */
    fun groupJoinOverlay(isDark: Boolean, isFirstInGroup: Boolean, isLastInGroup: Boolean): Color {
        // A bubble that is both first and last stands alone, so it gets no overlay.
        if (isFirstInGroup && isLastInGroup) return Color.Transparent
        val a = if (isDark) groupJoinOverlayDark else groupJoinOverlayLight
        // Black at alpha 0.045 in dark theme and 0.018 in light theme.
        return Color.Black.copy(alpha = a)
    }

    val groupJoinOverlayLight = 0.018f

    val groupJoinOverlayDark = 0.045f
}
