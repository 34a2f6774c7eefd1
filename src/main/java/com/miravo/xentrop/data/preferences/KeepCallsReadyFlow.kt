/*
 * Exposes a Preferences flow as a Boolean flow by wrapping each downstream collector in the
 * matching collector.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keep-calls-ready setting, true when unset.
 */
internal class KeepCallsReadyFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the source again from the start.
        source.collect(KeepCallsReadyCollector(collector))
    }
}
