package com.miravo.xentrop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Ton618 Dark Space Theme — color system.
 * Glassmorphism, translucent surfaces, subtle blue-tinted accents.
 */
object Ton618Dark {
    val voidBlack = Color(0xFF000000)
    val deepSpace = Color(0xFF0A0A0A)
    val nebula = Color(0xFF121215)
    val eventHorizon = Color(0xFF0D0D10)

    /**
     * The top byte is alpha. 0x0A is 10 of 255, about 4% white, so this shows only as a faint tint
     * over the dark backgrounds above.
     */
    val glassWhite = Color(0x0AFFFFFF)
    val glassBorder = Color(0x15FFFFFF)
    val glassHighlight = Color(0x20FFFFFF)
    val glassSubtle = Color(0x08FFFFFF)

    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0x99FFFFFF)
    val textTertiary = Color(0x4DFFFFFF)
    val textMuted = Color(0x33FFFFFF)

    val accent = Color(0xFFA0C4FF)          // Primary accent
    val accentGlow = Color(0x30A0C4FF)      // Subtle accent background
    val accentSubtle = Color(0x15A0C4FF)    // Even subtler accent

    val accentBright = Color(0xFFB8D4FF)

    // Aliases
    val cyan = accent
    /**
     * These aliases take the Accent values, so editing an Accent color changes its Cyan twin.
     */
    val cyanGlow = accentGlow
    val cyanSubtle = accentSubtle
    val cyanBright = accentBright
}

/**
 * Core brand colors shared by both themes.
 */
object Ton618Core {
    val PrimaryCore = Ton618Dark.accent
}
