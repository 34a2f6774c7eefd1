package com.miravo.xentrop.data.entity

import androidx.room.Entity

/**
 * Delivery state of one message for one recipient, keyed by both ids.
 * [status] is 0 = sent, 1 = delivered, 2 = read.
 */
@Entity(
    tableName = "delivery_receipts",
    primaryKeys = ["messageId", "recipientId"]
)
data class DeliveryReceiptEntity(
    val messageId: String,
    val recipientId: String,
    val status: Int = 0,
    val sentAt: Long? = null,
    val deliveredAt: Long? = null,
    val readAt: Long? = null
)
