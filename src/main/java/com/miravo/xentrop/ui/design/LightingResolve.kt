/*
 * Turns theme tokens and a LightingState into a concrete elevation, color and scale.
 * resolveLighting picks that state's StateDeltas, adds its elevation delta, tints the color via
 * surfaceColorWithTintDelta and clamps the scale.
 */
package com.miravo.xentrop.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

fun surfaceColorWithTintDelta(baseColor: Color, alphaDelta: Float): Color {
  // Near-zero deltas return the base color untouched and skip the lerp.
  if (abs(alphaDelta) < 0.0001f) return baseColor
  // Positive deltas darken toward black and negative ones lighten toward white; for example, 0.2
  // clamps to 0.12, giving a 12% blend with black.
  val clamped = alphaDelta.coerceIn(-0.12f, 0.12f)
  val tint = if (clamped > 0f) Color.Black else Color.White
  val fraction = abs(clamped)
  return lerp(baseColor, tint, fraction)
}

fun resolveLighting(
  tokens: LightingTokens,
  baseElevation: Dp,
  baseColor: Color,
  state: LightingState
): LightingResolved {
  val delta = when (state) {
    LightingState.Idle -> tokens.states.idle
    LightingState.Scrolled -> tokens.states.scrolled
    LightingState.Focused -> tokens.states.focused
    LightingState.Pressed -> tokens.states.pressed
    LightingState.Active -> tokens.states.active
    LightingState.Recording -> tokens.states.recording
    LightingState.Disabled -> tokens.states.disabled
  }
  val elevation = (baseElevation + delta.elevationDelta).coerceAtLeast(0.dp)
  val color = surfaceColorWithTintDelta(baseColor, delta.alphaDelta)
  // The themes' pressed scale of 0.99 lies inside this range, so it passes through unchanged.
  val scale = delta.scale.coerceIn(0.96f, 1.04f)
  return LightingResolved(
    elevation = elevation,
    color = color,
    scale = scale
  )
}
