/*
 * Callback that replaces the shared set of selected message ids with the whole set it receives.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class SelectedMessageIdsCallback(
    private val selectedMessageIdsDelegate: MutableState<Set<String>>,
) : Function1<Set<String>, Unit> {
    override fun invoke(it: Set<String>) {
        selectedMessageIdsDelegate.value = it
    }
}
