package com.miravo.xentrop.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The local user's profile as shared with peers: a single row.
 */
@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey
    val id: Int = 0,
    val displayName: String? = null,
    val avatarBlobId: String? = null,
    val avatarDownloadToken: String? = null
)
