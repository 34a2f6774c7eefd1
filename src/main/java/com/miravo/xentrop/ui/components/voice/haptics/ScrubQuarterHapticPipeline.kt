/*
 * Runs once per scrub quarter boundary. Velocity and energy are clamped and blended into a linear
 * intensity, gated by a latching hysteresis, and only then sent to HapticActuator. The latch
 * persists between calls, so without reset() a new gesture inherits it.
 */
package com.miravo.xentrop.ui.components.voice.haptics

import android.content.Context
import android.os.SystemClock
import android.view.View

/**
 * Combined [HapticEngine] compute + hysteresis + [HapticActuator]. [reset] clears the hysteresis state.
 */
internal class ScrubQuarterHapticPipeline(
    private val hysteresis: HapticHysteresis = HapticHysteresis(),
) {
    fun reset() {
        hysteresis.reset()
    }

    fun onQuarterBoundary(
        view: View,
        context: Context,
        velocityNorm: Float,
        energySin: Float,
        reduceMotion: Boolean,
    ) {
        // Reduced motion always gives a fixed tick and leaves the hysteresis untouched.
        if (reduceMotion) {
            HapticActuator.performReducedMotionScrubQuarter(view)
            return
        }
        val v = velocityNorm.coerceIn(0f, 1f)
        val e = energySin.coerceIn(-1f, 1f)

        val tLinear = HapticEngine.linearIntensity(
            HapticEngine.Input(velocityNorm = v, energySin = e),
        )
        // Once latched, an intensity of 0.07 still fires; 0.05 unlatches it.
        if (!hysteresis.passes(tLinear)) {
            return
        }

        val now = SystemClock.uptimeMillis()
        HapticActuator.performVariableScrubQuarter(view, context, tLinear, now)
    }

    private companion object {
        const val TAG = "Haptics"
    }
}
