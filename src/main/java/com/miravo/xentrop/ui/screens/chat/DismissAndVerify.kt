/*
 * Click action that dismisses, then passes the captured key string to onVerifyClick.
 */
package com.miravo.xentrop.ui.screens.chat

internal class DismissAndVerify(
    private val onDismiss: () -> Unit,
    private val onVerifyClick: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onVerifyClick(key)
    }
}
