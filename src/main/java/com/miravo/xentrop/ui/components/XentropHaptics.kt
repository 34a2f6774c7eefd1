package com.miravo.xentrop.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * App-level haptic cues played through the view, so they follow the system's touch-feedback
 * setting.
 */
object XentropHaptics {
    /** A short confirm tick as a message leaves the composer. */
    fun messageSent(view: View) {
        // CONFIRM exists from API 30; older devices get the closest light tap.
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.KEYBOARD_TAP
        }
        view.performHapticFeedback(constant)
    }
}
