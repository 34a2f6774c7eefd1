/*
 * Shows a list of media paths in two composables: a vertically scrolling list grouped by the text
 * before the first space of each item's timestamp, and a full-screen horizontal pager that opens
 * on top of it when an item is tapped. Both start hidden, flip a visible flag after the first
 * composition so their enter animation plays, and dismiss by clearing that flag and calling
 * onDismiss. In the pager, each page reports vertical drags into one shared offset that dims the
 * background and shrinks images, and releasing past 120 dp dismisses the pager. A tap toggles the
 * bars, which hide themselves after four seconds on image pages. The list maps between media
 * indices and lazy-list positions that include one header row per group, so it can jump to an
 * initial item, show a one-based counter and prefetch up to 12 items on the IO dispatcher.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Size
import com.miravo.xentrop.util.MediaUtils
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen gallery for browsing media items one at a time.
 * Includes: drag to dismiss, bar auto-hide, pager animations.
 */
@Composable
fun TerraFullScreenGallery(
    mediaPaths: List<String>,
    mediaKeys: List<String> = mediaPaths,
    initialIndex: Int = 0,
    onDismiss: () -> Unit,
    mediaInfo: List<MediaViewerInfo> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // Starts false and is set true by the first effect, so AnimatedVisibility sees a false-to-true
    // change and plays its fade and scale; starting true would show the gallery with no enter
    // animation.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }

    val scope = rememberCoroutineScope()

    // Remembered once so BackHandler, the top bar and both drag-release paths share the same
    // lambda; it clears visible to start the exit transition and calls onDismiss from a coroutine
    // in this composable's scope.
    val dismissWithAnimation: () -> Unit = remember {
        {
            visible = false
            scope.launch { onDismiss() }
        }
    }

    // Enabled only while visible, so once a dismissal has begun a further back press is not
    // consumed here.
    BackHandler(enabled = visible, onBack = dismissWithAnimation)

    // initialIndex is clamped to the last page; for an empty list the range is 0..0, so the pager
    // still gets a legal initial page. The page count is read through a lambda and follows
    // mediaPaths.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, (mediaPaths.size - 1).coerceAtLeast(0)),
        pageCount = { mediaPaths.size },
    )

    // Page change resets drag offset to prevent stale gesture carry-over
    val density = LocalDensity.current
    // A release farther than this many pixels from the rest position dismisses the gallery; the
    // same value scales dragProgress below.
    val dismissThresholdPx = with(density) { 120.dp.toPx() }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }

    val currentPage = pagerState.currentPage
    // Skipped while a drag is active so an offset the user is still holding is not zeroed
    // mid-gesture.
    LaunchedEffect(currentPage) {
        if (!isDragging) {
            dragOffsetY = 0f
        }
    }

    // Example: threshold 120 dp and a 60 dp drag give progress 0.5, so bgAlpha is 0.65 and
    // dragScale is 0.925; at or beyond the threshold they floor at 0.3 and 0.85. Both stay 1
    // whenever no drag is active.
    val dragProgress = (abs(dragOffsetY) / dismissThresholdPx).coerceIn(0f, 1f)
    val bgAlpha = if (isDragging) 1f - dragProgress * 0.7f else 1f
    val dragScale = if (isDragging) 1f - dragProgress * 0.15f else 1f

    // Bars auto-hide after 4 seconds; skipped for videos
    var barsVisible by remember { mutableStateOf(true) }
    // Kept as a State holder as well as a delegate so the holder can be handed to the top bar
    // while this composable reads the flag below.
    val showInfoDialogState = remember { mutableStateOf(false) }
    var showInfoDialog by showInfoDialogState

    // Detect if the current page is a video
    val currentPath = mediaPaths.getOrNull(currentPage)
    val currentIsVideo = remember(currentPage, mediaPaths) {
        currentPath != null && MediaUtils.isVideoPath(currentPath)
    }

    // Show the bars again when the page changes
    LaunchedEffect(currentPage, currentIsVideo) {
        // Landing on an image page forces the bars back on; on a video page barsVisible keeps
        // whatever value it had.
        if (!currentIsVideo) barsVisible = true
    }

    // Keyed on barsVisible, so each time the bars become visible a fresh 4000 ms delay starts, and
    // hiding them by tap or moving to a video page cancels the pending hide.
    LaunchedEffect(barsVisible, currentIsVideo) {
        if (barsVisible && !currentIsVideo) {
            delay(4000)
            barsVisible = false
        }
    }

    val currentInfo = mediaInfo.getOrNull(currentPage)
    val currentCaption = currentInfo?.caption
    // Falls back to an empty string when currentPage lies outside mediaPaths, so the info dialog
    // always gets a non-null path.
    val currentItemPath = currentPath ?: ""

    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(150)) +
                scaleIn(animationSpec = tween(200, easing = FastOutSlowInEasing), initialScale = 0.92f),
        exit = fadeOut(animationSpec = tween(120)) +
                scaleOut(animationSpec = tween(150, easing = FastOutSlowInEasing), targetScale = 0.92f),
    ) {
        // The background alpha follows drag progress, so whatever lies behind shows through as an
        // image is pulled down.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = bgAlpha)),
        ) {
            // One neighbour on each side stays composed so a swipe reveals a ready page. The key
            // prefers mediaKeys, then the path, then the index as text, so page state follows an
            // item when the list is reordered, provided those keys are distinct.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                key = { index -> (mediaKeys.getOrNull(index) ?: mediaPaths.getOrNull(index)) ?: index.toString() },
            ) { page ->
                val pagePath = mediaPaths.getOrNull(page) ?: return@HorizontalPager
                val isVideo = MediaUtils.isVideoPath(pagePath)
                val isCurrentPage = pagerState.currentPage == page

                if (isVideo) {
                    // Video pages get the raw offset but not dragScale, and their release check
                    // runs directly rather than in a coroutine; the caption slot shows the caption
                    // of the pager's current page.
                    TerraMediaViewer(
                        path = pagePath,
                        dragOffsetY = dragOffsetY,
                        isCurrentPage = isCurrentPage,
                        onTap = { barsVisible = !barsVisible },
                        onDragStart = { isDragging = true },
                        onDrag = { dragY -> dragOffsetY += dragY },
                        onDragEnd = {
                            isDragging = false
                            if (abs(dragOffsetY) > dismissThresholdPx) dismissWithAnimation()
                            else dragOffsetY = 0f
                        },
                        captionContent = {
                            if (!currentCaption.isNullOrBlank()) {
                                Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                                    Text(currentCaption, color = Color.White,
                                        style = MaterialTheme.typography.bodyMedium,
                                        modifier = Modifier.fillMaxWidth())
                                }
                            }
                        },
                    )
                } else {
                    // Image pages also get dragScale and the threshold; on release the check runs
                    // in a coroutine from scope, and below the threshold the offset snaps straight
                    // back to 0.
                    GalleryImagePage(
                        imagePath = pagePath,
                        dragOffsetY = dragOffsetY,
                        dragScale = dragScale,
                        dismissThresholdPx = dismissThresholdPx,
                        onDragStart = { isDragging = true },
                        onDrag = { dragY -> dragOffsetY += dragY },
                        onDragEnd = {
                            isDragging = false
                            scope.launch {
                                if (abs(dragOffsetY) > dismissThresholdPx) dismissWithAnimation()
                                else dragOffsetY = 0f
                            }
                        },
                        onTap = { barsVisible = !barsVisible },
                        isCurrentPage = isCurrentPage,
                    )
                }
            }

            // Top bar
            AnimatedVisibility(
                visible = barsVisible,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(animationSpec = tween(150)),
                exit = fadeOut(animationSpec = tween(150)),
            ) {
                // GalleryTopBarContent returns something that is then invoked with this
                // AnimatedVisibility scope as its receiver; it is given the dismiss lambda, the
                // pager state and the dialog's state holder.
                GalleryTopBarContent(dismissWithAnimation, currentInfo, pagerState, mediaPaths, mediaInfo, showInfoDialogState)(this)
            }

            // Media info dialog
            if (showInfoDialog) {
                // Closing the dialog only clears its flag; the pager position and bars are left as
                // they are.
                GalleryMediaInfoDialog(currentItemPath, currentInfo) {
                    showInfoDialog = false
                }
            }

            // Bottom bar — thumbnails + caption + counter
            AnimatedVisibility(
                visible = barsVisible && !currentIsVideo,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(animationSpec = tween(150)),
                exit = fadeOut(animationSpec = tween(150)),
            ) {
                // This bar stays hidden on video pages even when barsVisible is true; a thumbnail
                // tap animates the pager to that index from a coroutine.
                Column(modifier = Modifier.fillMaxWidth()) {
                    GalleryCaptionThumbnailContent(currentCaption, mediaPaths, pagerState.currentPage) { index ->
                        scope.launch { pagerState.animateScrollToPage(index) }
                    }
                }
            }
        }
    }
}

