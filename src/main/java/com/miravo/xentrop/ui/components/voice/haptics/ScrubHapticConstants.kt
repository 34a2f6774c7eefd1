package com.miravo.xentrop.ui.components.voice.haptics

/** @see HapticHysteresis — enter vs exit thresholds. */
internal const val SCRUB_HAPTIC_FLOOR_ENTER = 0.08f
/**
 * Exit must stay below enter, or the hysteresis band disappears.
 */
internal const val SCRUB_HAPTIC_FLOOR_EXIT = 0.06f
