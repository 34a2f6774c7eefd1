/*
 * Records whether the scrubber is being dragged, and marks the voice message as interacted with
 * when a drag starts.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.runtime.MutableState

internal class ScrubInteractiveAction(private val scrubInteractive: MutableState<Boolean>,
    private val voiceInteracted: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(interactive: Boolean) {
        scrubInteractive.value = interactive
        // This action only ever sets voiceInteracted to true, so ending a drag leaves it set.
        if (interactive) {
            voiceInteracted.value = true
        }
    }
}
