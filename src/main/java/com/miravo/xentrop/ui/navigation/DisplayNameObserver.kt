/*
 * Collects the stored display name flow into the given state; the call suspends until that flow
 * ends or its coroutine is cancelled.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.runtime.MutableState

import com.miravo.xentrop.XentropApp

internal object DisplayNameObserver {
    suspend fun observe(
        app: XentropApp, userDisplayNameState: MutableState<String>
    ) {
        app.preferences.userDisplayName
            .collect(DisplayNameCollector(userDisplayNameState))
    }
}
