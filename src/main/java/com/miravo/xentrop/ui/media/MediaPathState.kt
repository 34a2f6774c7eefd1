/*
 * Lists the states a media item's location can be in, from a local path or content URI through
 * transfer stages to failure.
 */
package com.miravo.xentrop.ui.media

sealed class MediaPathState {
    data class Local(val path: String) : MediaPathState()
    data class ContentUri(val uri: String) : MediaPathState()
    data class Downloading(val descriptor: String, val progress: Float?) : MediaPathState()
    data class Decrypting(val descriptor: String, val progress: Float?) : MediaPathState()
    data class RemotePending(val descriptor: String) : MediaPathState()
    /**
     * The descriptor may be null here, while the transfer and pending states always carry one.
     */
    data class FailedRecoverable(val descriptor: String?) : MediaPathState()
    data object FailedPermanent : MediaPathState()
    data object Missing : MediaPathState()
}
