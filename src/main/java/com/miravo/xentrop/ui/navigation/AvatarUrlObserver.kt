/*
 * Collects the stored profile photo URI flow into the given state; the call suspends until that
 * flow ends or its coroutine is cancelled.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.runtime.MutableState

import com.miravo.xentrop.XentropApp

internal object AvatarUrlObserver {
    suspend fun observe(
        app: XentropApp, userAvatarUrlState: MutableState<String?>
    ) {
        app.preferences.userProfilePhotoUri
            .collect(AvatarUrlCollector(userAvatarUrlState))
    }
}
