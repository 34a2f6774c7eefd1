/*
 * Hands media inserted from the keyboard, a Uri with its MIME type, unchanged to the view model's
 * sendMediaFromKeyboard.
 */
package com.miravo.xentrop.ui.screens.chat

import android.net.Uri

internal class ChatComposerMediaHandler(
    private val viewModel: ChatViewModel
) : (Uri, String) -> Unit {
    override fun invoke(uri: Uri, mimeType: String) {
        viewModel.sendMediaFromKeyboard(uri, mimeType)
    }
}
