/*
 * Voice upload progress callback: each call launches a main-dispatcher coroutine in the view model
 * scope that hands the message id and progress to updateUploadProgress through
 * SendVoiceProgressCoroutine.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendVoiceProgressCallback(
    private val model: ChatViewModel
) : (String, Float) -> Unit {
    override fun invoke(progressMessageId: String, progress: Float) {
        model.viewModelScope.launch(Dispatchers.Main) {
            SendVoiceProgressCoroutine(
                model = model,
                progressMessageId = progressMessageId,
                progress = progress
            ).invoke()
        }
    }
}
