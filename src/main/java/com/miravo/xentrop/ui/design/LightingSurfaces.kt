/*
 * Two composables draw full-width bars whose color, shadow and scale come from the lighting tokens
 * in composition. They resolve those tokens against the bars' resting elevation, the bar color and
 * the given LightingState, then pass the result through animateLighting before it reaches a
 * Material3 Surface.
 */
package com.miravo.xentrop.ui.design

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Composable
fun TopBarSurface(
    listState: LazyListState,
    reverseLayout: Boolean,
    state: LightingState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Reads the tokens through the LocalLighting composition local, so the bar recomposes when a
    // new value is provided.
    val tokens = LocalLighting.current
    // Both bars pass the same resting elevation and bar color, so they differ only by the state
    // and modifier their callers give.
    val raw = resolveLighting(
        tokens = tokens,
        baseElevation = tokens.elevation.barRest,
        baseColor = tokens.surface.bar,
        state = state,
    )
    val animated = animateLighting(raw, animated = false)
    // Scale is set in the graphics layer, so the bar draws larger or smaller without changing its
    // measured size. Setting tonalElevation to 0.dp keeps Material3 from tinting the color by
    // elevation.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = animated.scale; scaleY = animated.scale },
        color = animated.color,
        shadowElevation = animated.elevation,
        tonalElevation = 0.dp,
        content = { content() },
    )
}

/**
 * Same pipeline as TopBarSurface, so a change meant for both bars has to be made in each.
 */
@Composable
fun InputBarSurface(
    listState: LazyListState,
    reverseLayout: Boolean,
    state: LightingState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val tokens = LocalLighting.current
    val raw = resolveLighting(
        tokens = tokens,
        baseElevation = tokens.elevation.barRest,
        baseColor = tokens.surface.bar,
        state = state,
    )
    val animated = animateLighting(raw, animated = false)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = animated.scale; scaleY = animated.scale },
        color = animated.color,
        shadowElevation = animated.elevation,
        tonalElevation = 0.dp,
        content = { content() },
    )
}
