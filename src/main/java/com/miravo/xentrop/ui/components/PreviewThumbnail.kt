/*
 * Draws one 52 dp rounded tile for a picked item and picks its content from the MIME type the
 * content resolver reports for the uri. Videos go to VideoThumbnail, images load through Coil's
 * AsyncImage, and anything else shows a document icon with an extension that is loaded in the
 * background. Selection adds an accent border, and hasCaption adds an accent dot over the top-end
 * corner.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Strip thumbnail of one picked item; the selected one gets an accent ring, and a dot marks an
 * item that has a caption. Documents show their extension instead of a picture.
 */
@Composable
internal fun PreviewThumbnail(
    uri: Uri,
    index: Int,
    selected: Boolean,
    hasCaption: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Kept per uri so the resolver is asked once rather than on every recomposition; a null type
    // becomes "", which fails both prefix checks and falls through to the document branch.
    val mime = remember(uri) { context.contentResolver.getType(uri).orEmpty() }
    val isVisual = mime.startsWith("image/") || mime.startsWith("video/")
    // Starts as "" and restarts whenever uri or mime change; only non-visual items load preview
    // info, so images and videos keep the empty extension.
    val extension by produceState("", uri, mime) {
        if (!isVisual) value = loadThumbnailPreviewInfo(context, uri, mime).extension
    }
    // The clip and the border share the same 8 dp shape, so the selection ring follows the rounded
    // corners.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(if (selected) Modifier.border(2.dp, accent, RoundedCornerShape(8.dp)) else Modifier)
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Order matters here: isVisual is also true for video, so the video test has to come first
        // or videos would go to AsyncImage.
        when {
            mime.startsWith("video/") -> VideoThumbnail(videoPath = uri.toString(), modifier = Modifier.fillMaxSize())
            // The label counts from 1, so index 0 reads "Item 1".
            isVisual -> AsyncImage(
                model = uri,
                contentDescription = "Item ${index + 1}",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Description, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
                // While the extension is still loading, or if none comes back, only the icon
                // shows.
                if (extension.isNotEmpty()) {
                    Text(extension, color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Declared after the content so the dot paints on top of the image or icon.
        if (hasCaption) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(7.dp)
                    .background(accent, CircleShape)
            )
        }
    }
}
