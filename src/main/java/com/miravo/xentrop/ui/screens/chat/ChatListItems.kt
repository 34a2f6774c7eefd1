/*
 * Turns a chat's messages into list rows and the lookup data the chat screen renders from. The
 * full build takes messages oldest to newest. It packs adjacent image and video messages into
 * albums, adds a date header at each day change, and marks where text and voice bubbles join. It
 * then reverses the rows to newest first. Derived data (id maps, per-message render metadata,
 * gallery-ready media) is built from those rows, or patched when only message content changed. The
 * timeline snapshot and the slot-index helpers each walk `orderedKeys` with the same layout:
 * typing indicator at slot 0, one slot per message or album, and an unread separator right after
 * the first unread message, so a layout change must be made in all of them.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.service.media.MediaUrlCodec
import com.miravo.xentrop.ui.components.extractFirstUrl
import com.miravo.xentrop.ui.screens.chat.engine.ChatRenderState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Three minutes, that is 180,000 ms. Two messages group only when the gap between them is strictly
 * less than this.
 */
private const val GROUP_TIME_WINDOW_MS = 3 * 60 * 1000L

/** LazyColumn keys for the typing indicator and unread separator slots. */
const val TYPING_INDICATOR_KEY = "typing_indicator"
const val UNREAD_SEPARATOR_KEY = "unread_separator"

/**
 * Builds [ChatRenderState] inputs from grouped items (newest-first list) without
 * rebuilding the timeline. Scans the order list **oldest→newest** so id dedup matches
 * chronological engine storage (last write wins for duplicate ids).
 */
fun buildChatRenderDerivedDataFromGrouped(groupedNewestFirst: List<ChatListItem>): ChatRenderDerivedData {
    if (groupedNewestFirst.isEmpty()) return ChatRenderDerivedData.empty
    val ordered = ArrayList<MessageUiModel>()
    // One formatter is shared by every message in this call because `SimpleDateFormat` is not
    // thread-safe. It uses the device's default locale and time zone.
    val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    // Walking the newest-first list from its end gives oldest-to-newest order. Album members are
    // appended in their stored order, and date headers add nothing.
    for (i in groupedNewestFirst.indices.reversed()) {
        when (val item = groupedNewestFirst[i]) {
            is ChatListItem.SingleMessage -> ordered.add(item.message)
            is ChatListItem.MediaGroup -> ordered.addAll(item.messages)
            is ChatListItem.DateHeader -> { }
        }
    }
    // When an id repeats, `LinkedHashMap` keeps the key's first position but the last value.
    // `ordered` still holds both copies.
    val byId = LinkedHashMap<String, MessageUiModel>(ordered.size)
    val metaById = LinkedHashMap<String, ChatMessageRenderMeta>(ordered.size)
    val readyMedia = ArrayList<MessageUiModel>()
    val readyMediaPaths = ArrayList<String>()
    for (m in ordered) {
        byId[m.id] = m
        metaById[m.id] = buildChatMessageRenderMeta(m, timeFmt)
        // `readyMedia` and `readyMediaPaths` are parallel lists: the same index refers to the same
        // message.
        if (m.isGalleryMediaReady()) {
            readyMedia.add(m)
            // `isGalleryMediaReady` returns false for a null `mediaPath`, so the assertion holds
            // here.
            readyMediaPaths.add(m.mediaPath!!)
        }
    }
    return ChatRenderDerivedData(
        chronologicalMessages = ordered,
        messageById = byId,
        mediaMessages = readyMedia,
        mediaPaths = readyMediaPaths,
        messageMetaById = metaById,
    )
}

/**
 * Fast path for content-only store updates: payload instance changed but id order and
 * per-message metadata are unchanged. Rebuilds message maps but can reuse render metadata
 * for ids whose structural subfields still match the previous bundle.
 */
