/*
 * Wraps a MutableState of V2RowMode as a function that stores the mode it receives.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.runtime.MutableState

internal class V2ModeSetter(
    private val v2Mode: MutableState<V2RowMode>,
) : (V2RowMode) -> Unit {
    override fun invoke(mode: V2RowMode) {
        v2Mode.value = mode
    }
}
