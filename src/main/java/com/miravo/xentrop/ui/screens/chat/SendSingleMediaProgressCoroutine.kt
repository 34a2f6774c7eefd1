/*
 * Records one upload progress value for a message through the view model's updateUploadProgress.
 */
package com.miravo.xentrop.ui.screens.chat

class SendSingleMediaProgressCoroutine(
    private val model: ChatViewModel,
    private val msgId: String,
    private val progress: Float
) {
    suspend fun invoke() {
        model.updateUploadProgress(msgId, progress)
    }
}
