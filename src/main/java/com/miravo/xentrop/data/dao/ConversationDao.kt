/*
 * Room access to the conversations table: listing by latest message time, lookups by id, contact,
 * mailbox or saved-messages flag, and column updates for session data, mailbox, the last-message
 * preview, sequence counters and unread counts. Session, mailbox and local sequence changes stamp
 * updatedAt. Last-message, remote sequence and unread changes leave it as it was.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.miravo.xentrop.data.entity.ConversationEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    
    /**
     * SQLite sorts NULL lowest, so DESC puts conversations with no lastMessageTime after all dated
     * ones.
     */
    @Query("SELECT * FROM conversations ORDER BY lastMessageTime DESC")
    fun getAllConversations(): Flow<List<ConversationEntity>>

    /**
     * Same ordering as getAllConversations, read once instead of as a stream.
     */
    @Query("SELECT * FROM conversations ORDER BY lastMessageTime DESC")
    suspend fun getAllConversationsSync(): List<ConversationEntity>
    
    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getConversation(id: String): ConversationEntity?
    
    @Query("SELECT * FROM conversations WHERE contactId = :contactId AND isArchived = 0")
    suspend fun getConversationByContact(contactId: String): ConversationEntity?
    
    @Query("SELECT * FROM conversations WHERE senderMailboxAddress = :address OR receiverMailboxAddress = :address")
    suspend fun getConversationByMailbox(address: String): ConversationEntity?
    
    @Query("SELECT * FROM conversations WHERE sessionData IS NOT NULL")
    suspend fun getConversationsWithSessions(): List<ConversationEntity>
    
    /**
     * Without ORDER BY, which row comes back is unspecified if more than one row has the flag set.
     */
    @Query("SELECT * FROM conversations WHERE isSavedMessages = 1 LIMIT 1")
    suspend fun getSavedMessages(): ConversationEntity?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conversation: ConversationEntity)
    
    @Update
    suspend fun update(conversation: ConversationEntity)
    
    @Delete
    suspend fun delete(conversation: ConversationEntity)
    
    /**
     * Deletes by id without loading the row first; delete instead matches on the passed entity's
     * primary key.
     */
    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteById(id: String)
    
    @Query("DELETE FROM conversations")
    suspend fun deleteAllConversations()
    
    /**
     * sessionId and sessionData are written together; a non-null sessionData is what makes a row
     * appear in getConversationsWithSessions.
     */
    @Query("UPDATE conversations SET sessionId = :sessionId, sessionData = :sessionData, updatedAt = :now WHERE id = :conversationId")
    suspend fun updateSessionData(conversationId: String, sessionId: String, sessionData: ByteArray, now: Long = System.currentTimeMillis())
    
    /**
     * Only the sender address changes, though getConversationByMailbox matches on either the
     * sender or the receiver address.
     */
    @Query("UPDATE conversations SET senderMailboxAddress = :mailbox, updatedAt = :now WHERE id = :conversationId")
    suspend fun updateMailbox(conversationId: String, mailbox: String, now: Long = System.currentTimeMillis())
    
    /**
     * No time comparison is made, so a call with an older time still replaces a newer preview.
     */
    @Query("UPDATE conversations SET lastMessageId = :messageId, lastMessageText = :text, lastMessageTime = :time WHERE id = :conversationId")
    suspend fun updateLastMessage(conversationId: String, messageId: String, text: String, time: Long)
    
    /**
     * The increment runs in SQL without returning the result; read getLocalSeqNum afterwards for
     * the new value.
     */
    @Query("UPDATE conversations SET localSeqNum = localSeqNum + 1, updatedAt = :now WHERE id = :conversationId")
    suspend fun incrementLocalSeqNum(conversationId: String, now: Long = System.currentTimeMillis())
    
    /**
     * Stores seqNum as given, with no check that it is higher than the current value.
     */
    @Query("UPDATE conversations SET lastRemoteSeqNum = :seqNum WHERE id = :conversationId")
    suspend fun updateRemoteSeqNum(conversationId: String, seqNum: Long)
    
    /**
     * Returns null when no conversation has this id.
     */
    @Query("SELECT localSeqNum FROM conversations WHERE id = :conversationId")
    suspend fun getLocalSeqNum(conversationId: String): Long?
    
    @Query("SELECT lastRemoteSeqNum FROM conversations WHERE id = :conversationId")
    suspend fun getRemoteSeqNum(conversationId: String): Long?
    
    @Query("UPDATE conversations SET unreadCount = unreadCount + 1 WHERE id = :conversationId")
    suspend fun incrementUnread(conversationId: String)
    
    /**
     * Resets the count to 0 whatever it was; incrementUnread adds exactly one per call.
     */
    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :conversationId")
    suspend fun clearUnread(conversationId: String)
}
