/*
 * Carries a save outcome to the UI: a success flag, an optional GallerySaveFailure reason that is
 * null on success, and the message to show the user.
 */
package com.miravo.xentrop.util

data class GallerySaveResult(
    val success: Boolean,
    val failure: GallerySaveFailure? = null,
    val userMessage: String
) {
    companion object {
        /**
         * The message is "Saved to" followed by the label, for example Saved to Pictures/Xentrop.
         */
        fun saved(locationLabel: String = "gallery") = GallerySaveResult(
            success = true,
            failure = null,
            userMessage = "Saved to $locationLabel"
        )

        fun failed(
            failure: GallerySaveFailure,
            userMessage: String
        ) = GallerySaveResult(
            success = false,
            failure = failure,
            userMessage = userMessage
        )
    }
}
