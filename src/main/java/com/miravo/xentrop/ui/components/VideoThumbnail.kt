package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import java.io.File

/** Accepts a plain file path, a file:// or content:// URI, and returns the media URI for it. */
internal fun mediaUriFor(path: String): Uri = when {
    path.startsWith("content://") || path.startsWith("file://") -> Uri.parse(path)
    else -> Uri.fromFile(File(path))
}

/**
 * Still frame of a video (or the animation of a GIF when [isGif]) cropped to the bounds. With
 * [playbackEnabled] false nothing is decoded and only a camera placeholder shows, which keeps
 * fast-scrolling lists cheap.
 */
@Composable
fun VideoThumbnail(
    videoPath: String,
    modifier: Modifier = Modifier,
    isGif: Boolean = false,
    playbackEnabled: Boolean = true,
) {
    val context = LocalContext.current
    Box(modifier = modifier.background(Color(0xFF15171B)), contentAlignment = Alignment.Center) {
        if (!playbackEnabled) {
            Icon(Icons.Default.Videocam, contentDescription = null, tint = Color.White.copy(alpha = 0.35f))
        } else {
            val request = remember(videoPath, isGif) {
                ImageRequest.Builder(context)
                    .data(mediaUriFor(videoPath))
                    .apply {
                        if (isGif) decoderFactory(GifDecoder.Factory())
                        else decoderFactory(VideoFrameDecoder.Factory()).videoFrameMillis(0L)
                    }
                    .build()
            }
            AsyncImage(
                model = request,
                contentDescription = if (isGif) "GIF" else "Video thumbnail",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
