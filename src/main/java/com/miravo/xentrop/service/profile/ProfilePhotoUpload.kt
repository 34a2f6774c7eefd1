package com.miravo.xentrop.service.profile

/**
 * Result of one profile-photo upload: the [blobId] of the stored photo and the [downloadToken]
 * needed to read it.
 */
data class ProfilePhotoUpload(
    val blobId: String,
    val downloadToken: String,
)
