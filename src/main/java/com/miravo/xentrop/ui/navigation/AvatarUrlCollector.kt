/*
 * Copies each emitted profile photo URI, null included, into a Compose state so readers recompose.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class AvatarUrlCollector(
    private val userAvatarUrlState: MutableState<String?>
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        userAvatarUrlState.value = value
    }
}
