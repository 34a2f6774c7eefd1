/*
 * Saves one message's document to Downloads through saveDocumentToDownloads, using the message
 * text as the display name.
 */
package com.miravo.xentrop.ui.screens.chat

import android.content.Context

import java.io.File

internal class ChatSingleMessageDocumentSaver(
    private val context: Context,
    private val docPath: String,
    private val message: MessageUiModel,
    private val docMime: String,
) {
    suspend operator fun invoke() {
        saveDocumentToDownloads(
            context,
            docPath,
            message.content.ifBlank { File(docPath).name },
            docMime,
        )
    }
}
