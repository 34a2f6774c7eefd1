/*
 * Keeps the status screen's state in a private MutableStateFlow and exposes it read-only;
 * loadStories resets that state to defaults with loading off.
 */
package com.miravo.xentrop.ui.screens.status

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StatusViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(StatusUiState())
    val uiState: StateFlow<StatusUiState> = _uiState.asStateFlow()

    fun loadStories() {
        // Replaces the whole state, so any name, avatar or stories set earlier are cleared.
        _uiState.value = StatusUiState(isLoading = false)
    }

    fun uploadStory(context: Context, imageUri: Uri) {
    }
}
