/*
 * Forwards each composer text change, unchanged, to the view model's updateInputMessage.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatComposerInputChanged(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateInputMessage(value)
    }
}
