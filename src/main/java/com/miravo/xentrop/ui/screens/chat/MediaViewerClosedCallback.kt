/*
 * Callback run with an index when the media viewer closes. It clears the active viewer request and
 * stores that index in the shared viewing-index state.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MediaViewerClosedCallback(
    private val activeMediaViewerRequestDelegate: MutableState<ChatMediaViewerRequest?>,
    private val viewingMediaIndexDelegate: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        activeMediaViewerRequestDelegate.value = null
        viewingMediaIndexDelegate.intValue = index
    }
}
