package com.miravo.xentrop.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Extension property to access the backup folder URI preference.
 */
val AppPreferences.backupFolderUri: Flow<String?>
    get() = dataStore.data.map { preferences ->
        preferences[AppPreferences.Keys.BACKUP_FOLDER_URI]
    }
