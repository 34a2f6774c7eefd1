/*
 * Retries media for every unresolved message concurrently and returns only after each retry has
 * finished.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun MessageProcessor.retryAllPendingMedia(now: Long, unresolved: List<MessageEntity>) {
    coroutineScope {
        // One failing retry cancels the others in this scope.
        unresolved.map { msg -> launch { retryMediaEntry(msg, now) } }.joinAll()
    }
}
