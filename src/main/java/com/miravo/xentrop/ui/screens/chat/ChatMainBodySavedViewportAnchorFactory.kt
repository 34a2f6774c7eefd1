/*
 * Factory that returns a new default ChatSavedViewportAnchor on each call.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ChatMainBodySavedViewportAnchorFactory : () -> ChatSavedViewportAnchor {
    override fun invoke(): ChatSavedViewportAnchor = ChatSavedViewportAnchor()
}
