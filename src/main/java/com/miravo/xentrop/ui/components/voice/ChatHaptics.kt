package com.miravo.xentrop.ui.components.voice

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Light taps for chat controls such as the voice transport. */
object ChatHaptics {
    /**
     * A keyboard-style tick through the view, so it follows the system touch-feedback setting;
     * when the view plays nothing (e.g. detached), Compose's text-handle tick is used instead.
     */
    fun tap(haptic: HapticFeedback, view: View) {
        if (!view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }
}
