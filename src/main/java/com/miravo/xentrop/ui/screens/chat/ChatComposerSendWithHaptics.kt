/*
 * Plays the message-sent haptic on the given view first, then asks the view model to send the
 * current message.
 */
package com.miravo.xentrop.ui.screens.chat

import android.view.View
import com.miravo.xentrop.ui.components.XentropHaptics

internal class ChatComposerSendWithHaptics(
    private val view: View,
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        XentropHaptics.messageSent(view)
        viewModel.sendMessage()
    }
}
