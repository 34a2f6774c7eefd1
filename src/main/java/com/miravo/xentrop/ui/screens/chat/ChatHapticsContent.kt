/*
 * Reads the recording and send-pressed flags as Compose state and combines them with the active
 * flag into one merged lighting-haptic state, which it passes to ApplyLightingHaptics.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.miravo.xentrop.ui.design.ApplyLightingHaptics
import com.miravo.xentrop.ui.design.resolveMergedChatLightingHapticState

@Composable
internal fun ChatHapticsContent(
    isRecordingDelegate: MutableState<Boolean>,
    sendPressedDelegate: MutableState<Boolean>,
    active: Boolean,
) {
    // Reading through the delegates inside this composable makes it recompose whenever either flag
    // changes, so the haptics follow the latest values.
    val isRecording by isRecordingDelegate
    val sendPressed by sendPressedDelegate
    ApplyLightingHaptics(
        resolveMergedChatLightingHapticState(isRecording, active, sendPressed)
    )
}
