/*
 * Turns the speed-cycling call into a no-argument callback, with the speed index, playing flag and
 * message id bound when the action is built.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CycleSpeedAction(private val speedIndex: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val messageId: String) : () -> Unit {
    override fun invoke() {
        cycleSpeed(speedIndex, isPlaying, messageId)
    }
}
