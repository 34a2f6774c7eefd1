/*
 * Wraps a Boolean MutableState as a function that writes the given value into it.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.runtime.MutableState

internal class ShowFramesSetter(
    private val showFrames: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showFrames.value = enabled
    }
}
