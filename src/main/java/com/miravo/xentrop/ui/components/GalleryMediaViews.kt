package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.miravo.xentrop.util.MediaUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Video page of the full-screen gallery: the video plays while this is the current page, a tap
 * reports [onTap] (the gallery toggles its bars), and a vertical drag moves the page by
 * [dragOffsetY] through [onDragStart]/[onDrag]/[onDragEnd] so the gallery can dismiss it.
 * [captionContent] sits at the bottom above the navigation bar.
 */
@Composable
fun TerraMediaViewer(
    path: String,
    dragOffsetY: Float,
    isCurrentPage: Boolean,
    onTap: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
    captionContent: @Composable () -> Unit = {},
) {
    val dragStart by rememberUpdatedState(onDragStart)
    val drag by rememberUpdatedState(onDrag)
    val dragEnd by rememberUpdatedState(onDragEnd)
    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectVerticalDragGestures(
                    onDragStart = { dragStart() },
                    onVerticalDrag = { change, amount ->
                        change.consume()
                        drag(amount)
                    },
                    onDragEnd = { dragEnd() },
                    onDragCancel = { dragEnd() },
                )
            }
            .graphicsLayer { translationY = dragOffsetY }
    ) {
        ExoPlayerView(
            path = path,
            isActive = isCurrentPage,
            onTap = onTap,
            modifier = Modifier.fillMaxSize()
        )
        Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()) {
            captionContent()
        }
    }
}

/**
 * One entry of the scrolling media gallery: the photo (or a video frame with a play badge and
 * its length) at its own aspect ratio, then the sender, time and caption. Video lengths are read
 * once per path into [videoDurations], which the gallery shares between rows.
 */
@Composable
fun GalleryScrollMediaItem(
    path: String,
    info: MediaViewerInfo?,
    videoDurations: SnapshotStateMap<String, String>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val isVideo = remember(path) { MediaUtils.isVideoPath(path) }
    if (isVideo) {
        LaunchedEffect(path) {
            if (path !in videoDurations) cacheVideoDuration(videoDurations, path)
        }
    }
    // Known pixel sizes keep the row's height stable before the image has loaded.
    val ratio = info?.width?.takeIf { it > 0 }?.let { w -> info.height?.takeIf { it > 0 }?.let { h -> w.toFloat() / h } }
        ?.coerceIn(0.5f, 2.5f) ?: 1f

    Column(modifier = modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(ratio)
                .heightIn(max = 560.dp)
                .background(Color.White.copy(alpha = 0.04f)),
            contentAlignment = Alignment.Center
        ) {
            if (isVideo) {
                VideoThumbnail(videoPath = path, modifier = Modifier.fillMaxSize())
                Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.45f), modifier = Modifier.size(52.dp)) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.PlayArrow, contentDescription = "Play video", tint = Color.White)
                    }
                }
                videoDurations[path]?.let { duration ->
                    Text(
                        text = duration,
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            } else {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(mediaUriFor(path)).crossfade(150).build(),
                    contentDescription = info?.caption ?: "Photo",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        val meta = listOfNotNull(info?.senderName, info?.timestamp?.substringAfter(" ", ""))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        if (meta.isNotEmpty()) {
            Text(
                text = meta,
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
        info?.caption?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
            )
        }
    }
}

/**
 * Bottom overlay of a gallery video page: a scrim with the caption and the thumbnail strip, whose
 * taps scroll the pager in [scope].
 */
@Composable
fun GalleryVideoOverlay(
    caption: String,
    mediaPaths: List<String>,
    pagerState: PagerState,
    scope: CoroutineScope,
) {
    val onThumbnailClick = remember(scope, pagerState) { PageChangeHandler(scope, pagerState) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
            .padding(bottom = 8.dp)
    ) {
        GalleryCaptionThumbnailContent(caption, mediaPaths, pagerState.currentPage, onThumbnailClick)
    }
}
