package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * The environment name, defaulting to "Xentrop Cloud" when unset.
 */
internal class EnvironmentNameCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Keep this default equal to the one in EnvironmentConfigCollector, or the two disagree
        // when the key is unset.
        downstream.emit(value[AppPreferences.Keys.ENV_NAME] ?: "Xentrop Cloud")
    }
}
