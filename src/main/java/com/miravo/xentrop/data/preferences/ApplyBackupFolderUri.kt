/*
 * Sets the backup folder URI preference, or removes the key entirely when given null.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyBackupFolderUri(uri: String?) {
    if (uri != null) {
        set(AppPreferences.Keys.BACKUP_FOLDER_URI, uri)
    } else {
        remove(AppPreferences.Keys.BACKUP_FOLDER_URI)
    }
}
