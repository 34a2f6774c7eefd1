/*
 * Records each relay blob id once, so that exactly one claim per blob reports success.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miravo.xentrop.data.entity.ConsumedRelayBlobEntity

@Dao
abstract class ConsumedRelayBlobDao {
    /**
     * Returns true only when this call added the row. An existing row gives false from the count
     * check. The -1 check covers an insert that IGNORE skipped on a conflict, which it reports by
     * returning -1 instead of throwing.
     */
    suspend fun claimRelayBlobDeletion(blobId: String): Boolean {
        if (countForBlob(blobId) > 0) return false
        val rowId = insertConsumed(
            ConsumedRelayBlobEntity(
                blobId = blobId,
                consumedAt = System.currentTimeMillis(),
            ),
        )
        return rowId != -1L
    }

    @Query("SELECT COUNT(*) FROM consumed_relay_blobs WHERE blobId = :blobId")
    protected abstract suspend fun countForBlob(blobId: String): Int

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertConsumed(entity: ConsumedRelayBlobEntity): Long
}
