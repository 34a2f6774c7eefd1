/*
 * Draws the play or pause glyph inside an AnimatedContent block, choosing the icon, the
 * accessibility label and the horizontal alignment from the playing flag. Scaling is handed to a
 * PlayScaleAction applied through graphicsLayer, so the layout size stays fixed while the drawn
 * glyph grows or shrinks. The AnimatedContentScope receiver only limits where this can be called;
 * the body never uses it.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Play/pause glyph, scaled up slightly while playing and down while paused.
 */
@Composable
internal fun AnimatedContentScope.PlayPauseIcon(
    playing: Boolean,
    playTint: Color,
) {
    // Keyed on playing, so a new scale block is built only when the state flips between playing
    // and paused, not on every recomposition.
    val scaleBlock = remember(playing) { PlayScaleAction(playing) }
    Icon(
        imageVector = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        contentDescription = if (playing) "Pause voice message" else "Play voice message",
        // Shift the PlayArrow glyph so its optical center matches the centered layout.
        modifier = Modifier
            .size(VoiceBubbleLayout.transportPlayIconSize)
            .graphicsLayer(scaleBlock)
            .then(
                if (!playing) {
                    // Only the paused PlayArrow glyph is shifted; the Pause branch adds an empty
                    // Modifier, which leaves its placement unchanged.
                    Modifier.offset(x = VoiceBubbleLayout.transportPlayIconOpticalOffsetX)
                } else {
                    Modifier
                },
            ),
        tint = playTint,
    )
}
