package com.miravo.xentrop.service.backup

import com.miravo.xentrop.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first

/**
 * Each helper suspends until its preference flow emits once, then returns that first value instead
 * of collecting further.
 */
private suspend fun AppPreferences.userPhoneNumberValue(): String = this.userPhoneNumber.first()

private suspend fun AppPreferences.userCountryCodeValue(): String = this.userCountryCode.first()

private suspend fun AppPreferences.userStatusMessageValue(): String = this.userStatusMessage.first()

private suspend fun AppPreferences.profilePhotoBlobIdValue(): String = this.profilePhotoBlobId.first()

private suspend fun AppPreferences.profilePhotoDownloadTokenValue(): String = this.profilePhotoDownloadToken.first()
