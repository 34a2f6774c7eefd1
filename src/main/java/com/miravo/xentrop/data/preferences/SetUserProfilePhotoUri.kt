/*
 * Writes or clears the profile photo URI within a preferences edit.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

internal suspend inline fun MutablePreferences.setUserProfilePhotoUri(uri: String?) {
    if (uri != null) {
        set(Keys.USER_PROFILE_PHOTO_URI, uri)
    } else {
        // A null URI deletes the key instead of storing anything.
        remove(Keys.USER_PROFILE_PHOTO_URI)
    }
}
