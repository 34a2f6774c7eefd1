/*
 * Restores the default relay URL and environment name and removes any certificate pin rather than
 * setting a default one.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyResetEnvironment() {
    set(AppPreferences.Keys.RELAY_URL, AppPreferences.EnvironmentConfig.DEFAULT_RELAY_URL)
    set(AppPreferences.Keys.ENV_NAME, AppPreferences.EnvironmentConfig.DEFAULT_NAME)
    remove(AppPreferences.Keys.ENV_CERT_PIN)
}
