/*
 * Creates the contact-details visibility state starting hidden; each invoke returns a new
 * MutableState.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ChatMainBodyShowContactDetailsState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
