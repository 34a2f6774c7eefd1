/*
 * Holds the verification screen's state for one contact. loadContact stores the contact's hex key,
 * looks the contact up in the database, derives a shared code from both public keys and publishes
 * the name, code and verified flag through uiState. onQrScanned, markVerified and markUnverified
 * all reuse that stored key, so loadContact must run first; until then the two mark methods do
 * nothing and a scan reports a mismatch. Verified status is written through SafetyNumberService
 * and mirrored in uiState.
 */
package com.miravo.xentrop.ui.screens.verify

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.SafetyNumberService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VerifyContactViewModel : ViewModel() {

    companion object {
        private const val TAG = "VerifyVM"
    }

    private val _uiState = MutableStateFlow(VerifyUiState())
    val uiState: StateFlow<VerifyUiState> = _uiState.asStateFlow()

    private val app = XentropApp.instance
    /**
     * Empty until loadContact runs, and set before the lookup, so it holds the key even when no
     * contact is found.
     */
    private var contactPublicKeyHex: String = ""

    fun loadContact(publicKeyHex: String) {
        contactPublicKeyHex = publicKeyHex
        // Repeat calls after a successful load skip the database work, though the key above is
        // still overwritten; a failed load leaves the name empty, so the next call retries.
        if (_uiState.value.isLoading || _uiState.value.contactName.isEmpty()) {
            viewModelScope.launch {
                val publicKeyBytes = hexToBytes(publicKeyHex)
                val dao = app.database.contactDao()
                val entity = dao.getContactByPublicKey(publicKeyBytes)

                if (entity == null) {
                    Log.w(TAG, "Contact not found for key: $publicKeyHex")
                    _uiState.value = _uiState.value.copy(isLoading = false)
                    return@launch
                }

                val myPublicKey = app.cryptoManager.getPublicKey()
                if (myPublicKey == null) {
                    Log.w(TAG, "My public key is null")
                    _uiState.value = _uiState.value.copy(isLoading = false)
                    return@launch
                }

                val code = SafetyNumberService.computeSharedCode(myPublicKey, entity.publicKey)
                Log.d(TAG, "Loaded contact: ${entity.displayName}, verified=${entity.isVerified}, code=$code")

                // A missing display name becomes "Unknown", which also counts as loaded for the
                // check above.
                _uiState.value = _uiState.value.copy(
                    contactName = entity.displayName ?: "Unknown",
                    sharedCode = code,
                    isVerified = entity.isVerified,
                    isLoading = false
                )
            }
        } else {
            Log.d(TAG, "Contact already loaded, skipping reload")
        }
    }

    fun onQrScanned(scannedData: String) {
        // Only the first 80 characters of the scanned data are logged.
        Log.d(TAG, "QR scanned, data='${scannedData.take(80)}...', contactKeyHex=$contactPublicKeyHex")

        // Without a loaded key, the scan is reported as a mismatch rather than as unrecognized.
        if (contactPublicKeyHex.isEmpty()) {
            Log.e(TAG, "contactPublicKeyHex is empty — cannot verify")
            _uiState.value = _uiState.value.copy(
                scanResult = ScanResult.MISMATCH
            )
            return
        }

        val publicKeyBytes = hexToBytes(contactPublicKeyHex)
        val result = SafetyNumberService.verifyScannedQr(scannedData, publicKeyBytes)
        Log.d(TAG, "Verification result: $result")

        val scanResult = when (result) {
            SafetyNumberService.VerifyResult.MATCH -> ScanResult.MATCH
            SafetyNumberService.VerifyResult.MISMATCH -> ScanResult.MISMATCH
            SafetyNumberService.VerifyResult.UNRECOGNIZED -> ScanResult.UNRECOGNIZED
        }

        // The UI shows verified at once, before the database write in the coroutine below
        // completes.
        if (scanResult == ScanResult.MATCH) {
            _uiState.value = _uiState.value.copy(
                isVerified = true,
                scanResult = scanResult
            )
            viewModelScope.launch {
                SafetyNumberService.markVerified(publicKeyBytes)
                Log.i(TAG, "Persisted verified status to database")
            }
        } else {
            _uiState.value = _uiState.value.copy(scanResult = scanResult)
        }
    }

    /**
     * Unlike a scan, the state changes only after the service call returns.
     */
    fun markVerified() {
        if (contactPublicKeyHex.isEmpty()) return
        viewModelScope.launch {
            val publicKeyBytes = hexToBytes(contactPublicKeyHex)
            SafetyNumberService.markVerified(publicKeyBytes)
            _uiState.value = _uiState.value.copy(isVerified = true)
        }
    }

    /**
     * Same order as markVerified: the state follows the service write.
     */
    fun markUnverified() {
        if (contactPublicKeyHex.isEmpty()) return
        viewModelScope.launch {
            val publicKeyBytes = hexToBytes(contactPublicKeyHex)
            SafetyNumberService.markUnverified(publicKeyBytes)
            _uiState.value = _uiState.value.copy(isVerified = false)
        }
    }

    /**
     * Parses two hex digits per byte, for example "0aff" gives [10, -1]; a non-hex pair makes
     * toInt throw NumberFormatException, and an odd length leaves a one-digit last chunk.
     */
    private fun hexToBytes(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
