/*
 * Declares two background style values, VIGNETTE_GLOW and GRID, in that ordinal order.
 */
package com.miravo.xentrop.ui.components

/**
 * Ton618BackgroundStyle — background alternatives.
 */
enum class Ton618BackgroundStyle {
    VIGNETTE_GLOW,
    GRID,
}
