/*
 * Forwards one Boolean for each Preferences snapshot it receives, reading only the
 * keep-calls-ready key.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keep-calls-ready setting, true when unset.
 */
internal class KeepCallsReadyCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * Suspends until the downstream collector takes the value.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.Keys.KEEP_CALLS_READY] ?: true)
    }
}
