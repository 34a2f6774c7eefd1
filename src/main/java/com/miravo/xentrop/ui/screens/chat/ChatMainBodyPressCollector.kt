/*
 * Tracks whether the send button is held down by turning its stream of interactions into one
 * boolean state.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMainBodyPressCollector(
    private val sendPressedState: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Press sets true, and both Release and Cancel set false, so a cancelled press cannot
        // leave the state stuck on true; other interaction types are ignored.
        when (interaction) {
            is PressInteraction.Press -> sendPressedState.value = true
            is PressInteraction.Release -> sendPressedState.value = false
            is PressInteraction.Cancel -> sendPressedState.value = false
        }
    }
}
