/*
 * Runs the receiving side of a transfer as one coroutine keyed on an attempt counter. It moves
 * state from Loading to Waiting, then Restoring, then Success, and any step can instead set Error
 * and stop. The UI reads one snapshot of state to choose both the body and the action button. Try
 * again bumps the counter, which restarts the whole sequence with a new request.
 */
package com.miravo.xentrop.ui.screens.transfer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.ui.components.TerraOnboardingActionScaffold
import com.miravo.xentrop.ui.components.TerraPrimaryButton
import com.miravo.xentrop.ui.components.TerraQrCode
import com.miravo.xentrop.ui.components.TerraTextButton
import com.miravo.xentrop.ui.theme.Ton618Dark

/**
 * New phone side of a transfer: shows a transfer code (QR, or text to copy) for the old phone to
 * scan on its transfer screen, waits for the identity it sends to the code's mailbox, restores it
 * and clears the mailbox. Continue then hands over to onTransferComplete.
 */
@Composable
fun TransferInScreen(
    onTransferComplete: () -> Unit,
    onBack: () -> Unit
) {
    // Loading is the first value on entry and the first value again on each retry.
    var state by remember { mutableStateOf<TransferInState>(TransferInState.Loading) }
    // Each retry bumps the attempt, which starts a fresh request with a new mailbox.
    var attempt by remember { mutableIntStateOf(0) }
    // Used only by the copy button while Waiting.
    val clipboardManager = LocalClipboardManager.current

    // A new attempt value cancels any running block and starts it again from the top.
    LaunchedEffect(attempt) {
        val transferService = XentropApp.instance.transferService
        // Needed on retries: without it the previous Error would stay on screen until the new
        // request was ready.
        state = TransferInState.Loading
        // createTransferRequest is run through runCatching, so any exception it throws becomes
        // Error with its message, or with the fixed text when the message is null.
        val request = runCatching { transferService.createTransferRequest() }.getOrElse {
            state = TransferInState.Error(it.message ?: "Could not prepare the transfer")
            return@LaunchedEffect
        }
        // The request is kept in the state so the QR and the copy button can render it.
        state = TransferInState.Waiting(request)
        // waitForTransfer already returns a Result. A failure ends the attempt here, before
        // anything is restored.
        val received = transferService.waitForTransfer(request).getOrElse {
            state = TransferInState.Error(it.message ?: "Transfer failed")
            return@LaunchedEffect
        }
        // Entering Restoring also disables back, through the existing onBack rule below.
        state = TransferInState.Restoring
        // return@LaunchedEffect exits the whole effect from this inline lambda. After a failed
        // restore, the mailbox is therefore not completed and Success is never set.
        transferService.restoreFromCapsule(received.capsule).onFailure {
            state = TransferInState.Error(it.message ?: "Restore failed")
            return@LaunchedEffect
        }
        // Runs only after a successful restore, with the same request and the blob that was
        // received.
        transferService.completeReceivedTransfer(request, received.blobId)
        state = TransferInState.Success
    }

    // state is a delegated var, so it cannot be smart cast. This local val lets the branches read
    // current.request and current.message.
    val current = state
    TerraOnboardingActionScaffold(
        title = "Old phone transfer",
        subtitle = "On your old phone, open You, then Transfer to new phone, and scan this code.",
        // Leaving is withheld while the received identity is being written.
        onBack = if (current is TransferInState.Restoring) null else onBack,
        actionContent = {
            when (current) {
                is TransferInState.Waiting -> TerraTextButton(
                    text = "Copy transfer code",
                    onClick = { clipboardManager.setText(AnnotatedString(current.request.toQrString())) },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f)
                )
                // Continue is the only way on to onTransferComplete, and it appears only after
                // Success.
                TransferInState.Success -> TerraPrimaryButton(
                    text = "Continue",
                    onClick = onTransferComplete,
                    modifier = Modifier.fillMaxWidth()
                )
                is TransferInState.Error -> TerraPrimaryButton(
                    text = "Try again",
                    onClick = { attempt++ },
                    modifier = Modifier.fillMaxWidth()
                )
                // No action is shown while work is running.
                TransferInState.Loading, TransferInState.Restoring -> Unit
            }
        }
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Color.White.copy(alpha = 0.045f),
            border = BorderStroke(0.7.dp, Color.White.copy(alpha = 0.090f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                when (current) {
                    TransferInState.Loading -> {
                        CircularProgressIndicator()
                        TransferInStatusText("Preparing a transfer code...")
                    }
                    is TransferInState.Waiting -> {
                        // Encodes the same toQrString text that the copy button puts on the
                        // clipboard, so scanning and pasting carry the same code.
                        TerraQrCode(data = current.request.toQrString(), size = 220.dp)
                        TransferInStatusText("Waiting for your old phone...")
                    }
                    TransferInState.Restoring -> {
                        CircularProgressIndicator()
                        TransferInStatusText("Restoring your identity and chats...")
                    }
                    TransferInState.Success -> {
                        Icon(
                            Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Ton618Dark.textPrimary.copy(alpha = 0.86f)
                        )
                        Text(
                            text = "Transfer complete",
                            color = Ton618Dark.textPrimary.copy(alpha = 0.92f),
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.W300)
                        )
                    }
                    is TransferInState.Error -> {
                        Icon(
                            Icons.Outlined.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                        Text(
                            text = current.message,
                            color = MaterialTheme.colorScheme.error.copy(alpha = 0.92f),
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Shown under every state, Error and Success included.
        TransferInStatusText("Both phones need a connection. The code works for five minutes.")
    }
}

/**
 * Shared centered secondary-text style for the status lines on this screen.
 */
@Composable
private fun TransferInStatusText(text: String) {
    Text(
        text = text,
        color = Ton618Dark.textSecondary.copy(alpha = 0.62f),
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center
    )
}