fun patchChatRenderDerivedDataForSameMessageOrder(
    previous: ChatRenderDerivedData,
    nextChronologicalMessages: List<MessageUiModel>,
): ChatRenderDerivedData {
    if (nextChronologicalMessages.isEmpty()) return ChatRenderDerivedData.empty
    // `toList` copies the list, so later changes to the caller's list do not reach the stored
    // bundle.
    val ordered = nextChronologicalMessages.toList()
    val byId = LinkedHashMap<String, MessageUiModel>(ordered.size)
    val metaById = LinkedHashMap<String, ChatMessageRenderMeta>(ordered.size)
    val readyMedia = ArrayList<MessageUiModel>()
    val readyMediaPaths = ArrayList<String>()
    val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    for (i in ordered.indices) {
        val m = ordered[i]
        byId[m.id] = m
        // Messages are compared by position. If the order shifted, the ids differ and
        // `canReuseRenderMeta` forces a rebuild. Example: previous [a, b], next [a, b'] with only
        // b's text edited: a keeps its metadata and b is rebuilt.
        val oldMsg = previous.chronologicalMessages.getOrNull(i)
        val oldMeta = previous.messageMetaById[m.id]
        val meta = if (oldMsg != null && oldMeta != null && canReuseRenderMeta(oldMsg, m)) {
            oldMeta
        } else {
            buildChatMessageRenderMeta(m, timeFmt)
        }
        metaById[m.id] = meta
        if (m.isGalleryMediaReady()) {
            readyMedia.add(m)
            readyMediaPaths.add(m.mediaPath!!)
        }
    }
    return ChatRenderDerivedData(
        chronologicalMessages = ordered,
        messageById = byId,
        mediaMessages = readyMedia,
        mediaPaths = readyMediaPaths,
        messageMetaById = metaById,
    )
}

private fun buildChatMessageRenderMeta(
    message: MessageUiModel,
    timeFormatter: SimpleDateFormat,
): ChatMessageRenderMeta {
    // Produces a 24-hour `HH:mm` label in the default time zone.
    val formattedTime = timeFormatter.format(Date(message.timestamp))
    // Only non-blank text messages are scanned for a link-preview URL.
    val linkPreviewUrl = if (message.type == MessageType.TEXT && message.content.isNotBlank()) {
        extractFirstUrl(message.content)
    } else {
        null
    }
    // Takes the larger of the stored duration and the `m:ss` text of a voice message. Example:
    // `mediaDuration` null and content "1:05" give 65,000 ms.
    val mediaDurationMs = maxOf(
        message.mediaDuration ?: 0L,
        if (message.type == MessageType.VOICE) parseVoiceDurationToMs(message.content) else 0L,
    )
    return ChatMessageRenderMeta(
        timestampLabel = formattedTime,
        firstUrl = linkPreviewUrl,
        voiceDurationMs = mediaDurationMs,
    )
}

/**
 * These five fields are exactly what `buildChatMessageRenderMeta` reads. If the metadata starts
 * depending on another field, that field must be compared here too, or stale metadata will be
 * reused.
 */
private fun canReuseRenderMeta(previous: MessageUiModel, next: MessageUiModel): Boolean {
    return previous.id == next.id &&
        previous.type == next.type &&
        previous.timestamp == next.timestamp &&
        previous.content == next.content &&
        previous.mediaDuration == next.mediaDuration
}

private fun MessageUiModel.isGalleryMediaReady(): Boolean {
    val path = mediaPath ?: return false
    if (type != MessageType.IMAGE && type != MessageType.VIDEO) return false
    if (path.startsWith("failed:") || path.startsWith("relay:") || path.startsWith("s3:")) return false
    if (path.startsWith("content://")) return true
    return MediaUrlCodec.localFileExists(path.removePrefix("file://"))
}

private fun parseVoiceDurationToMs(durationStr: String): Long {
    return try {
        // Only text with exactly two colon-separated parts is parsed, and a non-numeric part
        // counts as 0. "2:xx" gives 120,000 ms, and "1:02:03" gives 0.
        val parts = durationStr.split(":")
        if (parts.size == 2) {
            val mins = parts[0].toLongOrNull() ?: 0L
            val secs = parts[1].toLongOrNull() ?: 0L
            ((mins * 60) + secs) * 1000
        } else {
            0L
        }
    } catch (_: Exception) {
        0L
    }
}

/** Stable key for [LazyColumn] media group slots. */
fun mediaGroupStableKey(messages: List<MessageUiModel>): String =
    messages.firstOrNull()?.id ?: "media_group_empty"

