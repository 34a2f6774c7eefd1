/*
 * Plays one haptic pulse for a scrub quarter boundary. The linear intensity is clamped to [0, 1]
 * and then squared. On a device with a vibrator, the squared value sets a one-shot amplitude and
 * duration, or only a duration when amplitude control is missing. Without a usable vibrator, view
 * feedback is chosen by thirds of the squared value.
 */
package com.miravo.xentrop.ui.components.voice.haptics

import android.content.Context
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Platform haptic actuator (Android). Scrub quarter-boundary intensity from [linearIntensity]: quadratic
 * `[input]²` mapping for `Vibrator` one-shot amplitude and duration; view fallbacks by the squared value.
 */
internal object HapticActuator {

    fun performVariableScrubQuarter(
        view: View,
        context: Context,
        linearIntensity: Float,
        nowUptimeMs: Long = SystemClock.uptimeMillis(),
    ) {
        val tLin = linearIntensity.coerceIn(0f, 1f)
        // Squaring keeps low speeds soft. Linear 0.5 gives t = 0.25, so the amplitude is 28 + 220
        // × 0.25 = 83 and the duration is 2 + 8 = 10 ms. Without amplitude control the duration is
        // 3 + 6 = 9 ms.
        val t = (tLin * tLin).coerceIn(0f, 1f)

        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrator != null && vibrator.hasVibrator()) {
            if (vibrator.hasAmplitudeControl()) {
                val minAmp = 28f
                val maxAmp = 248f
                val amp = (minAmp + (maxAmp - minAmp) * t).toInt().coerceIn(1, 255)
                val durationMs = ((t * 10f).toLong() + 8L).coerceIn(8L, 18L)
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amp))
            } else {
                val durationMs = ((t * 14f).toLong() + 6L).coerceIn(6L, 20L)
                // Devices without amplitude control only.
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs)
            }
            return
        }

        when {
            // Linear 0.5 (t = 0.25) gives a clock tick here.
            t < 0.34f ->
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            t < 0.67f ->
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            else ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        }
    }

    fun performReducedMotionScrubQuarter(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
