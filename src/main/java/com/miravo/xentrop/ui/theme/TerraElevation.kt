/*
 * Sets the elevation scale in Dp, from none up to 8 dp, with named values for cards, FABs, dialogs
 * and bottom sheets, and a static composition local that defaults to this scale.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class TerraElevation(
    val none: Dp = 0.dp,
    val level1: Dp = 1.dp,
    val level2: Dp = 2.dp,
    val level3: Dp = 4.dp,
    val level4: Dp = 8.dp,
    val card: Dp = 2.dp,
    val fab: Dp = 4.dp,
    val dialog: Dp = 8.dp,
    val bottomSheet: Dp = 8.dp,
)

/** Provided by [XentropTheme]; read through [TerraDimens].elevation. */
val LocalTerraElevation = staticCompositionLocalOf { TerraElevation() }
