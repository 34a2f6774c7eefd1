/*
 * Defines the letter-spacing steps, a monospace family, two fixed text styles and the Material3
 * type scale, which reuses the steps by role. Headlines and display styles are tightest, titles
 * slightly tight, body slightly open and labels the most open; titleSmall sets no spacing and
 * keeps the default. Spacing is in em, so it scales with each style's font size: the same step
 * gives different sp on different sizes.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Ton618 type tokens — letter-spacing steps, the monospace family for technical labels, and the
 * few fixed styles read outside MaterialTheme.typography.
 */
object Ton618Typography {
    /**
     * FontFamily.Monospace is the generic family, so the actual face is whichever monospace font
     * the platform provides.
     */
    val MonoFontFamily: FontFamily = FontFamily.Monospace

    // Tracking: headlines sit tight, labels open up.
    val trackingHeadline = (-0.02).em
    /**
     * On titleLarge's 22sp, -0.01em comes to -0.22sp per character; on displayMedium's 45sp,
     * trackingHeadline's -0.02em comes to -0.9sp.
     */
    val trackingTitle = (-0.01).em
    /**
     * On bodyMedium's 14sp, 0.01em adds 0.14sp per character.
     */
    val trackingBody = 0.01.em
    val trackingLabel = 0.04.em
    /**
     * Three times trackingLabel: at 11sp it adds 1.32sp per character.
     */
    val trackingWide = 0.12.em

    /**
     * Sits between labelLarge (14sp) and labelMedium (12sp) in size and uses the same label step,
     * so at 13sp the spacing is 0.52sp.
     */
    val toggleLabel = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = trackingLabel
    )

    /**
     * One sp smaller than bodyLarge and with a tighter 20sp line height; the body step at 15sp
     * adds 0.15sp.
     */
    val contactItemPreview = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        letterSpacing = trackingBody
    )
}

/**
 * Material3 type scale used by [XentropTheme].
 */
val Typography = Typography(
    displayMedium = TextStyle(fontWeight = FontWeight.Light, fontSize = 45.sp, lineHeight = 52.sp, letterSpacing = Ton618Typography.trackingHeadline),
    displaySmall = TextStyle(fontWeight = FontWeight.Light, fontSize = 36.sp, lineHeight = 44.sp, letterSpacing = Ton618Typography.trackingHeadline),
    headlineMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 36.sp, letterSpacing = Ton618Typography.trackingHeadline),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp, letterSpacing = Ton618Typography.trackingTitle),
    titleMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = Ton618Typography.trackingTitle),
    titleSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = Ton618Typography.trackingBody),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = Ton618Typography.trackingBody),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = Ton618Typography.trackingBody),
    labelLarge = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = Ton618Typography.trackingLabel),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = Ton618Typography.trackingLabel),
    labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = Ton618Typography.trackingLabel)
)
