/*
 * Turns stored media strings into MediaDescriptor values and picks the string a message should
 * show. parse drops one optional "failed:" marker and then routes by prefix to the S3 or relay
 * splitter, or accepts a local path. The message helpers read MessageEntity's remote, local and
 * URL fields. presentationPathFor combines them and marks failed downloads again, so a later parse
 * still gives the same descriptor.
 */
package com.miravo.xentrop.service.media

import com.miravo.xentrop.data.entity.MessageEntity
import java.io.File

object MediaUrlCodec {
    private const val FAILED_PREFIX = "failed:"

    fun parse(raw: String?): MediaDescriptor {
        // Null, empty or whitespace-only input is Invalid and carries raw exactly as given.
        val value = raw?.takeIf { it.isNotBlank() } ?: return MediaDescriptor.Invalid(raw)
        // With the marker dropped first, "failed:relay:m:k" parses to the same Relay as
        // "relay:m:k".
        val recoverable = recoverable(value) ?: value
        return when {
            recoverable.startsWith("s3:") -> parseS3(recoverable)
            recoverable.startsWith("relay:") -> parseRelay(recoverable)
            isLocalLike(recoverable) -> MediaDescriptor.Local(recoverable)
            else -> MediaDescriptor.Invalid(raw)
        }
    }

    /**
     * Only one leading marker is removed, and null stays null.
     */
    fun recoverable(raw: String?): String? = raw?.removePrefix(FAILED_PREFIX)

    /**
     * An already marked descriptor is returned unchanged, so repeated failures never stack
     * markers.
     */
    fun failed(remoteDescriptor: String): String =
        if (remoteDescriptor.startsWith(FAILED_PREFIX)) remoteDescriptor else "$FAILED_PREFIX$remoteDescriptor"

    fun isRemoteDescriptor(raw: String?): Boolean {
        val descriptor = parse(raw)
        return descriptor is MediaDescriptor.S3 || descriptor is MediaDescriptor.Relay
    }

    fun isLocalLike(raw: String?): Boolean =
        raw?.startsWith("/") == true || raw?.startsWith("file:") == true || raw?.startsWith("content://") == true

    fun remoteDescriptorFor(message: MessageEntity): String? {
        // The remote field wins when it parses as S3 or Relay, and it is returned as stored, so a
        // "failed:" marker on it stays.
        message.mediaRemoteUrl?.takeIf { isRemoteDescriptor(it) }?.let { return it }
        val recoverableUrl = recoverable(message.mediaUrl)
        return recoverableUrl?.takeIf { isRemoteDescriptor(it) }
    }

    fun localPathFor(message: MessageEntity): String? =
        message.mediaLocalPath?.takeIf { it.isNotBlank() }
            ?: message.mediaUrl?.takeIf { isLocalLike(it) }

    fun presentationPathFor(message: MessageEntity): String? {
        val local = localPathFor(message)
        if (local != null && (local.startsWith("content://") || localFileExists(local))) return local

        val remote = remoteDescriptorFor(message)
        if (remote != null) {
            // Only FAILED_RECOVERABLE gets the marker, and failed() leaves an already marked
            // descriptor alone.
            return if (MediaDownloadStatus.fromCode(message.mediaDownloadStatus) == MediaDownloadStatus.FAILED_RECOVERABLE) {
                failed(remote)
            } else {
                remote
            }
        }
        // With no remote descriptor, a local path is returned even if its file is missing, and
        // otherwise the raw mediaUrl.
        return local ?: message.mediaUrl
    }

    /**
     * Only a "file:" prefix is stripped before the filesystem lookup.
     */
    fun localFileExists(path: String): Boolean = File(path.removePrefix("file:")).exists()

    private fun parseS3(value: String): MediaDescriptor {
        val body = value.removePrefix("s3:")
        val firstColon = body.indexOf(':')
        // Each later search runs only if the earlier colon was found, so one missing colon gives
        // -1 for every colon after it.
        val secondColon = if (firstColon >= 0) body.indexOf(':', firstColon + 1) else -1
        val thirdColon = if (secondColon >= 0) body.indexOf(':', secondColon + 1) else -1
        // The blob id must be non-empty, but the key may be empty. Example: "s3:b:k:t:https://cdn/x"
        // gives downloadToken "t" and cdnUrl "https://cdn/x".
        if (firstColon <= 0 || secondColon <= firstColon) {
            return MediaDescriptor.Invalid(value)
        }
        // Everything after the second colon; a URL there (no token) is kept whole instead of being split at its own colons
        val mediaType = body.substring(secondColon + 1)
        // Three fields, or a URL after the key, leave downloadToken empty.
        return if (thirdColon > secondColon && !mediaType.startsWith("http://") && !mediaType.startsWith("https://")) {
            MediaDescriptor.S3(
                blobId = body.substring(0, firstColon),
                encryptionKey = body.substring(firstColon + 1, secondColon),
                downloadToken = body.substring(secondColon + 1, thirdColon),
                cdnUrl = body.substring(thirdColon + 1)
            )
        } else {
            MediaDescriptor.S3(
                blobId = body.substring(0, firstColon),
                encryptionKey = body.substring(firstColon + 1, secondColon),
                downloadToken = "",
                cdnUrl = body.substring(secondColon + 1)
            )
        }
    }

    private fun parseRelay(value: String): MediaDescriptor {
        val body = value.removePrefix("relay:")
        // The last colon splits, so "relay:a:b:key" yields mailbox "a:b" and encryptionKey "key".
        // The mailbox must be non-empty.
        val marker = body.lastIndexOf(':')
        // With no colon, lastIndexOf gives -1 and the value is Invalid, while a trailing colon, as
        // in "relay:m:", gives an empty encryptionKey.
        return if (marker > 0) {
            MediaDescriptor.Relay(
                mailbox = body.substring(0, marker),
                encryptionKey = body.substring(marker + 1)
            )
        } else {
            MediaDescriptor.Invalid(value)
        }
    }
}
