package com.miravo.xentrop.service.backup

/**
 * Profile metadata stored in a backup.
 */
data class BackupProfileSnapshot(
    val displayName: String?,
    val phoneNumber: String?,
    val countryCode: String,
    val statusMessage: String,
    val accountOrigin: String,
    val avatarBlobId: String?,
    val avatarDownloadToken: String?,
    val relayId: String?,
    val environment: BackupEnvironmentSnapshot?
)
