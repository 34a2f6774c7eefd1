package com.miravo.xentrop.ui.components.voice.haptics

/**
 * Hysteresis for `tLinear`: enter haptics at or above [enter]; while active, stay on until `tLinear` is
 * below [exit].
 */
internal class HapticHysteresis(
    private val enter: Float = SCRUB_HAPTIC_FLOOR_ENTER,
    private val exit: Float = SCRUB_HAPTIC_FLOOR_EXIT,
) {
    private var latched: Boolean = false

    fun passes(tLinear: Float): Boolean {
        // With enter 0.08 and exit 0.06, a value of 0.07 keeps an active latch but cannot start
        // one.
        latched = when {
            latched -> tLinear >= exit
            else -> tLinear >= enter
        }
        return latched
    }

    fun reset() {
        latched = false
    }
}
