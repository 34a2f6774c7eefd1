/*
 * Sets a semantics node's live region mode to Polite, so accessibility services announce changes
 * to its content without interrupting ongoing speech.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

internal object ChatMainBodyLiveRegion : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.liveRegion = LiveRegionMode.Polite
    }
}
