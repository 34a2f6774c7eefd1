/*
 * Stores identity conflict rows, replacing any row with the same key on insert. It reads them back
 * three ways: as a live list for one status (status 0 by default, latest first_seen_at first), as
 * a single row by id, or as the whole table at once.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miravo.xentrop.data.entity.IdentityConflictEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface IdentityConflictDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conflict: IdentityConflictEntity)

    @Query("SELECT * FROM identity_conflicts WHERE status = :status ORDER BY first_seen_at DESC")
    fun getByStatus(status: Int = 0): Flow<List<IdentityConflictEntity>>

    @Query("SELECT * FROM identity_conflicts WHERE id = :id")
    suspend fun getConflict(id: String): IdentityConflictEntity?

    @Query("DELETE FROM identity_conflicts")
    suspend fun deleteAll()

    @Query("SELECT * FROM identity_conflicts")
    suspend fun getAllSnapshot(): List<IdentityConflictEntity>
}
