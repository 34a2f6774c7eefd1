/*
 * Handles a microphone tap by starting recording when permission is already held, and otherwise
 * asking for permission.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.ui.components.voice.MicrophonePermissionState

internal class ChatComposerMicPress(
    private val micPermission: MicrophonePermissionState,
    private val onRecordingChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (micPermission.hasPermission) {
            onRecordingChange(true)
        } else {
            // Recording does not start in this call; a granted permission needs another tap.
            micPermission.requestPermission()
        }
    }
}
