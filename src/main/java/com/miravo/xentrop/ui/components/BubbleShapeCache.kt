package com.miravo.xentrop.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Cache for bubble shapes to avoid recreating RoundedCornerShape objects.
 * Keyed by (isFromMe, isFirst, isLast) triple.
 */
internal object BubbleShapeCache {
    private val cache = HashMap<Long, RoundedCornerShape>(16)

    fun get(isFromMe: Boolean, isFirst: Boolean, isLast: Boolean): RoundedCornerShape {
        // Packs the flags as bits: isFromMe=4, isFirst=2, isLast=1, so (true, false, true) gives 5
        // and only eight keys exist.
        val key = ((if (isFromMe) 1L else 0L) shl 2) or
            ((if (isFirst) 1L else 0L) shl 1) or
            (if (isLast) 1L else 0L)
        return cache.getOrPut(key) {
            Ton618Glass.groupedBubbleShape(isFromMe, isFirst, isLast)
        }
    }
}
