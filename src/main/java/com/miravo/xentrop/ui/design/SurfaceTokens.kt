/*
 * Groups the bar, content and overlay colors as one value-compared data class.
 */
package com.miravo.xentrop.ui.design

import androidx.compose.ui.graphics.Color

data class SurfaceTokens(
    val bar: Color,
    val content: Color,
    val overlay: Color
)
