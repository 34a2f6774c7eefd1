/*
 * Click action that runs onDismiss, then onSearchClick, as one no-argument handler.
 */
package com.miravo.xentrop.ui.screens.chat

internal class DismissAndSearch(
    private val onDismiss: () -> Unit,
    private val onSearchClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onSearchClick()
    }
}
