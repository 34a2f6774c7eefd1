/*
 * Callback that opens the media viewer for a request. It resets the shared viewing index to -1
 * before publishing the request, so the index stored by the close callback does not carry over.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MediaViewerOpenCallback(
    private val viewingMediaIndexDelegate: MutableIntState,
    private val activeMediaViewerRequestDelegate: MutableState<ChatMediaViewerRequest?>,
) : Function1<ChatMediaViewerRequest, Unit> {
    override fun invoke(request: ChatMediaViewerRequest) {
        viewingMediaIndexDelegate.intValue = -1
        activeMediaViewerRequestDelegate.value = request
    }
}
