/*
 * Runs one media-download retry per unresolved message of a conversation.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun MessageProcessor.retryPendingDownloads(
    scope: CoroutineScope,
    unresolved: List<MessageEntity>,
    conversationId: String,
) {
    // Each message gets its own coroutine in the caller's scope, and joinAll suspends until all
    // have finished, so an empty list returns at once.
    unresolved.map { entity ->
        scope.launch {
            retryPendingMediaDownload(msg = entity, conversationId = conversationId)
        }
    }.joinAll()
}
