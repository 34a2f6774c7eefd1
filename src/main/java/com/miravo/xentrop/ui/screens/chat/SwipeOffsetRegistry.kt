/*
 * Hands out one animatable float offset per message key and returns the same instance on later
 * lookups, so a row's swipe position persists while its key stays recently used.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

class SwipeOffsetRegistry {
    // Offset state per message key, kept in an access-ordered LRU map capped at 72 entries.
    private val map =
            object : LinkedHashMap<String, Animatable<Float, AnimationVector1D>>(88, 0.75f, true) {
                override fun removeEldestEntry(
                        eldest: MutableMap.MutableEntry<String, Animatable<Float, AnimationVector1D>>?
                ): Boolean = size > 72
            }
    fun offsetFor(key: String): Animatable<Float, AnimationVector1D> {
        // Each lookup refreshes the key's recency; a missing or evicted key gets a new offset
        // starting at 0f.
        return map[key]
                ?: Animatable(0f).also {
                    map[key] = it
                }
    }
}
