/*
 * Overwrites the stored backup schedule string in the caller's mutable preferences.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun backupScheduleEdit(preferences: MutablePreferences, schedule: String) {
    preferences[AppPreferences.Keys.BACKUP_SCHEDULE] = schedule
}
