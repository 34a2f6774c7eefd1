/*
 * Stores the given flag under the backup include-media key, overwriting any earlier value.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyBackupIncludeMedia(include: Boolean) {
    set(AppPreferences.Keys.BACKUP_INCLUDE_MEDIA, include)
}
