/*
 * Draws a pill holding up to two emoji reaction chips beside a message bubble, aligned to the end
 * for the user's own messages and to the start for the peer's. Each chip scales and fades in with
 * a bouncy spring when it appears. Tapping a chip gives haptic feedback and passes its emoji to
 * the optional callback.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

/**
 * Reaction chip cluster rendered beside a message bubble. "Our reaction"
 * is highlighted with an accent-tinted background, the peer reaction is
 * not. Each chip scales in with a spring when it appears.
 */
@Composable
fun TerraReactionChips(
    myReaction: String?,
    peerReaction: String?,
    isFromMe: Boolean,
    modifier: Modifier = Modifier,
    onReactionTap: ((String) -> Unit)? = null,
) {
    // Returns before reading theme tokens or haptics, so no empty pill is drawn when neither side
    // has reacted.
    if (myReaction == null && peerReaction == null) return
    val tokens = rememberGlassTokens()
    val haptic = LocalHapticFeedback.current
    // Each emoji is paired with an ownership flag, with the user's own reaction first. If both
    // sides pick the same emoji, two chips still appear, one tinted and one not.
    val chips = buildList {
        myReaction?.let { add(it to true) }
        peerReaction?.let { add(it to false) }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The offset moves the pill up 4dp when drawn but does not change the space it takes in
        // the layout.
        Row(
            modifier = Modifier
                .offset(y = (-4).dp)
                .clip(RoundedCornerShape(12.dp))
                .background(tokens.systemBubble)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keys are the ownership flag, not the emoji, so they stay unique (at most one true
            // and one false). Each chip keeps its animation state when the other reaction is added
            // or removed.
            chips.forEach { (emoji, isMine) -> key(isMine) {
                // Starting at 0 keeps the chip invisible and collapsed until the effect below
                // runs.
                val scale = remember { Animatable(0f) }
                LaunchedEffect(emoji) {
                    scale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
                }
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            // Scale and alpha read the same value, so the chip fades in as it
                            // grows.
                            scaleX = scale.value
                            scaleY = scale.value
                            alpha = scale.value
                        }
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (isMine) tokens.accent.copy(alpha = 0.22f) else Color.Transparent,
                        )
                        .pointerInput(emoji) {
                            // The gesture block is keyed on the emoji, so it restarts when the
                            // emoji changes. Without that key, a tap would report the emoji
                            // captured when the block first ran.
                            detectTapGestures(
                                onTap = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onReactionTap?.invoke(emoji)
                                },
                            )
                        }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(emoji, color = tokens.textPrimary, style = MaterialTheme.typography.labelMedium)
                }
            } }
        }
    }
}
