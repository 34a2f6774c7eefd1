package com.miravo.xentrop.ui.screens.settings

import androidx.compose.ui.graphics.Color

/**
 * Colour roles used by the backup settings UI.
 */
internal data class BackupColors(
    val page: Color,
    val panel: Color,
    val border: Color,
    val iconSurface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val destructive: Color,
    val success: Color,
)
