/*
 * Draws the gallery's top bar: a close button, an optional sender and timestamp block, and actions
 * for the page now shown. The class is built with the dismiss callback, the header item's info,
 * the pager and two lists of paths and media info, then invoked as a composable. It reads the
 * pager's current page to index both lists. Its info action sets showInfoDialog to true.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * info drives only the header text, while mediaPaths and mediaInfo are both looked up by the
 * pager's current page.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class GalleryTopBarContent(
    private val dismissGallery: () -> Unit,
    private val info: MediaViewerInfo?,
    private val pagerState: PagerState,
    private val mediaPaths: List<String>,
    private val mediaInfo: List<MediaViewerInfo>,
    private val showInfoDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The gradient is applied before statusBarsPadding, so it also fills the status bar area
        // while the row's content starts below the inset; it fades from 60% black at the top to
        // transparent behind the white text.
        val modifier = Modifier.fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent),
                ),
            )
            .statusBarsPadding()
        Row(
            modifier = modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                onClick = dismissGallery,
                shape = CircleShape,
                color = Color.Transparent,
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Close",
                    tint = Color.White,
                    modifier = Modifier.padding(8.dp),
                )
            }
            // With no info, or info lacking both sender and time, a weighted spacer still takes
            // the middle width so the actions stay at the right edge; info with only a timestamp
            // takes the else branch and shows just the time line.
            if (info == null || (info.senderName == null && info.timestamp == null)) {
                Spacer(Modifier.weight(1.0f))
            } else {
                Column(Modifier.weight(1.0f).padding(horizontal = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val displayName = info.senderName
                        if (displayName != null) {
                            Text(
                                text = displayName,
                                color = Color.White,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                        val status = info.status
                        // The status mark shows only for own messages that carry a status, and the
                        // 6dp gap is added with it so no stray space is left otherwise.
                        if (info.isFromMe && status != null) {
                            Spacer(Modifier.width(6.dp))
                            GlassMessageStatus(
                                status,
                                Color(0xFF53BDEB),
                                Color.White.copy(alpha = 0.72f),
                            )
                        }
                    }
                    val t = info.timestamp
                    if (t != null) {
                        Text(
                            text = t,
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 11.sp,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Reading currentPage during composition ties this bar to the pager, so a swipe
            // recomposes it and the actions switch to the new page's path and mime type.
            val currentPage = pagerState.currentPage
            // Opens the info dialog for the current item
            val onInfoClick = remember { { showInfoDialog.value = true } }
            GalleryTopActions(
                mediaPaths.getOrNull(currentPage) ?: "",
                mediaInfo.getOrNull(currentPage)?.mimeType,
                onInfoClick,
            )
        }
    }
}
