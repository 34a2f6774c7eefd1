/*
 * Stores the last backup timestamp unchanged, with no range check, in the caller's mutable
 * preferences.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun lastBackupTimestampEdit(preferences: MutablePreferences, timestamp: Long) {
    preferences[AppPreferences.Keys.LAST_BACKUP_TIMESTAMP] = timestamp
}
