/*
 * Overwrites the last sync timestamp in the caller's mutable preferences without validating it.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun lastSyncEdit(preferences: MutablePreferences, timestamp: Long) {
    preferences[AppPreferences.Keys.LAST_SYNC] = timestamp
}
