package com.miravo.xentrop.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * One theme's chat surface styling; pBubbleRadius and pRimWidth are raw pixels, not
 * density-independent units.
 */
data class GlassTokens(
    val isDark: Boolean,
    val sentGradient: Brush,
    val receivedGradient: Brush,
    val sentRim: Color,
    val receivedRim: Color,
    val sentShadow: Color,
    val receivedShadow: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val systemBubble: Color,
    val inputBarGradient: Brush,
    val inputBarRim: Color,
    val inputBarBg: Color,
    val chatBackground: Brush,
    val pBubbleRadius: Float,
    val pRimWidth: Float
)