/**
 * Date header keys get an `hdr_` prefix to keep them apart from message ids. Albums are keyed by
 * their first message's id, so the key stays stable when later photos join.
 */
fun structureOrderedKeysFromGrouped(grouped: List<ChatListItem>): List<String> = grouped.map { item ->
    when (item) {
        is ChatListItem.DateHeader -> "hdr_${item.key}"
        is ChatListItem.SingleMessage -> item.message.id
        is ChatListItem.MediaGroup -> mediaGroupStableKey(item.messages)
    }
}

/** Changes when the ordered list of item kinds/keys changes (not message text). */
fun lazyListStructureFingerprint(orderedKeys: List<String>): Long {
    // A 31-based polynomial hash over the keys that wraps on overflow. Example: keys ["a"] give
    // 1·31 + 97 = 128. Different key lists can produce the same value.
    var acc = 1L
    for (k in orderedKeys) {
        acc = acc * 31 + k.hashCode().toLong()
    }
    return acc
}

internal fun buildChatTimelineSnapshot(
    chatRender: ChatRenderState,
    firstUnreadId: String?,
    unreadCountOnOpen: Int,
): ChatTimelineSnapshot {
    // Even an empty timeline keeps the conversation id.
    if (chatRender.orderedKeys.isEmpty()) {
        return ChatTimelineSnapshot.empty.copy(conversationId = chatRender.conversationId)
    }
    // Two extra slots leave room for the typing indicator and the unread separator.
    val slots = ArrayList<ChatTimelineSlot>(chatRender.orderedKeys.size + 2)
    val slotIndexByKey = LinkedHashMap<String, Int>(chatRender.orderedKeys.size + 2)
    val messageSlotIndexById = LinkedHashMap<String, Int>(chatRender.derivedData.chronologicalMessages.size)

    // Records the index before appending, so each key maps to its own position. If a key repeats,
    // the later slot wins.
    fun addSlot(slot: ChatTimelineSlot) {
        slotIndexByKey[slot.key] = slots.size
        slots += slot
    }

    // In a non-empty timeline the typing indicator is always slot 0.
    addSlot(ChatTimelineSlot.TypingIndicator)
    for (rowKey in chatRender.orderedKeys) {
        // Keys with no entry in `items` are skipped. Date headers get no slot here, unlike in
        // `structureOrderedKeysFromGrouped`.
        when (val item = chatRender.items[rowKey] ?: continue) {
            is ChatListItem.DateHeader -> continue
            is ChatListItem.SingleMessage -> {
                addSlot(ChatTimelineSlot.Message(item, item.message.messageContentType()))
                messageSlotIndexById[item.message.id] = slots.lastIndex
                // The separator goes directly after the first unread message and carries the
                // unread count captured when the chat was opened.
                if (item.message.id == firstUnreadId) {
                    addSlot(ChatTimelineSlot.UnreadSeparator(unreadCountOnOpen))
                }
            }
            is ChatListItem.MediaGroup -> {
                addSlot(ChatTimelineSlot.MediaGroup(item))
                // Every message in an album maps to the album's single slot.
                for (message in item.messages) {
                    messageSlotIndexById[message.id] = slots.lastIndex
                }
            }
        }
    }
    return ChatTimelineSnapshot(
        conversationId = chatRender.conversationId,
        slots = slots,
        slotIndexByKey = slotIndexByKey,
        messageSlotIndexById = messageSlotIndexById,
        structureFingerprint = lazyListStructureFingerprint(slots.map { it.key }),
        firstUnreadId = firstUnreadId,
        unreadCountOnOpen = unreadCountOnOpen,
    )
}

/**
 * Being deleted is checked first, so a deleted image reports "deleted".
 */
private fun MessageUiModel.messageContentType(): String {
    return when {
        isDeleted -> "deleted"
        type == MessageType.IMAGE -> "image"
        type == MessageType.VIDEO -> "video"
        type == MessageType.VOICE -> "voice"
        type == MessageType.FILE -> "file"
        type == MessageType.CALL -> "call"
        else -> "text"
    }
}

/**
 * Holds the fields whose change affects bubble layout. Message text is left out, except as the
 * caption flag for media.
 */
