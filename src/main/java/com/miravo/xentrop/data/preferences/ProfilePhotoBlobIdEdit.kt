/*
 * Stores the profile photo blob id in the caller's mutable preferences, or, given null, removes
 * the id key.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun profilePhotoBlobIdEdit(preferences: MutablePreferences, blobId: String?) {
    // A non-null id leaves any stored download token untouched.
    if (blobId != null) preferences[AppPreferences.Keys.PROFILE_PHOTO_BLOB_ID] = blobId
    else {
        preferences.remove(AppPreferences.Keys.PROFILE_PHOTO_BLOB_ID)
        // Clearing the id also drops its download token.
        preferences.remove(AppPreferences.Keys.PROFILE_PHOTO_DOWNLOAD_TOKEN)
    }
}
