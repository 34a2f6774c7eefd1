package com.miravo.xentrop.ui.screens.chat

import androidx.compose.ui.geometry.Rect

/**
 * Identifies which bubble the reaction popup should anchor to and where its bounds
 * sit in window coordinates.
 */
internal data class ReactionPopupAnchor(
    val targetMessageId: String,
    val boundsInWindow: Rect
)
