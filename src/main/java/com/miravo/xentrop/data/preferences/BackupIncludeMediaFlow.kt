package com.miravo.xentrop.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Extension property to access the backup include media preference.
 */
val AppPreferences.backupIncludeMedia: Flow<Boolean>
    get() = dataStore.data.map { preferences ->
        preferences[AppPreferences.Keys.BACKUP_INCLUDE_MEDIA] ?: false
    }