private fun MessageUiModel.structureSignature(): MessageStructureSignature {
    return MessageStructureSignature(
        conversationId = conversationId,
        isFromMe = isFromMe,
        type = type,
        timestamp = timestamp,
        isDeleted = isDeleted,
        isViewOnce = isViewOnce,
        hasReply = hasReplyBoundary(),
        hasMediaCaption = hasMediaCaptionBoundary(),
        canJoinMediaGroup = isMediaAlbumLayoutReady(),
        mediaBatchId = mediaBatchId,
    )
}

/** True when every message keeps the same id and bubble-relevant structural fields. */
fun messageListStructureEqual(
    prev: List<MessageUiModel>,
    next: List<MessageUiModel>,
): Boolean {
    // Compares index by index, so reordered lists count as different even when they hold the same
    // messages.
    if (prev.size != next.size) return false
    for (i in prev.indices) {
        if (prev[i].id != next[i].id) return false
        if (prev[i].structureSignature() != next[i].structureSignature()) return false
    }
    return true
}

/** LazyColumn slot index of a message (typing slot + key order + unread separator). */
fun lazyListSlotIndexOfMessage(
    chatRender: ChatRenderState,
    messageId: String,
    firstUnreadId: String?,
): Int? {
    // Starts at 1 because slot 0 is the typing indicator, and mirrors the snapshot's slot order.
    // Example: keys [m3 (first unread), m2] and `messageId` m2: m3 is at 1, the separator at 2, so
    // the result is 3.
    var lazyIndex = 1
    for (rowKey in chatRender.orderedKeys) {
        when (val item = chatRender.items[rowKey] ?: continue) {
            is ChatListItem.DateHeader -> Unit
            is ChatListItem.SingleMessage -> {
                if (item.message.id == messageId) return lazyIndex
                lazyIndex++
                if (item.message.id == firstUnreadId) lazyIndex++
            }
            is ChatListItem.MediaGroup -> {
                // Any member of an album resolves to the album's slot.
                if (item.messages.any { it.id == messageId }) return lazyIndex
                lazyIndex++
            }
        }
    }
    return null
}

/**
 * Maps a Compose [LazyListState.layoutInfo] key (stable rowKey, [UNREAD_SEPARATOR_KEY], typing)
 * to a LazyColumn slot index.
 */
fun lazyListSlotIndexForComposeLazyKey(
    chatRender: ChatRenderState,
    composeLazyKey: Any?,
    firstUnreadId: String?,
): Int? {
    if (composeLazyKey == null) return null
    // The typing indicator is always slot 0.
    if (composeLazyKey == TYPING_INDICATOR_KEY) return 0
    var lazyIndex = 1
    for (rowKey in chatRender.orderedKeys) {
        when (val item = chatRender.items[rowKey] ?: continue) {
            is ChatListItem.DateHeader -> Unit
            is ChatListItem.SingleMessage -> {
                if (item.message.id == composeLazyKey) return lazyIndex
                lazyIndex++
                if (item.message.id == firstUnreadId) {
                    // The separator key resolves only right after the first unread message.
                    // Without a first unread id it is never found.
                    if (composeLazyKey == UNREAD_SEPARATOR_KEY) return lazyIndex
                    lazyIndex++
                }
            }
            is ChatListItem.MediaGroup -> {
                // Albums are matched by their stable key (the first message's id), not by the ids
                // of the other members.
                if (mediaGroupStableKey(item.messages) == composeLazyKey) return lazyIndex
                lazyIndex++
            }
        }
    }
    return null
}

fun lazyListTotalItemCount(
    chatRender: ChatRenderState,
    firstUnreadId: String?,
): Int {
    var count = 0
    for (rowKey in chatRender.orderedKeys) {
        when (val item = chatRender.items[rowKey] ?: continue) {
            is ChatListItem.DateHeader -> Unit
            is ChatListItem.SingleMessage -> {
                count++
                if (item.message.id == firstUnreadId) count++
            }
            is ChatListItem.MediaGroup -> count++
        }
    }
    // Adds 1 for the typing slot. Date headers are not counted, so this equals the snapshot's slot
    // count for the same inputs.
    return 1 /* typing */ + count
}

