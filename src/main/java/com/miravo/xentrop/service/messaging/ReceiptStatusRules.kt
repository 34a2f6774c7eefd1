/*
 * Decides whether a receipt may change a message's stored status, accepting only delivered or read
 * updates that move forward from an earlier state.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity

/**
 * Status 2 is reachable from 0 or 1; status 3 from 0, 1 or 2.
 */
internal fun receiptStatusTransitionAllowed(currentStatus: Int, newStatus: Int): Boolean {
    // Any other target is rejected, and a status never re-applies itself: a delivered receipt on
    // an already delivered message returns false.
    return when (newStatus) {
        MessageEntity.STATUS_DELIVERED -> currentStatus in listOf(MessageEntity.STATUS_QUEUED, MessageEntity.STATUS_SENT)
        MessageEntity.STATUS_READ -> currentStatus in listOf(MessageEntity.STATUS_QUEUED, MessageEntity.STATUS_SENT, MessageEntity.STATUS_DELIVERED)
        else -> false
    }
}
