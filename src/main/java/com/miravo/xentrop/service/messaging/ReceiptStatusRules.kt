package com.miravo.xentrop.service.messaging

/**
 * Status 2 is reachable from 0 or 1; status 3 from 0, 1 or 2.
 */
internal fun receiptStatusTransitionAllowed(currentStatus: Int, newStatus: Int): Boolean {
    // Any other target status, or repeating the current one, is refused.
    return when (newStatus) {
        2 -> currentStatus in listOf(0, 1)
        3 -> currentStatus in listOf(0, 1, 2)
        else -> false
    }
}
