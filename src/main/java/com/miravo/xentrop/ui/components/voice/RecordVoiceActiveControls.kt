/*
 * Each call reports a voice active-controls event to the chat scroll debug metrics.
 */
package com.miravo.xentrop.ui.components.voice

import com.miravo.xentrop.ui.screens.chat.ChatScrollDebugMetrics

internal object RecordVoiceActiveControls : () -> Unit {
    override fun invoke() {
        ChatScrollDebugMetrics.recordVoiceActiveControls()
    }
}
