package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * The relay URL and environment name, each with its default when unset, plus the optional
 * pinned certificate (null when unset).
 */
internal class EnvironmentConfigCollector(
    private val downstream: FlowCollector<AppPreferences.EnvironmentConfig>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Arguments are positional: relay URL, name, then pin. The first two are both strings, so
        // swapping them still compiles. The pin gets no default.
        downstream.emit(
            AppPreferences.EnvironmentConfig(
                value[AppPreferences.Keys.RELAY_URL]
                    ?: "https://relay.cloudlink.example",
                value[AppPreferences.Keys.ENV_NAME] ?: "Xentrop Cloud",
                value[AppPreferences.Keys.ENV_CERT_PIN],
            ),
        )
    }
}
