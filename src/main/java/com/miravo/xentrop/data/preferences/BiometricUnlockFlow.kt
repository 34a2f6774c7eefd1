package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transform a Flow<Preferences> to a Flow<Boolean> for a single key.
 */
internal class BiometricUnlockFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect starts a new upstream collection. Each preferences snapshot emits a value,
        // including repeats of an unchanged flag.
        upstream.collect(BiometricUnlockCollector(collector))
    }
}
