/*
 * Loads the saved profile fields and the messaging identity into one StateFlow of ProfileUiState,
 * then lets the screen edit, save and change the photo. Every change replaces the whole state with
 * a copy, so readers of uiState always see complete snapshots. Editing runs as startEditing, then
 * updates, then either cancelEditing, which restores the name and status captured at start, or
 * saveProfile, which persists them and drops that snapshot. Photo saving first stores the image
 * locally and records its path, then uploads and broadcasts in a child coroutine whose failures
 * are only logged.
 */
package com.miravo.xentrop.ui.screens.profile

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.profile.ProfilePhotoService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel for profile screen.
 * Manages display name, status message, phone number, profile photo and identity info.
 */
class ProfileViewModel : ViewModel() {

    // Snapshot for cancel-rollback.
    private var editSnapshot: Pair<String, String>? = null

    /**
     * Single source of screen state; each method writes it by copying the current value rather
     * than changing fields in place.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()
    
    /**
     * Shared application object used for preferences, messaging and profile sync.
     */
    private val app = XentropApp.instance

    init {
        // Loading starts when the view model is created, so the screen can show isLoading before
        // any data arrives.
        loadProfile()
    }

    private fun loadProfile() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            try {
                // Load saved profile data
                val displayName = app.preferences.getUserDisplayName().first() ?: ""
                // Name and phone fall back to an empty string when unset; status, country code and
                // photo URI are kept exactly as read.
                val statusMessage = app.preferences.getUserStatusMessage().first()
                val phoneNumber = app.preferences.getUserPhoneNumber().first() ?: ""
                val countryCode = app.preferences.getUserCountryCode().first()
                val profilePhotoUri = app.preferences.getUserProfilePhotoUri().first()
                
                // Get cryptographic identity
                val publicKeyBytes = app.messagingService.getMyPublicKey()
                // NO_WRAP keeps the key on one line with no trailing newline; a null key leaves
                // publicKeyBase64 null.
                val publicKeyBase64 = publicKeyBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
                val shareableLink = app.messagingService.getShareableLink()

                // Copies the latest value, so flags set meanwhile, such as isEditing, are kept.
                _uiState.value = _uiState.value.copy(
                    displayName = displayName,
                    statusMessage = statusMessage,
                    phoneNumber = phoneNumber,
                    countryCode = countryCode,
                    profilePhotoUri = profilePhotoUri,
                    publicKeyBase64 = publicKeyBase64,
                    shareableLink = shareableLink,
                    isLoading = false
                )
            } catch (e: Exception) {
                // Any failure in the reads above ends loading with the exception message, and none
                // of the values read before the failure are applied.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message
                )
            }
        }
    }

    fun startEditing() {
        // Snapshot current state so cancel can roll back.
        val current = _uiState.value
        // Only name and status are captured, so cancel does not roll back a photo change made
        // while editing.
        editSnapshot = current.displayName to current.statusMessage
        _uiState.value = current.copy(isEditing = true, saveSuccess = false, nameError = null)
    }

    fun cancelEditing() {
        // With no snapshot, as after a save or without startEditing, only the editing flags are
        // reset and the current text stays.
        editSnapshot?.let { (displayName, statusMessage) ->
            _uiState.value = _uiState.value.copy(
                displayName = displayName,
                statusMessage = statusMessage,
                isEditing = false,
                nameError = null
            )
        } ?: run {
            _uiState.value = _uiState.value.copy(isEditing = false, nameError = null)
        }
        // Cleared so a second cancel cannot restore stale values.
        editSnapshot = null
    }

    fun updateDisplayName(name: String) {
        // Validation runs on every change: "  " sets the error, "A" clears it.
        _uiState.value = _uiState.value.copy(
            displayName = name,
            nameError = if (name.isBlank()) "Name cannot be empty" else null
        )
    }

    fun updateStatusMessage(status: String) {
        _uiState.value = _uiState.value.copy(statusMessage = status)
    }

    /**
     * Only changes state; nothing is persisted here.
     */
    fun updateProfilePhoto(uri: String?) {
        _uiState.value = _uiState.value.copy(profilePhotoUri = uri)
    }

    /**
     * Saves the profile photo locally and persists its path.
     */
    fun saveProfilePhoto(uri: Uri, context: Context) {
        // Set before the coroutine starts, so progress shows at once and any earlier error is
        // dropped.
        _uiState.value = _uiState.value.copy(isUploadingPhoto = true, error = null)
        
        viewModelScope.launch {
            try {
                val photoService = ProfilePhotoService.getInstance(context)
                // Yields a Result whose success value is the local path used for state,
                // preferences and upload.
                val result = photoService.savePhoto(uri)
                
                result.fold(
                    onSuccess = { internalPath ->
                        Log.d("ProfileViewModel", "Profile photo saved to: $internalPath")
                        
                        // Update UI state with saved path
                        _uiState.value = _uiState.value.copy(
                            profilePhotoUri = internalPath,
                            isUploadingPhoto = false
                        )
                        
                        // Save path to preferences
                        app.preferences.setUserProfilePhotoUri(internalPath)

                        // Upload in the background, then broadcast to contacts.
                        launch {
                            // This catch keeps an exception from the upload or broadcast from
                            // reaching the parent coroutine, so the already saved photo state is
                            // left as it is.
                            try {
                            // The stored blob id and token are what saveProfile later rebroadcasts
                            // with a changed name. The broadcast here sends the current display
                            // name, or null when it is blank.
                            app.profileSyncService.uploadProfilePhoto(internalPath).fold(
                                onSuccess = { result ->
                                    Log.i("ProfileViewModel", "Profile photo uploaded")
                                    app.preferences.setProfilePhotoBlobId(result.blobId)
                                    app.preferences.setProfilePhotoDownloadToken(result.downloadToken)
                                    // Broadcast includes display name for contacts
                                    val currentName = _uiState.value.displayName.takeIf { it.isNotBlank() }
                                    app.messagingService.broadcastProfileUpdate(result.blobId, result.downloadToken, currentName)
                                    Log.i("ProfileViewModel", "Profile update broadcast sent")
                                },
                                onFailure = { e ->
                                    Log.w("ProfileViewModel", "Profile upload failed (will retry later): ${e.message}")
                                }
                            )
                            } catch (e: Exception) {
                                Log.w("ProfileViewModel", "Profile photo sync failed (non-critical): ${e.message}")
                            }
                        }
                    },
                    onFailure = { e ->
                        Log.e("ProfileViewModel", "Failed to save profile photo: ${e.message}")
                        _uiState.value = _uiState.value.copy(
                            isUploadingPhoto = false,
                            error = "Could not prepare that photo. Please try another image."
                        )
                    }
                )
            } catch (e: Exception) {
                // Reached when getInstance or savePhoto throws instead of returning a failed
                // Result; it shows the same message as onFailure.
                Log.e("ProfileViewModel", "Error saving profile photo: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    isUploadingPhoto = false,
                    error = "Could not prepare that photo. Please try another image."
                )
            }
        }
    }

    /**
     * Persist profile. `clearSaveSuccess()` resets the flag.
     */
    fun saveProfile() {
        // Captured before launching, so the values persisted and broadcast are from this moment
        // even if the user keeps typing.
        val state = _uiState.value
        // Checked again because updateDisplayName only shows an error. A blank name stops the save
        // before any coroutine starts.
        if (state.displayName.isBlank()) {
            _uiState.value = state.copy(
                nameError = "Name cannot be empty"
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, error = null, nameError = null)
            try {
                // Persist profile data
                app.preferences.setUserDisplayName(state.displayName)
                app.preferences.setUserStatusMessage(state.statusMessage)
                // A null photo URI is skipped, so saving never clears a stored path.
                if (state.profilePhotoUri != null) {
                    app.preferences.setUserProfilePhotoUri(state.profilePhotoUri)
                }

                // With the snapshot gone, a later cancel keeps the saved values.
                editSnapshot = null
                _uiState.value = _uiState.value.copy(
                    isEditing = false,
                    isSaving = false,
                    saveSuccess = true
                )

                // The broadcast runs after saveSuccess is published, so the screen can react
                // without waiting for the network.
                launch {
                    try {
                        // Broadcast updated name to all contacts
                        val blobId = app.preferences.getProfilePhotoBlobId().first()
                        // Uses whatever blob id and token the last successful photo upload stored,
                        // so contacts get the new name with the current photo reference.
                        val downloadToken = app.preferences.getProfilePhotoDownloadToken().first()
                        app.messagingService.broadcastProfileUpdate(blobId, downloadToken, state.displayName)
                        Log.i("ProfileViewModel", "Profile name broadcast sent: ${state.displayName}")
                    } catch (e: Exception) {
                        Log.w("ProfileViewModel", "Profile broadcast failed (non-critical): ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e("ProfileViewModel", "Save profile failed: ${e.message}")
                // Covers failed preference writes; isEditing stays true so the user can retry.
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    error = "Failed to save profile. Please try again."
                )
            }
        }
    }

    /**
     * Clear error message.
     */
    fun clearError() {
        // Called by the screen once the error has been shown.
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Clear save success state (after navigation).
     */
    fun clearSaveSuccess() {
        // saveSuccess stays true until this runs or startEditing resets it.
        _uiState.value = _uiState.value.copy(saveSuccess = false)
    }
}
