package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold [Flow] that maps [Preferences] emissions to the effective relay URL,
 * falling back to a default when no value has been stored.
 */
class RelayUrlFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Each collect starts its own upstream collection. Every upstream emission yields one URL,
     * repeats included.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(RelayUrlFlowCollector(collector))
    }
}
