/*
 * Narrows each emitted map of link metadata to the entry for one URL, passing null downstream when
 * the map has no such key.
 */
package com.miravo.xentrop.ui.screens.chat

internal class LinkMetaForUrlCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<com.miravo.xentrop.ui.components.LinkMeta?>,
    private val url: String
) : kotlinx.coroutines.flow.FlowCollector<Map<String, com.miravo.xentrop.ui.components.LinkMeta?>> {
    override suspend fun emit(value: Map<String, com.miravo.xentrop.ui.components.LinkMeta?>) {
        collector.emit(value[url])
    }
}
