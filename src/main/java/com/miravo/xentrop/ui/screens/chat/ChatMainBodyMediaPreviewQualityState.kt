/*
 * Creates the media preview quality state starting at "AUTO"; each invoke returns a new
 * MutableState.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ChatMainBodyMediaPreviewQualityState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("AUTO")
}
