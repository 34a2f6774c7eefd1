/*
 * Click action that runs onDismiss and then onMediaClick, in that order.
 */
package com.miravo.xentrop.ui.screens.chat

internal class DismissAndMedia(
    private val onDismiss: () -> Unit,
    private val onMediaClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onMediaClick()
    }
}
