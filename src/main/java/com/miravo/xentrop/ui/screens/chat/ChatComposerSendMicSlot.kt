/*
 * Renders the input bar's combined send/mic button and wires its two actions. Content reads the
 * current input text to set hasContent and builds a new haptic send action on each composition.
 * The mic handler is remembered across recompositions.
 */
package com.miravo.xentrop.ui.screens.chat

import android.view.View
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.miravo.xentrop.ui.components.voice.MicrophonePermissionState

/** Input bar content hosting the send/mic button. */
internal class ChatComposerSendMicSlot(
    private val isDark: Boolean,
    private val sendInteractionSource: MutableInteractionSource,
    private val micPermission: MicrophonePermissionState,
    private val onRecordingChange: (Boolean) -> Unit,
    private val inputMessageState: State<String>,
    private val view: View,
    private val viewModel: ChatViewModel
) {
    @Composable
    fun RowScope.Content() {
        // Reading the state here makes this composable recompose whenever the input text changes;
        // text made only of whitespace gives false.
        val hasContent = inputMessageState.value.isNotBlank()
        TerraSendMicButton(
            hasContent = hasContent,
            isDark = isDark,
            sendInteractionSource = sendInteractionSource,
            onSendClick = ChatComposerSendWithHaptics(view, viewModel),
            onMicClick = remember(micPermission, onRecordingChange) {
                ChatComposerMicPress(micPermission, onRecordingChange)
            }
        )
    }
}
