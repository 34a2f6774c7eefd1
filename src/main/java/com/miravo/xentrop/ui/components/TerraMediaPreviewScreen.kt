package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.miravo.xentrop.service.VideoQuality
import com.miravo.xentrop.ui.media.NormalizedCropRect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Touch slop around a crop corner, in pixels. */
private const val CropCornerTouchPx = 56f

/** Smallest crop edge, in pixels. */
private const val CropMinSizePx = 64f

/**
 * Review screen for media picked for sending: a pager over [mediaUris], a caption per item, a
 * thumbnail strip, rotate / crop / remove for the shown item, an HD toggle when videos are
 * included, and send. Sending waits until every item can be opened, and is off while [isSending].
 * [transientEditMessages] show a short status for an item (e.g. "Rotating image...").
 */
@Composable
fun TerraMediaPreviewScreen(
    mediaUris: List<Uri>,
    onSendAll: (Map<Int, String>, VideoQuality) -> Unit,
    onClose: () -> Unit,
    captions: Map<Int, String> = emptyMap(),
    onCaptionChange: (Int, String) -> Unit = NoOpIndexCallback,
    isSending: Boolean = false,
    onRemoveMedia: (Int) -> Unit = TerraMediaPreviewNoOp,
    onRotateMedia: (Int) -> Unit = TerraMediaPreviewNoopIndexCallback,
    onCropMedia: (Int, NormalizedCropRect) -> Unit = TerraMediaPreviewNoopCropCallback,
    transientEditMessages: Map<Int, String> = emptyMap(),
    selectedQuality: VideoQuality = VideoQuality.AUTO,
    onQualityChange: (VideoQuality) -> Unit = TerraMediaPreviewNoopQualityCallback,
) {
    BackHandler(onBack = onClose)
    if (mediaUris.isEmpty()) return

    val context = LocalContext.current
    val previewScope = rememberCoroutineScope()
    val glassTokens = rememberGlassTokens()
    val pagerState = rememberPagerState(pageCount = { mediaUris.size })
    val currentPage = remember(pagerState) { derivedStateOf { pagerState.currentPage.coerceIn(0, (mediaUris.size - 1).coerceAtLeast(0)) } }
    val cropTargetPage = remember { mutableIntStateOf(-1) }
    val thumbListState = rememberLazyListState()

    val batchReady by produceState(false, mediaUris) {
        value = withContext(Dispatchers.IO) { isBatchReady(mediaUris, context) }
    }
    val mimeTypes = remember(mediaUris) { mediaUris.map { context.contentResolver.getType(it).orEmpty() } }
    val currentMime = mimeTypes.getOrNull(currentPage.value).orEmpty()
    val currentIsImage = currentMime.startsWith("image/")
    val hasVideo = mimeTypes.any { it.startsWith("video/") }

    LaunchedEffect(pagerState.currentPage, mediaUris.size) {
        scrollThumbnailsToPage(thumbListState, pagerState, mediaUris)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            key = { index -> mediaUris.getOrNull(index)?.toString() ?: index.toString() },
            pageContent = remember(mediaUris, pagerState) { TerraMediaPreviewPage(mediaUris, context, pagerState) },
        )

        // Top bar: close, counter, and the edit actions for the shown item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
            }
            if (mediaUris.size > 1) {
                Surface(shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.12f)) {
                    remember(pagerState, mediaUris) { TerraMediaPreviewCounter(pagerState, mediaUris) }()
                }
            }
            Spacer(Modifier.weight(1f))
            if (hasVideo) {
                TextButton(onClick = TerraMediaPreviewQualityToggle(onQualityChange, selectedQuality)) {
                    Text(
                        text = if (selectedQuality == VideoQuality.HD) "HD" else "SD",
                        color = if (selectedQuality == VideoQuality.HD) glassTokens.accent else Color.White,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
            if (currentIsImage) {
                IconButton(onClick = TerraMediaPreviewRotate(onRotateMedia, currentPage), enabled = !isSending) {
                    Icon(Icons.Default.RotateRight, contentDescription = "Rotate", tint = Color.White)
                }
                IconButton(onClick = TerraMediaPreviewCrop(currentPage, cropTargetPage), enabled = !isSending) {
                    Icon(Icons.Default.Crop, contentDescription = "Crop", tint = Color.White)
                }
            }
            IconButton(onClick = TerraMediaPreviewRemove(onRemoveMedia, pagerState), enabled = !isSending) {
                Icon(Icons.Default.Delete, contentDescription = "Remove", tint = Color.White)
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f))
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 8.dp)
        ) {
            transientEditMessages[currentPage.value]?.let { message ->
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }
            if (mediaUris.size > 1) {
                LazyRow(
                    state = thumbListState,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    content = TerraMediaPreviewItems(mediaUris, pagerState, captions, glassTokens, previewScope)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val caption = captions[currentPage.value].orEmpty()
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    if (caption.isEmpty()) {
                        Text("Add a caption…", color = Color.White.copy(alpha = 0.45f), style = MaterialTheme.typography.bodyMedium)
                    }
                    BasicTextField(
                        value = caption,
                        onValueChange = TerraMediaPreviewCaptionChange(onCaptionChange, currentPage),
                        enabled = !isSending,
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        cursorBrush = SolidColor(glassTokens.accent),
                        maxLines = 4,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                val canSend = batchReady && !isSending
                Surface(
                    onClick = TerraMediaPreviewSend(onSendAll, captions, selectedQuality),
                    enabled = canSend,
                    shape = CircleShape,
                    color = if (canSend) glassTokens.accent else Color.White.copy(alpha = 0.15f),
                    modifier = Modifier.size(48.dp)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        if (isSending) {
                            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                        } else {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color.Black)
                        }
                    }
                }
            }
        }

        val cropPage = cropTargetPage.intValue
        val cropUri = mediaUris.getOrNull(cropPage)
        if (cropUri != null) {
            TerraCropEditor(
                uri = cropUri,
                onCancel = { cropTargetPage.intValue = -1 },
                onConfirm = { rect ->
                    cropTargetPage.intValue = -1
                    onCropMedia(cropPage, rect)
                }
            )
        }
    }
}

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
    val mime = remember(uri) { context.contentResolver.getType(uri).orEmpty() }
    val isVisual = mime.startsWith("image/") || mime.startsWith("video/")
    val extension by produceState("", uri, mime) {
        if (!isVisual) value = loadThumbnailPreviewInfo(context, uri, mime).extension
    }
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(if (selected) Modifier.border(2.dp, accent, RoundedCornerShape(8.dp)) else Modifier)
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        when {
            mime.startsWith("video/") -> VideoThumbnail(videoPath = uri.toString(), modifier = Modifier.fillMaxSize())
            isVisual -> AsyncImage(
                model = uri,
                contentDescription = "Item ${index + 1}",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Description, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
                if (extension.isNotEmpty()) {
                    Text(extension, color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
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

/**
 * Full-screen crop frame over the image at [uri]. Dragging inside moves the frame, dragging near a
 * corner resizes it; the frame always stays on the picture. Done reports the frame as fractions
 * of the image.
 */
@Composable
internal fun TerraCropEditor(
    uri: Uri,
    onCancel: () -> Unit,
    onConfirm: (NormalizedCropRect) -> Unit,
) {
    BackHandler(onBack = onCancel)
    val context = LocalContext.current
    val imageSize by produceState<IntSize?>(null, uri) { value = cropImageSize(context, uri) }
    val cropRectState = remember(uri) { mutableStateOf<Rect?>(null) }
    val displayRectState = remember(uri) { mutableStateOf<Rect?>(null) }
    val dragMode = remember { mutableStateOf<CropDragMode?>(null) }
    val density = LocalDensity.current

    Column(modifier = Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding()) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp)) {
            val boxW = with(density) { maxWidth.toPx() }
            val boxH = with(density) { maxHeight.toPx() }
            val size = imageSize
            val displayRect = remember(size, boxW, boxH) { size?.let { fitRect(it, boxW, boxH) } }
            if (displayRect != null) {
                // A new layout (e.g. rotation) starts the frame over on the whole picture.
                if (displayRectState.value != displayRect) {
                    displayRectState.value = displayRect
                    cropRectState.value = displayRect
                }
                AsyncImage(
                    model = uri,
                    contentDescription = "Image to crop",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(displayRect) {
                            detectDragGestures(
                                onDragStart = CropDragStartHandler(cropRectState, dragMode),
                                onDragEnd = CropDragEndHandler(dragMode),
                                onDragCancel = CropDragCancelHandler(dragMode),
                                onDrag = CropDragChangeHandler(cropRectState, dragMode, displayRect),
                            )
                        }
                ) {
                    val crop = cropRectState.value ?: return@Canvas
                    val shade = Color.Black.copy(alpha = 0.55f)
                    // Shade the picture outside the frame in four bands.
                    drawRect(shade, Offset(displayRect.left, displayRect.top), Size(displayRect.width, crop.top - displayRect.top))
                    drawRect(shade, Offset(displayRect.left, crop.bottom), Size(displayRect.width, displayRect.bottom - crop.bottom))
                    drawRect(shade, Offset(displayRect.left, crop.top), Size(crop.left - displayRect.left, crop.height))
                    drawRect(shade, Offset(crop.right, crop.top), Size(displayRect.right - crop.right, crop.height))
                    drawRect(Color.White, crop.topLeft, crop.size, style = Stroke(width = 2.dp.toPx()))
                    val handle = 10.dp.toPx()
                    listOf(crop.topLeft, crop.topRight, crop.bottomLeft, crop.bottomRight).forEach { corner ->
                        drawCircle(Color.White, radius = handle / 2f, center = corner)
                    }
                }
            } else {
                CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(onClick = onCancel) { Text("Cancel", color = Color.White) }
            TextButton(
                onClick = {
                    val display = displayRectState.value
                    val crop = cropRectState.value
                    if (display != null && crop != null) onConfirm(normalizeCrop(crop, display))
                }
            ) { Text("Done", color = Color.White) }
        }
    }
}

/** Where an image of [image] size lands when fitted (centered, aspect kept) into a box. */
internal fun fitRect(image: IntSize, boxWidth: Float, boxHeight: Float): Rect {
    val scale = minOf(boxWidth / image.width, boxHeight / image.height)
    val w = image.width * scale
    val h = image.height * scale
    val left = (boxWidth - w) / 2f
    val top = (boxHeight - h) / 2f
    return Rect(left, top, left + w, top + h)
}

/** [crop] as fractions of [display], clamped to 0..1. */
internal fun normalizeCrop(crop: Rect, display: Rect): NormalizedCropRect {
    fun fx(x: Float) = ((x - display.left) / display.width).coerceIn(0f, 1f)
    fun fy(y: Float) = ((y - display.top) / display.height).coerceIn(0f, 1f)
    return NormalizedCropRect(fx(crop.left), fy(crop.top), fx(crop.right), fy(crop.bottom))
}

/**
 * What a drag starting at [offset] does to [rect]: a corner within reach resizes from that corner
 * (the nearest wins), a start inside moves the frame, anything else does nothing.
 */
internal fun resolveCropDragMode(offset: Offset, rect: Rect): CropDragMode? {
    val corners = listOf(
        CropDragMode.TopStart to rect.topLeft,
        CropDragMode.TopEnd to rect.topRight,
        CropDragMode.BottomStart to rect.bottomLeft,
        CropDragMode.BottomEnd to rect.bottomRight,
    )
    val nearest = corners.minBy { (_, corner) -> (corner - offset).getDistance() }
    return when {
        (nearest.second - offset).getDistance() <= CropCornerTouchPx -> nearest.first
        rect.contains(offset) -> CropDragMode.Move
        else -> null
    }
}

/** Shifts a moved frame back inside [bounds] without changing its size. */
internal fun constrainMove(bounds: Rect, rect: Rect): Rect {
    val dx = when {
        rect.left < bounds.left -> bounds.left - rect.left
        rect.right > bounds.right -> bounds.right - rect.right
        else -> 0f
    }
    val dy = when {
        rect.top < bounds.top -> bounds.top - rect.top
        rect.bottom > bounds.bottom -> bounds.bottom - rect.bottom
        else -> 0f
    }
    return rect.translate(dx, dy)
}

/** Clamps a resized frame to [bounds] and keeps each side at least the minimum crop size. */
internal fun constrainResize(bounds: Rect, rect: Rect): Rect {
    val minW = minOf(CropMinSizePx, bounds.width)
    val minH = minOf(CropMinSizePx, bounds.height)
    val left = rect.left.coerceIn(bounds.left, bounds.right - minW)
    val top = rect.top.coerceIn(bounds.top, bounds.bottom - minH)
    val right = rect.right.coerceIn(left + minW, bounds.right)
    val bottom = rect.bottom.coerceIn(top + minH, bounds.bottom)
    return Rect(left, top, right, bottom)
}
