/*
 * Backs the new-chat screen with one immutable UI state stream that the screen observes; every
 * user action replaces it with a modified copy. On creation it loads the user's own shareable link
 * and Base64 public key for display. A contact is added from a link, typed or scanned, or from a
 * pasted key that is parsed as hex or Base64. Each service call sets isLoading first, then stores
 * openedChatId on success or an error message on failure. The messaging service is read from the
 * app singleton on every access.
 */
package com.miravo.xentrop.ui.screens.newchat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.MessagingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NewChatViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(NewChatUiState())
    val uiState: StateFlow<NewChatUiState> = _uiState.asStateFlow()

    private val app = XentropApp.getInstance()
    /**
     * The custom getter re-reads app.messagingService on each use instead of caching it at
     * construction.
     */
    private val messagingService: MessagingService
        get() = app.messagingService

    companion object {
        private const val TAG = "NewChatViewModel"
    }

    init {
        loadMyShareableInfo()
    }

    private fun loadMyShareableInfo() {
        viewModelScope.launch {
            try {
                val link = messagingService.getShareableLink()
                val pubKey = messagingService.getMyPublicKey()
                // A null key leaves myPublicKey null; NO_WRAP keeps the encoded key on a single
                // line.
                val pubKeyBase64 = pubKey?.let { 
                    android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP)
                }
                
                _uiState.value = _uiState.value.copy(
                    shareableLink = link,
                    myPublicKey = pubKeyBase64
                )
            } catch (e: Exception) {
                // On failure the state keeps its defaults and no error is shown to the user.
                Log.e(TAG, "Failed to load shareable info: ${e.message}")
            }
        }
    }

    fun updatePublicKeyInput(input: String) {
        // Editing either input clears a previous error, so a stale message disappears as the user
        // corrects it.
        _uiState.value = _uiState.value.copy(publicKeyInput = input, error = null)
    }

    fun updateLinkInput(input: String) {
        _uiState.value = _uiState.value.copy(linkInput = input, error = null)
    }

    fun updateDisplayName(name: String) {
        _uiState.value = _uiState.value.copy(displayName = name)
    }

    fun showQrCode() {
        _uiState.value = _uiState.value.copy(showQrCode = true)
    }

    fun hideQrCode() {
        _uiState.value = _uiState.value.copy(showQrCode = false)
    }

    fun showScanner() {
        _uiState.value = _uiState.value.copy(showScanner = true)
    }

    fun hideScanner() {
        _uiState.value = _uiState.value.copy(showScanner = false)
    }

    fun onQrScanned(data: String) {
        // The scanner is closed before the data is routed, so it is hidden whichever branch runs.
        _uiState.value = _uiState.value.copy(showScanner = false)
        
        // Data with the link prefix is added at once; anything else only fills the key field and
        // waits for createConversation.
        if (data.startsWith("xentrop://add/")) {
            _uiState.value = _uiState.value.copy(linkInput = data)
            addContactFromLink()
        } else {
            _uiState.value = _uiState.value.copy(publicKeyInput = data)
        }
    }

    fun addContactFromLink() {
        val link = _uiState.value.linkInput.trim()
        // A blank link returns without touching isLoading or error.
        if (link.isBlank()) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // A blank display name is passed as null.
            val name = _uiState.value.displayName.takeIf { it.isNotBlank() }
            val result = messagingService.addContactFromLink(link, name)

            result.fold(
                onSuccess = { chatId ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        openedChatId = chatId
                    )
                },
                onFailure = { e ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = e.message ?: "Failed to add contact"
                    )
                }
            )
        }
    }

    fun createConversation() {
        viewModelScope.launch {
            // isLoading is set before parsing, so the invalid-key branch below must reset it
            // itself.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                val publicKey = parsePublicKey(_uiState.value.publicKeyInput)
                if (publicKey == null) {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = "Invalid public key format. Expected 32 bytes Base64.")
                    // This exits only the coroutine, skipping the service call.
                    return@launch
                }

                val name = _uiState.value.displayName.takeIf { it.isNotBlank() }
                val result = messagingService.addContact(publicKey, name)

                result.fold(
                    onSuccess = { chatId -> _uiState.value = _uiState.value.copy(isLoading = false, openedChatId = chatId) },
                    onFailure = { e -> _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "Failed to create conversation") }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Create conversation failed: ${e.message}")
                // A thrown exception takes the same fallback text as a failed Result.
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "Failed to create conversation")
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun openSavedMessages() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val result = messagingService.getOrCreateSavedMessages()
                result.fold(
                    onSuccess = { chatId -> _uiState.value = _uiState.value.copy(isLoading = false, openedChatId = chatId) },
                    onFailure = { e -> _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "Failed to open Saved Messages") }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Open saved messages failed: ${e.message}")
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "Failed to open Saved Messages")
            }
        }
    }

    /**
     * Accepts 64 hex characters or Base64, and returns null unless the result is exactly 32 bytes.
     */
    private fun parsePublicKey(input: String): ByteArray? {
        return try {
            // Removes spaces and line breaks, so a wrapped or spaced key still parses; tabs are
            // kept.
            val cleaned = input.trim().replace("\n", "").replace("\r", "").replace(" ", "")
            
            // 64 hex characters encode the 32-byte key directly
            if (cleaned.length == 64 && cleaned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                // Each pair of hex characters becomes one byte; for example "ff" gives 255, stored
                // as -1.
                val bytes = cleaned.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                if (bytes.size == 32) {
                    return bytes
                }
            }
            
            // URL-safe decoding skips '+' and '/', so standard Base64 either throws there or gives a
            // wrong length, and falls through to the DEFAULT decoder below.
            val bytes = try {
                // A URL-safe decode that succeeds but gives a length other than 32 is retried with
                // the default decoder.
                android.util.Base64.decode(cleaned, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                    .takeIf { it.size == 32 } ?: android.util.Base64.decode(cleaned, android.util.Base64.DEFAULT)
            } catch (e: Exception) {
                // If the default decoder also throws, the outer catch returns null.
                android.util.Base64.decode(cleaned, android.util.Base64.DEFAULT)
            }
            
            // For example, 44 Base64 characters with one padding character decode to 32 bytes; any
            // other length gives null.
            if (bytes.size == 32) bytes else null
        } catch (e: Exception) {
            // createConversation reports this null as an invalid key format.
            Log.e(TAG, "Parse public key failed: ${e.message}")
            null
        }
    }
}
