package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One chat: a direct conversation with a contact, a group, or the saved-messages self-chat.
 * [sessionData] holds the serialized session for [sessionId]; [localSeqNum] and [remoteSeqNum]
 * are the last sequence numbers sent and received.
 */
@Entity(
    tableName = "conversations",
    indices = [Index("contactId")]
)
data class ConversationEntity(
    @PrimaryKey
    val id: String,
    val contactId: String? = null,
    val isGroup: Boolean = false,
    val groupName: String? = null,
    val sessionId: String? = null,
    val sessionData: ByteArray? = null,
    @ColumnInfo(name = "senderMailboxAddress")
    val mailboxAddress: String? = null,
    val receiverMailboxAddress: String? = null,
    val lastMessageId: String? = null,
    val lastMessageText: String? = null,
    val lastMessageTime: Long? = null,
    val unreadCount: Int = 0,
    val isSavedMessages: Boolean = false,
    val isArchived: Boolean = false,
    @ColumnInfo(name = "is_paused")
    val isPaused: Boolean = false,
    val localSeqNum: Long = 0,
    @ColumnInfo(name = "lastRemoteSeqNum")
    val remoteSeqNum: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
