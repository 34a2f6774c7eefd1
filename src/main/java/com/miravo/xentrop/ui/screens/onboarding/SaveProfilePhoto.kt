/*
 * Uploads the profile photo on the IO dispatcher; only a successful upload stores the returned
 * blob id and download token in preferences.
 */
package com.miravo.xentrop.ui.screens.onboarding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfilePhoto(vm: OnboardingViewModel): Unit = withContext(Dispatchers.IO) {
    vm.app.profileSyncService.uploadProfilePhoto().onSuccess { result ->
        vm.app.preferences.setProfilePhotoBlobId(result.blobId)
        vm.app.preferences.setProfilePhotoDownloadToken(result.downloadToken)
    }
}
