package com.miravo.xentrop.service

/**
 * Parsed media descriptor from voice/image content strings.
 */
sealed class MediaLocation {
    /** Mailbox and encryption key. */
    data class Redis(val mailbox: String, val encryptionKey: String) : MediaLocation()
    /** Blob id, encryption key and CDN URL. */
    data class S3(val blobId: String, val encryptionKey: String, val cdnUrl: String) : MediaLocation()
    /** Local-only media path. */
    data class Local(val path: String) : MediaLocation()
    /** Unrecognized format. */
    data class Invalid(val raw: String) : MediaLocation()
}
