/*
 * Keeps messages under a conflict_id in pending_identity_messages. Insert replaces a row with the
 * same key, getForConflict reads the rows of one conflict, and deleteAll and getAllSnapshot act on
 * the whole table.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miravo.xentrop.data.entity.PendingIdentityMessageEntity

@Dao
interface PendingIdentityMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: PendingIdentityMessageEntity)

    /**
     * Messages held for one conflict, oldest first.
     */
    @Query("SELECT * FROM pending_identity_messages WHERE conflict_id = :conflictId ORDER BY received_at ASC")
    suspend fun getForConflict(conflictId: String): List<PendingIdentityMessageEntity>

    @Query("DELETE FROM pending_identity_messages")
    suspend fun deleteAll()

    @Query("SELECT * FROM pending_identity_messages")
    suspend fun getAllSnapshot(): List<PendingIdentityMessageEntity>
}
