package com.miravo.xentrop.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light theme. Every state leaves elevation and tint unchanged; only pressed shrinks to 0.99
 * scale, which is inside the 0.96 to 1.04 range that resolveLighting clamps to. surface0 is the
 * only translucent surface.
 */
fun lightLighting(): LightingTokens = LightingTokens(
  elevation = ElevationTokens(
    base = 0.dp,
    flat = 0.dp,
    subtle = 2.dp,
    focus = 16.dp,
    hero = 20.dp
  ),
  depth = DepthScale(
    base = 0.dp,
    flat = 0.dp,
    focus = 16.dp,
    hero = 20.dp
  ),
  surface = SurfaceTokens(
    surface0 = Color(0xEAD7DEE7),
    surface1 = Color(0xFFF6F8FB),
    surface2 = Color(0xFFFFFFFF)
  ),
  states = LightingStates(
    idle = StateDeltas(0.dp, 0f, 1f),
    scrolled = StateDeltas(0.dp, 0f, 1f),
    focused = StateDeltas(0.dp, 0f, 1f),
    pressed = StateDeltas(0.dp, 0f, 0.99f),
    active = StateDeltas(0.dp, 0f, 1f),
    recording = StateDeltas(0.dp, 0f, 1f),
    disabled = StateDeltas(0.dp, 0f, 1f)
  ),
  ambientShadowBlurRadius = 12.dp,
  keyShadowBlurRadius = 16.dp,
  lightSourceY = 0.85f,
  lightEdgeWidth = 1.dp,
  lightEdgeIntensity = 0.18f,
  shadowColor = Color(0xFF000000),
  8
)

/**
 * Dark theme: higher focus and hero depth, no subtle elevation, a stronger light edge and a white
 * shadow color.
 */
fun darkLighting(): LightingTokens = LightingTokens(
  elevation = ElevationTokens(
    base = 0.dp,
    flat = 0.dp,
    subtle = 0.dp,
    focus = 20.dp,
    hero = 24.dp
  ),
  depth = DepthScale(
    base = 0.dp,
    flat = 0.dp,
    focus = 20.dp,
    hero = 24.dp
  ),
  surface = SurfaceTokens(
    surface0 = Color(0xF0000000),
    surface1 = Color(0xFF0B1118),
    surface2 = Color(0xFF111A24)
  ),
  states = LightingStates(
    idle = StateDeltas(0.dp, 0f, 1f),
    scrolled = StateDeltas(0.dp, 0f, 1f),
    focused = StateDeltas(0.dp, 0f, 1f),
    pressed = StateDeltas(0.dp, 0f, 0.99f),
    active = StateDeltas(0.dp, 0f, 1f),
    recording = StateDeltas(0.dp, 0f, 1f),
    disabled = StateDeltas(0.dp, 0f, 1f)
  ),
  ambientShadowBlurRadius = 12.dp,
  keyShadowBlurRadius = 16.dp,
  lightSourceY = 0.85f,
  lightEdgeWidth = 1.dp,
  lightEdgeIntensity = 0.28f,
  shadowColor = Color(0xFFFFFFFF),
  10
)
