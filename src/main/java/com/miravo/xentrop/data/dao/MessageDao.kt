/*
 * Room access to the messages table: live reads for chat screens, one-shot snapshots, status and
 * read bookkeeping, media download tracking, soft deletion and full-text search. Reaction changes
 * read the reactions JSON text, edit it through parseReactionsObj and write it back in one
 * transaction per call. Media recovery queries pick rows by content type, missing local files and
 * a non-empty envelope platform, and skip conversations with is_paused = 1. The mark* download
 * methods keep the attempt count and the is_remote_media_unrecoverable flag on those same rows.
 * Soft-deleted rows (is_deleted = 1) stay in the table but drop out of the sent and received
 * counts and of every unresolved or recoverable media query.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

@Dao
interface MessageDao {

    /**
     * Room re-emits the whole list, oldest first, each time the messages table changes.
     */
    @Query("SELECT * FROM messages WHERE conversation_id = :conversationId ORDER BY created_at ASC")
    fun getMessagesForConversation(conversationId: String): Flow<List<MessageEntity>>

    /**
     * The inner query takes the newest :limit rows and the outer query puts them back in time
     * order; with 200 messages and limit 50 it emits messages 151 to 200, oldest first.
     */
    @Query("SELECT * FROM (SELECT * FROM messages WHERE conversation_id = :conversationId ORDER BY created_at DESC LIMIT :limit) ORDER BY created_at ASC")
    fun getRecentMessages(conversationId: String, limit: Int): Flow<List<MessageEntity>>

    /**
     * REPLACE overwrites a row with the same key as a whole, so values left at their defaults on
     * the new entity replace stored ones such as read_at or reactions.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity)
    
    /** All messages currently in a conversation. */
    @Query("SELECT * FROM messages WHERE conversation_id = :conversationId")
    suspend fun getMessagesSnapshot(conversationId: String): List<MessageEntity>

    /** Local media paths of local-only messages. */
    @Query("SELECT local_media_path FROM messages WHERE local_only = 1 AND local_media_path IS NOT NULL")
    suspend fun getAllLocalMediaPaths(): List<String>

    /** Local media paths of media rows that can be restored from their remote copy. */
    @Query("SELECT local_media_path FROM messages WHERE is_deleted = 0 AND local_media_path IS NOT NULL AND local_media_path != '' AND remote_media_url IS NOT NULL AND remote_media_url != '' AND content_type IN ('MEDIA','IMAGE','VOICE','VIDEO','DOODLE')")
    suspend fun getRecoverableLocalMediaPaths(): List<String>

    /** Returns the most recent [limit] messages of a conversation. */
    @Query("SELECT * FROM (SELECT * FROM messages WHERE conversation_id = :conversationId ORDER BY created_at DESC LIMIT :limit)")
    suspend fun getRecentMessagesSnapshot(conversationId: String, limit: Int): List<MessageEntity>

    /**
     * Same REPLACE rule as insert, applied to each row of the list; an empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<MessageEntity>)

    /**
     * Matches the row by the entity's primary key and rewrites every column; if no row matches,
     * nothing changes.
     */
    @Update
    suspend fun update(message: MessageEntity)

    /** Insert only if the id doesn't already exist. Returns row id, or -1 if skipped (duplicate). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(message: MessageEntity): Long

    /**
     * Removes the row outright, unlike markDeleted, which keeps a blanked row in place.
     */
    @Delete
    suspend fun delete(message: MessageEntity)

    /**
     * Null when no row has this id; the reaction helpers below stop at that point.
     */
    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun getMessage(id: String): MessageEntity?

    @Query("UPDATE messages SET read_at = :readAt WHERE id = :messageId")
    suspend fun markRead(messageId: String, readAt: Long = System.currentTimeMillis())

    /**
     * Overwrites content and stamps edited_at, which defaults to the time of the call.
     */
    @Query("UPDATE messages SET content = :newContent, edited_at = :editedAt WHERE id = :messageId")
    suspend fun editMessage(messageId: String, newContent: String, editedAt: Long = System.currentTimeMillis())

    /**
     * Replaces the whole reactions text; the helpers below merge through a JSON object before
     * calling this.
     */
    @Query("UPDATE messages SET reactions = :reaction WHERE id = :messageId")
    suspend fun setReactions(messageId: String, reaction: String)

    @Transaction
    suspend fun setMyReaction(messageId: String, emoji: String) {
        // An unknown id writes nothing.
        val msg = getMessage(messageId) ?: return
        // Stored text that fails to parse becomes an empty object here, so the write below drops
        // whatever was there.
        val obj = parseReactionsObj(msg.reactions)
        obj.put("me", emoji)
        setReactions(messageId, obj.toString())
    }

    /**
     * Removing the last key stores an empty string rather than "{}": {"me":"A"} becomes "", while
     * {"me":"A","peer":"B"} keeps the peer entry.
     */
    @Transaction
    suspend fun removeMyReaction(messageId: String) {
        val msg = getMessage(messageId) ?: return
        val obj = parseReactionsObj(msg.reactions)
        obj.remove("me")
        setReactions(messageId, if (obj.length() == 0) "" else obj.toString())
    }

    /**
     * Mirrors setMyReaction for the "peer" key; the "me" entry stays as stored.
     */
    @Transaction
    suspend fun setPeerReaction(messageId: String, emoji: String) {
        val msg = getMessage(messageId) ?: return
        val obj = parseReactionsObj(msg.reactions)
        obj.put("peer", emoji)
        setReactions(messageId, obj.toString())
    }

    /**
     * Mirrors removeMyReaction for the "peer" key and gives the same empty-string result when
     * nothing remains.
     */
    @Transaction
    suspend fun removePeerReaction(messageId: String) {
        val msg = getMessage(messageId) ?: return
        val obj = parseReactionsObj(msg.reactions)
        obj.remove("peer")
        setReactions(messageId, if (obj.length() == 0) "" else obj.toString())
    }

    /**
     * Null or empty text gives a new empty object, and any parse exception is caught and also
     * gives an empty object, so callers always get an object they can edit.
     */
    private fun parseReactionsObj(raw: String?): org.json.JSONObject {
        return try { if (raw.isNullOrEmpty()) org.json.JSONObject() else org.json.JSONObject(raw) }
        catch (_: Exception) { org.json.JSONObject() }
    }

    /**
     * Hard delete of every row in the conversation, not a soft delete.
     */
    @Query("DELETE FROM messages WHERE conversation_id = :conversationId")
    suspend fun deleteAllForConversation(conversationId: String)

    /**
     * Hard delete of the whole table.
     */
    @Query("DELETE FROM messages")
    suspend fun deleteAllMessages()

    /**
     * Stamps only incoming, non-deleted rows that have no read_at yet, so rows already read keep
     * their first timestamp; status is not changed.
     */
    @Query("UPDATE messages SET read_at = :readAt WHERE conversation_id = :cid AND read_at IS NULL AND is_deleted = 0 AND direction = 'INCOMING'")
    suspend fun markAllMessagesRead(cid: String, readAt: Long = System.currentTimeMillis())

    /**
     * Uses the same filter as markAllMessagesRead, oldest first, so ids read just before that call
     * are the rows it will stamp, unless other writes happen in between.
     */
    @Query("SELECT id FROM messages WHERE conversation_id = :cid AND read_at IS NULL AND is_deleted = 0 AND direction = 'INCOMING' ORDER BY created_at ASC")
    suspend fun getUnreadReceivedMessageIds(cid: String): List<String>

    /**
     * Moves outgoing rows of the conversation from status 1 to 2 and returns how many changed;
     * rows at any other status are left alone.
     */
    @Query("UPDATE messages SET status = 2 WHERE conversation_id = :cid AND status = 1 AND direction = 'OUTGOING'")
    suspend fun markOutgoingAsRead(cid: String): Int

    /**
     * Outgoing rows only, with no order set.
     */
    @Query("SELECT * FROM messages WHERE conversation_id = :conversationId AND status = :status AND direction = 'OUTGOING'")
    suspend fun getMessagesByStatus(conversationId: String, status: Int): List<MessageEntity>

    /**
     * Reads across all conversations and returns at most 100 rows per call in no set order, so a
     * caller working in batches must call again to reach the rest.
     */
    @Query("SELECT * FROM messages WHERE status = :status AND direction = 'OUTGOING' LIMIT 100")
    suspend fun getOutgoingByStatus(status: Int): List<MessageEntity>

    /**
     * Counts rows whose status is outside 0 to 3; a NULL status is not counted, because NOT IN
     * yields NULL for it.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE status NOT IN (0, 1, 2, 3)")
    suspend fun countMessagesWithIllegalStatus(): Int

    /**
     * These direction counts leave out soft-deleted rows, while countAllMessages includes them.
     */
    @Query("""
        SELECT COUNT(*) FROM messages
        WHERE is_deleted = 0
          AND conversation_id = :conversationId
          AND direction = 'INCOMING'
            """)
    suspend fun getReceivedMessageCount(conversationId: String): Int

    @Query("""
        SELECT COUNT(*) FROM messages
        WHERE is_deleted = 0
                    AND conversation_id = :conversationId
                    AND direction = 'OUTGOING'
            """)
    suspend fun getSentMessageCount(conversationId: String): Int

    /**
     * The since bound is inclusive: a row created exactly at since is counted.
     */
    @Query("""
        SELECT COUNT(*) FROM messages
        WHERE is_deleted = 0
                    AND conversation_id = :conversationId
                    AND direction = 'OUTGOING'
                    AND created_at >= :since
            """)
    suspend fun getSentMessageCountSince(conversationId: String, since: Long): Int

    /**
     * Reads all conversations, soft-deleted rows included, oldest first.
     */
    @Query("SELECT * FROM messages WHERE direction = 'INCOMING' AND created_at >= :since ORDER BY created_at ASC")
    suspend fun getRecentReceivedMessages(since: Long): List<MessageEntity>

    /**
     * Both totals include soft-deleted rows; countMediaMessages uses the same five content types
     * as the media queries.
     */
    @Query("SELECT COUNT(*) FROM messages")
    suspend fun countAllMessages(): Long

    @Query("SELECT COUNT(*) FROM messages WHERE content_type IN ('MEDIA','IMAGE','VOICE','VIDEO','DOODLE')")
    suspend fun countMediaMessages(): Long

    /**
     * Media rows that still lack the local original and/or thumbnail.
     */
    @Query("""
            SELECT DISTINCT m.*
            FROM messages m
            INNER JOIN messages o ON o.id = m.id
            WHERE m.is_deleted = 0
                AND m.content_type IN ('MEDIA','IMAGE','VOICE','VIDEO','DOODLE')
                AND (o.local_media_path IS NULL OR o.local_media_path = ''
                     OR o.local_thumbnail_path IS NULL OR o.local_thumbnail_path = '')
            ORDER BY COALESCE(m.remote_ts, m.created_at) ASC
    """)
    /**
     * DISTINCT keeps one row per message. A null
     * remote_ts falls back to created_at for ordering.
     */
    suspend fun getAllUnresolvedMedia(): List<MessageEntity>

    /**
     * Narrower than getAllUnresolvedMedia: only a NULL local path counts as missing (an empty
     * string does not), thumbnails are ignored, and the remote URL must be non-null but may be
     * empty.
     */
    @Query("SELECT * FROM messages WHERE is_deleted = 0 AND conversation_id = :conversationId AND content_type IN ('MEDIA','IMAGE','VOICE','VIDEO','DOODLE') AND local_media_path IS NULL AND remote_media_url IS NOT NULL")
    suspend fun getUnresolvedMedia(conversationId: String): List<MessageEntity>

    /**
     * Null when the conversation has no incoming rows; deleted rows are included.
     */
    @Query("SELECT created_at FROM messages WHERE conversation_id = :conversationId AND direction = 'INCOMING' ORDER BY created_at DESC LIMIT 1")
    suspend fun getLastReceivedTimestamp(conversationId: String): Long?

    @Query("SELECT id FROM messages WHERE status = 1 AND direction = 'INCOMING' AND conversation_id = :cid ORDER BY created_at ASC LIMIT 1")
    suspend fun getFirstUnreadMessageId(cid: String): String?

    @Query("SELECT COUNT(*) FROM messages WHERE status = 1 AND direction = 'INCOMING' AND conversation_id = :cid")
    fun unreadCountFlow(cid: String): Flow<Int>

    /**
     * Unread here means incoming with status 1; markRead and markAllMessagesRead set only read_at,
     * so they do not lower this count.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE status = 1 AND direction = 'INCOMING' AND conversation_id = :conversationId")
    suspend fun getUnreadCount(conversationId: String): Int

    /**
     * Picks MEDIA or IMAGE rows with no local file and a non-empty remote URL whose attrs text
     * contains the substring "type":"image". This is a plain text match, so spaces inside attrs
     * change the result; stored width and height are not checked.
     */
    @Query("SELECT * FROM messages WHERE (content_type = 'MEDIA' OR content_type = 'IMAGE') AND (local_media_path IS NULL OR local_media_path = '') AND remote_media_url IS NOT NULL AND remote_media_url != '' AND attrs LIKE '%\"type\":\"image\"%'")
    suspend fun getMessagesWithNullDimensions(): List<MessageEntity>

    /** Incoming media rows that have a local path and a remote envelope to restore from. */
        @Query("""
                SELECT DISTINCT m.*
                FROM messages m
                INNER JOIN messages o ON o.id = m.id
                WHERE m.is_deleted = 0
                    AND m.direction = 'INCOMING'
                    AND m.content_type IN ('MEDIA','IMAGE','VIDEO')
                    AND m.conversation_id NOT IN (SELECT id FROM conversations WHERE is_paused = 1)
                    AND o.local_media_path IS NOT NULL AND o.local_media_path != ''
                    AND o.current_envelope_platform IS NOT NULL AND o.current_envelope_platform != ''
            ORDER BY COALESCE(m.remote_ts, m.created_at) DESC
        """)
        /**
         * Newest first; rows in conversations with is_paused = 1 are skipped, and VOICE and DOODLE
         * rows are not included.
         */
        suspend fun getAllRecoverableRemoteMedia(): List<MessageEntity>

        @Query("""
                SELECT DISTINCT m.*
                FROM messages m
                INNER JOIN messages o ON o.id = m.id
                WHERE m.is_deleted = 0
                    AND m.direction = 'INCOMING'
                    AND m.content_type IN ('MEDIA','IMAGE','VOICE')
                    AND m.conversation_id NOT IN (SELECT id FROM conversations WHERE is_paused = 1)
                    AND (o.local_media_path IS NULL OR o.local_media_path = '')
                    AND o.current_envelope_platform IS NOT NULL AND o.current_envelope_platform != ''
            ORDER BY COALESCE(m.remote_ts, m.created_at) DESC
        """)
        /**
         * Returns incoming MEDIA, IMAGE or VOICE rows with no local file (NULL or empty) but a
         * non-empty envelope platform, outside paused conversations, newest first; the result is
         * not limited to VOICE rows.
         */
        suspend fun getAllRecoverableFailedVoiceDownloads(): List<MessageEntity>

        @Query("""
                SELECT DISTINCT m.*
                FROM messages m
                INNER JOIN messages o ON o.id = m.id
                WHERE m.is_deleted = 0
                    AND m.direction = 'INCOMING'
                    AND m.content_type IN ('MEDIA','IMAGE','VIDEO')
                    AND m.conversation_id = :conversationId
                    AND m.conversation_id NOT IN (SELECT id FROM conversations WHERE is_paused = 1)
                    AND o.local_media_path IS NOT NULL AND o.local_media_path != ''
                    AND o.current_envelope_platform IS NOT NULL AND o.current_envelope_platform != ''
            ORDER BY COALESCE(m.remote_ts, m.created_at) DESC
        """)
        /**
         * Per-conversation form of getAllRecoverableRemoteMedia; a paused conversation yields an
         * empty list.
         */
        suspend fun getRecoverableRemoteMedia(conversationId: String): List<MessageEntity>

        @Query("""
                SELECT DISTINCT m.*
                FROM messages m
                INNER JOIN messages o ON o.id = m.id
                WHERE m.is_deleted = 0
                    AND m.direction = 'INCOMING'
                    AND m.content_type IN ('MEDIA','IMAGE','VOICE','VIDEO','DOODLE')
                    AND m.conversation_id = :conversationId
                    AND m.conversation_id NOT IN (SELECT id FROM conversations WHERE is_paused = 1)
                    AND (o.local_media_path IS NULL OR o.local_media_path = ''
                         OR o.local_thumbnail_path IS NULL OR o.local_thumbnail_path = '')
                    AND o.current_envelope_platform IS NOT NULL AND o.current_envelope_platform != ''
            ORDER BY COALESCE(m.remote_ts, m.created_at) ASC
        """)
        /**
         * Per-conversation and wider than getAllRecoverableFailedVoiceDownloads: any of the five
         * media types qualifies, a missing original or thumbnail both count, and the order is
         * oldest first.
         */
        suspend fun getRecoverableFailedVoiceDownloads(conversationId: String): List<MessageEntity>

        /**
         * Records one failed download. The flag is set only when the failed URL equals the current
         * remote URL and attempts is at least 1: failedUrl "u", remoteUrl "u" and attempts 1 give
         * 1, while a different URL, attempts 0 or a null on either side give 0, since = with NULL
         * is not true. A null failedUrl also clears last_remote_download_failed_url_at.
         */
        @Query("""
                UPDATE messages
                SET remote_download_attempt_count = :attempts,
                        last_remote_download_attempt_at = :attemptedAt,
                        last_remote_download_failed_url = :failedUrl,
                        last_remote_download_failed_url_at = CASE WHEN :failedUrl IS NULL THEN NULL ELSE :attemptedAt END,
                        is_remote_media_unrecoverable = CASE
                            WHEN :failedUrl = :remoteUrl AND :attempts >= 1 THEN 1
                            ELSE 0
                        END
                WHERE id = :messageId
        """)
        suspend fun markMediaDownloadFailedRecoverable(
                messageId: String,
                failedUrl: String?,
                remoteUrl: String?,
                attempts: Int,
                attemptedAt: Long
        )

        /**
         * Stamps an attempt without touching the count or the failed URL, and clears the
         * unrecoverable flag that markMediaDownloadFailedRecoverable or markMediaUnrecoverable may
         * have set.
         */
        @Query("""
                UPDATE messages
                SET last_remote_download_attempt_at = :attemptedAt,
                        is_remote_media_unrecoverable = 0
                WHERE id = :messageId
        """)
        suspend fun markMediaDownloadAttempt(
                messageId: String,
                attemptedAt: Long
        )

        /**
         * Forces the flag on and raises the attempt count to at least 1: 0 becomes 1, and 3 stays
         * 3.
         */
        @Query("""
                UPDATE messages
                SET remote_download_attempt_count = MAX(remote_download_attempt_count, 1),
                        last_remote_download_attempt_at = :attemptedAt,
                        is_remote_media_unrecoverable = 1
                WHERE id = :messageId
        """)
        suspend fun markMediaUnrecoverable(
                messageId: String,
                attemptedAt: Long
        )

    /**
     * An unknown message id updates nothing.
     */
    @Query("UPDATE messages SET local_media_path = :localPath WHERE id = :messageId")
    suspend fun updateMediaLocalPath(messageId: String, localPath: String)

    /**
     * Writes the local_media_url column, not local_media_path; the value passed as localPath lands
     * there.
     */
    @Query("UPDATE messages SET local_media_url = :localPath WHERE id = :messageId")
    suspend fun updateMediaUrl(messageId: String, localPath: String)

    /**
     * Replaces remote_media_url only; the attempt counters and the unrecoverable flag are
     * unchanged.
     */
    @Query("UPDATE messages SET remote_media_url = :remoteUrl WHERE id = :messageId")
    suspend fun updateMediaRemoteDescriptor(messageId: String, remoteUrl: String)

    /**
     * Sets width and height only and leaves duration as it is, unlike updateMediaMeta.
     */
    @Query("""
        UPDATE messages
        SET attachment_width = :w,
            attachment_height = :h
        WHERE id = :messageId
    """)
    /**
     * Writes to the message row, keyed by id.
     */
    suspend fun updateMediaDimensions(messageId: String, w: Int, h: Int)

    /**
     * Batch: set width/height/duration on a media message row.
     * Pass 0 for durationMs to leave it unchanged.
     */
    @Query("""
        UPDATE messages
        SET attachment_width = :w,
            attachment_height = :h,
            attachment_duration_ms = CASE WHEN :durationMs > 0 THEN :durationMs ELSE attachment_duration_ms END
        WHERE id = :messageId
    """)
    /**
     * A durationMs of 0 or below keeps the stored duration: (id, 640, 480, 0) changes only the
     * size, while (id, 640, 480, 1500) also sets the duration.
     */
    suspend fun updateMediaMeta(messageId: String, w: Int, h: Int, durationMs: Long)

    /** Update delivery/read status of an outgoing message (status: 0=SENT, 1=DELIVERED, 2=READ).
     *  Only upgrades status — never downgrades (e.g. a late delivery receipt won't overwrite a read receipt). */
    @Query("UPDATE messages SET status = :newStatus WHERE id = :messageId AND direction = 'OUTGOING' AND status < :newStatus")
    suspend fun applyReceiptStatusToOutgoing(messageId: String, newStatus: Int): Int

    /**
     * Returns every non-deleted view-once MEDIA, IMAGE or VOICE row in the conversation; viewed_at
     * is not checked and VIDEO rows are not included.
     */
    @Query("SELECT * FROM messages WHERE is_view_once = 1 AND content_type IN ('MEDIA','IMAGE','VOICE') AND conversation_id = :conversationId AND is_deleted = 0")
    suspend fun getExpiredViewOnceMessages(conversationId: String): List<MessageEntity>

    // ── Message deletion ─────────────────────────────────────────────────────

    @Query("UPDATE messages SET is_deleted = 1, deleted_at = :deletedAt, local_media_path = null, local_media_url = null, remote_media_url = null, attachment_icon_glyph = null, attachment_icon_bg_token = null, payload_json = null, content = '' WHERE id = :messageId")
    suspend fun softDeleteMessage(messageId: String, deletedAt: Long = System.currentTimeMillis())

    /**
     * Runs the same statement as softDeleteMessage: the row stays, its content becomes '', and its
     * media paths, URLs, icon fields and payload become NULL, so it drops out of queries that need
     * is_deleted = 0 or a local path.
     */
    @Query("UPDATE messages SET is_deleted = 1, deleted_at = :deletedAt, local_media_path = null, local_media_url = null, remote_media_url = null, attachment_icon_glyph = null, attachment_icon_bg_token = null, payload_json = null, content = '' WHERE id = :messageId")
    suspend fun markDeleted(messageId: String, deletedAt: Long = System.currentTimeMillis())

    // ── View-once consumption ────────────────────────────────────────────────

    @Query("UPDATE messages SET viewed_at = :viewedAt WHERE id = :messageId AND viewed_at IS NULL")
    suspend fun markViewOnceViewed(messageId: String, viewedAt: Long = System.currentTimeMillis())

    // ── Voice message listened tracking ──────────────────────────────────────

    @Query("UPDATE messages SET voice_listened = 1 WHERE id = :messageId")
    suspend fun markVoiceListened(messageId: String)

    // ── FTS search ───────────────────────────────────────────────────────────

    @Query("""
        SELECT m.* FROM messages m
        INNER JOIN messages_fts fts ON m.rowid = fts.rowid
         WHERE messages_fts MATCH :query
           AND m.conversation_id = :conversationId
         ORDER BY m.created_at DESC
         LIMIT 100
    """)
    /**
     * Joins on rowid, so messages_fts rows must share rowids with messages. The query argument
     * uses FTS MATCH syntax, and SQLite raises an error on a malformed expression. Returns at most
     * 100 hits, newest first.
     */
    suspend fun searchMessages(conversationId: String, query: String): List<MessageEntity>

    /**
     * Flags every row, of any content type, whose trimmed local path is empty and whose envelope
     * source or platform is blank; whitespace-only values count as blank. Returns the number of
     * rows changed.
     */
    @Query("UPDATE messages SET is_remote_media_unrecoverable = 1 WHERE TRIM(COALESCE(local_media_path, '')) = '' AND (TRIM(COALESCE(current_envelope_source, '')) = '' OR TRIM(COALESCE(current_envelope_platform, '')) = '')")
    suspend fun markRecoverableLocalMediaEvicted(): Int

    @Query("""
            UPDATE messages
            SET delivery_state = COALESCE((
                            SELECT r.delivery_state FROM messages r WHERE r.id = messages.reply_to_id LIMIT 1
            ), 0)
            WHERE delivery_state = 1
                AND reply_to_id IS NOT NULL AND reply_to_id != ''
                AND EXISTS (
                        SELECT 1 FROM messages r WHERE r.id = messages.reply_to_id AND r.delivery_state != 1
                )
    """)
    /**
     * For rows at delivery_state 1 that reply to an existing row whose delivery_state is not 1,
     * copies that row's state: a reply at 1 whose target is at 3 becomes 3. Replies whose target
     * is missing, also at 1, or NULL stay unchanged. Returns the number of rows changed.
     */
    suspend fun markDanglingQueuedOutgoingMessagesFailed(): Int

    @Query("""
            UPDATE messages
            SET delivery_state = COALESCE((
                            SELECT r.delivery_state FROM messages r WHERE r.id = messages.reply_to_id LIMIT 1
            ), 0)
            WHERE conversation_id = :conversationId
                AND delivery_state = 1
                AND reply_to_id IS NOT NULL AND reply_to_id != ''
                AND EXISTS (
                        SELECT 1 FROM messages r WHERE r.id = messages.reply_to_id AND r.delivery_state != 1
                )
    """)
    /**
     * Same rule as markDanglingQueuedOutgoingMessagesFailed, limited to one conversation but
     * covering any content type.
     */
    suspend fun markDanglingQueuedOutgoingMediaMessagesFailed(conversationId: String): Int

    @Query("""
            UPDATE messages
                        SET delivery_state = COALESCE((
                                SELECT r.delivery_state FROM messages r WHERE r.id = messages.reply_to_id LIMIT 1
                        ), 0)
            WHERE conversation_id = :conversationId
              AND content_type = 'VOICE'
                            AND delivery_state = 1
                            AND reply_to_id IS NOT NULL AND reply_to_id != ''
                            AND EXISTS (
                                    SELECT 1 FROM messages r WHERE r.id = messages.reply_to_id AND r.delivery_state != 1
                            )
    """)
    /**
     * Same rule again, limited to VOICE rows of one conversation.
     */
    suspend fun markDanglingQueuedOutgoingVoiceMessagesFailed(conversationId: String): Int
}
