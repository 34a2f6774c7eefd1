/*
 * Sends this identity from the old phone. A code read from the scanner or typed into the field
 * goes through send, which parses it, sets Transferring and launches sendTransfer. The Result is
 * then folded into Success or Error. A scanning flag swaps the whole screen for the scanner. The
 * states are remembered before that swap, so they and the typed code survive going in and out of
 * scanning. onDoneClick defaults to onBack.
 */
package com.miravo.xentrop.ui.screens.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.crypto.TransferRequest
import com.miravo.xentrop.ui.components.TerraQrScannerScreen
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.Ton618Glass
import kotlinx.coroutines.launch

/**
 * Old phone side of a transfer: read the new phone's transfer code (QR or pasted text) and send
 * this identity with its chats to the code's mailbox through the relay.
 */
@Composable
fun TransferOutScreen(
    onBack: () -> Unit,
    onDoneClick: () -> Unit = onBack
) {
    // Ready shows the inputs, Transferring the spinner, and Success and Error a result with one
    // button.
    var state by remember { mutableStateOf<TransferOutState>(TransferOutState.Ready) }
    var scanning by remember { mutableStateOf(false) }
    // Typed text is kept after an error, so Try again shows it again for editing.
    var code by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Shared by the scanner and the paste button. Input is trimmed before parsing. A code that
    // parses to null sets Error at once, with no network call.
    val send: (String) -> Unit = { data ->
        val request = TransferRequest.fromQrString(data.trim())
        if (request == null) {
            state = TransferOutState.Error("That is not a transfer code from Xentrop.")
        } else {
            // Set before the launch, so the spinner replaces the inputs at once and a second tap
            // cannot start another send.
            state = TransferOutState.Transferring
            scope.launch {
                // The state is assigned when sendTransfer returns. If the screen leaves
                // composition first, the scope is cancelled and this assignment does not happen.
                state = XentropApp.instance.transferService.sendTransfer(request).fold(
                    onSuccess = { TransferOutState.Success },
                    onFailure = { TransferOutState.Error(it.message ?: "Transfer failed") }
                )
            }
        }
    }

    if (scanning) {
        TerraQrScannerScreen(
            title = "Transfer",
            instructionTitle = "Scan the new phone",
            instructionSubtitle = "Open Xentrop on the new phone and choose transfer",
            onScanned = { scanning = false; send(it) },
            onBack = { scanning = false }
        )
        // Early return: while scanning, the scaffold below is not composed at all.
        return
    }

    TerraSettingsScaffold(
        title = "Transfer to new phone",
        onBack = onBack
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Captured in a val so the Error branch can read current.message through a smart cast.
            when (val current = state) {
                TransferOutState.Ready -> {
                    Text(
                        text = "On the new phone, choose to transfer from an old phone. It shows a QR code.",
                        color = Ton618Glass.textSecondary(),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    Button(onClick = { scanning = true }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Outlined.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text("  Scan QR code")
                    }
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Or paste the transfer code") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedButton(
                        onClick = { send(code) },
                        enabled = code.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Send") }
                }
                TransferOutState.Transferring -> {
                    CircularProgressIndicator()
                    Text("Packing and sending your account...", color = Ton618Glass.textSecondary())
                }
                TransferOutState.Success -> {
                    Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(48.dp), tint = Ton618Glass.accentColor())
                    Text(
                        text = "Sent. Finish on the new phone.",
                        color = Ton618Glass.textColor(),
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.W300)
                    )
                    Button(onClick = onDoneClick, modifier = Modifier.fillMaxWidth()) { Text("Done") }
                }
                is TransferOutState.Error -> {
                    Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.error)
                    Text(current.message, color = Ton618Glass.textColor(), textAlign = TextAlign.Center)
                    // Only the state is reset. The code field keeps its text.
                    Button(onClick = { state = TransferOutState.Ready }, modifier = Modifier.fillMaxWidth()) { Text("Try again") }
                }
            }
        }
    }
}
