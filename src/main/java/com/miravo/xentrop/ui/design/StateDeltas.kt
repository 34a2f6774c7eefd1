/*
 * Bundles an elevation change in Dp, an alpha change and a scale factor.
 */
package com.miravo.xentrop.ui.design

import androidx.compose.ui.unit.Dp

data class StateDeltas(val elevationDelta: Dp, val alphaDelta: Float, val scale: Float)
