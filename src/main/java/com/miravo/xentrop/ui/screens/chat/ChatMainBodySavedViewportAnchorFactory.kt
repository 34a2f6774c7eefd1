package com.miravo.xentrop.ui.screens.chat

private object ChatMainBodySavedViewportAnchorFactory : () -> ChatSavedViewportAnchor {
    /**
     * Creates a fresh anchor with default values on every call.
     */
    override fun invoke(): ChatSavedViewportAnchor = ChatSavedViewportAnchor()
}
