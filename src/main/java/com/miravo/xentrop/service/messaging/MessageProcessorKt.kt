/*
 * Helpers that derive a fallback or a decision purely from their arguments, with no shared state.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.service.media.MediaUrlCodec

fun recoverableMediaUrlForRetry(mediaUrl: String): String {
    return MediaUrlCodec.recoverable(mediaUrl) ?: mediaUrl
}

internal fun ByteArray.startsWithBytes(prefix: ByteArray): Boolean {
    // A longer prefix can never match, and this check keeps the loop in bounds.
    if (size < prefix.size) return false
    for (index in prefix.indices) {
        if (this[index] != prefix[index]) return false
    }
    return true
}

fun relayDeleteDecisionAfterProcessing(
    decrypted: Boolean,
    parsedEnvelope: Boolean,
    handlerConsumed: Boolean,
): RelayDeleteDecision {
    // Branch order matters: undecrypted input is always kept, while an unparseable envelope is
    // deleted whatever the handler did.
    return when {
        !decrypted -> RelayDeleteDecision.KeepForRetry
        !parsedEnvelope -> RelayDeleteDecision.DeleteAfterConsume
        handlerConsumed -> RelayDeleteDecision.DeleteAfterConsume
        else -> RelayDeleteDecision.KeepForRetry
    }
}

fun resolvedMediaMimeTypeForDownload(contentType: Int, mediaMimeType: String?): String {
    // An explicit MIME type wins; otherwise only contentType 4 defaults to audio and every other
    // value to JPEG.
    return mediaMimeType ?: when (contentType) {
        4 -> "audio/m4a"
        else -> "image/jpeg"
    }
}
