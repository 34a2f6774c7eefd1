package com.miravo.xentrop.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * One theme's chat surface styling; bubbleRadiusPx and rimStrokePx are raw pixels, not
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
    val inputGradient: Brush,
    val inputRim: Color,
    val inputBarBg: Color,
    val chatBg: Brush,
    val bubbleRadiusPx: Float,
    val rimStrokePx: Float
)
