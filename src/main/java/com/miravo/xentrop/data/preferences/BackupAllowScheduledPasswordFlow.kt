package com.miravo.xentrop.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Extension property to access the backup allow scheduled password preference.
 */
val AppPreferences.backupAllowScheduledPassword: Flow<Boolean>
    get() = dataStore.data.map { preferences ->
        preferences[AppPreferences.Keys.BACKUP_ALLOW_SCHEDULED_PASSWORD] ?: false
    }
