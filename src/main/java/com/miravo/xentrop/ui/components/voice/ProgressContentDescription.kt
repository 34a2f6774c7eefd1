/*
 * Semantics block that gives the playback progress element a fixed accessibility description,
 * whatever the current position is.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object ProgressContentDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = "Voice playback position"
    }
}
