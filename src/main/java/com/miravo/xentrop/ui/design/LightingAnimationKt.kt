/*
 * Smooths changes in a LightingResolved over time: elevation and color follow a 220 ms
 * fast-out-slow-in tween, scale follows a spring, and the three animated values are packed into a
 * new LightingResolved on each recomposition.
 */
package com.miravo.xentrop.ui.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Dp/color easing (220 ms, fast-out-slow-in). */
private val lightingEaseDp: TweenSpec<Dp> = tween(
    durationMillis = 220,
    easing = FastOutSlowInEasing,
)

/**
 * Color needs its own TweenSpec because the spec is typed by value, and its timing matches the Dp
 * spec so both move together.
 */
private val lightingEaseColor: TweenSpec<Color> = tween(
    durationMillis = 220,
    easing = FastOutSlowInEasing,
)

/**
 * A damping ratio of 0.8 is below 1, so scale can overshoot its target slightly before it settles.
 */
private val lightingScaleSpring: SpringSpec<Float> = spring(
    dampingRatio = 0.8f,
    stiffness = 400f,
)

/**
 * Animates [LightingResolved.elevation], [LightingResolved.color], and
 * [LightingResolved.scale].
 *
 * Default [animated] is true; use [animated] = false to snap to [resolved].
 */
@Composable
fun animateLighting(
    resolved: LightingResolved,
    animated: Boolean = true,
): LightingResolved {
    // Returning early skips the animate calls. When animated flips back to true, the values
    // restart at the current target without easing.
    if (!animated) return resolved
    val elevation by animateDpAsState(
        targetValue = resolved.elevation,
        animationSpec = lightingEaseDp,
        label = "lighting_elevation",
    )
    val color by animateColorAsState(
        targetValue = resolved.color,
        animationSpec = lightingEaseColor,
        label = "lighting_color",
    )
    val scale by animateFloatAsState(
        targetValue = resolved.scale,
        animationSpec = lightingScaleSpring,
        label = "lighting_scale",
    )
    return LightingResolved(elevation = elevation, color = color, scale = scale)
}
