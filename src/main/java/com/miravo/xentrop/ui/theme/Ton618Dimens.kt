/*
 * Fixed dimension constants for the Ton618 dark theme, held as plain values on an object, so each
 * change applies wherever they are read.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Ton618 Dark Theme Dimensions — consistent spacing and sizing.
 */
object Ton618Dimens {
    // Glass cards
    val glassCardRadius: Dp = 20.dp
    val glassCardPadding: Dp = 24.dp
    /**
     * At half a dp, this border is one physical pixel wide on a 2x-density screen.
     */
    val glassBorderWidth: Dp = 0.5.dp

    // Buttons
    val buttonHeight: Dp = 52.dp
    val buttonRadius: Dp = 14.dp
    val buttonIconSize: Dp = 20.dp

    // Inputs
    val inputHeight: Dp = 48.dp
    val inputRadius: Dp = 12.dp

    // Avatars
    val avatarSmall: Dp = 40.dp
    /**
     * Unlike TerraSpacing's avatars (48, 64, 100 dp), only avatarSmall matches, at 40 dp.
     */
    val avatarMedium: Dp = 56.dp
    val avatarLarge: Dp = 80.dp
    val avatarXLarge: Dp = 120.dp

    // Spacing
    val screenPadding: Dp = 24.dp
    val screenPaddingLarge: Dp = 32.dp
    val sectionSpacing: Dp = 32.dp
    val elementSpacing: Dp = 16.dp
    val tightSpacing: Dp = 8.dp
}
