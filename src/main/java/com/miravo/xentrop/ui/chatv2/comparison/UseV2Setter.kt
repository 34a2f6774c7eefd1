/*
 * Wraps a Boolean MutableState as a function that stores whatever value it receives.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.runtime.MutableState

internal class UseV2Setter(
    private val useV2: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        useV2.value = enabled
    }
}
