/*
 * Draws one thumbnail of a gallery list and highlights it when it is the current page. The holder
 * keeps the path list, the current page index and a click callback. Content is called for a list
 * index from a LazyItemScope: it looks up that path and treats the item as current when the index
 * equals currentPage. Paths that MediaUtils.isVideoPath accepts are drawn with VideoThumbnail and
 * a centered play icon. Other paths are loaded as files through Coil's AsyncImage and cropped to
 * fill. A tap reports the index back through onThumbnailClick.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.miravo.xentrop.util.MediaUtils
import java.io.File

internal class GalleryThumbnailItem(
    private val items: List<String>,
    private val currentPage: Int,
    private val onThumbnailClick: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val path = items[index]
        val isCurrent = index == currentPage
        // The current item is drawn 8 dp larger, 48 dp against 40 dp, so it stands out from its
        // neighbours.
        val thumbSize = if (isCurrent) 48.dp else 40.dp
        val borderModifier = if (isCurrent) {
            Modifier.border(
                width = 2.dp,
                color = Color.White,
                shape = RoundedCornerShape(6.dp)
            )
        } else {
            Modifier
        }
        // The clip comes after the border, so the image and overlays are confined to the 6 dp
        // rounded shape.
        val clipModifier = Modifier
            .size(thumbSize)
            .then(borderModifier)
            .clip(RoundedCornerShape(6.dp))
        // Clickable is applied after the clip, so its touch feedback stays inside the rounded
        // corners.
        val clickModifier = clipModifier.clickable { onThumbnailClick(index) }
        val isVideo = MediaUtils.isVideoPath(path)
        Box(
            modifier = clickModifier,
            contentAlignment = Alignment.TopStart
        ) {
            if (isVideo) {
                VideoThumbnail(
                    videoPath = path,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                AsyncImage(
                    model = File(path),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Items that are not current are dimmed by a 40% black layer; Box stacks later
            // children on top, so it covers the picture.
            if (!isCurrent) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.4f))
                )
            }
            // Drawn last, so the play icon sits above the dimming layer.
            if (isVideo) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .align(Alignment.Center),
                    tint = Color.White.copy(alpha = 0.9f)
                )
            }
        }
    }
}
