package com.miravo.xentrop.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Spacing tokens
data class TerraSpacing(
    val none: Dp = 0.dp,
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 16.dp,
    val lg: Dp = 24.dp,
    val xl: Dp = 32.dp,
    val xxl: Dp = 48.dp,
    val screenHorizontal: Dp = 24.dp,
    val screenVertical: Dp = 32.dp,
    val cardPadding: Dp = 16.dp,
    val listItemVertical: Dp = 12.dp,
    val listItemHorizontal: Dp = 16.dp,
    val buttonHeight: Dp = 56.dp,
    val iconButtonSize: Dp = 48.dp,
    val avatarSmall: Dp = 40.dp,
    val avatarMedium: Dp = 48.dp,
    val avatarLarge: Dp = 64.dp,
    val avatarXLarge: Dp = 100.dp,
    val bottomNavHeight: Dp = 56.dp,
    val topAppBarHeight: Dp = 56.dp
)

/** Provided by [XentropTheme]; read through [TerraDimens].spacing. */
val LocalTerraSpacing = staticCompositionLocalOf { TerraSpacing() }
