/*
 * Keeps the profile screen's state in one value: identity fields, photo upload progress, edit and
 * save flags, and error text.
 */
package com.miravo.xentrop.ui.screens.profile

/**
 * Every property has a default, so ProfileUiState() means not loading, not editing, status
 * "Available" and country code "+91"; changes come through copy().
 */
data class ProfileUiState(
    val displayName: String = "",
    val statusMessage: String = "Available",
    val phoneNumber: String = "",
    val countryCode: String = "+91",
    val profilePhotoUri: String? = null,
    val isUploadingPhoto: Boolean = false,
    val publicKeyBase64: String? = null,
    val shareableLink: String? = null,
    val isLoading: Boolean = false,
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
    val saveSuccess: Boolean = false,
    val nameError: String? = null
)
