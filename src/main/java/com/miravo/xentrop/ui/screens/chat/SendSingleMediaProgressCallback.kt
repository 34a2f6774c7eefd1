/*
 * Progress callback for single media uploads: each call launches a main-dispatcher coroutine in
 * the view model scope, where SendSingleMediaProgressCoroutine records the value, so the callback
 * itself never suspends.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendSingleMediaProgressCallback(
    private val model: ChatViewModel
) : (String, Float) -> Unit {
    override fun invoke(msgId: String, progress: Float) {
        model.viewModelScope.launch(Dispatchers.Main) {
            SendSingleMediaProgressCoroutine(
                model = model,
                msgId = msgId,
                progress = progress
            ).invoke()
        }
    }
}
