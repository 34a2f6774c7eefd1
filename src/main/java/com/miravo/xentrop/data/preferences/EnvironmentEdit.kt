package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes all three environment values in one edit, so no value from a previous environment
 * remains.
 */
internal suspend fun environmentEdit(
    preferences: MutablePreferences,
    relayUrl: String,
    name: String,
    certPin: String?,
) {
    preferences[AppPreferences.Keys.RELAY_URL] = relayUrl
    preferences[AppPreferences.Keys.ENV_NAME] = name
    // A null pin clears the stored key rather than keeping the persisted value.
    if (certPin != null) preferences[AppPreferences.Keys.ENV_CERT_PIN] = certPin
    else preferences.remove(AppPreferences.Keys.ENV_CERT_PIN)
}
