/*
 * Holds the corner-radius sizes as one immutable value and offers a default instance through a
 * static composition local, so composables can read radii from the current composition.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Role radii repeat scale values as separate fields (card 16.dp equals large), so copy(card =
 * 24.dp) changes only cards and leaves the scale as it was.
 */
data class TerraRadius(
    val none: Dp = 0.dp,
    val subtle: Dp = 4.dp,
    val small: Dp = 8.dp,
    val medium: Dp = 12.dp,
    val large: Dp = 16.dp,
    val xl: Dp = 20.dp,
    val full: Dp = 100.dp,

    val button: Dp = 12.dp,
    val buttonLarge: Dp = 16.dp,
    val card: Dp = 16.dp,
    val dialog: Dp = 20.dp,
    val bottomSheet: Dp = 20.dp,
    val input: Dp = 12.dp,
    val chip: Dp = 8.dp,
    val bubble: Dp = 16.dp,
    val bubbleCorner: Dp = 4.dp
)

/** Provided by [XentropTheme]; read through [TerraDimens].radius. */
val LocalTerraRadius = staticCompositionLocalOf { TerraRadius() }
