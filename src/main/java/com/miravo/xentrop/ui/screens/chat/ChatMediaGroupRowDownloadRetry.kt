package com.miravo.xentrop.ui.screens.chat

internal class ChatMediaGroupRowDownloadRetry(
    private val chatItem: ChatListItem.MediaGroup,
    private val viewModel: ChatViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An out-of-range index gives null, so nothing is retried.
        val message = chatItem.messages.getOrNull(index)
        // Only media that failed or still sits on a remote store can be re-downloaded.
        if (message != null && (
                message.mediaPath?.startsWith("failed:") == true ||
                message.mediaPath?.startsWith("relay:") == true ||
                message.mediaPath?.startsWith("s3:") == true
            )) {
            // Local paths and a null mediaPath never reach here.
            viewModel.retryDownload(message.id)
        }
    }
}
