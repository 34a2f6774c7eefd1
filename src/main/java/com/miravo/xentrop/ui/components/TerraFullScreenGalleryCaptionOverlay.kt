/*
 * Draws the caption area of the full-screen gallery: a column over a gradient from transparent to
 * 60% black, hosting GalleryCaptionThumbnailContent. The pager state supplies the current page,
 * and thumbnail clicks go to a PageChangeHandler built from the same scope and pager state.
 * Because invoke extends AnimatedVisibilityScope, it must run inside an AnimatedVisibility content
 * block.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Full-screen gallery caption overlay.
 *
 * Renders a gradient scrim with the caption and thumbnail content.
 */
class TerraFullScreenGalleryCaptionOverlay(
    private val caption: String,
    private val mediaPaths: List<String>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // The background is applied before navigationBarsPadding, so the gradient extends under
        // the navigation bar while the content stays above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))
                    )
                )
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading currentPage here makes this recompose on each page change, so the content
            // always receives the current page.
            GalleryCaptionThumbnailContent(
                caption = caption,
                mediaPaths = mediaPaths,
                currentPage = pagerState.currentPage,
                onThumbnailClick = PageChangeHandler(scope, pagerState),
            )
        }
    }
}
