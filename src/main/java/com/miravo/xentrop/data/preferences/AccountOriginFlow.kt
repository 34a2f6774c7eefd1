package com.miravo.xentrop.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Extension property to access the account origin preference.
 */
val AppPreferences.accountOrigin: Flow<String?>
    get() = dataStore.data.map { preferences ->
        preferences[AppPreferences.Keys.ACCOUNT_ORIGIN]
    }
