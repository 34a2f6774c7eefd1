/*
 * Forwards one message by sending its content again into the target conversation. Text is resent
 * as text. Image, video, file and voice messages are resent from their stored local file through a
 * content URI. Calls and other types send nothing. The forward dialog is closed on each normal
 * exit. A missing file or a thrown exception becomes the UI state's error message.
 */
package com.miravo.xentrop.ui.screens.chat

import android.util.Log

internal suspend fun ChatViewModel.forwardMessage(message: MessageUiModel, targetConversationId: String) {
        try {
            when (message.type) {
                MessageType.TEXT -> {
                    messagingService.sendTextMessage(
                        conversationId = targetConversationId,
                        content = message.content
                    )
                }
                MessageType.CALL -> {
                    // Call history items are not forwarded.
                    hideForwardDialog()
                    return
                }
                MessageType.IMAGE, MessageType.VIDEO, MessageType.FILE, MessageType.VOICE -> {
                    // Media is forwarded by sending the stored local file again
                    val file = message.mediaPath?.let { java.io.File(it) }
                    if (file == null || !file.exists()) {
                        hideForwardDialog()
                        _uiState.value = _uiState.value.copy(errorMessage = "Media file not found")
                        return
                    }
                    // The authority is the package name plus .fileprovider. It has to match the
                    // FileProvider the app declares, or getUriForFile throws.
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        app, "${app.packageName}.fileprovider", file
                    )
                    // Only images and videos carry the text as a caption, and a blank text becomes
                    // empty.
                    val caption = when (message.type) {
                        MessageType.IMAGE, MessageType.VIDEO -> message.content.ifBlank { "" }
                        else -> ""
                    }
                    sendSingleMedia(targetConversationId, uri, caption)
                }
                else -> {}
            }
            hideForwardDialog()
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Forward message failed: ${e.message}")
            _uiState.value = _uiState.value.copy(errorMessage = e.message)
        }
    }
