/*
 * Callable that stores each Boolean it receives into the shared MutableState, which Compose
 * readers then observe.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class AllowScheduledPasswordChanged(
    private val allowScheduledPassword: MutableState<Boolean>
) : (Boolean) -> Unit {
    override operator fun invoke(it: Boolean) {
        allowScheduledPassword.value = it
    }
}
