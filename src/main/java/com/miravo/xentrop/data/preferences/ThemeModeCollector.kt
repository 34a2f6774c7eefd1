package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transform a Flow<Preferences> to a Flow<String> for the theme mode.
 */
internal class ThemeModeCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields "dark", and any stored string passes through unchecked.
        downstream.emit(value[AppPreferences.Keys.THEME_MODE] ?: "dark")
    }
}
