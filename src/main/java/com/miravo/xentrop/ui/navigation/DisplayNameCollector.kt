/*
 * Writes each emitted display name into a Compose state, mapping null to "" so the state stays
 * non-null.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class DisplayNameCollector(
    private val userDisplayNameState: MutableState<String>
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        userDisplayNameState.value = value ?: ""
    }
}
