/*
 * Reads up to 160 recent messages, the conversation and its contact, derives display fields, and
 * hands them to ChatViewModel.setPreloadedData. A missing conversation or contact gives null
 * fields and false flags rather than a failure.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.XentropApp

/**
 * Loads recent messages, the conversation and its contact from the database
 * and stores them as the preloaded chat data.
 */
suspend fun preloadChatData(conversationId: String) {
    val app = XentropApp.getInstance()
    val messages = app.database.messageDao().getRecentMessagesSnapshot(
        conversationId = conversationId,
        limit = 160
    )
    val conversation = app.database.conversationDao().getConversation(conversationId)
    val contactId = conversation?.contactId
    // The contact is looked up only when the conversation exists and names a contact id.
    val contact = if (conversation != null && contactId != null) {
        app.database.contactDao().getContact(contactId)
    } else null
    // asReversed returns a reversed view, so the stored messages run in the opposite order to the
    // snapshot.
    val messagesAsc = messages.asReversed()
    // Saved Messages wins; otherwise the group name, then the contact name, then the fallback
    // "Chat".
    val title = when {
        conversation != null && conversation.isSavedMessages -> "Saved Messages"
        else -> conversation?.groupName ?: contact?.displayName ?: "Chat"
    }
    val contactIdVal = contact?.id
    val avatarUrl = contact?.avatarUrl
    // Each key byte becomes two lowercase hex digits, and negative bytes format unsigned, e.g. -1
    // gives "ff".
    val peerHex = contact?.publicKey?.joinToString("") { "%02x".format(it) }
    // The == true check turns a null contact into false.
    val isVerified = contact?.isVerified == true
    val isBlocked = contact?.isBlocked == true
    val isSavedMessages = conversation?.isSavedMessages == true
    ChatViewModel.setPreloadedData(
        ChatViewModel.Companion.PreloadedChat(
            conversationId = conversationId,
            messages = messagesAsc,
            conversationTitle = title,
            contactId = contactIdVal,
            avatarUrl = avatarUrl,
            peerPublicKeyHex = peerHex,
            isVerified = isVerified,
            isBlocked = isBlocked,
            isSavedMessages = isSavedMessages
        )
    )
}
