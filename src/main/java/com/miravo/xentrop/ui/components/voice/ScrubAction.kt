/*
 * Lets a slider report a fraction and a committed flag, forwarding both to applyScrub together
 * with the values bound at construction.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ScrubAction(private val contentMs: Long,
    private val messageId: String,
    private val pendingSeekToStart: MutableState<Boolean>,
    private val inactiveTimelineMs: MutableLongState,
    private val isError: MutableState<Boolean>,
    private val lastPlayerSeekMs: MutableLongState) : (Float, Boolean) -> Unit {
    override fun invoke(fraction: Float, committed: Boolean) {
        // Two MutableState<Boolean> and two MutableLongState values are passed by position here,
        // so swapping either pair would still compile.
        applyScrub(contentMs, messageId, pendingSeekToStart, inactiveTimelineMs, isError, lastPlayerSeekMs, fraction, committed)
    }
}
