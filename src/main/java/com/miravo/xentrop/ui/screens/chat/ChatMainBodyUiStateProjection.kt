/*
 * Maps a ChatUiState to its screen projection through the toScreenProjection extension.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ChatMainBodyUiStateProjection : (ChatUiState) -> ChatScreenUiProjection {
    override fun invoke(uiState: ChatUiState): ChatScreenUiProjection =
        uiState.toScreenProjection()
}
