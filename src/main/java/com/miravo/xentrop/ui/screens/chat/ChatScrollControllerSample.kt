package com.miravo.xentrop.ui.screens.chat

/**
 * Snapshot of the live scroll position of the chat list: visible range, offsets, average
 * item size, velocity and drag state.
 */
internal data class ChatScrollControllerSample(
    val visibleRows: Int,
    val totalItems: Int,
    val lastVisibleIndex: Int,
    val firstVisibleIndex: Int,
    val firstVisibleOffset: Int,
    val averageItemSizePx: Int,
    val velocityPxPerSec: Float,
    val isScrollInProgress: Boolean,
    val isUserDragging: Boolean,
    /** True when the list is following the newest item. */
    val isFollowingNewest: Boolean,
)
