package com.miravo.xentrop.ui.design

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.lerp

/**
 * Elevação da barra: interpola de depth.bar até elevation.barActive conforme o scroll.
 */
@Composable
fun rememberBarElevation(listState: LazyListState, reverseLayout: Boolean): Dp {
    val theme = LocalLighting.current
    val fraction = rememberScrollFraction(listState, reverseLayout)
    // Easing lifts small fractions, so at 0.06 the bar is already 1 - 0.94³ ≈ 17% of the way to
    // barActive.
    val eased = easeOutCubic(fraction)
    return lerp(theme.depth.bar, theme.elevation.barActive, eased)
}
