/*
 * Stores wakeup events and reads them back, either the newest first up to a limit or all events
 * for one calibration correlation id in time order.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.miravo.xentrop.data.entity.WakeupEventEntity

@Dao
interface WakeupEventDao {

    @Insert
    suspend fun insert(event: WakeupEventEntity)

    @Query("SELECT * FROM wakeup_events ORDER BY observedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 200): List<WakeupEventEntity>

    @Query(
        "SELECT * FROM wakeup_events WHERE calibrationCorrelationId = :correlationId ORDER BY observedAt ASC",
    )
    suspend fun getForCorrelation(correlationId: String): List<WakeupEventEntity>

    /**
     * Rows observed exactly at the cutoff are kept. The result is the number of rows deleted.
     */
    @Query("DELETE FROM wakeup_events WHERE observedAt < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int

    @Query("SELECT COUNT(*) FROM wakeup_events")
    suspend fun count(): Int
}
