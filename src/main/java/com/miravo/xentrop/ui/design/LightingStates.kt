/*
 * One StateDeltas per LightingState value, selected field by field in resolveLighting.
 */
package com.miravo.xentrop.ui.design

data class LightingStates(
  val idle: StateDeltas,
  val scrolled: StateDeltas,
  val focused: StateDeltas,
  val pressed: StateDeltas,
  val active: StateDeltas,
  val recording: StateDeltas,
  val disabled: StateDeltas
)
