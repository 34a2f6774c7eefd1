package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.miravo.xentrop.data.entity.PendingEnvelopeEntity

@Dao
interface PendingEnvelopeDao {
    /**
     * A second envelope with the same id replaces the first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingEnvelope(envelope: PendingEnvelopeEntity)
}
