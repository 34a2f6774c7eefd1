/*
 * Renders one gallery page, using a full-screen video player when MediaUtils.isVideoPath reports
 * the path as video and a draggable image page otherwise. Both branches share the caller-held
 * dragOffsetY, barsVisible and isDragging state, so the vertical offset set by an image drag also
 * moves and scales video pages. An image drag past dismissThresholdPx closes the gallery, and a
 * shorter one springs back to zero on the caller's coroutine scope.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import com.miravo.xentrop.util.MediaUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Implements the composable (PagerScope, Int) page function type, so one instance serves every
 * page index.
 */
internal class GalleryPagerContent(
    private val mediaPaths: List<String>,
    private val pagerState: PagerState,
    private val dragScale: Float,
    private val dismissGallery: () -> Unit,
    private val dismissThresholdPx: Float,
    private val dragOffsetY: MutableFloatState,
    private val barsVisible: MutableState<Boolean>,
    private val caption: String,
    private val scope: CoroutineScope,
    private val isDragging: MutableState<Boolean>
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: PagerScope, page: Int) {
        // page must be a valid index into mediaPaths, or the lookup throws
        // IndexOutOfBoundsException.
        val path = mediaPaths[page]
        val isVideo = MediaUtils.isVideoPath(path)

        if (isVideo) {
            // The video counts as active only when it is the current page and the pager has
            // settled, but it counts as visible whenever it is current, even mid-swipe.
            FullScreenVideoPlayer(
                path = path,
                dismissGallery = dismissGallery,
                isActive = pagerState.currentPage == page && !pagerState.isScrollInProgress,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        remember<GraphicsLayerScope.() -> Unit>(dragScale) {
                            {
                                // Reading dragOffsetY inside the layer block updates translation
                                // without recomposing, and the block is rebuilt only when
                                // dragScale changes.
                                translationY = dragOffsetY.floatValue
                                scaleX = dragScale
                                scaleY = dragScale
                            }
                        }
                    ),
                isVisible = pagerState.currentPage == page,
                onSwipeHorizontal = remember(pagerState, page) {
                    { visible: Boolean ->
                        if (pagerState.currentPage == page) {
                            // Only the current page may change bar visibility, so pages that are
                            // off screen cannot toggle the bars.
                            barsVisible.value = visible
                        }
                    }
                },
                overlayContent = {
                    GalleryVideoOverlay(
                        caption = caption,
                        mediaPaths = mediaPaths,
                        pagerState = pagerState,
                        scope = this@GalleryPagerContent.scope
                    )
                }
            )
        } else {
            // Holds this page's running spring-back job, so a new drag or drag end can cancel it
            // and two animations never write dragOffsetY at once.
            val springJob = remember { mutableStateOf<Job?>(null) }
            GalleryImagePage(
                imagePath = path,
                dragOffsetY = dragOffsetY.floatValue,
                dragScale = dragScale,
                dismissThresholdPx = dismissThresholdPx,
                onDragStart = remember { { springJob.value?.cancel(); isDragging.value = true } },
                onDrag = remember { { delta: Float -> dragOffsetY.floatValue += delta } },
                onDragEnd = {
                    // Dismiss when dragged past the threshold, otherwise spring back to the origin
                    if (abs(dragOffsetY.floatValue) > dismissThresholdPx) {
                        // With a threshold of 300, an offset of -350 dismisses, while an offset of
                        // exactly 300 springs back.
                        dismissGallery()
                    } else {
                        isDragging.value = false
                        springJob.value?.cancel()
                        // this.scope picks the CoroutineScope property, because the invoke
                        // parameter named scope, a PagerScope, shadows it.
                        springJob.value = this.scope.launch {
                            // Starting at the current offset makes the spring continue from where
                            // the finger let go.
                            val animatable = Animatable(dragOffsetY.floatValue)
                            animatable.animateTo(
                                targetValue = 0f,
                                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)
                            ) {
                                // Each animation frame copies the value back into the shared
                                // offset, which drives the page translation.
                                dragOffsetY.floatValue = value
                            }
                        }
                    }
                },
                onTap = remember { { barsVisible.value = !barsVisible.value } },
                isCurrentPage = pagerState.currentPage == page
            )
        }
    }
}
