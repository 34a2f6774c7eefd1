/*
 * Wraps a flow of URL-to-metadata maps so collectors see only one URL's metadata or null,
 * re-emitted on every upstream map, even unchanged ones.
 */
package com.miravo.xentrop.ui.screens.chat

internal class LinkMetaForUrlFlow(
    private val source: kotlinx.coroutines.flow.Flow<Map<String, com.miravo.xentrop.ui.components.LinkMeta?>>,
    private val url: String
) : kotlinx.coroutines.flow.Flow<com.miravo.xentrop.ui.components.LinkMeta?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.miravo.xentrop.ui.components.LinkMeta?>) {
        source.collect(LinkMetaForUrlCollector(collector, url))
    }
}
