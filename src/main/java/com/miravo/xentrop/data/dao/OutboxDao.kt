/*
 * Room access to the outbox_queue send queue, keyed by message_id. Senders read due entries with
 * getPendingMessages and take each one with tryClaimForSend, which flips it to SENDING only while
 * no one else holds it. On failure, markFailed puts the entry back to PENDING with a later
 * next_retry_at, and delete removes an entry by message id. A SENDING entry whose updated_at is
 * more than 60 seconds old counts as abandoned and can be picked and claimed again.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miravo.xentrop.data.entity.OutboxEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {

    /**
     * Replaces an existing entry with the same key, so its status and retries take the new
     * entity's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: OutboxEntity)

    /**
     * Leaves an existing entry untouched; Room returns -1 when the insert is ignored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(entry: OutboxEntity): Long

    @Query("DELETE FROM outbox_queue WHERE message_id = :id")
    suspend fun delete(id: String)

    /**
     * Returns due entries, oldest first: next_retry_at <= now and either PENDING or a stale
     * SENDING. With now = 100_000 the threshold is 40_000, so a SENDING entry last updated at
     * 30_000 is returned and one at 50_000 is not.
     */
    @Query("SELECT * FROM outbox_queue WHERE next_retry_at <= :now AND (status = 'PENDING' OR (status = 'SENDING' AND updated_at < :staleThreshold)) ORDER BY created_at ASC")
    suspend fun getPendingMessages(
        now: Long = System.currentTimeMillis(),
        staleThreshold: Long = System.currentTimeMillis() - 60_000
    ): List<OutboxEntity>

    /** Claim a message for sending. Returns 1 on success, 0 if already claimed/sent. */
    @Query("UPDATE outbox_queue SET status = 'SENDING', updated_at = :now WHERE message_id = :id AND (status = 'PENDING' OR (status = 'SENDING' AND updated_at < :staleThreshold))")
    suspend fun tryClaimForSend(
        id: String,
        now: Long = System.currentTimeMillis(),
        staleThreshold: Long = System.currentTimeMillis() - 60_000
    ): Int

    /** Mark failed, return to PENDING for backoff retry. */
    @Query("UPDATE outbox_queue SET status = 'PENDING', retries = retries + 1, last_error = :error, updated_at = :now, next_retry_at = :nextRetry WHERE message_id = :id")
    suspend fun markFailed(id: String, error: String, now: Long = System.currentTimeMillis(), nextRetry: Long)

    /** Reset any messages stuck in SENDING state back to PENDING. */
    @Query("UPDATE outbox_queue SET status = 'PENDING' WHERE status = 'SENDING'")
    suspend fun resetAllSendingToPending()

    /**
     * Counts entries whose message_id has no row in messages.
     */
    @Query("SELECT COUNT(*) FROM outbox_queue o WHERE NOT EXISTS (SELECT 1 FROM messages m WHERE m.id = o.message_id)")
    suspend fun countOrphanOutboxEntries(): Int

    @Query("DELETE FROM outbox_queue")
    suspend fun deleteAll()

    /**
     * Touches only PENDING entries: retries go back to 0, the error is cleared, and next_retry_at
     * 0 makes the entry due at once; a SENDING entry is left alone.
     */
    @Query("UPDATE outbox_queue SET status = 'PENDING', retries = 0, last_error = null, next_retry_at = 0 WHERE message_id = :id AND status = 'PENDING'")
    suspend fun wakeForManualRetry(id: String)

    /**
     * Like wakeForManualRetry but keeps retries and last_error; returns 0 when the entry is
     * missing or not PENDING.
     */
    @Query("UPDATE outbox_queue SET next_retry_at = 0 WHERE message_id = :id AND status = 'PENDING'")
    suspend fun wakeForImmediateRetryIfNotSending(id: String): Int

    /**
     * Counts PENDING and SENDING entries whether or not they are due yet.
     */
    @Query("SELECT COUNT(*) FROM outbox_queue WHERE status IN ('PENDING', 'SENDING')")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM outbox_queue WHERE conversation_id = :conversationId AND status IN ('PENDING', 'SENDING')")
    fun pendingCountForConversation(conversationId: String): Flow<Int>

    @Query("SELECT * FROM outbox_queue WHERE message_id = :id LIMIT 1")
    suspend fun getById(id: String): OutboxEntity?
}
