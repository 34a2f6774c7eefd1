package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Composition local exposing the glass design tokens to message composables.
 */
val LocalGlassTokens: ProvidableCompositionLocal<GlassTokens> =
    staticCompositionLocalOf { error("No GlassTokens provided") }

val bubblePadH = 10.dp
val bubblePadV = 7.dp
val metaSpacing = 3.dp

/**
 * Gap between consecutive bubbles from the same sender.
 */
val bubbleGapSame = 1.dp

/**
 * Gap between bubbles from different senders.
 */
val bubbleGapSwitch = 8.dp

/**
 * Draws a 34dp rounded square thumbnail for quoted media, with a round play badge on top when the
 * media is a video.
 */
@Composable
private fun QuotedMediaThumbnail(
    mediaPath: String,
    isVideo: Boolean,
    isDark: Boolean,
) {
    // This tint shows behind the image while it loads, and stays visible if loading fails.
    val thumbBg = if (isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.06f)
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(thumbBg),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the square and cuts off the overflow, and the clip above rounds the cropped
        // corners.
        AsyncImage(
            model = mediaPath,
            contentDescription = if (isVideo) "Video thumbnail" else "Photo thumbnail",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            placeholder = ColorPainter(
                if (isDark) Color.White.copy(alpha = 0.08f)
                else Color.Black.copy(alpha = 0.05f)
            ),
        )
        // The badge comes after the image so the Box draws it on top, centred by contentAlignment.
        if (isVideo) {
            Surface(
                modifier = Modifier.size(17.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.42f),
            ) {
                // The 2.5dp inset on each side leaves a 12dp arrow inside the 17dp circle (17 - 2
                // × 2.5).
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "Video",
                    tint = Color.White,
                    modifier = Modifier.padding(2.5.dp),
                )
            }
        }
    }
}

/**
 * Small "(edited)" label in the muted glass text colour.
 */
@Composable
fun TerraEditedIndicator(modifier: Modifier = Modifier) {
    val g = rememberGlassTokens()
    Text(
        text = "(edited)",
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = g.textMuted,
        letterSpacing = Ton618Typography.trackingLabel,
    )
}
