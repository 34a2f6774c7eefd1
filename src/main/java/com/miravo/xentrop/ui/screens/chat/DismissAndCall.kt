/*
 * Click action that dismisses first, then requests a call for contactName, passing false as the
 * flag.
 */
package com.miravo.xentrop.ui.screens.chat

internal class DismissAndCall(
    private val onDismiss: () -> Unit,
    private val onCallClick: (Boolean, String) -> Unit,
    private val contactName: String,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onCallClick(false, contactName)
    }
}
