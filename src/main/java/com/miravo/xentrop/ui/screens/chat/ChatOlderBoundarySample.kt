/*
 * Captures item count, last visible index, and whether scrolling or a user drag is underway.
 */
package com.miravo.xentrop.ui.screens.chat

internal data class ChatOlderBoundarySample(
        val totalItems: Int,
        val lastVisibleIndex: Int,
        val isScrollInProgress: Boolean,
        val isUserDragging: Boolean
    )
