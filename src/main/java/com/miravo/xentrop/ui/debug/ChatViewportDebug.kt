/*
 * Holds four Compose-observable debug flags, split into a harness pair and a chat pair, and gives
 * each pair its own reset back to false.
 */
package com.miravo.xentrop.ui.debug

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Debug toggles for chat viewport layout experiments. All flags start out false.
 */
object ChatViewportDebug {
    const val FIXED_HEIGHT_DP = 600

    val harnessFixedListHeight: MutableState<Boolean> = mutableStateOf(false)
    val harnessStripNavBars: MutableState<Boolean> = mutableStateOf(false)
    val chatFixedListHeight: MutableState<Boolean> = mutableStateOf(false)
    val chatStripInsets: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Returns false whatever the four flags hold, so it does not reflect them.
     */
    fun active(): Boolean = false

    fun resetHarnessExperiments() {
        harnessFixedListHeight.value = false
        harnessStripNavBars.value = false
    }

    fun resetChatExperiments() {
        chatFixedListHeight.value = false
        chatStripInsets.value = false
    }
}
