/*
 * Maps each upstream preferences snapshot to its theme-mode string by routing collection through a
 * ThemeModeCollector.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each call starts its own upstream collection, so nothing is shared between collectors.
        upstream.collect(ThemeModeCollector(collector))
    }
}
