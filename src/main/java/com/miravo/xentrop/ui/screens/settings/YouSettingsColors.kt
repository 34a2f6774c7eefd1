package com.miravo.xentrop.ui.screens.settings

import androidx.compose.ui.graphics.Color

/**
 * Holds the settings screen's colour palette, with one Color for each surface, text level, accent
 * and destructive element.
 */
data class YouSettingsColors(
    val page: Color,
    val chrome: Color,
    val card: Color,
    val cardAlt: Color,
    val border: Color,
    val iconSurface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val destructive: Color,
)
