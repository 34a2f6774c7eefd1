/*
 * Groups into one immutable value the design settings that the lighting code reads, such as
 * elevation and surface colors.
 */
package com.miravo.xentrop.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Being a data class, it compares by value, and copy() can produce variants with single settings
 * changed.
 */
data class LightingTokens(
    val elevation: ElevationTokens,
    val depth: DepthScale,
    val surface: SurfaceTokens,
    val states: LightingStates,
    val cornerRadiusBar: Dp,
    val cornerRadiusInput: Dp,
    val inputBarElevationScale: Float,
    val focusKeylineWidth: Dp,
    val focusKeylineAlpha: Float,
    val focusKeylineColor: Color,
    val scrollFractionQuantizationBins: Int,
)
