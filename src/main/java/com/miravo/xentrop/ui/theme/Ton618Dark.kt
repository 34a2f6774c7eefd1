package com.miravo.xentrop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Ton618 Dark Space Theme — color system.
 * Glassmorphism, translucent surfaces, subtle blue-tinted accents.
 */
object Ton618Dark {
    val VoidBlack = Color(0xFF000000)
    val DeepSpace = Color(0xFF0A0A0A)
    val Nebula = Color(0xFF121215)
    val EventHorizon = Color(0xFF0D0D10)

    /**
     * The top byte is alpha. 0x0A is 10 of 255, about 4% white, so this shows only as a faint tint
     * over the dark backgrounds above.
     */
    val GlassWhite = Color(0x0AFFFFFF)
    val GlassBorder = Color(0x15FFFFFF)
    val GlassHighlight = Color(0x20FFFFFF)
    val GlassSubtle = Color(0x08FFFFFF)

    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0x99FFFFFF)
    val TextTertiary = Color(0x4DFFFFFF)
    val TextMuted = Color(0x33FFFFFF)

    val Accent = Color(0xFFA0C4FF)          // Primary accent
    val AccentGlow = Color(0x30A0C4FF)      // Subtle accent background
    val AccentSubtle = Color(0x15A0C4FF)    // Even subtler accent

    val AccentBright = Color(0xFFB8D4FF)

    // Aliases
    val Cyan = Accent
    /**
     * These aliases take the Accent values, so editing an Accent color changes its Cyan twin.
     */
    val CyanGlow = AccentGlow
    val CyanSubtle = AccentSubtle
    val CyanBright = AccentBright
}
