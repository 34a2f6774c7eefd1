/*
 * Wraps a message-list flow so every upstream emission reaches the collector reversed; each
 * collection starts its own separate collection of the source.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ReversedMessagesFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<com.miravo.xentrop.data.entity.MessageEntity>>
) : kotlinx.coroutines.flow.Flow<List<com.miravo.xentrop.data.entity.MessageEntity>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<com.miravo.xentrop.data.entity.MessageEntity>>) {
        source.collect(ReversedMessagesCollector(collector))
    }
}
