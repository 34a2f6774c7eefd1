/*
 * Looks up one message's upload progress in UI state; null when absent.
 */
package com.miravo.xentrop.ui.screens.chat

internal class UploadProgressLookup(
    private val messageId: String
) : (ChatUiState) -> Float? {
    override fun invoke(state: ChatUiState): Float? = state.uploadProgress[messageId]
}
