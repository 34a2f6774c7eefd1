package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult

/** Releases the conversation's open-work gate when the effect leaves composition. */
internal class ConversationWorkHandle(private val conversationId: String) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, releasing this conversation's
     * gate.
     */
    override fun dispose() = ChatOpenWorkGate.release(conversationId)
}
