package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The relay URL and environment name, each with its default when unset, plus the optional
 * pinned certificate (null when unset).
 */
internal class EnvironmentConfigFlow(
    private val source: Flow<Preferences>,
) : Flow<AppPreferences.EnvironmentConfig> {
    override suspend fun collect(collector: FlowCollector<AppPreferences.EnvironmentConfig>) {
        // Each collect wraps the collector anew, and emissions follow source one-for-one,
        // including repeats of equal configs.
        source.collect(EnvironmentConfigCollector(collector))
    }
}
