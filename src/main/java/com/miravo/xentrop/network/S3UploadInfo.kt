package com.miravo.xentrop.network

/**
 * Information for uploading a blob to S3.
 */
data class S3UploadInfo(
    val uploadUrl: String,
    val blobId: String,
    val cdnUrl: String,
    val downloadToken: String
)
