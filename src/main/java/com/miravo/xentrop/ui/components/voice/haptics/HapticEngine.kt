package com.miravo.xentrop.ui.components.voice.haptics

/**
 * Pure scrub quarter haptic mapping (velocity × energy envelope). Device hardware is not invoked
 * here; actuation maps `tLinear` to `Vibrator` one-shot quadratic `[t_linear]²` intensity as well as
 * view feedback fallbacks.
 */
internal object HapticEngine {

    /**
     * [energySin] is normalized sine input; returns clamped envelope in [0.3, 1.0].
     */
    fun energyEnvelope(energySin: Float): Float {
        val sin = energySin.coerceIn(-1f, 1f)
        val oscillation = 0.5f * (sin + 1f)
        // Sine -1 maps to 0.3, 0 to 0.65 and 1 to 1.0, so troughs never mute.
        return (0.3f + 0.7f * oscillation).coerceIn(0.3f, 1f)
    }

    data class Input(
        val velocityNorm: Float,
        val energySin: Float,
    )

    /**
     * Linear blend in [0, 1], velocity clamped before the velocity × envelope product.
     */
    fun linearIntensity(input: Input): Float {
        val v = input.velocityNorm.coerceIn(0f, 1f)
        val env = energyEnvelope(input.energySin)
        /**
         * Example: velocity 0.5 with sine 0 gives 0.5 × 0.65 = 0.325.
         */
        return (v * env).coerceIn(0f, 1f)
    }
}
