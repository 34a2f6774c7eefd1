/*
 * Removes the recorded backup failure, retry count, next-attempt time and last skip from the
 * preference store.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.edit

/**
 * Clear all backup failure-related preferences.
 */
suspend fun AppPreferences.clearBackupFailure() {
    // All six removals sit in one edit block, so DataStore writes them together as a single
    // update.
    dataStore.edit { preferences ->
        preferences.remove(AppPreferences.Keys.BACKUP_LAST_FAILURE_REASON)
        preferences.remove(AppPreferences.Keys.BACKUP_LAST_FAILURE_TIMESTAMP)
        preferences.remove(AppPreferences.Keys.BACKUP_RETRY_COUNT)
        preferences.remove(AppPreferences.Keys.BACKUP_NEXT_ATTEMPT_TIMESTAMP)
        preferences.remove(AppPreferences.Keys.BACKUP_LAST_SKIPPED_REASON)
        preferences.remove(AppPreferences.Keys.BACKUP_LAST_SKIPPED_TIMESTAMP)
    }
}
