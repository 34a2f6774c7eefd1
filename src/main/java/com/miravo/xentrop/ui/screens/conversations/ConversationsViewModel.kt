/*
 * Holds the state of the conversation list screen and the actions the user can start from it. Rows
 * are built from stored conversations joined with their contacts: a one-off background query fills
 * the list quickly, then a combined database flow rebuilds it on every change. Incoming messaging
 * events can patch a contact's rows in place. Refresh, add-contact and delete actions each run in
 * viewModelScope and report failures through the shared error field. Many coroutines write the
 * single `_uiState`, each copying the current value with only its own fields changed.
 */
package com.miravo.xentrop.ui.screens.conversations

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.service.MessagingService
import com.miravo.xentrop.service.messaging.MessageEvent
import com.miravo.xentrop.ui.screens.chat.ChatOpenWorkGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ConversationsViewModel : ViewModel() {

    companion object {
        private const val TAG = "ConversationsViewModel"
    }

    /**
     * Most writers use `value = value.copy(...)`; the snapshot and `refreshContactProfile` use
     * `update`, which reapplies its change to whatever state is current when it commits.
     */
    private val _uiState = MutableStateFlow(ConversationsUiState())
    val uiState: StateFlow<ConversationsUiState> = _uiState.asStateFlow()

    /**
     * Mirrors the outbox DAO's pending-row count, which init keeps collecting for the life of
     * `viewModelScope`.
     */
    private val _pendingOutboxCount = MutableStateFlow(0)
    val pendingOutboxCount: StateFlow<Int> = _pendingOutboxCount.asStateFlow()

    // Get application context for service access
    private val app = XentropApp.instance
    /**
     * A getter, so `app.messagingService` is read on every access rather than captured once.
     */
    private val messagingService: MessagingService get() = app.messagingService

    init {
        // Populate the list from the database in the background while the flows start
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on `Dispatchers.IO` and fetches each conversation's contact one query at a
            // time, unlike the combined flow, which uses one contacts list.
            val conversations = app.database.conversationDao().getAllConversationsSync()
            val uiConversations = conversations.map { conv ->
                val contact = conv.contactId?.let { app.database.contactDao().getContact(it) }
                // Same order as in `loadConversations`: a saved-messages conversation that also
                // has a group name still shows "Saved Messages", and a contact with a null name
                // falls through to "Unknown".
                val displayName = when {
                    conv.isSavedMessages -> "Saved Messages"
                    conv.groupName != null -> conv.groupName
                    contact?.displayName != null -> contact.displayName
                    else -> "Unknown"
                }
                ConversationUiModel(
                    id = conv.id,
                    displayName = displayName,
                    lastMessageText = conv.lastMessageText,
                    lastMessageTime = conv.lastMessageTime,
                    unreadCount = conv.unreadCount,
                    isGroup = conv.isGroup,
                    isVerified = contact?.isVerified == true,
                    avatarUrl = if (conv.isSavedMessages) null else contact?.avatarUrl,
                    isSavedMessages = conv.isSavedMessages
                )
            }
            // `loadConversations` sets `isLoading` to true before its first suspension and its
            // collector sets it to false, so once a combined emission has landed this block
            // returns the state unchanged.
            _uiState.update { state ->
                if (state.isLoading) state.copy(conversations = uiConversations, isLoading = false) else state
            }
        }
        
        // The snapshot is applied only while the list is still loading, so it never replaces a
        // newer combined emission from loadConversations.
        loadConversations()
        // Each of these calls starts its own coroutine, so they run concurrently rather than in
        // this order.
        observeMessageEvents()
        loadShareableLink()
        loadUserProfile()

        app.database.outboxDao().observePendingCount()
            .onEach { count -> _pendingOutboxCount.value = count }
            .launchIn(viewModelScope)
    }

    /**
     * Two independent collectors that each update one field; a null display name is stored as an
     * empty string.
     */
    private fun loadUserProfile() {
        viewModelScope.launch {
            app.preferences.getUserDisplayName().collect { displayName ->
                _uiState.value = _uiState.value.copy(userDisplayName = displayName ?: "")
            }
        }
        viewModelScope.launch {
            app.preferences.getUserProfilePhotoUri().collect { photoUri ->
                _uiState.value = _uiState.value.copy(userProfilePhotoUri = photoUri)
            }
        }
    }

    /**
     * `combine` emits only after all three sources have emitted at least once, then again whenever
     * any of them emits, and each emission rebuilds the whole list.
     */
    private fun loadConversations() {
        viewModelScope.launch {
            // Observe local conversations immediately
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                combine(
                    app.database.conversationDao().getAllConversations(),
                    app.database.contactDao().getAllContacts(),
                    app.preferences.getUserProfilePhotoUri()
                ) { conversations, contacts, userPhotoUri ->
                    val contactMap = contacts.associateBy { it.id }
                    conversations.map { conv ->
                        val contact = conv.contactId?.let { contactMap[it] }
                        // Display name hierarchy:
                        // 1. "Saved Messages" for the saved-messages conversation
                        // 2. Group name if available
                        // 3. Contact's displayName (if set)
                        // 4. Fallback to "Unknown"
                        val displayName = when {
                            conv.isSavedMessages -> "Saved Messages"
                            conv.groupName != null -> conv.groupName
                            contact?.displayName != null -> contact.displayName
                            else -> "Unknown"
                        }
                        ConversationUiModel(
                            id = conv.id,
                            displayName = displayName,
                            lastMessageText = conv.lastMessageText,
                            lastMessageTime = conv.lastMessageTime,
                            unreadCount = conv.unreadCount,
                            isGroup = conv.isGroup,
                            isVerified = contact?.isVerified == true,
                            avatarUrl = if (conv.isSavedMessages) userPhotoUri else contact?.avatarUrl,
                            isSavedMessages = conv.isSavedMessages
                        )
                    }
                }.collect { uiConversations ->
                    // Always update UI with loaded conversations
                    _uiState.value = _uiState.value.copy(conversations = uiConversations, isLoading = false)
                }
            } catch (e: Exception) {
                // This is reached only if one of the source flows throws; the collection has then
                // ended, so the list stops following database changes.
                Log.e(TAG, "Load conversations failed: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message
                )
            }
        }
    }

    /**
     * New-conversation and message-received events are only logged because the database flow
     * already reflects them; any other event type is ignored.
     */
    private fun observeMessageEvents() {
        viewModelScope.launch {
            messagingService.messageEvents.collect { event ->
                when (event) {
                    is MessageEvent.NewConversation -> {
                        Log.i(TAG, "New conversation created: ${event.conversationId}")
                        // Conversation list will update via Flow
                    }
                    is MessageEvent.MessageReceived -> {
                        Log.i(TAG, "Message received in conversation: ${event.conversationId}")
                        // Conversation list will update via Flow
                    }
                    is MessageEvent.ContactProfileUpdated -> {
                        // Update the contact's conversations from the stored contact
                        refreshContactProfile(event.contactId)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns with no change if the contact is no longer stored. Matching rows are found by
     * reading each listed conversation's stored row, one query per row. A null contact name keeps
     * the row's current name, but `isVerified` and `avatarUrl` are overwritten even when the new
     * value is null or false.
     */
    private suspend fun refreshContactProfile(contactId: String) {
        val contact = app.database.contactDao().getContact(contactId) ?: return
        // Find the conversations for this contact
        val contactConversationIds = _uiState.value.conversations.filter { conv ->
            app.database.conversationDao().getConversation(conv.id)?.contactId == contactId
        }.map { it.id }.toSet()
        // The rows are copied on the latest state, so an update that landed meanwhile is kept.
        _uiState.update { state ->
            state.copy(conversations = state.conversations.map { conv ->
                if (conv.id in contactConversationIds) conv.copy(
                    displayName = contact.displayName ?: conv.displayName,
                    isVerified = contact.isVerified,
                    avatarUrl = contact.avatarUrl
                ) else conv
            })
        }
    }

    /**
     * Fetched once when the ViewModel is created and never refreshed afterwards.
     */
    private fun loadShareableLink() {
        viewModelScope.launch {
            val link = messagingService.getShareableLink()
            _uiState.value = _uiState.value.copy(shareableLink = link)
        }
    }

    /**
     * Sync all conversations
     */
    fun refresh() {
        // Skip the global refresh while a chat is in its first-open critical section.
        if (ChatOpenWorkGate.isActive()) {
            Log.d(TAG, "Skipping global refresh during chat first-open critical section")
            return
        }
        // `finally` clears `isRefreshing` after success, failure or cancellation alike.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true)
            try {
                // Errors can arrive in two ways, as a failed `Result` or as a thrown exception,
                // and both set `error` from the exception's message.
                val result = messagingService.syncAll()
                result.onSuccess { count ->
                    Log.i(TAG, "Synced $count messages")
                }.onFailure { e ->
                    Log.e(TAG, "Sync failed: ${e.message}")
                    _uiState.value = _uiState.value.copy(error = e.message)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Sync failed: ${e.message}")
                _uiState.value = _uiState.value.copy(error = e.message)
            } finally {
                _uiState.value = _uiState.value.copy(isRefreshing = false)
            }
        }
    }

    /**
     * Add contact from shareable link
     */
    fun addContactFromLink(link: String, displayName: String? = null) {
        // Reuses `isLoading` as a progress flag and clears any earlier error; the new conversation
        // reaches the list through the database flow, not through this method.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val result = messagingService.addContactFromLink(link, displayName)
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = result.exceptionOrNull()?.message ?: "Failed to add contact"
                )
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false)
                Log.i(TAG, "Contact added, conversation: ${result.getOrNull()}")
            }
        }
    }

    /**
     * Add contact manually (full public key)
     */
    fun addContact(publicKey: ByteArray, displayName: String? = null) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // Same flow as `addContactFromLink`, but nothing is logged on success.
            val result = messagingService.addContact(publicKey, displayName)
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = result.exceptionOrNull()?.message ?: "Failed to add contact"
                )
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Delete a conversation locally.
     *
     * Contract:
     *   - Deletes local conversation row + messages + outbox rows.
     *   - Does NOT delete the contact — peer identity stays intact.
     *   - Does NOT touch relay blobs.
     */
    fun deleteConversation(conversationId: String) {
        // No state is changed on success; the deleted row disappears from the list through the
        // conversation flow.
        viewModelScope.launch {
            try {
                val db = app.database
                // 1. Purge outbox rows for messages with status -1 and 0.
                val pending = db.messageDao().getMessagesByStatus(conversationId, MessageEntity.STATUS_FAILED) +
                              db.messageDao().getMessagesByStatus(conversationId, MessageEntity.STATUS_QUEUED)
                // Each outbox row is deleted by its message id. The steps are not wrapped
                // together, so a failure partway through keeps whatever was already removed.
                pending.forEach { msg -> db.outboxDao().delete(msg.id) }

                // 2. Delete all messages.
                db.messageDao().deleteAllForConversation(conversationId)

                // 3. Delete the conversation row.
                db.conversationDao().deleteById(conversationId)

                Log.i(TAG, "Deleted conversation: $conversationId (contact kept, relay blobs untouched)")
            } catch (e: Exception) {
                Log.e(TAG, "Delete conversation failed: ${e.message}")
                // A fixed message is shown instead of the exception text, which is only logged.
                _uiState.value = _uiState.value.copy(error = "Failed to delete conversation")
            }
        }
    }

    /**
     * Clear error state
     */
    fun clearError() {
        // Writes directly without launching a coroutine, so the caller sees the error cleared
        // straight away.
        _uiState.value = _uiState.value.copy(error = null)
    }
}
