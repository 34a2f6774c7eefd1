/*
 * Keeps one swipe-offset registry per conversation across recompositions, creating a fresh one
 * whenever the conversation id changes.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private const val SWIPE_OFFSET_REGISTRY_MAX = 72

@Composable
internal fun rememberSwipeOffsetRegistry(conversationId: String): SwipeOffsetRegistry =
    remember(conversationId) { SwipeOffsetRegistry() }
