package com.miravo.xentrop.ui.design

import androidx.compose.ui.unit.Dp

/**
 * Named elevation / layer steps.
 */
data class DepthScale(
    val base: Dp,
    val bar: Dp,
    val overlay: Dp,
    val pop: Dp,
)
