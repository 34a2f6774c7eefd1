/*
 * Shows contact details by setting their shared visibility flag to true; repeated calls leave it
 * true.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatMainBodyShowContactDetails(
    private val showContactDetailsState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showContactDetailsState.value = true
    }
}
