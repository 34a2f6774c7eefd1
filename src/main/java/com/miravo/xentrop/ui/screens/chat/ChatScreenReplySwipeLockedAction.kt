/*
 * A no-argument callback that only records a locked reply swipe in ChatScrollDebugMetrics.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ChatScreenReplySwipeLockedAction : () -> Unit {
    override fun invoke() {
        ChatScrollDebugMetrics.recordReplySwipeLocked()
    }
}
