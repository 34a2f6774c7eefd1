/*
 * Flips the wrapped Boolean state on each call, so two calls restore the starting value.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.runtime.MutableState

internal class SurgicalProtocolToggle(
    private val showSurgicalProtocol: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSurgicalProtocol.value = !showSurgicalProtocol.value
    }
}
