package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.miravo.xentrop.ui.screens.chat.MessageType
import com.miravo.xentrop.ui.theme.Ton618Typography

import java.io.File

// Reply preview bubble: accent bar, quoted sender and text, and an optional
// thumbnail when the quoted message is a locally available image or video.
@Composable
fun TerraReplyPreview(
    replyToName: String,
    replyToContent: String,
    replyToType: MessageType? = null,
    replyToMediaPath: String? = null,
    modifier: Modifier = Modifier,
) {
    val colors = rememberGlassTokens()
    val bgColor = if (colors.isDark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.06f)
    // Keyed on type and path, so the disk check runs only when either changes, not on every
    // recomposition. A file that appears later under the same path is not re-checked.
    val thumbPath = remember(replyToType, replyToMediaPath) {
        // A null type or a type other than IMAGE or VIDEO never gets a thumbnail, even if a path
        // is given.
        replyToMediaPath
            ?.takeIf {
                (replyToType == MessageType.IMAGE || replyToType == MessageType.VIDEO) &&
                    canShowQuotedMediaThumbnail(it)
            }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bgColor)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(32.dp)
                .background(colors.accent, RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1 gives the text the leftover width, so the thumbnail keeps its size and long
        // text ellipsizes instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = replyToName,
                style = MaterialTheme.typography.labelSmall,
                color = colors.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = Ton618Typography.trackingLabel,
            )
            Text(
                text = replyToContent,
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                letterSpacing = Ton618Typography.trackingBody,
            )
        }
        // The spacer sits inside this branch, so there is no trailing gap when there is no
        // thumbnail.
        if (thumbPath != null) {
            Spacer(Modifier.width(8.dp))
            QuotedMediaThumbnail(
                thumbPath,
                replyToType == MessageType.VIDEO,
                colors.isDark,
            )
        }
    }
}

// Remote, failed or unavailable media has no local file to show; content URIs are
// assumed readable, plain or file:// paths must exist on disk.
private fun canShowQuotedMediaThumbnail(path: String): Boolean = when {
    path.startsWith("content://") -> true
    path.startsWith("relay:") -> false
    path.startsWith("s3:") -> false
    path.startsWith("failed:") -> false
    path.startsWith("unavailable:") -> false
    else -> File(path.removePrefix("file://")).exists()
}
