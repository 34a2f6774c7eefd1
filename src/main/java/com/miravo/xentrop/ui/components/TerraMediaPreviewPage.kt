/*
 * Draws one pager page, choosing a renderer from the MIME type that the content resolver reports
 * for that page's URI. Video types get a player, image types get a fitted async image, and
 * anything else gets a document card.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

internal class TerraMediaPreviewPage(
    private val mediaUris: List<Uri>,
    private val context: Context,
    private val pagerState: PagerState
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, index: Int) {
        // The index must lie within mediaUris, or the lookup throws.
        val uri = mediaUris[index]
        // getType can return null. orEmpty turns that into a string that matches neither prefix,
        // so such pages fall through to the document card.
        val mime = context.contentResolver.getType(uri).orEmpty()
        when {
            // The player is active and scrubbable only on the page the pager currently shows.
            // Every other composed page gets false for both.
            mime.startsWith("video/") -> FullScreenVideoPlayer(
                path = uri.toString(),
                modifier = Modifier.fillMaxSize(),
                isActive = pagerState.currentPage == index,
                showControls = false,
                enableScrubbing = pagerState.currentPage == index,
                loop = false
            )
            mime.startsWith("image/") -> AsyncImage(
                model = uri,
                contentDescription = "Preview ${index + 1}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            else -> DocumentPreviewCard(uri = uri, mime = mime, modifier = Modifier.fillMaxSize())
        }
    }
}
