/*
 * Room queries over the calls table: live Flow lists that emit again whenever the table changes, a
 * one-shot snapshot, lookups by id or contact, a count of unacknowledged missed or declined calls,
 * and insert and delete. Every list is ordered newest first by timestamp.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miravo.xentrop.data.entity.CallEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CallDao {
    
    /**
     * The default of 50 applies only when a Kotlin caller omits limit.
     */
    @Query("SELECT * FROM calls ORDER BY timestamp DESC LIMIT :limit")
    fun getRecentCalls(limit: Int = 50): Flow<List<CallEntity>>
    
    @Query("SELECT * FROM calls ORDER BY timestamp DESC")
    fun getAllCalls(): Flow<List<CallEntity>>

    @Query("SELECT * FROM calls ORDER BY timestamp DESC")
    suspend fun getAllCallsSnapshot(): List<CallEntity>
    
    @Query("SELECT * FROM calls WHERE contactId = :contactId ORDER BY timestamp DESC")
    fun getCallsForContact(contactId: String): Flow<List<CallEntity>>
    
    @Query("SELECT * FROM calls WHERE id = :id")
    suspend fun getCallById(id: String): CallEntity?
    
    @Query("SELECT COUNT(*) FROM calls WHERE type IN ('MISSED', 'DECLINED') AND wasAcknowledged = 0")
    fun getMissedCallCount(): Flow<Int>
    
    /**
     * REPLACE means inserting a call whose key already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(call: CallEntity)
    
    @Query("DELETE FROM calls WHERE id = :id")
    suspend fun delete(id: String)
    
    @Query("DELETE FROM calls")
    suspend fun deleteAll()
}
