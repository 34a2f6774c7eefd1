/*
 * Final elevation, tint color and scale returned by resolveLighting.
 */
package com.miravo.xentrop.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class LightingResolved(
  val elevation: Dp,
  val color: Color,
  val scale: Float
)
