/*
 * Sends a profile update to each conversation that is not saved messages, and does nothing when no
 * field is given.
 */
package com.miravo.xentrop.service.messaging

import kotlinx.coroutines.flow.first

suspend fun MessageSender.broadcastProfileUpdate(
    avatarBlobId: String?,
    avatarDownloadToken: String?,
    displayName: String?
) {
    if (avatarBlobId == null && avatarDownloadToken == null && displayName == null) return
    // first() takes one snapshot of the flow's conversation list and does not wait for later
    // updates.
    val conversations = database.conversationDao()
        .getAllConversations().first()
    for (conversation in conversations) {
        if (conversation.isSavedMessages) continue
        sendProfileUpdate(conversation.id)
    }
}
