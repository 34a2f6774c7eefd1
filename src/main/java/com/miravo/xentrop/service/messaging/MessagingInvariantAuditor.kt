/*
 * Exposes a suspending audit hook that returns without reading or changing the database.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.XentropDatabase

object MessagingInvariantAuditor {
    private const val TAG = "MessagingInvariantAuditor"

    suspend fun runAndLog(database: XentropDatabase) {
        // No-op
    }
}
