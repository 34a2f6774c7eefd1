/*
 * Decides at construction whether the user counts as logged in, using the stored identity and the
 * onboarding flags, and publishes the result as a read-only state flow. After that, identity
 * creation sets the login flag and logout clears it once stored data is cleared.
 */
package com.miravo.xentrop.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.miravo.xentrop.XentropApp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Main app-level ViewModel that checks identity status.
 */
class MainViewModel : ViewModel() {

    /**
     * Starts from the defaults, so observers see isLoading true until the check finishes.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    private val app = XentropApp.instance

    init {
        checkLoginStatus()
    }

    private fun checkLoginStatus() {
        viewModelScope.launch {
            try {
                var hasId = app.cryptoManager.hasIdentity()
                val jsDone = app.preferences.onboardingComplete.first()
                val jsPerms = app.preferences.onboardingPermissionsPending.first()
                if (hasId && !jsDone && !jsPerms) {
                    // Identity exists although onboarding never completed: drop the leftover identity.
                    app.cryptoManager.clearIdentity()
                    hasId = app.cryptoManager.hasIdentity()
                }
                // Both are required: an identity kept because permissions are pending, while
                // onboarding is not done, still gives false.
                val isLoggedIn = hasId && jsDone
                _uiState.value = MainUiState(isLoading = false, isLoggedIn = isLoggedIn, error = null)
            } catch (e: Exception) {
                // Any failure ends loading and reports logged out, passing the exception message,
                // which may be null.
                _uiState.value = MainUiState(isLoading = false, isLoggedIn = false, error = e.message)
            }
        }
    }

    fun onIdentityCreated() {
        // Set before the pipeline starts, so the UI switches even if that call fails.
        _uiState.value = _uiState.value.copy(
            isLoggedIn = true
        )
        viewModelScope.launch {
            try {
                app.ensureForegroundMessagingPipeline()
            } catch (_: Exception) {
                // Failures are ignored here.
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            app.cryptoManager.clearIdentity()
            app.preferences.setOnboardingComplete(false)
            // Runs only after both clearing calls return within this coroutine.
            _uiState.value = _uiState.value.copy(
                isLoggedIn = false
            )
        }
    }
}