/**
 * The order of checks matters: a deleted image is `Deleted`, and the `CALL` check runs before the
 * media check.
 */
private fun MessageUiModel.groupingRole(): MessageGroupingRole = when {
    isDeleted -> MessageGroupingRole.Deleted
    type == MessageType.CALL -> MessageGroupingRole.Call
    isMediaMessage() -> MessageGroupingRole.Media
    type == MessageType.VOICE -> MessageGroupingRole.Voice
    type == MessageType.FILE -> MessageGroupingRole.File
    else -> MessageGroupingRole.Text
}

/**
 * An image or video without a media path is not treated as media.
 */
private fun MessageUiModel.isMediaMessage(): Boolean =
    (type == MessageType.IMAGE || type == MessageType.VIDEO) && mediaPath != null

/** Candidate for the media album (does not imply layout-ready or settled). */
fun MessageUiModel.isMediaAlbumLayoutCandidate(): Boolean =
    isMediaMessage() && !isDeleted && !isViewOnce

private fun MessageUiModel.isMediaLocallyAvailable(): Boolean {
    val path = mediaPath ?: return false
    return path.startsWith("/") || path.startsWith("file:") || path.startsWith("content://")
}

/**
 * Messages that are still sending or have failed stay out of albums until they settle.
 */
fun MessageUiModel.isMediaAlbumLayoutReady(): Boolean =
    isMediaAlbumLayoutCandidate() &&
        isMediaLocallyAvailable() &&
        status != MessageStatus.SENDING &&
        status != MessageStatus.FAILED

/**
 * Ids in the suppressed set never settle into an album, even when layout-ready.
 */
private fun MessageUiModel.canSettleIntoMediaAlbum(suppressedMediaAlbumIds: Set<String>): Boolean =
    isMediaAlbumLayoutReady() && id !in suppressedMediaAlbumIds

private fun MessageUiModel.hasReplyBoundary(): Boolean =
    replyToId != null || replyToContent != null

private fun MessageUiModel.hasMediaCaptionBoundary(): Boolean =
    isMediaMessage() && content.isNotBlank()

/**
 * Creates a new formatter on each call. The key compares calendar days in the default time zone.
 */
private fun dayKey(timestamp: Long): String {
    val fmt = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    return fmt.format(Date(timestamp))
}

private fun sameDay(a: Long, b: Long): Boolean = dayKey(a) == dayKey(b)

private fun withinGroupWindow(older: MessageUiModel, newer: MessageUiModel): Boolean {
    // When the newer message has an earlier timestamp, the pair never groups.
    if (newer.timestamp < older.timestamp) return false
    return (newer.timestamp - older.timestamp) < GROUP_TIME_WINDOW_MS
}

/**
 * Whether two adjacent messages may share the visual tight (shared-edge) spacing used
 * for text / voice rows and album-ready media; files, calls and deleted rows do not participate.
 */
private fun canShareBubbleGroup(
    older: MessageUiModel?,
    newer: MessageUiModel?,
    suppressedMediaAlbumIds: Set<String>,
): Boolean {
    if (older == null || newer == null) return false
    if (older.isFromMe != newer.isFromMe) return false
    if (!sameDay(older.timestamp, newer.timestamp)) return false
    if (!withinGroupWindow(older, newer)) return false
    if (older.hasReplyBoundary() || newer.hasReplyBoundary()) return false

    // Both messages need the same role. For example, a text followed by a voice message never
    // shares a bubble edge.
    val role = older.groupingRole()
    if (role != newer.groupingRole()) return false

    when (role) {
        MessageGroupingRole.Text,
        MessageGroupingRole.Voice -> Unit
        // Media pairs share an edge only when both could settle into an album, are not view-once
        // and have no caption.
        MessageGroupingRole.Media -> {
            if (!older.canSettleIntoMediaAlbum(suppressedMediaAlbumIds) ||
                !newer.canSettleIntoMediaAlbum(suppressedMediaAlbumIds)
            ) {
                return false
            }
            if (older.isViewOnce || newer.isViewOnce) return false
            if (older.hasMediaCaptionBoundary() || newer.hasMediaCaptionBoundary()) return false
        }
        // Files, calls and deleted rows always keep separate bubbles.
        MessageGroupingRole.File,
        MessageGroupingRole.Call,
        MessageGroupingRole.Deleted -> return false
    }
    return true
}

