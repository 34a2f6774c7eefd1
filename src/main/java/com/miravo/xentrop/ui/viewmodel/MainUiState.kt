/*
 * Immutable snapshot of app-level state: loading, login status and error message.
 */
package com.miravo.xentrop.ui.viewmodel

data class MainUiState(
    val isLoading: Boolean = true,
    val isLoggedIn: Boolean = false,
    val error: String? = null
)
