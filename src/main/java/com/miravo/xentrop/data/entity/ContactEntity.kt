package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A contact known by its identity [publicKey]. After a key change the previous key stays in
 * [lastKnownPublicKey] until [previousKeyValidUntil].
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey
    val id: String,
    val displayName: String?,
    val phoneNumber: String?,
    val publicKey: ByteArray,
    val verificationStatus: Int = 0,
    val avatarBlobId: String? = null,
    val avatarDownloadToken: String? = null,
    val relayId: String? = null,
    val isBlocked: Boolean = false,
    val isVerified: Boolean = false,
    val lastKnownPublicKey: ByteArray? = null,
    val keyChangedAt: Long? = null,
    val previousKeyValidUntil: Long? = null,
    // Local file of the downloaded avatar.
    @ColumnInfo(name = "avatarLocalPath")
    val avatarUrl: String? = null,
    val avatarUpdatedAt: Long? = null,
    val provisionalAvatarUpdatedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
