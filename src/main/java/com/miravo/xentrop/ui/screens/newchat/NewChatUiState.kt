/*
 * Read-only state for the new-chat screen: key and link inputs, loading and error status, the
 * opened chat, and QR or scanner visibility.
 */
package com.miravo.xentrop.ui.screens.newchat

data class NewChatUiState(
    val publicKeyInput: String = "",
    val linkInput: String = "",
    val displayName: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val openedChatId: String? = null,
    val shareableLink: String? = null,
    val myPublicKey: String? = null,
    val showQrCode: Boolean = false,
    val showScanner: Boolean = false
)
