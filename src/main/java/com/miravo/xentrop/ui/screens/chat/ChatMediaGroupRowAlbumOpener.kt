/*
 * Handles a tap on one item of a media group row by opening the album viewer at that item, or by
 * retrying the item's media when it is not playable locally.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatMediaGroupRowAlbumOpener(
    private val isInSelectionMode: Boolean,
    private val chatItem: ChatListItem.MediaGroup,
    private val viewModel: ChatViewModel,
    private val contactName: String,
    private val onOpenMediaAlbum: (ChatMediaViewerRequest) -> Unit
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Taps are ignored while messages are being selected.
        if (isInSelectionMode) return
        // An out-of-range index gives null, which skips the retry and builds the request with no
        // starting message id.
        val message = chatItem.messages.getOrNull(index)
        if (message != null && !isPlayableLocalMedia(message)) {
            retryUnavailableMedia(viewModel, message)
            return
        }
        val request = buildAlbumMediaViewerRequest(
            chatItem.messages,
            message?.id,
            contactName
        )
        // No viewer opens when buildAlbumMediaViewerRequest returns null.
        if (request != null) {
            onOpenMediaAlbum(request)
        }
    }
}
