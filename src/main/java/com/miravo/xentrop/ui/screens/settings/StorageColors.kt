package com.miravo.xentrop.ui.screens.settings

import androidx.compose.ui.graphics.Color

/**
 * Palette for the Storage screen and its sub-components.
 */
data class StorageColors(
    val page: Color,
    val hero: Color,
    val card: Color,
    val iconSurface: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val accent: Color,
    val success: Color,
    val destructive: Color,
)
