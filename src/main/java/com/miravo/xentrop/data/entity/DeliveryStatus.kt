package com.miravo.xentrop.data.entity

/**
 * Values the send transaction writes to a message's status column.
 */
object DeliveryStatus {
    const val SENT = MessageEntity.STATUS_SENT
    const val READ_NOTICE_FAILED = MessageEntity.STATUS_FAILED
    const val STABLE = MessageEntity.STATUS_READ
}
