/*
 * Resends a failed message by choosing the send path that matches its content type, using the
 * stored content URI or local file for media.
 */
package com.miravo.xentrop.ui.screens.chat

import android.net.Uri
import com.miravo.xentrop.data.entity.MessageEntity
import java.io.File

class RetryMediaMessageCoroutine(
    private val message: MessageEntity,
    private val model: ChatViewModel,
    private val localFilePath: String,
    private val localPath: String
) {
    suspend fun invoke() {
        // Content types 1-3 are resent through sendImage, 4 as a voice message, anything else as text
        when (message.contentType) {
            MessageEntity.TYPE_IMAGE, MessageEntity.TYPE_VIDEO, MessageEntity.TYPE_FILE -> {
                val uri = if (localPath.startsWith("content://")) {
                    Uri.parse(localPath)
                } else {
                    Uri.fromFile(File(localFilePath))
                }
                model.sendImage(uri, message.content)
            }
            MessageEntity.TYPE_VOICE -> {
                // A missing duration is sent as 0.
                model.sendVoiceMessage(localFilePath, message.mediaDuration ?: 0L)
            }
            else -> {
                model.messagingService.sendTextMessage(message.conversationId, message.content)
            }
        }
    }
}
