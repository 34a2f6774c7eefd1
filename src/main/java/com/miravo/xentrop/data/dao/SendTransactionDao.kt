/*
 * Groups the database writes for sending a message so that each group commits or rolls back as one
 * Room transaction. Message and outbox rows are inserted with replace-on-conflict. The
 * conversation summary only moves forward by local sequence number. A send is completed by marking
 * the queued message and then removing its outbox entry.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.miravo.xentrop.data.entity.DeliveryStatus
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.OutboxEntity

/**
 * Bundles the multi-statement writes backing a send so each group runs in a
 * single Room transaction.
 */
@Dao
abstract class SendTransactionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMessage(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertOutbox(outbox: OutboxEntity)

    @Query(
        """
        UPDATE messages
        SET status = CASE WHEN status = ${DeliveryStatus.STABLE} THEN status ELSE ${DeliveryStatus.SENT} END
        WHERE id = :messageId
        AND status = ${MessageEntity.STATUS_QUEUED}
        """,
    )
    /**
     * Only a row whose status is still queued is changed. The returned row count is 0 when the
     * message has already left that state, so a repeated or late call changes nothing.
     */
    abstract suspend fun markMessageSentFromQueued(messageId: String): Int

    @Query(
        """
        UPDATE messages
        SET status = CASE WHEN status = ${DeliveryStatus.STABLE} THEN status ELSE ${DeliveryStatus.READ_NOTICE_FAILED} END
        WHERE id = :messageId
        AND status = ${MessageEntity.STATUS_QUEUED}
        """,
    )
    /**
     * Uses the same queued-only guard as the sent transition, and its Int result reports whether a
     * row actually changed.
     */
    abstract suspend fun markMessageFailedFromQueued(messageId: String): Int

    @Query("DELETE FROM outbox_queue WHERE message_id = :id")
    abstract suspend fun deleteOutbox(id: String)

    @Query(
        """
        UPDATE conversations
        SET lastMessageId = :messageId,
            lastMessageText = :text,
            lastMessageTime = :time,
            isArchived = 0,
            localSeqNum = CASE WHEN localSeqNum > :localSeqNum THEN localSeqNum ELSE :localSeqNum END
        WHERE id = :conversationId
        AND localSeqNum < :localSeqNum
        """,
    )
    /**
     * The WHERE clause lets only a newer sequence number move the summary forward. For example,
     * with 7 stored, passing 5 changes nothing, and passing 9 sets 9 along with the new text and
     * time. Any successful update also unarchives the conversation.
     */
    abstract suspend fun updateConversationAfterPersistedSend(
        conversationId: String,
        messageId: String,
        text: String,
        time: Long,
        localSeqNum: Long,
    )

    /**
     * The message row and its outbox entry commit together, so neither can exist without the
     * other.
     */
    @Transaction
    open suspend fun persistSend(
        message: MessageEntity,
        outbox: OutboxEntity,
    ) {
        insertMessage(message)
        insertOutbox(outbox)
    }

    /**
     * Stores the message and updates the conversation summary, but creates no outbox entry.
     */
    @Transaction
    open suspend fun persistSavedTextSend(
        message: MessageEntity,
        lastMessageText: String,
        lastMessageTime: Long,
        localSeqNum: Long,
    ) {
        insertMessage(message)
        updateConversationAfterPersistedSend(
            message.conversationId,
            message.id,
            lastMessageText,
            lastMessageTime,
            localSeqNum,
        )
    }

    @Transaction
    open suspend fun persistTextSend(
        message: MessageEntity,
        outbox: OutboxEntity,
        lastMessageText: String,
        lastMessageTime: Long,
        localSeqNum: Long,
    ) {
        insertMessage(message)
        insertOutbox(outbox)
        updateConversationAfterPersistedSend(
            message.conversationId,
            message.id,
            lastMessageText,
            lastMessageTime,
            localSeqNum,
        )
    }

    @Transaction
    open suspend fun completeSend(messageId: String) {
        // The Int result is ignored, so the outbox row is deleted even when the message was no
        // longer queued.
        markMessageSentFromQueued(messageId)
        deleteOutbox(messageId)
    }

    /**
     * Unlike the queued-only transitions above, this sets any status regardless of the current
     * one.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :messageId")
    abstract suspend fun updateMessageStatus(
        messageId: String,
        status: Int,
    )
}
