/*
 * Holds one complete backup: the format version, creation time and export options, the identity
 * keys and profile fields, the database rows to carry over, and a manifest of media.
 * BackupSnapshotReader fills it in one pass from preferences and the database.
 */
package com.miravo.xentrop.service.backup

import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.DeliveryReceiptEntity
import com.miravo.xentrop.data.entity.IdentityConflictEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.PendingIdentityMessageEntity

data class BackupSnapshot(
    val version: Int,
    val createdAt: Long,
    val appVersion: String,
    val options: BackupExportOptions,
    val identity: BackupIdentitySnapshot,
    val profile: BackupProfileSnapshot,
    val contacts: List<ContactEntity>,
    val conversations: List<ConversationEntity>,
    val messages: List<MessageEntity>,
    val calls: List<CallEntity>,
    val deliveryReceipts: List<DeliveryReceiptEntity>,
    val identityConflicts: List<IdentityConflictEntity>,
    val pendingIdentityMessages: List<PendingIdentityMessageEntity>,
    val mediaManifest: BackupMediaManifest,
)
