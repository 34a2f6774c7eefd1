/*
 * Applies one voice upload progress value to its message through the view model's
 * updateUploadProgress.
 */
package com.miravo.xentrop.ui.screens.chat

class SendVoiceProgressCoroutine(
    private val model: ChatViewModel,
    private val progressMessageId: String,
    private val progress: Float
) {
    suspend fun invoke() {
        model.updateUploadProgress(progressMessageId, progress)
    }
}
