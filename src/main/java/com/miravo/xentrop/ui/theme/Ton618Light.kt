package com.miravo.xentrop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Ton618 Light Theme — color system, the daylight counterpart of [Ton618Dark].
 * Brushed-metal neutrals with a deeper blue accent that reads on white.
 */
object Ton618Light {
    val titaniumWhite = Color(0xFFF5F7FA)   // Primary background
    val steelMist = Color(0xFFF0F4F4)       // Cards, received bubbles, surfaceVariant
    val aluminumBase = Color(0xFFE2E6EC)    // Hairlines and dividers

    val textPrimary = Color(0xFF0D1A33)
    val textSecondary = Color(0x99000000)

    val accent = Color(0xFF5B8DEF)          // Primary accent
    val accentDeep = Color(0xFF1A3366)      // Secondary, deeper accent
}
