/*
 * A click callback that passes its fixed emoji to onReact.
 */
package com.miravo.xentrop.ui.components

private class EmojiReactionClick(
    private val onReact: (String) -> Unit,
    private val emoji: String,
) : () -> Unit {
    override fun invoke() {
        onReact(emoji)
    }
}
