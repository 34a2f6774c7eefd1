/*
 * Wraps a retry-download callback so that each call first plays a long-press haptic pulse and then
 * runs the retry, in that order.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class HapticRetryAction(private val haptic: HapticFeedback,
    private val onRetryDownload: () -> Unit) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onRetryDownload()
    }
}
