/*
 * Immutable UI state for the Calls list; it starts in loading.
 */
package com.miravo.xentrop.ui.screens.calls

data class CallsListUiState(
    val entries: List<CallsListEntry> = emptyList(),
    val isLoading: Boolean = true
)
