/*
 * Handles a tap on a contact by launching a coroutine in the given scope. It first looks up a
 * stored conversation by the contact's id. Only when none exists does it ask the messaging service
 * to add the contact by public key and display name.
 */
package com.miravo.xentrop.ui.screens.newchat

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.ContactEntity
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens the existing conversation with a contact, or adds the contact to create one. */
internal class NewChatScreenContactClick(
    private val scope: CoroutineScope,
    private val contact: ContactEntity,
    private val onChatCreated: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val app = XentropApp.getInstance()
            val existingConv = app.database.conversationDao().getConversationByContact(contact.id)

            if (existingConv != null) {
                onChatCreated(existingConv.id)
            } else {
                val convId = app.messagingService.addContact(contact.publicKey, contact.displayName)
                    .onFailure { Log.e("NewChatScreenContactClick", "addContact failed", it) }
                    .getOrNull()
                // A failed addContact is logged and leaves convId null, so onChatCreated is
                // skipped and nothing else reports the failure.
                if (convId != null) {
                    onChatCreated(convId)
                }
            }
        }
    }
}
