package com.miravo.xentrop.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Records relay blob IDs after they have been consumed.
 */
@Entity(tableName = "consumed_relay_blobs")
data class ConsumedRelayBlobEntity(
    @PrimaryKey
    val blobId: String,
    val consumedAt: Long = System.currentTimeMillis()
)
