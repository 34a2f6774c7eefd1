/*
 * Describes where a media item comes from: a blob with key, token and CDN URL; a relay mailbox
 * with key; a local path; or an invalid case holding a possibly null raw string.
 */
package com.miravo.xentrop.service.media

sealed class MediaDescriptor {
    data class S3(
        val blobId: String,
        val encryptionKey: String,
        val downloadToken: String,
        val cdnUrl: String
    ) : MediaDescriptor()

    data class Relay(
        val mailbox: String,
        val encryptionKey: String
    ) : MediaDescriptor()

    data class Local(
        val path: String
    ) : MediaDescriptor()

    data class Invalid(
        val raw: String?
    ) : MediaDescriptor()
}
