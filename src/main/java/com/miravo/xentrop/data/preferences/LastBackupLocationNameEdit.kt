/*
 * Records the last backup location name in the caller's mutable preferences, replacing any earlier
 * name.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun lastBackupLocationNameEdit(preferences: MutablePreferences, name: String) {
    preferences[AppPreferences.Keys.LAST_BACKUP_LOCATION_NAME] = name
}
