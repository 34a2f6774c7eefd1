/*
 * Dismisses contact details as a no-argument callback: it hides the details flag and resets the
 * viewed media library index to 0.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ChatMainBodyDismissDetailsAction(
    private val showContactDetails: MutableState<Boolean>,
    private val viewingMediaLibraryIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        showContactDetails.value = false
        viewingMediaLibraryIndex.intValue = 0
    }
}
