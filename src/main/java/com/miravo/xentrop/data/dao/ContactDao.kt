/*
 * Room access to the contacts table: live and one-shot lists sorted by displayName, lookups by id,
 * public key or phone number, replace-on-conflict inserts, and targeted column updates for avatar,
 * block and verification flags and key rotation. Methods keyed by publicKey compare the stored
 * bytes exactly, so they touch only contacts whose current key equals the argument.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.miravo.xentrop.data.entity.ContactEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    
    @Query("SELECT * FROM contacts ORDER BY displayName ASC")
    fun getAllContacts(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY displayName ASC")
    suspend fun getAllContactsList(): List<ContactEntity>
    
    /**
     * The result is ordered by displayName, not by the order of ids.
     */
    @Query("SELECT * FROM contacts WHERE id IN (:ids) ORDER BY displayName ASC")
    suspend fun getContactsByIds(ids: List<String>): List<ContactEntity>
    
    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun getContact(id: String): ContactEntity?
    
    @Query("SELECT * FROM contacts WHERE publicKey = :publicKey")
    suspend fun getContactByPublicKey(publicKey: ByteArray): ContactEntity?
    
    @Query("SELECT * FROM contacts WHERE phoneNumber = :phoneNumber LIMIT 1")
    suspend fun getContactByPhoneNumber(phoneNumber: String): ContactEntity?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: ContactEntity)
    
    /**
     * Runs the same replace-on-conflict insert as insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: ContactEntity)
    
    @Update
    suspend fun update(contact: ContactEntity)
    
    @Delete
    suspend fun delete(contact: ContactEntity)

    /**
     * The three avatar fields are always overwritten, so passing null clears them. avatarUpdatedAt
     * takes updatedAt when it is given, otherwise keeps the stored value, and falls back to
     * provisionalAvatarUpdatedAt only when both are null.
     */
    @Query("UPDATE contacts SET avatarBlobId = :blobId, avatarDownloadToken = :downloadToken, avatarLocalPath = :localPath, avatarUpdatedAt = COALESCE(:updatedAt, avatarUpdatedAt, provisionalAvatarUpdatedAt) WHERE id = :contactId")
    suspend fun updateAvatar(contactId: String, blobId: String?, downloadToken: String?, localPath: String?, updatedAt: Long?)
    
    @Query("UPDATE contacts SET isBlocked = :isBlocked WHERE publicKey = :publicKey")
    suspend fun updateBlockStatus(publicKey: ByteArray, isBlocked: Boolean)
    
    @Query("UPDATE contacts SET isVerified = :isVerified WHERE publicKey = :publicKey")
    suspend fun updateVerificationStatus(publicKey: ByteArray, isVerified: Boolean)
    
    /**
     * Matches on the current publicKey, so it does nothing once the key has already been rotated
     * away.
     */
    @Query("UPDATE contacts SET lastKnownPublicKey = :lastKnownKey WHERE publicKey = :publicKey")
    suspend fun updateLastKnownPublicKey(publicKey: ByteArray, lastKnownKey: ByteArray)
    
    /**
     * Moves the previous key to lastKnownPublicKey and keeps it valid for 24 hours: with now =
     * 1,000, previousKeyValidUntil becomes 1,000 + 86,400,000 = 86,401,000.
     */
    @Query("UPDATE contacts SET publicKey = :newPublicKey, lastKnownPublicKey = :oldPublicKey, keyChangedAt = :now, previousKeyValidUntil = :now + (24 * 60 * 60 * 1000) WHERE id = :contactId")
    suspend fun updatePublicKey(contactId: String, newPublicKey: ByteArray, oldPublicKey: ByteArray, now: Long = System.currentTimeMillis())
    
    @Query("SELECT * FROM contacts WHERE isBlocked = 1")
    fun getBlockedContacts(): Flow<List<ContactEntity>>
    
    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun deleteById(id: String)
    
    @Query("DELETE FROM contacts")
    suspend fun deleteAll()
}
