/*
 * Sets the keep-calls-ready flag in the caller's mutable preferences, replacing any earlier value.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun keepCallsReadyEdit(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppPreferences.Keys.KEEP_CALLS_READY] = enabled
}