/**
 * Decides whether `current` can extend the album that ends with `previous`. A shared non-null
 * batch id skips the day, time-window, reply and caption checks. Example: two images 10 minutes
 * apart join only if they share a batch id, because 10 minutes is past the 3-minute window.
 */
private fun canJoinMediaAlbum(
    previous: MessageUiModel?,
    current: MessageUiModel,
    suppressedMediaAlbumIds: Set<String>,
): Boolean {
    if (previous == null) return false
    if (!previous.isMediaMessage() || !current.isMediaMessage()) return false
    if (!previous.canSettleIntoMediaAlbum(suppressedMediaAlbumIds) ||
        !current.canSettleIntoMediaAlbum(suppressedMediaAlbumIds)
    ) {
        return false
    }
    if (previous.isDeleted || current.isDeleted) return false
    if (previous.isViewOnce || current.isViewOnce) return false
    if (previous.isFromMe != current.isFromMe) return false
    val batchA = previous.mediaBatchId
    val batchB = current.mediaBatchId
    if (batchA != null && batchA == batchB) return true
    if (!sameDay(previous.timestamp, current.timestamp)) return false
    if (!withinGroupWindow(previous, current)) return false
    if (previous.hasReplyBoundary() || current.hasReplyBoundary()) return false
    if (previous.hasMediaCaptionBoundary() || current.hasMediaCaptionBoundary()) return false
    return true
}

/** All timeline messages in one chronological oldest→newest list. */
fun flatMessagesChronologicalFromRender(chatRender: ChatRenderState): List<MessageUiModel> {
    val order = chatRender.orderedKeys
    if (order.isEmpty()) return emptyList()
    val out = ArrayList<MessageUiModel>()
    // `orderedKeys` is walked from its end to produce oldest-to-newest order. Header and missing
    // keys are skipped.
    for (i in order.indices.reversed()) {
        when (val item = chatRender.items[order[i]]) {
            is ChatListItem.SingleMessage -> out.add(item.message)
            is ChatListItem.MediaGroup -> out.addAll(item.messages)
            else -> Unit
        }
    }
    return out
}

/**
 * Full rebuild path: [groupConsecutiveMedia], then [insertDateHeaders] and [computeBubbleGrouping],
 * reversed to newest-first order.
 */
fun buildGroupedChatListItems(
    messages: List<MessageUiModel>,
    suppressedMediaAlbumIds: Set<String> = emptySet(),
): List<ChatListItem> {
    // The input must be oldest to newest, because the window check treats the earlier element as
    // the older message.
    if (messages.isEmpty()) return emptyList()
    return computeBubbleGrouping(
        insertDateHeaders(
            groupConsecutiveMedia(messages, suppressedMediaAlbumIds),
        ),
        suppressedMediaAlbumIds,
    ).asReversed()
}

/**
 * Derives [isGroupedTop] / [isGroupedBottom] on each [ChatListItem.SingleMessage] from
 * neighbouring messages. Date headers and media groups act as hard boundaries.
 */
private fun computeBubbleGrouping(
    items: List<ChatListItem>,
    suppressedMediaAlbumIds: Set<String>,
): List<ChatListItem> {
    // With fewer than two rows, the flags are left as they already are.
    if (items.size < 2) return items
    return items.mapIndexed { idx, item ->
        if (item !is ChatListItem.SingleMessage) return@mapIndexed item
        val msg = item.message
        // A neighbour that is a header or an album becomes null, which forces a group edge.
        val prev = (items.getOrNull(idx - 1) as? ChatListItem.SingleMessage)?.message
        val next = (items.getOrNull(idx + 1) as? ChatListItem.SingleMessage)?.message
        // "First" means the older side. Example: three close texts from me get (first, not last),
        // (not first, not last), (not first, last).
        item.copy(
            isFirstInGroup = !canShareBubbleGroup(prev, msg, suppressedMediaAlbumIds),
            isLastInGroup = !canShareBubbleGroup(msg, next, suppressedMediaAlbumIds),
        )
    }
}

