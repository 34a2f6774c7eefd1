/*
 * Interaction states; resolveLighting maps each to its matching StateDeltas field.
 */
package com.miravo.xentrop.ui.design

enum class LightingState {
  Idle,
  Scrolled,
  Focused,
  Pressed,
  Active,
  Recording,
  Disabled
}