/**
 * Emits into the caller's Column: the caption when it is non-blank, then, only for two or more
 * items, a thumbnail strip and a one-based counter.
 */
@Composable
internal fun GalleryCaptionThumbnailContent(
    caption: String?,
    mediaPaths: List<String>,
    currentPage: Int,
    onThumbnailClick: (Int) -> Unit,
) {
    if (!caption.isNullOrBlank()) {
        Text(caption, color = Color.White, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodyMedium)
    }
    if (mediaPaths.size > 1) {
        val thumbnailListState = rememberLazyListState()
        // Re-runs when the page or list size changes; the index is clamped to the last item so a
        // shrunken list cannot scroll past its end, and the -100 px offset keeps the current
        // thumbnail away from the left edge.
        LaunchedEffect(currentPage, mediaPaths.size) {
            thumbnailListState.animateScrollToItem(currentPage.coerceAtMost(mediaPaths.size - 1), scrollOffset = -100)
        }
        LazyRow(
            state = thumbnailListState,
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        ) {
            // Each cell builds a GalleryThumbnailItem from the whole list, the current page and
            // the click callback, and draws it for its own index; the path passed in by
            // itemsIndexed is not read.
            itemsIndexed(mediaPaths) { thumbIndex, _ ->
                with(GalleryThumbnailItem(mediaPaths, currentPage, onThumbnailClick)) { Content(thumbIndex) }
            }
        }
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Example: currentPage 0 in a list of 5 reads "1 / 5".
            Text("${currentPage + 1} / ${mediaPaths.size}", modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The when has no else branch, so it compiles only while every MessageStatus value has a label
 * here.
 */
private fun mediaViewerStatusLabel(status: MessageStatus): String = when (status) {
    MessageStatus.SENDING   -> "Sending"
    MessageStatus.SENT      -> "Sent"
    MessageStatus.DELIVERED -> "Delivered"
    MessageStatus.READ      -> "Read"
    MessageStatus.FAILED    -> "Failed"
}

private fun galleryImageModel(path: String): Any = when {
    path.startsWith("content://") || path.startsWith("file://") -> Uri.parse(path)
    else -> File(path)
}

/**
 * Shows one image with pinch zoom, pan and drag-to-dismiss. GalleryImagePageDragGestures receives
 * the zoom, pan and last-tap holders created here along with the parent's drag callbacks; this
 * composable animates those targets and combines them with the parent's drag offset and scale when
 * drawing.
 */
@Composable
internal fun GalleryImagePage(
    imagePath: String,
    dragOffsetY: Float,
    dragScale: Float,
    dismissThresholdPx: Float,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onTap: () -> Unit,
    isCurrentPage: Boolean,
    modifier: Modifier = Modifier,
) {
    // Held as State objects, not only delegates, so the same holders can be passed to the gesture
    // handler.
    val zoomScaleState = remember { mutableFloatStateOf(1f) }
    val panXState = remember { mutableFloatStateOf(0f) }
    val panYState = remember { mutableFloatStateOf(0f) }
    var zoomScale by zoomScaleState
    var panX by panXState
    var panY by panYState
    val haptic = LocalHapticFeedback.current
    var didHaptic by remember { mutableStateOf(false) }
    // Passed only to the gesture handler, and it outlives each single gesture because it is
    // remembered here.
    val lastTapTimeMs = remember { mutableLongStateOf(0L) }

    // Leaving the page resets zoom and pan
    LaunchedEffect(isCurrentPage) {
        // Neighbouring pages stay composed while off screen, so without this reset a page swiped
        // back into view would keep its old zoom and pan.
        if (!isCurrentPage) {
            zoomScale = 1f
            panX = 0f
            panY = 0f
        }
    }

    // Stiff springs make zoom changes settle quickly while the gesture handler only moves targets.
    val animZoom by animateFloatAsState(
        targetValue = zoomScale,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 1500f),
        label = "zoom",
    )
    val animPanX by animateFloatAsState(
        targetValue = panX,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 1500f),
        label = "px",
    )
    val animPanY by animateFloatAsState(
        targetValue = panY,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 1500f),
        label = "py",
    )

    // One haptic tick each time the drag crosses the dismiss threshold
    val pastThreshold = abs(dragOffsetY) > dismissThresholdPx
    // Keyed on pastThreshold, so it runs only when the drag crosses the line in either direction;
    // didHaptic blocks a repeat if the effect restarts while still past it, and is cleared once
    // the drag comes back inside.
    LaunchedEffect(pastThreshold) {
        if (pastThreshold && !didHaptic) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            didHaptic = true
        }
        if (!pastThreshold) didHaptic = false
    }

    val gestureModifier = modifier
        .fillMaxSize()
        .pointerInput(Unit) {
            // awaitEachGesture runs its block once per gesture, so a new handler object is built
            // for every gesture over the same holders.
            awaitEachGesture {
                // Zoom, pan and last tap time are passed as state holders. The gesture loop,
                // keyed on Unit and never restarted, then reads and writes current state rather
                // than values captured when it began.
                with(
                    GalleryImagePageDragGestures(
                        onDragStart, onDrag, onDragEnd, onTap,
                        zoomScaleState, panXState, panYState, lastTapTimeMs,
                    )
                ) { detectGestures() }
            }
        }

    Box(modifier = gestureModifier, contentAlignment = Alignment.Center) {
        val context = LocalContext.current
        // The loading slot shows a 160 by 160 request of the same path, fitted to the page, until
        // the full image crossfades in over 200 ms.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(context)
                .data(galleryImageModel(imagePath))
                .crossfade(200)
                .build(),
            contentDescription = "Image",
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // Zoom and drag scale multiply; for example, zoom 2 with drag scale 0.9 draws at
                // 1.8. Pan Y is added on top of the drag offset only when the zoom target exceeds
                // 1.05.
                translationY = dragOffsetY
                scaleX = animZoom * dragScale
                scaleY = animZoom * dragScale
                translationX = animPanX
                if (zoomScale > 1.05f) translationY += animPanY
            },
            loading = {
                val context = LocalContext.current
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(galleryImageModel(imagePath))
                        .size(Size(160, 160))
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Scrollable full-page media viewer showing all items, grouped by date.
 *
 * Uses [LazyColumn] so only visible items are composed.
 * Items near the viewport are preloaded via Coil.
 *
 * When [initialIndex] > 0, automatically scrolls to that item on first load.
 *
 * Tapping a media item opens [TerraFullScreenGallery] for immersive browsing.
 */
@Composable
fun TerraMediaScrollGallery(
    mediaPaths: List<String>,
    mediaKeys: List<String> = mediaPaths,
    mediaInfo: List<MediaViewerInfo> = emptyList(),
    initialIndex: Int = 0,
    contactName: String = "Media",
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pairs a date label with the global index and path of each item in that group, kept in list
    // order.
    data class DateGroup(val date: String, val items: List<Pair<Int, String>>)

    // Minus one means the full-screen view is closed; any other value is the index it opens at.
    var fullScreenIndex by remember { mutableIntStateOf(-1) }
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }

    val scope = rememberCoroutineScope()
    // Same pattern as the full-screen gallery: clearing visible starts the fade-out while
    // onDismiss is called from a coroutine.
    val dismissWithAnimation: () -> Unit = remember {
        {
            visible = false
            scope.launch { onDismiss() }
        }
    }

    // Back handling: full-screen opens on top gets dismissed first, then the scroll gallery
    BackHandler {
        // This handler is always enabled; with the full-screen view open, back closes it and
        // leaves the list, otherwise back dismisses the list.
        if (fullScreenIndex >= 0) {
            fullScreenIndex = -1
        } else {
            dismissWithAnimation()
        }
    }

    // One state map shared by every row and held above the LazyColumn, so its entries survive rows
    // leaving composition.
    val videoDurations = remember { mutableStateMapOf<String, String>() }

    // Group items by date — computed once per mediaPaths/mediaInfo change, not per recomposition
    val groupedItems = remember(mediaPaths, mediaInfo) {
        // Walks items in order and opens a new group whenever the date text changes, so only
        // consecutive equal dates merge; dates A, A, B, A give groups A(2), B(1), A(1).
        val groups = mutableListOf<DateGroup>()
        var currentDate = ""
        var currentItems = mutableListOf<Pair<Int, String>>()
        mediaPaths.forEachIndexed { index, path ->
            val ts = mediaInfo.getOrNull(index)?.timestamp ?: ""
            // Items with no info or a blank timestamp are labelled "Unknown date".
            val date = ts.substringBefore(" ").ifBlank { "Unknown date" }
            if (date != currentDate && date.isNotEmpty()) {
                // For the first item currentDate starts empty, so the texts differ, but
                // currentItems is still empty and no empty group is added.
                if (currentItems.isNotEmpty()) groups.add(DateGroup(currentDate, currentItems.toList()))
                currentDate = date; currentItems = mutableListOf()
            }
            currentItems.add(index to path)
        }
        // Flushes the last group; an empty mediaPaths yields no groups.
        if (currentItems.isNotEmpty()) groups.add(DateGroup(currentDate, currentItems.toList()))
        groups
    }

    val totalMediaCount = mediaPaths.size
    val listState = rememberLazyListState()

    // Scroll to the initial item when initialIndex changes.
    // Uses grouped index mapping — headers shift positions, so raw initialIndex
    // would land on the wrong item without accounting for date headers.
    LaunchedEffect(initialIndex) {
        // Index 0 needs no scroll because the list starts at the top.
        if (initialIndex > 0 && mediaPaths.isNotEmpty()) {
            var accum = 0
            for (group in groupedItems) {
                if (accum + group.items.size > initialIndex) {
                    val posInGroup = initialIndex - accum
                    val groupIdx = groupedItems.indexOf(group)
                    val skipped = groupedItems.take(groupIdx).sumOf { it.items.size }
                    // Each group before this one, and this one, starts with a header row.
                    val targetLazyIdx = skipped + groupIdx + 1 + posInGroup
                    listState.scrollToItem(targetLazyIdx)
                    break
                }
                accum += group.items.size
            }
        }
    }

    // Derive global media index from LazyListState for counter + preloading.
    // derivedStateOf so Compose only recomposes when the value CHANGES,
    // not on every scroll frame — prevents preloading from re-triggering continuously.
    val visibleMediaIndex by remember {
        // Walks the same header-then-items layout the LazyColumn emits. With groups of 3 and 4,
        // first visible row 0 gives 1, row 4 (the second header) gives 4, and row 5 gives 4.
        derivedStateOf {
            val firstVisible = listState.firstVisibleItemIndex
            var pos = 0
            var accum = 0
            for (group in groupedItems) {
                // A header reports the first item of its own group, one-based.
                if (pos == firstVisible) return@derivedStateOf accum + 1 // 1-based, header
                pos++
                for (item in group.items) {
                    if (pos == firstVisible) return@derivedStateOf accum + 1 // 1-based
                    pos++; accum++
                }
            }
            // Reached only when the first visible row lies beyond every group, as with no groups.
            1
        }
    }

    // Preload up to 12 media items starting at the visible one; re-runs when the visible index changes.
    val appContext = LocalContext.current
    // Coil's image loader for this context, remembered so each prefetch run reuses it.
    val gridImageLoader = remember(appContext) { Coil.imageLoader(appContext) }
    LaunchedEffect(visibleMediaIndex) {
        // Example: visible index 4 in a list of 10 gives start 3 and end 10, so items 3 through 9
        // are prefetched.
        val start = (visibleMediaIndex - 1).coerceAtLeast(0)
        val end = (start + 12).coerceAtMost(mediaPaths.size)
        // When visibleMediaIndex changes, the effect restarts and the coroutine running the
        // previous batch is cancelled.
        withContext(Dispatchers.IO) {
            PrefetchThumbnails(start, end, mediaPaths, appContext, gridImageLoader)()
        }
    }

    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(200)),
        exit = fadeOut(animationSpec = tween(150)),
    ) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // The LazyColumn below is still composed but has no rows, so only this placeholder
            // shows.
            if (mediaPaths.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Default.PhotoLibrary,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = Color.White.copy(alpha = 0.15f),
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "No media yet",
                            color = Color.White.copy(alpha = 0.4f),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }

            // LazyColumn — virtualized scrolling (only composes visible items).
            // Top content padding keeps items clear of the floating top bar.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 56.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Each date group is one header item followed by its media items
                for (group in groupedItems) {
                    // The header-then-items order here must match the index arithmetic in the
                    // initial scroll and counter code, or both land on the wrong item.
                    item {
                        Text(
                            group.date,
                            color = Color.White.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                    // A tap stores the item's global index, which opens the full-screen view over
                    // the list.
                    items(group.items) { (index, path) ->
                        GalleryScrollMediaItem(
                            path = path,
                            info = mediaInfo.getOrNull(index),
                            videoDurations = videoDurations,
                            onClick = { fullScreenIndex = index },
                        )
                    }
                }
            }

            // Top bar — floating gradient overlay (back, contact name, count).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.85f),
                                Color.Black.copy(alpha = 0.4f),
                                Color.Transparent,
                            ),
                        ),
                    )
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Calls the dismiss lambda directly, without the open-full-screen check that the
                // back handler makes.
                IconButton(onClick = dismissWithAnimation) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.White,
                    )
                }
                Text(
                    contactName,
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                Surface(
                    modifier = Modifier.padding(end = 12.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.12f),
                ) {
                    // The left number comes from the first visible row, the right from the full
                    // list size.
                    Text(
                        "$visibleMediaIndex / $totalMediaCount",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }

    // Full-screen gallery overlay when user taps a thumbnail
    if (fullScreenIndex >= 0 && mediaPaths.isNotEmpty()) {
        // Composed after the list and so drawn above it; its onDismiss only resets
        // fullScreenIndex, leaving the list open, and the index is clamped in case the list has
        // shrunk.
        TerraFullScreenGallery(
            mediaPaths = mediaPaths,
            mediaKeys = mediaKeys,
            initialIndex = fullScreenIndex.coerceIn(0, mediaPaths.size - 1),
            onDismiss = { fullScreenIndex = -1 },
            mediaInfo = mediaInfo,
        )
    }
}
