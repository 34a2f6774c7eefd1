/*
 * Runs the state of one open chat. loadConversation resets per-chat state and sets the active
 * conversation id, which drives the message flow; each mapped list is paired with the latest
 * scroll state and handed to a collector that commits it into ChatEngine, while timelineSnapshot
 * joins the engine state with the unread marker captured on open. Sending text, media, documents,
 * voice notes and reactions goes through the messaging service, with the app's media service
 * preparing files first, and progress and failures land in the shared ChatUiState. Many actions
 * read the active id and return early while no conversation has been opened.
 */
package com.miravo.xentrop.ui.screens.chat

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.service.MessagingService
import com.miravo.xentrop.service.VideoQuality
import com.miravo.xentrop.service.media.MediaDescriptor
import com.miravo.xentrop.service.media.MediaUrlCodec
import com.miravo.xentrop.service.messaging.runVoiceDownload
import com.miravo.xentrop.ui.components.LinkMeta
import com.miravo.xentrop.ui.components.extractFirstUrl
import com.miravo.xentrop.ui.screens.chat.engine.ChatEngine
import com.miravo.xentrop.ui.screens.chat.engine.ChatRenderState
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * State holder of one open chat: loads and pages the conversation's messages into the render
 * engine, sends text, media, documents and voice notes through [MessagingService] and the app's
 * media service, and keeps receipts, typing, search, reply, edit, delete, forward, reactions and
 * the contact header in [ChatUiState].
 */
class ChatViewModel : ViewModel() {