private fun groupConsecutiveMedia(
    messages: List<MessageUiModel>,
    suppressedMediaAlbumIds: Set<String>,
): List<ChatListItem> {
    val result = mutableListOf<ChatListItem>()
    var currentGroup = mutableListOf<MessageUiModel>()

    fun flushGroup() {
        when {
            // A run of one becomes a `SingleMessage`. The run is copied because `currentGroup` is
            // replaced right after.
            currentGroup.size > 1 -> result.add(ChatListItem.MediaGroup(ArrayList(currentGroup)))
            currentGroup.size == 1 -> result.add(ChatListItem.SingleMessage(currentGroup.first()))
        }
        currentGroup = mutableListOf()
    }

    for (msg in messages) {
        // Any non-media or deleted message ends the current run. Example: a text between two
        // images splits them.
        if (msg.isMediaMessage() && !msg.isDeleted) {
            if (currentGroup.isEmpty()) {
                currentGroup.add(msg)
            } else {
                val last = currentGroup.last()
                // Each new photo is compared only with the last photo of the run, so an album can
                // grow step by step beyond a window measured from its first photo.
                if (canJoinMediaAlbum(last, msg, suppressedMediaAlbumIds)) {
                    currentGroup.add(msg)
                } else {
                    flushGroup()
                    currentGroup.add(msg)
                }
            }
        } else {
            flushGroup()
            result.add(ChatListItem.SingleMessage(msg))
        }
    }
    // Flushes the last run, which no later message would close.
    flushGroup()
    return result
}

fun aggregateMediaAlbumStatus(messages: List<MessageUiModel>): MessageStatus {
    // An empty album reports `SENT`.
    if (messages.isEmpty()) return MessageStatus.SENT
    // Priority is: any failed, then any sending, then all read, then all delivered or read, then
    // all at least sent. Example: [READ, DELIVERED] gives DELIVERED, and [READ, SENT] gives SENT.
    if (messages.any { it.status == MessageStatus.FAILED }) return MessageStatus.FAILED
    if (messages.any { it.status == MessageStatus.SENDING }) return MessageStatus.SENDING
    if (messages.all { it.status == MessageStatus.READ }) return MessageStatus.READ
    if (messages.all { it.status == MessageStatus.DELIVERED || it.status == MessageStatus.READ }) {
        return MessageStatus.DELIVERED
    }
    return if (messages.all { it.status == MessageStatus.SENT || it.status == MessageStatus.DELIVERED || it.status == MessageStatus.READ }) {
        MessageStatus.SENT
    } else {
        // Reached only when some status is none of SENT, DELIVERED or READ.
        MessageStatus.SENDING
    }
}

private fun insertDateHeaders(items: List<ChatListItem>): List<ChatListItem> {
    if (items.isEmpty()) return items
    val result = mutableListOf<ChatListItem>()
    var lastDateKey: String? = null

    for (item in items) {
        // An album is dated by its first message. Headers already in the input are dropped and
        // built again.
        val ts = when (item) {
            is ChatListItem.SingleMessage -> item.message.timestamp
            is ChatListItem.MediaGroup -> item.messages.first().timestamp
            is ChatListItem.DateHeader -> continue
        }
        val dKey = dayKey(ts)
        // The input is oldest first, so each header comes before the first row of its day.
        if (dKey != lastDateKey) {
            lastDateKey = dKey
            result.add(
                ChatListItem.DateHeader(
                    label = formatDateForHeader(ts),
                    key = "date_$dKey",
                ),
            )
        }
        result.add(item)
    }
    return result
}

fun formatDateForHeader(timestamp: Long): String {
    val today = Calendar.getInstance()
    val date = Calendar.getInstance().apply { this.timeInMillis = timestamp }
    // "Today" and "Yesterday" compare year and day-of-year. Yesterday is found with
    // `Calendar.add`, which also handles year changes, so on 1 January it matches 31 December.
    // Other dates this year get a weekday label; older ones include the year.
    return when {
        today.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
            today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR) ->
            "Today"
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.let { y ->
            y.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                y.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
        } -> "Yesterday"
        today.get(Calendar.YEAR) == date.get(Calendar.YEAR) ->
            SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(Date(timestamp))
        else ->
            SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(timestamp))
    }
}
