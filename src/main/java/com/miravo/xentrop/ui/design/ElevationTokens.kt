package com.miravo.xentrop.ui.design

import androidx.compose.ui.unit.Dp

/**
 * Elevation levels for chrome surfaces.
 */
data class ElevationTokens(
    /** Base of the UI. */
    val base: Dp,
    /** Bar chrome at rest. */
    val barRest: Dp,
    /** Bar chrome when active. */
    val barActive: Dp,
    /** Popups and overlays. */
    val overlay: Dp,
    /** Top-most level. */
    val pop: Dp,
)
