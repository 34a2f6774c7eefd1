/*
 * Stores the given string as the backup reminder type, without validation.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyBackupReminderType(type: String) {
    set(AppPreferences.Keys.BACKUP_REMINDER_TYPE, type)
}
