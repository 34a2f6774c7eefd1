package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The environment name, defaulting to "Xentrop Cloud" when unset.
 */
internal class EnvironmentNameFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // A new source collection starts per collector, with no caching of the last name.
        source.collect(EnvironmentNameCollector(collector))
    }
}
