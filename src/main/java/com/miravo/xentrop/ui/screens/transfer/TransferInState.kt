/*
 * Closed set of states for an incoming transfer; only Waiting carries a TransferRequest, and only
 * Error carries a message.
 */
package com.miravo.xentrop.ui.screens.transfer

import com.miravo.xentrop.crypto.TransferRequest

sealed class TransferInState {
    object Loading   : TransferInState()
    object Restoring : TransferInState()
    data class Waiting(val request: TransferRequest) : TransferInState()
    object Success   : TransferInState()
    data class Error(val message: String)            : TransferInState()
}
