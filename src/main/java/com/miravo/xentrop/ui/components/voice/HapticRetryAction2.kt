package com.miravo.xentrop.ui.components.voice

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class HapticRetryAction2(private val haptic: HapticFeedback,
    private val onRetryDownload: () -> Unit) : () -> Unit {
    /**
     * Same behavior as HapticRetryAction: haptic first, then onRetryDownload.
     */
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onRetryDownload()
    }
}
