/*
 * Function object testing whether a message qualifies for the media album layout.
 */
package com.miravo.xentrop.ui.screens.chat

internal object MediaAlbumCandidateSelector : (MessageUiModel) -> Boolean {
    override fun invoke(it: MessageUiModel): Boolean = it.isMediaAlbumLayoutCandidate()
}
