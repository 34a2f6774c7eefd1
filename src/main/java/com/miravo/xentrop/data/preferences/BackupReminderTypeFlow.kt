package com.miravo.xentrop.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Extension property to access the backup reminder type preference.
 */
val AppPreferences.backupReminderType: Flow<String>
    get() = dataStore.data.map { preferences ->
        preferences[AppPreferences.Keys.BACKUP_REMINDER_TYPE] ?: "none"
    }
