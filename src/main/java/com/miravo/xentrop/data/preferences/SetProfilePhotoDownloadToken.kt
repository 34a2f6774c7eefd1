/*
 * Stores the profile photo download token within a preferences edit.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

internal suspend inline fun MutablePreferences.setProfilePhotoDownloadToken(token: String?) {
    if (token != null) {
        set(Keys.PROFILE_PHOTO_DOWNLOAD_TOKEN, token)
    } else {
        // A null token removes the key rather than storing an empty value.
        remove(Keys.PROFILE_PHOTO_DOWNLOAD_TOKEN)
    }
}
