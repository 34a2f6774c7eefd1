/*
 * Wipes every stored preference key in one DataStore edit transaction.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.edit

/**
 * Clear all preferences.
 */
suspend fun AppPreferences.clear() {
    dataStore.edit { preferences ->
        preferences.clear()
    }
}
