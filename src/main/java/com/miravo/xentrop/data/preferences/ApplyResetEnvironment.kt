package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyResetEnvironment() {
    set(AppPreferences.Keys.RELAY_URL, "https://relay.nimbus.example")
    set(AppPreferences.Keys.ENV_NAME, "Nimbus Cloud")
    // Clears any stored pin; the default environment sets none.
    remove(AppPreferences.Keys.ENV_CERT_PIN)
}
