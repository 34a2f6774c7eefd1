package com.miravo.xentrop.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light theme. Every state leaves elevation and tint unchanged; only pressed shrinks to 0.99
 * scale, which is inside the 0.96 to 1.04 range that resolveLighting clamps to. The bar surface
 * is the only translucent one.
 */
fun lightLighting(): LightingTokens = LightingTokens(
  elevation = ElevationTokens(
    base = 0.dp,
    barRest = 0.dp,
    barActive = 2.dp,
    overlay = 16.dp,
    pop = 20.dp
  ),
  depth = DepthScale(
    base = 0.dp,
    bar = 0.dp,
    overlay = 16.dp,
    pop = 20.dp
  ),
  surface = SurfaceTokens(
    bar = Color(0xEAD7DEE7),
    content = Color(0xFFF6F8FB),
    overlay = Color(0xFFFFFFFF)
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
  cornerRadiusBar = 12.dp,
  cornerRadiusInput = 16.dp,
  inputBarElevationScale = 0.85f,
  focusKeylineWidth = 1.dp,
  focusKeylineAlpha = 0.18f,
  focusKeylineColor = Color(0xFF000000),
  scrollFractionQuantizationBins = 8
)

/**
 * Dark theme: higher overlay and pop depth, no active bar elevation, a stronger focus keyline and
 * a white keyline color.
 */
fun darkLighting(): LightingTokens = LightingTokens(
  elevation = ElevationTokens(
    base = 0.dp,
    barRest = 0.dp,
    barActive = 0.dp,
    overlay = 20.dp,
    pop = 24.dp
  ),
  depth = DepthScale(
    base = 0.dp,
    bar = 0.dp,
    overlay = 20.dp,
    pop = 24.dp
  ),
  surface = SurfaceTokens(
    bar = Color(0xF0000000),
    content = Color(0xFF0B1118),
    overlay = Color(0xFF111A24)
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
  cornerRadiusBar = 12.dp,
  cornerRadiusInput = 16.dp,
  inputBarElevationScale = 0.85f,
  focusKeylineWidth = 1.dp,
  focusKeylineAlpha = 0.28f,
  focusKeylineColor = Color(0xFFFFFFFF),
  scrollFractionQuantizationBins = 10
)
