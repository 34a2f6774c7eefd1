/*
 * Builds and memoizes the rounded bubble shape for each mix of sender side and position within a
 * message group. Only a group's last bubble gets the tail corner.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.components.Ton618Glass

/** Caches bubble shapes per (isFromMe, isFirstInGroup, isLastInGroup) combination. */
internal object VoiceBubbleShapeCache {
    /**
     * Holds at most eight shapes, one per three-bit key.
     */
    private val cache = HashMap<Long, RoundedCornerShape>(16)

    fun get(
        isFromMe: Boolean,
        isFirstInGroup: Boolean,
        isLastInGroup: Boolean,
    ): RoundedCornerShape {
        // Bit 4 is sender, 2 is first and 1 is last; e.g. a message from me that is last only
        // gives 4 or 1 = 5.
        val key =
            (if (isFromMe) 4L else 0L) or
                (if (isFirstInGroup) 2L else 0L) or
                (if (isLastInGroup) 1L else 0L)
        return cache.getOrPut(key) {
            val b = Ton618Glass.bubbleRadius
            val s = 9.dp
            val tail = VoiceBubbleTailRadius
            when {
                // A lone bubble gets full top corners and puts the tail on the bottom corner of
                // the sender's side: bottomEnd for own messages, bottomStart otherwise.
                isFirstInGroup && isLastInGroup ->
                    RoundedCornerShape(
                        topStart = b,
                        topEnd = b,
                        bottomEnd = if (isFromMe) tail else b,
                        bottomStart = if (isFromMe) b else tail,
                    )
                isFirstInGroup ->
                    RoundedCornerShape(topStart = b, topEnd = b, bottomEnd = s, bottomStart = s)
                isLastInGroup ->
                    RoundedCornerShape(
                        topStart = s,
                        topEnd = s,
                        bottomEnd = if (isFromMe) tail else b,
                        bottomStart = if (isFromMe) b else tail,
                    )
                else -> RoundedCornerShape(topStart = s, topEnd = s, bottomEnd = s, bottomStart = s)
            }
        }
    }
}
