package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import com.miravo.xentrop.data.entity.UserProfileEntity

@Dao
interface UserProfileDao {
    /**
     * Null until a profile row exists.
     */
    @Query("SELECT * FROM user_profile LIMIT 1")
    suspend fun getProfile(): UserProfileEntity?

    @Update
    suspend fun updateProfile(profile: UserProfileEntity)
}
