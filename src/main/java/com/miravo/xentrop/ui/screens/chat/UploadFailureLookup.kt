/*
 * Looks up one message's upload failure in UI state; null when none is recorded.
 */
package com.miravo.xentrop.ui.screens.chat

internal class UploadFailureLookup(
    private val messageId: String
) : (ChatUiState) -> String? {
    override fun invoke(state: ChatUiState): String? = state.uploadFailures[messageId]
}