    /**
     * Companion state is shared by every ChatViewModel in the process, so a chat read ahead of
     * navigation can be handed to whichever instance opens it.
     */
    companion object {
        private const val TAG = "ChatViewModel"

        /** Messages loaded on open; each older-page request adds the same amount again. */
        private const val MESSAGE_WINDOW_PAGE = 160

        /** A typing start is repeated at most this often while the user keeps typing. */
        private const val TYPING_REPEAT_MS = 3_000L

        /** Typing stops this long after the last keystroke. */
        private const val TYPING_IDLE_MS = 4_000L

        /**
         * Chat data read ahead of navigation by [preloadChatData], so the screen opens with its
         * header and first messages in place.
         */
        data class PreloadedChat(
            val conversationId: String,
            val messages: List<MessageEntity>,
            val conversationTitle: String,
            val contactId: String?,
            val avatarUrl: String?,
            val peerPublicKeyHex: String?,
            val isVerified: Boolean,
            val isBlocked: Boolean,
            val isSavedMessages: Boolean
        )

        /**
         * Keyed by conversation id and concurrent because writers and readers may run on different
         * threads. Each entry is taken at most once, since takePreloaded removes it.
         */
        private val preloaded = ConcurrentHashMap<String, PreloadedChat>()

        /**
         * A later preload for the same conversation replaces the earlier one.
         */
        fun setPreloadedData(data: PreloadedChat) {
            preloaded[data.conversationId] = data
        }

        /** Reads the chat ahead of opening it; a failure only means the screen loads it itself. */
        suspend fun preloadAwait(conversationId: String) {
            // Only ordinary failures are swallowed here. If the preload fails, loadConversation
            // finds no entry and loads the header itself.
            try {
                preloadChatData(conversationId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's scope still stops instead of treating
                // it as a failed preload.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Preload failed for $conversationId: ${e.message}")
            }
        }

        /**
         * remove both returns and deletes the entry in one step, so two opens cannot both apply
         * the same preload. The result is null when nothing was stored or it was already taken.
         */
        internal fun takePreloaded(conversationId: String): PreloadedChat? = preloaded.remove(conversationId)
    }

    /** Pending render of a message list that arrived while rendering was deferred. */
    data class PendingRenderCandidate(
        val convId: String,
        val messages: List<MessageUiModel>
    )

    /** What the timeline list is doing, as reported by the screen's scroll samples. */
    data class TimelineScrollState(
        val isScrolling: Boolean = false,
        val isUserDragging: Boolean = false,
        val isFollowingNewest: Boolean = true
    )

    /** Reads one conversation's newest messages, oldest first. */
    class MessageRepository(private val app: XentropApp) {
        /**
         * limit comes from the current message window, so a larger window means a new query with
         * more rows.
         */
        fun getMessages(conversationId: String, limit: Int): Flow<List<MessageEntity>> =
            app.database.messageDao().getRecentMessages(conversationId, limit)
    }

    /** The app this chat runs in, fixed when the view model is made. */
    val app: XentropApp = XentropApp.getInstance()
    /**
     * A getter, so each access reads the app's current service rather than a copy held at
     * construction.
     */
    val messagingService: MessagingService get() = app.messagingService
    /**
     * Built on first use only.
     */
    val messageRepository: MessageRepository by lazy { MessageRepository(app) }

    /**
     * Left non-private so helper classes that receive this view model can update it; the screen
     * reads uiState.
     */
    val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * The composer text. sendMessage and cancelEditing clear it, and startEditing fills it with
     * the message being edited.
     */
    private val _inputMessage = MutableStateFlow("")
    val inputMessage: StateFlow<String> = _inputMessage.asStateFlow()

    /**
     * Forced back to false, and its clear job cancelled, each time another conversation is opened.
     */
    val _isTyping = MutableStateFlow(false)
    var typingClearJob: Job? = null

    /**
     * The single input of the message pipeline. Its transformLatest drops the old conversation's
     * subscription as soon as a new id is set.
     */
    val _activeConversationId = MutableStateFlow<String?>(null)
    val activeConversationId: StateFlow<String?> = _activeConversationId.asStateFlow()
    /**
     * Grows by MESSAGE_WINDOW_PAGE per expansion and returns to one page on every open; after two
     * expansions it is 480.
     */
    val _messageWindowLimit = MutableStateFlow(MESSAGE_WINDOW_PAGE)
    /**
     * Raised in loadConversation before the new id is published, so it is already set when that
     * conversation's first list reaches the render collector that holds this view model.
     */
    val pendingConversationReset = AtomicBoolean(false)
    /**
     * The render engine that the pipeline in init commits message lists into; renderState exposes
     * its state.
     */
    val chatEngine = ChatEngine()
    val renderState: StateFlow<ChatRenderState> get() = chatEngine.state

    /**
     * Set back to zero on every open and by clearNewMessageCount.
     */
    val _newMessageCount = MutableStateFlow(0)
    val newMessageCount: StateFlow<Int> = _newMessageCount.asStateFlow()
    /**
     * Fed by the outbox collector started in init, and follows the active conversation.
     */
    val _pendingOutboxCount = MutableStateFlow(0)
    val pendingOutboxCount: StateFlow<Int> = _pendingOutboxCount.asStateFlow()

    /**
     * Latest scroll sample from the screen; it is combined with every message list before
     * rendering.
     */
    private val _timelineScrollState = MutableStateFlow(TimelineScrollState())

    /**
     * Id of the first unread received message found on open; it stays fixed while the chat is
     * open, so the separator does not move.
     */
    private val _firstUnreadId = MutableStateFlow<String?>(null)
    /**
     * How many messages were unread on open, kept next to the separator id.
     */
    private val _unreadCountOnOpen = MutableStateFlow(0)

    /**
     * A url key with a null value means its fetch is still running or has failed. A non-null value
     * is a loaded preview.
     */
    private val _linkPreviews = MutableStateFlow<Map<String, LinkMeta?>>(emptyMap())
    val linkPreviews: StateFlow<Map<String, LinkMeta?>> = _linkPreviews.asStateFlow()

    private val _isSearchActive = MutableStateFlow(false)
    val isSearchActive: StateFlow<Boolean> = _isSearchActive.asStateFlow()
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    private val _searchResults = MutableStateFlow<List<MessageUiModel>>(emptyList())
    val searchResults: StateFlow<List<MessageUiModel>> = _searchResults.asStateFlow()
    private val _searchIndex = MutableStateFlow(0)
    val searchIndex: StateFlow<Int> = _searchIndex.asStateFlow()
    private var searchJob: Job? = null

    /** Media ids kept out of albums for this session because they were not ready when first seen. */
    private val suppressedMediaAlbumIds = mutableSetOf<String>()
    /**
     * Every album candidate already looked at this session. Membership means the suppression
     * decision for that id has been made and will not change.
     */
    private val observedMediaAlbumIds = mutableSetOf<String>()

    /**
     * The open conversation's work, including its event collector. Opening another conversation
     * cancels it.
     */
    private var conversationJob: Job? = null
    /**
     * Delayed typing-stop send, restarted on every composer change.
     */
    private var typingStopJob: Job? = null
    /**
     * Time of the last typing start that was sent. Zero means no start is outstanding, so no stop
     * is owed.
     */
    private var lastTypingSentAt = 0L

    /** Oldest→newest UI models of the loaded window of the active conversation. */
    val messages: StateFlow<List<MessageUiModel>> =
        MessagesMapFlow(
            sourceFlow = _activeConversationId.transformLatest { id ->
                MessagesFlatMapLatest(this@ChatViewModel).invoke(this, id)
            },
            model = this
        ).distinctUntilChanged(MessageListsContentEqualFn(this))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eagerly started, so the value stays current even while no one collects it; it changes
     * whenever the list or the window limit changes.
     */
    val canLoadOlderMessages: StateFlow<Boolean> =
        combine(messages, _messageWindowLimit, ::canLoadOlderMessagesPredicate)
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Unread marker and count are joined with the engine state here, so the screen gets one
     * consistent snapshot to draw from.
     */
    internal val timelineSnapshot: StateFlow<ChatTimelineSnapshot> =
        combine(chatEngine.state, _firstUnreadId, _unreadCountOnOpen, chatTimelineSnapshot)
            .stateIn(viewModelScope, SharingStarted.Eagerly, ChatTimelineSnapshot.empty)

    /**
     * Both collectors live for the whole view model and are cancelled only with viewModelScope.
     */
    init {
        // The render pipeline: every message list is paired with the latest scroll state and
        // committed into the engine, patched in place or rebuilt, or deferred while the user
        // scrolls away from the newest messages.
        viewModelScope.launch {
            // combine re-emits when either side changes, so a scroll change alone hands the same
            // list to the collector again. The Ref holders give the collector mutable memory that
            // lasts across emissions, and prev starts as an empty list.
            combine(messages, _timelineScrollState, ::pairTimelineState).collect(
                TimelineRenderCollector(
                    model = this@ChatViewModel,
                    trackedConvId = kotlin.jvm.internal.Ref.ObjectRef(),
                    pendingRenderCandidate = kotlin.jvm.internal.Ref.ObjectRef(),
                    lastObservedMessages = kotlin.jvm.internal.Ref.ObjectRef(),
                    prev = kotlin.jvm.internal.Ref.ObjectRef<List<MessageUiModel>>().apply { element = emptyList() },
                    baselineNewestMessageId = kotlin.jvm.internal.Ref.ObjectRef(),
                    baselineNewestTimestamp = kotlin.jvm.internal.Ref.ObjectRef()
                )
            )
        }
        // transformLatest cancels the count query of the previous conversation as soon as the id
        // changes.
        viewModelScope.launch {
            _activeConversationId.transformLatest { id -> emitOutboxCountFor(this@ChatViewModel, id) }
                .collect(PendingOutboxCountCollector(this@ChatViewModel))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Conversation loading
    // ---------------------------------------------------------------------------------------

    /** Opens [conversationId]; reopening the conversation that is already active does nothing. */
    fun loadConversation(conversationId: String) {
        // Returning here keeps the loaded window, scroll and search state of a chat that is
        // already open.
        if (_activeConversationId.value == conversationId) return
        // Cancelling the old job also stops its message event collector, which was launched as a
        // child.
        conversationJob?.cancel()
        typingClearJob?.cancel()
        _isTyping.value = false
        _inputMessage.value = ""
        // Search results belong to one conversation, so they are dropped before the switch.
        closeSearch()
        _newMessageCount.value = 0
        _firstUnreadId.value = null
        _unreadCountOnOpen.value = 0
        // Consumes the preload, so a later open of the same chat loads fresh data.
        val preload = takePreloaded(conversationId)
        // A new ChatUiState wipes reply, edit, upload progress and failures from the last chat.
        // The loading flag is raised only when no preload supplies the header.
        _uiState.value = ChatUiState(conversationId = conversationId, isLoading = preload == null)
        preload?.let { applyHeader(it) }
        // Reset before the id changes, so the first query of the new conversation uses one page.
        _messageWindowLimit.value = MESSAGE_WINDOW_PAGE
        pendingConversationReset.set(true)
        // Set last, after every reset above, because this assignment starts the new message
        // subscription.
        _activeConversationId.value = conversationId
        ChatScrollDebugMetrics.recordChatOpen()

        conversationJob = viewModelScope.launch {
            // Started as a child so the event stream does not block the header load and read
            // marking below. It ends only when conversationJob is cancelled.
            launch { messagingService.messageEvents.collect(MessageEventCollector(conversationId, this@ChatViewModel)) }
            if (preload == null) {
                loadHeader(conversationId)
            }
            // Cleared even when the header load failed, so the screen never stays in the loading
            // state.
            _uiState.update { it.copy(isLoading = false) }
            // Runs after the header is in place because it checks isSavedMessages, which the
            // header sets.
            markOpenedConversationRead(conversationId)
        }
    }

    /**
     * Copies only the header fields over the current state and leaves messages, errors and flags
     * as they are.
     */
    private fun applyHeader(preload: PreloadedChat) {
        _uiState.update {
            it.copy(
                contactName = preload.conversationTitle,
                contactId = preload.contactId,
                contactAvatarUrl = preload.avatarUrl,
                contactPublicKeyHex = preload.peerPublicKeyHex,
                isContactVerified = preload.isVerified,
                isContactBlocked = preload.isBlocked,
                isSavedMessages = preload.isSavedMessages
            )
        }
    }

    /**
     * Applies whatever entry is stored for the id once preloadChatData returns. If there is none,
     * the header fields stay empty. A failure shows up as the screen's error message.
     */
    private suspend fun loadHeader(conversationId: String) {
        try {
            preloadChatData(conversationId)
            takePreloaded(conversationId)?.let { applyHeader(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Loading conversation $conversationId failed: ${e.message}")
            _uiState.update { it.copy(errorMessage = e.message) }
        }
    }

    /**
     * Remembers where the unread messages start for the separator, sends read receipts for them
     * and clears the unread state.
     */
    private suspend fun markOpenedConversationRead(conversationId: String) {
        // The first returned id anchors the unread separator, and the list size becomes the unread
        // count.
        try {
            val unreadIds = app.database.messageDao().getUnreadReceivedMessageIds(conversationId)
            _firstUnreadId.value = unreadIds.firstOrNull()
            _unreadCountOnOpen.value = unreadIds.size
            // The unread state is cleared before any receipt is sent, so a receipt failure does
            // not leave it set.
            commitUnreadSnapshotClear(conversationId)
            // Saved messages send no receipts, and an empty list skips the send.
            if (unreadIds.isNotEmpty() && !_uiState.value.isSavedMessages) {
                SendReadReceiptsCoroutine(unreadIds, this, conversationId).invoke()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Marking $conversationId read failed: ${e.message}")
        }
    }

    /** Sends the read receipt for a message that arrived while this chat is open. */
    internal fun sendReadReceiptForLiveMessage(conversationId: String, messageId: String) {
        // Saved messages never send receipts.
        if (_uiState.value.isSavedMessages) return
        viewModelScope.launch {
            // A message that is no longer stored gets no receipt.
            val message = app.database.messageDao().getMessage(messageId) ?: return@launch
            // Own messages get no receipt.
            if (message.senderId == null) return@launch
            SendReadReceiptsCoroutine(listOf(messageId), this@ChatViewModel, conversationId).invoke()
        }
    }

    /**
     * isSyncing covers both steps and is cleared in finally even on failure. A failed fast sync
     * skips the media retry, because both share one try.
     */
    suspend fun syncMessagesOnOpen() {
        val conversationId = _activeConversationId.value ?: return
        _uiState.update { it.copy(isSyncing = true) }
        try {
            messagingService.syncActiveConversationFast(conversationId)
            messagingService.retryPendingMediaDownloads(conversationId)
        } catch (e: Exception) {
            Log.w(TAG, "Open sync failed: ${e.message}")
        } finally {
            _uiState.update { it.copy(isSyncing = false) }
        }
    }

    /**
     * Unlike syncMessagesOnOpen, this raises no syncing flag and only logs failures.
     */
    suspend fun syncMessages() {
        val conversationId = _activeConversationId.value ?: return
        try {
            messagingService.syncConversation(conversationId)
        } catch (e: Exception) {
            Log.w(TAG, "Sync failed: ${e.message}")
        }
    }

    /**
     * Raising the limit re-queries the window with more rows; the new list then flows through the
     * render pipeline like any other.
     */
    fun expandOlderMessageWindow() {
        ChatScrollDebugMetrics.recordWindowExpansion()
        _messageWindowLimit.update { it + MESSAGE_WINDOW_PAGE }
    }

    fun clearNewMessageCount() {
        _newMessageCount.value = 0
    }

    /**
     * Returns a new read-only view on each call; all of them share the same underlying value.
     */
    fun isTyping(): StateFlow<Boolean> = _isTyping.asStateFlow()

    // ---------------------------------------------------------------------------------------
    // Render pipeline support
    // ---------------------------------------------------------------------------------------

    fun updateTimelineScrollState(isScrolling: Boolean, isUserDragging: Boolean, isFollowingNewest: Boolean) {
        // Replaces all three flags at once, so the render collector never sees a mix of old and
        // new samples.
        _timelineScrollState.value = TimelineScrollState(isScrolling, isUserDragging, isFollowingNewest)
    }

    /**
     * Identity first, then size, then equals item by item, stopping at the first difference. Two
     * lists of 20 that differ only in one status are not equal.
     */
    fun messageListsContentEqual(a: List<MessageUiModel>, b: List<MessageUiModel>): Boolean {
        if (a === b) return true
        if (a.size != b.size) return false
        for (i in a.indices) {
            if (a[i] != b[i]) return false
        }
        return true
    }

    /**
     * Messages with no conversation id are accepted, and an empty list always matches because all
     * is true on empty.
     */
    fun messageListMatchesActiveConversation(messages: List<MessageUiModel>, conversationId: String): Boolean =
        messages.all { it.conversationId == null || it.conversationId == conversationId }

    /**
     * After this, every media message is judged again the next time it is seen.
     */
    fun resetMediaAlbumSessionState() {
        suppressedMediaAlbumIds.clear()
        observedMediaAlbumIds.clear()
    }

    /**
     * Media first seen before it is ready (still sending, not yet downloaded) stays out of
     * albums for the rest of this session, so it does not jump into a group once it settles.
     */
    fun observeMediaAlbumReadinessForCurrentSession(messages: List<MessageUiModel>) {
        // add returns true only the first time an id appears. A message first seen while still
        // sending is suppressed and stays suppressed after it becomes ready, because the later add
        // returns false.
        for (message in messages.filter(MediaAlbumCandidateSelector)) {
            if (observedMediaAlbumIds.add(message.id) && !message.isMediaAlbumLayoutReady()) {
                suppressedMediaAlbumIds.add(message.id)
            }
        }
    }

    /**
     * The set is copied, so grouping is not affected by ids added while it runs.
     */
    fun buildGroupedChatListItemsForCurrentSession(messages: List<MessageUiModel>): List<ChatListItem> =
        buildGroupedChatListItems(messages, suppressedMediaAlbumIds.toSet())

    fun toUiModel(entity: MessageEntity): MessageUiModel {
        // Content types not listed here are shown as text.
        val type = when (entity.contentType) {
            MessageEntity.TYPE_IMAGE -> MessageType.IMAGE
            MessageEntity.TYPE_VIDEO -> MessageType.VIDEO
            MessageEntity.TYPE_FILE -> MessageType.FILE
            MessageEntity.TYPE_VOICE -> MessageType.VOICE
            MessageEntity.TYPE_CALL -> MessageType.CALL
            else -> MessageType.TEXT
        }
        // Any status not listed, including the plain sent one, maps to SENT.
        val status = when (entity.status) {
            MessageEntity.STATUS_FAILED -> MessageStatus.FAILED
            MessageEntity.STATUS_SENDING -> MessageStatus.SENDING
            MessageEntity.STATUS_DELIVERED -> MessageStatus.DELIVERED
            MessageEntity.STATUS_READ -> MessageStatus.READ
            else -> MessageStatus.SENT
        }
        // Reactions are a JSON object; unreadable JSON is treated as no reactions.
        val reactions = try {
            if (entity.reactions.isNullOrEmpty()) null else JSONObject(entity.reactions)
        } catch (_: Exception) {
            null
        }
        // Call details are read from the content only for call messages; bad JSON leaves them at
        // defaults.
        val call = if (type == MessageType.CALL) {
            try { JSONObject(entity.content) } catch (_: Exception) { null }
        } else null
        // A null senderId marks an own message. Upload progress is read from the current UI state
        // at mapping time, so it is a snapshot. optString returns an empty string for a missing
        // key, which takeIf turns into null. Call status is missed 0, rejected 2, no answer 3 and
        // 1 for anything else, including a non-call message.
        return MessageUiModel(
            id = entity.id,
            conversationId = entity.conversationId,
            content = entity.content ?: "",
            timestamp = entity.timestamp,
            isFromMe = entity.senderId == null,
            status = status,
            type = type,
            mediaPath = if (type == MessageType.TEXT || type == MessageType.CALL) null else MediaUrlCodec.presentationPathFor(entity),
            mediaMimeType = entity.mediaMimeType,
            mediaSize = entity.mediaSize,
            uploadProgress = _uiState.value.uploadProgress[entity.id],
            isEdited = entity.isEdited,
            isDeleted = entity.isDeleted,
            isViewOnce = entity.isViewOnce,
            viewedAt = entity.viewedAt,
            replyToId = entity.replyToId,
            replyToContent = entity.replyToContent,
            myReaction = reactions?.optString("me")?.takeIf { it.isNotEmpty() },
            peerReaction = reactions?.optString("peer")?.takeIf { it.isNotEmpty() },
            mediaWidth = entity.mediaWidth,
            mediaHeight = entity.mediaHeight,
            mediaDuration = entity.mediaDuration,
            mediaBatchId = entity.mediaBatchId,
            isVoiceListened = entity.isVoiceListened,
            readAt = entity.readAt,
            callIsVideo = call?.optString("call_type") == "video",
            callIsIncoming = call?.optString("direction") == "incoming",
            callLogStatus = when (call?.optString("status")) {
                "missed" -> 0
                "rejected" -> 2
                "no_answer" -> 3
                else -> 1
            },
            callDurationSeconds = call?.optLong("duration") ?: 0L
        )
    }

    // ---------------------------------------------------------------------------------------
    // UI state projections
    // ---------------------------------------------------------------------------------------

    fun <T> uiSelect(transform: (ChatUiState) -> T): Flow<T> =
        UiSelectMappedFlow(_uiState, transform).distinctUntilChanged()

    /**
     * Through uiSelect, so it emits only when this message's progress value changes, not on every
     * state update.
     */
    fun uploadProgressFor(messageId: String): Flow<Float?> = uiSelect(UploadProgressLookup(messageId))

    /**
     * Emits the recorded failure reason, or its removal, for one message only.
     */
    fun uploadFailureFor(messageId: String): Flow<String?> = uiSelect(UploadFailureLookup(messageId))

    /**
     * New progress also clears any earlier failure for the same message, so a retry hides the
     * error.
     */
    fun updateUploadProgress(messageId: String, progress: Float) {
        _uiState.update {
            it.copy(
                uploadProgress = it.uploadProgress + (messageId to progress),
                uploadFailures = it.uploadFailures - messageId
            )
        }
    }

    /**
     * Leaves any recorded failure untouched.
     */
    fun clearUploadProgress(messageId: String) {
        _uiState.update { it.copy(uploadProgress = it.uploadProgress - messageId) }
    }

    /**
     * Progress and failure exclude each other; recording a failure drops the progress entry.
     */
    fun markUploadRetryableFailure(messageId: String, reason: String) {
        _uiState.update {
            it.copy(
                uploadProgress = it.uploadProgress - messageId,
                uploadFailures = it.uploadFailures + (messageId to reason)
            )
        }
    }

    fun clearSendError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    // ---------------------------------------------------------------------------------------
    // Link previews
    // ---------------------------------------------------------------------------------------

    fun linkMetaForUrl(url: String): Flow<LinkMeta?> = LinkMetaForUrlFlow(linkPreviews, url)

    /** Fetches the preview of the first link in each text once; a failed fetch is kept as null. */
    fun prefetchLinkPreviews(texts: List<String>) {
        val urls = texts.mapNotNull { extractFirstUrl(it) }.distinct()
            .filterNot { _linkPreviews.value.containsKey(it) }
        // Nothing new to fetch, so no coroutine is started.
        if (urls.isEmpty()) return
        // Urls are marked as known with null before fetching, so a second call made while they
        // load does not fetch them again.
        _linkPreviews.update { current -> current + urls.filterNot { current.containsKey(it) }.associateWith { null } }
        // Urls are fetched one after another on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            for (url in urls) {
                val meta = fetchLinkMeta(url)
                // A failed fetch writes nothing, so the entry stays null and is never tried again.
                if (meta != null) _linkPreviews.update { it + (url to meta) }
            }
        }
    }

    /**
     * A client derived from the app's client, so it shares its setup but stops any call after 8
     * seconds.
     */
    private fun fetchLinkMeta(url: String): LinkMeta? = try {
        val client = app.httpClient.newBuilder()
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val type = response.header("Content-Type") ?: ""
            // Error responses and non-HTML content give no preview.
            if (!response.isSuccessful || !type.contains("html")) return@use null
            // Only the head matters; a large page is not read whole.
            val html = response.body?.source()?.let { source ->
                source.request(256 * 1024L)
                // request buffers up to 256 KiB, and reading from a clone of that buffer leaves
                // the source untouched.
                source.buffer.clone().readUtf8()
            } ?: return@use null
            // Matches a meta tag with its name before or after its content, since pages write
            // either order.
            fun meta(property: String): String? {
                val pattern = Regex(
                    "<meta[^>]+(?:property|name)=[\"']$property[\"'][^>]*content=[\"']([^\"']*)[\"']",
                    RegexOption.IGNORE_CASE
                )
                val reversed = Regex(
                    "<meta[^>]+content=[\"']([^\"']*)[\"'][^>]*(?:property|name)=[\"']$property[\"']",
                    RegexOption.IGNORE_CASE
                )
                // The name-first order is tried before the content-first one. An empty or blank
                // value counts as absent.
                return (pattern.find(html) ?: reversed.find(html))?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
            }
            // Falls back to the page's title element when there is no og:title.
            val title = meta("og:title")
                ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()
            // When no site name is given, the url's host is shown instead.
            LinkMeta(
                url = url,
                title = title,
                description = meta("og:description") ?: meta("description"),
                imageUrl = meta("og:image"),
                siteName = meta("og:site_name") ?: Uri.parse(url).host
            )
        }
    } catch (e: Exception) {
        // Every failure, including a timeout or a bad url, is logged at debug level and gives no
        // preview.
        Log.d(TAG, "Link preview failed for $url: ${e.message}")
        null
    }

    // ---------------------------------------------------------------------------------------
    // Composer: text, typing, reply and edit
    // ---------------------------------------------------------------------------------------

    fun updateInputMessage(text: String) {
        // The text is stored even when no conversation is open. Typing signals are skipped for
        // saved messages.
        _inputMessage.value = text
        val conversationId = _activeConversationId.value ?: return
        if (_uiState.value.isSavedMessages) return
        val now = System.currentTimeMillis()
        // A typing start goes out at most once per 3 seconds of non-blank typing. Keystrokes at 0,
        // 1000 and 3500 ms send starts at 0 and 3500.
        if (text.isNotBlank() && now - lastTypingSentAt >= TYPING_REPEAT_MS) {
            lastTypingSentAt = now
            viewModelScope.launch { sendTyping(conversationId, true) }
        }
        // Every change restarts the stop timer, so the stop follows the last keystroke.
        typingStopJob?.cancel()
        typingStopJob = viewModelScope.launch {
            // When the text is blank, the stop is sent at once without waiting.
            if (text.isNotBlank()) delay(TYPING_IDLE_MS)
            // A stop is owed only if a start went out; zeroing the time first means it is sent
            // once.
            if (lastTypingSentAt != 0L) {
                lastTypingSentAt = 0L
                sendTyping(conversationId, false)
            }
        }
    }

    /**
     * Typing signals are best effort; failures are only logged.
     */
    private suspend fun sendTyping(conversationId: String, isTyping: Boolean) {
        try {
            messagingService.sendTypingIndicator(conversationId, isTyping)
        } catch (e: Exception) {
            Log.d(TAG, "Typing indicator failed: ${e.message}")
        }
    }

    /** Sends the composer text, as an edit, a reply or a plain message; blank text is not sent. */
    fun sendMessage() {
        // Trimmed, so surrounding blank space is not sent and whitespace-only input sends nothing.
        val text = _inputMessage.value.trim()
        if (text.isEmpty()) return
        val conversationId = _activeConversationId.value ?: return
        val state = _uiState.value
        val editingId = state.editingMessageId
        val reply = state.replyToMessage
        // Composer, reply and edit are cleared before the send starts, so the UI is free for the
        // next message while this one is sent.
        _inputMessage.value = ""
        _uiState.update { it.copy(isSending = true, replyToMessage = null, editingMessageId = null) }
        // Sending ends typing, so a pending delayed stop is dropped and an outstanding start is
        // closed now.
        typingStopJob?.cancel()
        if (lastTypingSentAt != 0L) {
            lastTypingSentAt = 0L
            viewModelScope.launch { sendTyping(conversationId, false) }
        }
        viewModelScope.launch {
            val result = try {
                // An edit takes priority over a reply, and a reply over a plain send. The edit
                // result is mapped to the edited id so all three branches yield a message id.
                when {
                    editingId != null -> messagingService.editMessage(conversationId, editingId, text).map { editingId }
                    reply != null -> messagingService.sendTextMessageWithReply(conversationId, text, reply.id)
                    else -> messagingService.sendTextMessage(conversationId, text)
                }
            } catch (e: Exception) {
                // A thrown exception becomes a failed Result, so one handler covers both kinds of
                // failure.
                Result.failure(e)
            }
            result.onFailure { e ->
                Log.e(TAG, "Send failed: ${e.message}")
                _uiState.update { it.copy(errorMessage = "Failed to send message: ${e.message}") }
            }
            // Reset on success and failure alike.
            _uiState.update { it.copy(isSending = false) }
        }
    }

    fun setReplyTo(message: MessageUiModel) {
        // Own messages are quoted as "You", others by contact name or "Contact" when the name is
        // unknown.
        val senderName = if (message.isFromMe) "You" else (_uiState.value.contactName ?: "Contact")
        _uiState.update {
            it.copy(
                editingMessageId = null,
                replyToMessage = ReplyToMessage(
                    id = message.id,
                    content = message.content,
                    senderName = senderName,
                    isFromMe = message.isFromMe,
                    type = message.type,
                    mediaPath = message.mediaPath,
                    mediaMimeType = message.mediaMimeType
                )
            )
        }
    }

    fun clearReply() {
        _uiState.update { it.copy(replyToMessage = null) }
    }

    fun startEditing(message: MessageUiModel) {
        // Only own, undeleted text messages can be edited. Editing clears any reply, just as
        // setReplyTo clears editing, so the two never coexist.
        if (!message.isFromMe || message.type != MessageType.TEXT || message.isDeleted) return
        _uiState.update { it.copy(editingMessageId = message.id, replyToMessage = null) }
        _inputMessage.value = message.content
    }

    fun cancelEditing() {
        // Without an edit in progress this returns early, so a normal draft is not wiped.
        if (_uiState.value.editingMessageId == null) return
        _uiState.update { it.copy(editingMessageId = null) }
        _inputMessage.value = ""
    }

    // ---------------------------------------------------------------------------------------
    // Media, documents and voice notes
    // ---------------------------------------------------------------------------------------

    /** Sends one picked item into the open conversation; retries of media use it too. */
    fun sendImage(uri: Uri, caption: String?) {
        // Does nothing while no conversation is open. The result of the send is not used here;
        // failures reach the error message.
        val conversationId = _activeConversationId.value ?: return
        viewModelScope.launch { sendSingleMedia(conversationId, uri, caption) }
    }

    /**
     * The keyboard's MIME type is used instead of resolving one from the uri.
     */
    fun sendMediaFromKeyboard(uri: Uri, mimeType: String) {
        val conversationId = _activeConversationId.value ?: return
        viewModelScope.launch { sendSingleMedia(conversationId, uri, null, mimeTypeHint = mimeType) }
    }

    /** Sends a picked document as a file message, whatever its type. */
    fun sendDocument(uri: Uri) {
        // asDocument makes images and videos go out as files too.
        val conversationId = _activeConversationId.value ?: return
        viewModelScope.launch { sendSingleMedia(conversationId, uri, null, asDocument = true) }
    }

    /**
     * Sends the previewed batch: each item with its caption, one shared batch id so the
     * receiver shows them as one album.
     */
    fun sendMedia(uris: List<Uri>, captions: Map<Int, String>, quality: VideoQuality) {
        // No conversation or an empty pick sends nothing.
        val conversationId = _activeConversationId.value ?: return
        if (uris.isEmpty()) return
        // A single item gets no batch id, so it is never shown as an album.
        val batchId = if (uris.size > 1) UUID.randomUUID().toString() else null
        _uiState.update { it.copy(isSending = true) }
        viewModelScope.launch {
            try {
                // Items are sent one after another in pick order. A failed item does not stop the
                // rest, because sendSingleMedia turns its exceptions into a failed Result.
                uris.forEachIndexed { index, uri ->
                    sendSingleMedia(conversationId, uri, captions[index]?.takeIf { it.isNotBlank() }, quality, batchId)
                }
            } finally {
                // isSending is cleared in finally, even if the coroutine is cancelled.
                _uiState.update { it.copy(isSending = false) }
            }
        }
    }

    /**
     * Prepares the item through the media service (copy, thumbnail, encryption) and hands the
     * encrypted file to the messaging service, which stores the message and uploads it.
     */
    suspend fun sendSingleMedia(
        conversationId: String,
        uri: Uri,
        caption: String?,
        quality: VideoQuality = VideoQuality.AUTO,
        batchId: String? = null,
        mimeTypeHint: String? = null,
        asDocument: Boolean = false
    ): Result<String> {
        // The id is made before processing, so the message row and its upload progress share it.
        val messageId = UUID.randomUUID().toString()
        return try {
            val mimeType = mimeTypeHint ?: resolveMimeType(uri)
            // Images and videos count as visual unless sent as a document; all other types take
            // the document path.
            val isVisual = !asDocument && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))
            // Only documents carry a file name; pictures and videos are sent without one.
            val fileName = if (isVisual) null else displayNameOf(uri)
            // Copying, transcoding and encryption run on the IO dispatcher.
            val processed = withContext(Dispatchers.IO) {
                when {
                    // The video test comes before the image default, and the document path is
                    // chosen first for anything non-visual.
                    !isVisual -> app.mediaService.processDocument(uri, mimeType)
                    mimeType.startsWith("video/") -> app.mediaService.processVideo(uri, quality)
                    else -> app.mediaService.processImage(uri)
                }
            }
            try {
                // All three kinds share this call. Sizes are sent only for visual items with
                // positive values, duration only for videos, and a thumbnail only when visual and
                // non-empty.
                messagingService.sendImageMessageFromFile(
                    messageId = messageId,
                    conversationId = conversationId,
                    localPath = processed.localPath,
                    encryptedFilePath = processed.encryptedPath,
                    encryptionKey = processed.encryptionKey,
                    mimeType = processed.mimeType,
                    fileSize = processed.fileSize,
                    caption = caption,
                    fileName = fileName,
                    isVideo = processed.isVideo,
                    width = processed.width.takeIf { isVisual && it > 0 },
                    height = processed.height.takeIf { isVisual && it > 0 },
                    durationMs = processed.durationMs.takeIf { processed.isVideo && it > 0 },
                    mediaBatchId = batchId,
                    thumbnailPath = processed.thumbnailPath.takeIf { isVisual && it.isNotEmpty() },
                    onProgress = SendSingleMediaProgressCallback(this)
                )
            } finally {
                // zeroize runs whether the send returns or throws.
                processed.zeroize()
            }.also { result ->
                result.onFailure { e ->
                    _uiState.update { it.copy(errorMessage = "Failed to send media: ${e.message}") }
                }
            }
        } catch (e: Exception) {
            // Exceptions from processing or sending show an error and become a failed Result
            // instead of reaching the caller.
            Log.e(TAG, "Media send failed: ${e.message}", e)
            _uiState.update { it.copy(errorMessage = "Failed to send media: ${e.message}") }
            Result.failure(e)
        }
    }

    /**
     * Shows the recording as an outgoing voice message at once, then encrypts it through the
     * media service and sends it under the same message id.
     */
    fun sendVoiceMessage(audioPath: String, durationMs: Long) {
        // Does nothing while no conversation is open. The placeholder shows the note before its
        // encryption is done.
        val conversationId = _activeConversationId.value ?: return
        viewModelScope.launch {
            val messageId = UUID.randomUUID().toString()
            val timestamp = System.currentTimeMillis()
            try {
                // The local file size is null when the recording file is missing.
                val placeholder = buildOutgoingVoicePlaceholder(
                    messageId = messageId,
                    conversationId = conversationId,
                    audioPath = audioPath,
                    durationMs = durationMs,
                    timestamp = timestamp,
                    localFileSize = File(audioPath).takeIf { it.exists() }?.length()
                )
                // Stored first, so the outgoing bubble appears at once under the id the real send
                // reuses.
                insertOutgoingVoicePlaceholder(placeholder, conversationId, messageId, timestamp)
                // Zero progress puts the bubble into its uploading state from the start.
                updateUploadProgress(messageId, 0f)
                // Encryption runs on the IO dispatcher.
                val processed = withContext(Dispatchers.IO) {
                    app.mediaService.encryptVoiceForSend(audioPath, durationMs)
                }
                val result = try {
                    // The same message id is passed, so the send updates the placeholder row
                    // instead of adding a second one.
                    messagingService.sendVoiceMessageFromFile(
                        messageId = messageId,
                        conversationId = conversationId,
                        localAudioPath = audioPath,
                        encryptedFilePath = processed.localPath,
                        encryptionKey = processed.encryptionKey,
                        mimeType = processed.mimeType,
                        fileSize = processed.fileSize,
                        durationMs = durationMs,
                        onProgress = SendVoiceProgressCallback(this@ChatViewModel)
                    )
                } finally {
                    // zeroize runs whether the send returns or throws.
                    processed.zeroize()
                }
                // A failed Result marks the bubble retryable instead of showing an error.
                result.onFailure { e -> markUploadRetryableFailure(messageId, e.message ?: "Voice send failed") }
            } catch (e: Exception) {
                // Any exception, including a failed placeholder insert or encryption, also marks
                // the bubble retryable and shows an error message.
                Log.e(TAG, "Voice send failed: ${e.message}", e)
                markUploadRetryableFailure(messageId, e.message ?: "Voice send failed")
                _uiState.update { it.copy(errorMessage = "Failed to send voice message: ${e.message}") }
            }
        }
    }

    /** Sends a failed outgoing message again; media and voice notes from their local copy. */
    fun retryMediaMessage(messageId: String) {
        // Text messages need no local file, so they get an empty path.
        viewModelScope.launch {
            val dao = app.database.messageDao()
            val message = dao.getMessage(messageId) ?: return@launch
            val isText = message.contentType == MessageEntity.TYPE_TEXT
            // Media with no local path cannot be resent, and the retry stops here without a
            // message.
            val localPath = if (isText) "" else MediaUrlCodec.localPathFor(message) ?: return@launch
            val localFilePath = localPath.removePrefix("file://").removePrefix("file:")
            // Content uris are not checked on disk; a missing plain file marks the message failed
            // again.
            if (!isText && !localPath.startsWith("content://") && !File(localFilePath).exists()) {
                markUploadRetryableFailure(messageId, "The local copy is gone")
                return@launch
            }
            // Progress and failure are cleared so the bubble looks fresh before the new send.
            clearUploadProgress(messageId)
            _uiState.update { it.copy(uploadFailures = it.uploadFailures - messageId) }
            // The failed row is replaced by the new send.
            dao.delete(message)
            // The resend receives both the stripped file path and the original path.
            RetryMediaMessageCoroutine(message, this@ChatViewModel, localFilePath, localPath).invoke()
        }
    }

    /** Starts the download of received media or a voice note again. */
    fun retryDownload(messageId: String) {
        // Runs in the application scope, so the download keeps going after the screen closes.
        app.applicationScope.launch {
            try {
                val message = app.database.messageDao().getMessage(messageId) ?: return@launch
                // A message with no remote descriptor has nothing to download.
                val remote = MediaUrlCodec.remoteDescriptorFor(message) ?: return@launch
                val processor = messagingService.messageProcessor
                val descriptor = MediaUrlCodec.parse(remote)
                // Voice notes stored on the relay take the voice path with their key and mailbox;
                // every other case uses the generic media retry.
                if (message.contentType == MessageEntity.TYPE_VOICE && descriptor is MediaDescriptor.Relay) {
                    // The voice download needs the conversation; without it nothing happens.
                    val conversation = app.database.conversationDao().getConversation(message.conversationId) ?: return@launch
                    processor.runVoiceDownload(messageId, descriptor.encryptionKey, descriptor.mailbox, conversation)
                } else {
                    processor.retryMediaDownload(messageId)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Retry download failed for $messageId: ${e.message}")
            }
        }
    }

    /** Marks a received voice note as listened once it has played to the end. */
    fun markVoiceListened(messageId: String) {
        // Stored directly in the database.
        viewModelScope.launch { app.database.messageDao().markVoiceListened(messageId) }
    }

    /**
     * Tries the content resolver, then the file extension, then "application/octet-stream". A file
     * uri ending in ".JPG" gives "jpg" and then "image/jpeg".
     */
    private fun resolveMimeType(uri: Uri): String {
        app.contentResolver.getType(uri)?.let { return it }
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.lowercase()
        return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            ?: "application/octet-stream"
    }

    /**
     * File uris use their last path segment. Others ask the provider for a display name and fall
     * back to the last segment when the query is empty or fails.
     */
    private fun displayNameOf(uri: Uri): String? {
        if (uri.scheme == "file") return uri.lastPathSegment
        return try {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: uri.lastPathSegment
        } catch (_: Exception) {
            uri.lastPathSegment
        }
    }

    // ---------------------------------------------------------------------------------------
    // Delete, forward, reactions
    // ---------------------------------------------------------------------------------------

    fun showDeleteDialog(message: MessageUiModel, forEveryone: Boolean) {
        // Remembers the message and the delete mode until the dialog closes.
        _uiState.update { it.copy(selectedMessage = message, showDeleteDialog = true, deleteForEveryone = forEveryone) }
    }

    fun hideDeleteDialog() {
        // Closing resets all three fields, so the next dialog starts clean.
        _uiState.update { it.copy(showDeleteDialog = false, selectedMessage = null, deleteForEveryone = false) }
    }

    /** Deletes the given messages, for everyone only where that is allowed. */
    fun deleteSelected(messages: List<MessageUiModel>, forEveryone: Boolean) {
        // No conversation or no messages means nothing is deleted.
        val conversationId = _activeConversationId.value ?: return
        if (messages.isEmpty()) return
        viewModelScope.launch {
            // One message goes through the single-message path with its full model; several are
            // deleted by id together.
            if (messages.size == 1) {
                deleteMessage(messages.first(), forEveryone, conversationId)
            } else {
                deleteMessages(messages.map { it.id }, forEveryone, conversationId)
            }
        }
    }

    /**
     * The chosen message stays selected until hideForwardDialog.
     */
    fun showForwardDialog(message: MessageUiModel) {
        _uiState.update { it.copy(selectedMessage = message, showForwardDialog = true) }
    }

    fun hideForwardDialog() {
        _uiState.update { it.copy(showForwardDialog = false, selectedMessage = null) }
    }

    fun forwardSelectedTo(targetConversationId: String) {
        // Without a selected message nothing is forwarded.
        val message = _uiState.value.selectedMessage ?: return
        viewModelScope.launch { forwardMessage(message, targetConversationId) }
    }

    /** Conversations a message can be forwarded to, as id and display title. */
    suspend fun forwardTargets(): List<Pair<String, String>> {
        // Covers every conversation, the open one included, with one contact lookup per
        // conversation that has no group name.
        val db = app.database
        return db.conversationDao().getAllConversationsSync().map { conversation ->
            val title = when {
                // Saved messages get a fixed title; others use the group name, then the contact's
                // display name, then "Chat".
                conversation.isSavedMessages -> "Saved Messages"
                else -> conversation.groupName
                    ?: conversation.contactId?.let { db.contactDao().getContact(it)?.displayName }
                    ?: "Chat"
            }
            conversation.id to title
        }
    }

    /** Sets the reaction, or takes it back when the same emoji is chosen again. */
    fun addReaction(messageId: String, emoji: String) {
        // Does nothing while no conversation is open.
        val conversationId = _activeConversationId.value ?: return
        viewModelScope.launch {
            val dao = app.database.messageDao()
            val message = dao.getMessage(messageId) ?: return@launch
            // optString returns an empty string when no own reaction is set, and unreadable JSON
            // counts as none.
            val current = try {
                if (message.reactions.isNullOrEmpty()) null else JSONObject(message.reactions).optString("me")
            } catch (_: Exception) {
                null
            }
            // Picking the reaction that is already set removes it.
            val removing = current == emoji
            if (removing) dao.removeMyReaction(messageId) else dao.setMyReaction(messageId, emoji)
            if (!_uiState.value.isSavedMessages) {
                // An empty emoji tells the peer the reaction was taken back. Saved messages change
                // only the local row.
                messagingService.sendReaction(conversationId, messageId, if (removing) "" else emoji)
                    .onFailure { e -> Log.w(TAG, "Reaction send failed: ${e.message}") }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Contact
    // ---------------------------------------------------------------------------------------

    fun setContactBlocked(isBlocked: Boolean) {
        // Nothing happens without a known contact id or a stored contact.
        val contactId = _uiState.value.contactId ?: return
        viewModelScope.launch {
            val contactDao = app.database.contactDao()
            val contact = contactDao.getContact(contactId) ?: return@launch
            // The block flag is written by the contact's public key, and the UI follows only after
            // the write returns.
            contactDao.updateBlockStatus(contact.publicKey, isBlocked)
            _uiState.update { it.copy(isContactBlocked = isBlocked) }
        }
    }

    /** Reloads the contact's avatar and verified state, fetching the newest one from the relay when [force] is set. */
    fun refreshContactAvatar(force: Boolean) {
        // Nothing happens without a known contact.
        val contactId = _uiState.value.contactId ?: return
        viewModelScope.launch {
            try {
                val contactDao = app.database.contactDao()
                var contact = contactDao.getContact(contactId) ?: return@launch
                val blobId = contact.avatarBlobId
                val token = contact.avatarDownloadToken
                // A forced refresh needs both the blob id and the download token; the contact is
                // read again afterwards to pick up what changed.
                if (force && blobId != null && token != null) {
                    app.contactAvatarService.updateContactAvatar(contactId, blobId, token)
                    contact = contactDao.getContact(contactId) ?: contact
                }
                // The stored avatar url wins; otherwise the cached avatar path is used.
                val avatar = contact.avatarUrl ?: app.contactAvatarService.getCachedAvatarPath(contactId)
                // A contact name that is already shown is kept, and the stored name only fills an
                // empty one.
                _uiState.update { it.copy(contactAvatarUrl = avatar, contactName = it.contactName ?: contact.displayName, isContactVerified = contact.isVerified) }
            } catch (e: Exception) {
                Log.w(TAG, "Avatar refresh failed: ${e.message}")
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Search
    // ---------------------------------------------------------------------------------------

    fun openSearch() {
        // Only shows the search bar; results come from updateSearchQuery.
        _isSearchActive.value = true
    }

    fun closeSearch() {
        // Cancels any pending search before clearing, so a late result cannot bring back old
        // matches.
        searchJob?.cancel()
        _isSearchActive.value = false
        _searchQuery.value = ""
        _searchResults.value = emptyList()
        _searchIndex.value = 0
    }

    /** Searches the open conversation, newest match first. */
    fun updateSearchQuery(query: String) {
        // The query is stored even with no conversation open, so the field shows what was typed.
        _searchQuery.value = query
        searchJob?.cancel()
        val conversationId = _activeConversationId.value ?: return
        // A blank query clears results at once without searching.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            _searchIndex.value = 0
            return
        }
        // Waits 200 ms; each new query cancels the previous job, so only the last query in a burst
        // of typing runs.
        searchJob = viewModelScope.launch {
            delay(200)
            val results = searchConversation(conversationId, query.trim())
            _searchResults.value = results
            _searchIndex.value = 0
        }
    }

    private suspend fun searchConversation(conversationId: String, query: String): List<MessageUiModel> {
        // Each word loses its quotes and becomes a quoted prefix term. Input hello "wor ld gives
        // "hello"* "wor"* "ld"*.
        val ftsQuery = query.split(Regex("\\s+"))
            .map { it.replace("\"", "") }
            .filter { it.isNotEmpty() }
            .joinToString(" ") { "\"$it\"*" }
        // If full-text search throws, only the loaded messages are searched.
        val found = try {
            app.database.messageDao().searchMessages(conversationId, ftsQuery).map { toUiModel(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Full-text search failed, searching loaded messages: ${e.message}")
            null
        }
        // Loaded messages match by case-insensitive substring; deleted messages and calls are
        // skipped.
        val loadedMatches = messages.value
            .filter { !it.isDeleted && it.type != MessageType.CALL && it.content.contains(query, ignoreCase = true) }
            .asReversed()
        // Full-text hits come first, so on a duplicate id their copy is kept. Deleted messages are
        // dropped and the rest sorted newest first.
        return (found ?: emptyList()).plus(loadedMatches).distinctBy { it.id }
            .filter { !it.isDeleted }
            .sortedByDescending { it.timestamp }
    }

    fun searchNext() {
        // Wraps past the end: with 3 results, index 2 moves to 0.
        val count = _searchResults.value.size
        if (count == 0) return
        _searchIndex.value = (_searchIndex.value + 1) % count
    }

    fun searchPrev() {
        // Adding count keeps the remainder positive: with 3 results, index 0 moves to 2.
        val count = _searchResults.value.size
        if (count == 0) return
        _searchIndex.value = (_searchIndex.value - 1 + count) % count
    }

    override fun onCleared() {
        // A pending delayed stop would die with viewModelScope, so it is dropped here.
        typingStopJob?.cancel()
        val conversationId = _activeConversationId.value
        if (conversationId != null && lastTypingSentAt != 0L) {
            // The stop goes out in the application scope, because viewModelScope is cancelled once
            // the view model is cleared.
            app.applicationScope.launch { sendTyping(conversationId, false) }
        }
        super.onCleared()
    }
}
