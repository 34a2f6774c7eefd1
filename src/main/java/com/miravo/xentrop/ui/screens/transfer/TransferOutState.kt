/*
 * Closed set of outgoing transfer states; only Error carries data, a message string.
 */
package com.miravo.xentrop.ui.screens.transfer

sealed class TransferOutState {
    object Ready        : TransferOutState()
    object Transferring : TransferOutState()
    object Success      : TransferOutState()
    data class Error(val message: String) : TransferOutState()
}
