/*
 * Tracks delivery receipts per message and recipient with a numeric status: 0 sent, 1 delivered, 2
 * read. The mark methods only ever raise the status, while upsert writes whatever it is given.
 * getMinStatus gives the lowest status across a message's recipients, so 2 means every recipient
 * has read it, and null means no receipts exist.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miravo.xentrop.data.entity.DeliveryReceiptEntity

@Dao
interface DeliveryReceiptDao {
    @Query("SELECT * FROM delivery_receipts WHERE messageId = :messageId")
    suspend fun getForMessage(messageId: String): List<DeliveryReceiptEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(receipt: DeliveryReceiptEntity)

    @Query("SELECT MIN(status) FROM delivery_receipts WHERE messageId = :messageId")
    suspend fun getMinStatus(messageId: String): Int?

    @Query(
        "UPDATE delivery_receipts " +
            "SET status = 1, deliveredAt = COALESCE(deliveredAt, :deliveredAt) " +
            "WHERE messageId = :messageId AND recipientId = :recipientId AND status = 0"
    )
    /**
     * Only moves status 0 to 1, so a late delivery report never downgrades a read receipt;
     * COALESCE keeps the first deliveredAt.
     */
    suspend fun markDelivered(messageId: String, recipientId: String, deliveredAt: Long = System.currentTimeMillis())

    /**
     * Works from status 0 or 1, so read can arrive before delivered; deliveredAt then stays null.
     */
    @Query(
        "UPDATE delivery_receipts " +
            "SET status = 2, readAt = COALESCE(readAt, :readAt) " +
            "WHERE messageId = :messageId AND recipientId = :recipientId AND status < 2"
    )
    suspend fun markRead(messageId: String, recipientId: String, readAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM delivery_receipts WHERE messageId = :messageId")
    suspend fun deleteForMessage(messageId: String)

    @Query("DELETE FROM delivery_receipts")
    suspend fun deleteAll()

    @Query("SELECT * FROM delivery_receipts")
    suspend fun getAllSnapshot(): List<DeliveryReceiptEntity>
}
