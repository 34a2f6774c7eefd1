package com.miravo.xentrop.ui.screens.call

import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
private fun CallScreenAcceptOrBlock(
    micOk: Boolean,
    onRequestKeyguardDismiss: () -> Unit,
    viewModel: CallViewModel,
    conversationId: String,
    callId: String,
    isOutgoing: Boolean
): () -> Unit = {
    if (micOk) {
        // Without mic permission the call is never accepted. Keyguard dismissal is requested
        // before accepting.
        onRequestKeyguardDismiss()
        viewModel.acceptCall("call_screen_accept")
    } else {
        // The denied case is recorded with both ids and direction instead of accepting.
        viewModel.recordCallPermissionBlocked(conversationId, callId, isOutgoing)
    }
}
