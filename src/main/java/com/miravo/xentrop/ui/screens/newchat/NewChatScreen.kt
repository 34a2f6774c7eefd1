/*
 * Builds the new-chat screen from two sources: the view model's uiState and a contacts flow read
 * straight from the app database. uiState carries loading, errors, dialog inputs, the QR flag and
 * any chat that was opened. Navigation happens in effects rather than in click handlers. A
 * non-null openedChatId calls onChatStart, a raised showScanner is lowered and then triggers
 * onScanQr, and a scanned payload is fed to the view model before being marked consumed. The two
 * add dialogs are local flags and share the displayName field, while the QR dialog follows
 * view-model state.
 */
package com.miravo.xentrop.ui.screens.newchat

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.TerraQrCode
import com.miravo.xentrop.ui.components.TerraTextField

/**
 * Start a chat: quick actions (saved messages, add by link, scan, add manually, own QR, invite),
 * then the known contacts. A chat opened by any path is handed to [onChatStart].
 *
 * The scanner is a separate destination: [onScanQr] opens it and its result comes back as
 * [scannedQrData], which is handed to the view model once and then consumed.
 */
@Composable
fun NewChatScreen(
    onBack: () -> Unit,
    onChatStart: (String) -> Unit,
    onScanQr: () -> Unit,
    scannedQrData: String? = null,
    onScannedQrConsumed: () -> Unit = {},
    viewModel: NewChatViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Both flags are raised by the quick actions and lowered only here.
    val showAddByLink = remember { mutableStateOf(false) }
    val showAddManually = remember { mutableStateOf(false) }
    // The flow is fetched inside remember, so recomposition does not start a new query. With the
    // empty initial value, the header and contact rows are absent until the first emission.
    val contacts by remember {
        XentropApp.getInstance().database.contactDao().getAllContacts()
    }.collectAsState(initial = emptyList())

    // Any path that opens a chat (link, key, saved messages) ends here.
    LaunchedEffect(uiState.openedChatId) {
        // Keyed on the id, so the same id produced twice in a row does not rerun it. A null id
        // does nothing. The effect also runs again if the screen re-enters composition while the
        // id is still set.
        uiState.openedChatId?.let(onChatStart)
    }

    // "Scan QR Code" raises showScanner; the scanner itself is the navigation destination.
    LaunchedEffect(uiState.showScanner) {
        // The flag is reset before navigating. Left true, the next press of Scan QR Code would set
        // it to the same value, and this effect would not run again.
        if (uiState.showScanner) {
            viewModel.hideScanner()
            onScanQr()
        }
    }

    // After handing the payload over, the caller is told to clear it, so the key can return to
    // null and the same code scanned later still changes the key and is processed.
    LaunchedEffect(scannedQrData) {
        scannedQrData?.let {
            viewModel.onQrScanned(it)
            onScannedQrConsumed()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before clickable, so the touch ripple is drawn inside the circle.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onBack)
            ) {
                ComposableSingletonsNewChatScreenKt.backIcon()
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("New Chat", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
        }
        HorizontalDivider(thickness = 0.5.dp)
        // The progress bar and error text sit above the list and push it down while shown.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        uiState.error?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Item order is fixed: quick actions first, then the header and contacts when any exist,
        // and the footer last, which appears even with no contacts.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                // NewChatScreenQuickActions returns a function that is called here with this item
                // scope as its argument.
                NewChatScreenQuickActions(viewModel, showAddByLink, showAddManually, context)(this)
            }
            if (contacts.isNotEmpty()) {
                item(content = ComposableSingletonsNewChatScreenKt.contactsHeader)
            }
            // Contact ids serve as keys, so they must be unique in the list, because a duplicate
            // key makes the lazy list throw. Keys also keep each row's state with its contact when
            // the list reorders.
            items(
                count = contacts.size,
                key = { index -> contacts[index].id },
                contentType = ItemsDefaultContentType(ItemsDefaultNullKey, contacts)
            ) { index ->
                val contact = contacts[index]
                // A tap hands scope, contact and onChatStart to NewChatScreenContactClick, which
                // receives the callback directly rather than going through openedChatId.
                NewChatContactRow(
                    contact = contact,
                    onClick = NewChatScreenContactClick(scope, contact, onChatStart)
                )
            }
            item(content = ComposableSingletonsNewChatScreenKt.networkFooter)
        }
    }

    if (showAddByLink.value) {
        // The dialog closes first, so it does not wait for addContactFromLink to finish.
        AlertDialog(
            onDismissRequest = { showAddByLink.value = false },
            title = ComposableSingletonsNewChatScreenKt.addByLinkTitle,
            text = {
                Column {
                    TerraTextField(
                        value = uiState.linkInput,
                        onValueChange = viewModel::updateLinkInput,
                        placeholder = "Invite link"
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    ComposableSingletonsNewChatScreenKt.addByLinkHint()
                    Spacer(modifier = Modifier.height(12.dp))
                    // displayName is the same state in both add dialogs, so a name typed in one is
                    // still present when the other opens.
                    TerraTextField(
                        value = uiState.displayName,
                        onValueChange = viewModel::updateDisplayName,
                        placeholder = "Name (optional)"
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAddByLink.value = false
                        viewModel.addContactFromLink()
                    },
                    content = ComposableSingletonsNewChatScreenKt.addByLinkConfirmLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showAddByLink.value = false },
                    content = ComposableSingletonsNewChatScreenKt.addByLinkCancelLabel
                )
            }
        )
    }

    // Same layout as the link dialog, but it confirms through createConversation using the public
    // key input.
    if (showAddManually.value) {
        AlertDialog(
            onDismissRequest = { showAddManually.value = false },
            title = ComposableSingletonsNewChatScreenKt.addManuallyTitle,
            text = {
                Column {
                    TerraTextField(
                        value = uiState.publicKeyInput,
                        onValueChange = viewModel::updatePublicKeyInput,
                        placeholder = "Public key"
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    ComposableSingletonsNewChatScreenKt.publicKeyHint()
                    Spacer(modifier = Modifier.height(12.dp))
                    TerraTextField(
                        value = uiState.displayName,
                        onValueChange = viewModel::updateDisplayName,
                        placeholder = "Name (optional)"
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAddManually.value = false
                        viewModel.createConversation()
                    },
                    content = ComposableSingletonsNewChatScreenKt.addManuallyConfirmLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showAddManually.value = false },
                    content = ComposableSingletonsNewChatScreenKt.addManuallyCancelLabel
                )
            }
        )
    }

    // link is read once per composition. While it is null, Copy Link and Share do nothing, because
    // both check it first.
    if (uiState.showQrCode) {
        val link = uiState.shareableLink
        AlertDialog(
            onDismissRequest = viewModel::hideQrCode,
            title = ComposableSingletonsNewChatScreenKt.qrCodeTitle,
            text = {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Without an identity there is no link, and the tile stays blank.
                    TerraQrCode(data = link ?: "", size = 220.dp)
                }
            },
            confirmButton = {
                Row {
                    // setText replaces the clipboard content with the link as plain text.
                    TextButton(
                        onClick = { link?.let { clipboard.setText(AnnotatedString(it)) } },
                        content = ComposableSingletonsNewChatScreenKt.copyLinkLabel
                    )
                    TextButton(
                        onClick = {
                            if (link != null) {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, link)
                                }
                                // createChooser shows the system share sheet even when a default
                                // app for sharing text is set.
                                context.startActivity(Intent.createChooser(intent, "Share"))
                            }
                        },
                        content = ComposableSingletonsNewChatScreenKt.shareLabel
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::hideQrCode, content = ComposableSingletonsNewChatScreenKt.qrCodeDoneLabel)
            }
        )
    }
}

/** One known contact under "ON XENTROP". */
@Composable
private fun NewChatContactRow(contact: ContactEntity, onClick: () -> Unit) {
    // A contact without a display name is shown as Unknown, and the same fallback feeds the
    // avatar.
    val name = contact.displayName ?: "Unknown"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TerraAvatar(displayName = name, imageUrl = contact.avatarUrl, size = TerraAvatarSize.Medium)
        Spacer(modifier = Modifier.width(14.dp))
        Text(name, style = MaterialTheme.typography.bodyLarge)
    }
}
