/*
 * Starts a voice message download through runDownloadIfIdle, passing the message id and the action
 * to run.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.ConversationEntity

internal suspend fun MessageProcessor.voiceMessageDownload(
    messageId: String,
    voiceKeyB64: String,
    voiceMailbox: String,
    conversation: ConversationEntity?
) {
    runDownloadIfIdle(messageId) {
        voiceMessageDownloadAction(messageId, voiceKeyB64, voiceMailbox, conversation)
    }
}
