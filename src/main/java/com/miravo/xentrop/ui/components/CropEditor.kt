/*
 * Shows a picked image fitted into the available space with a draggable crop frame on top, and
 * turns the frame into fractions of the image when the user confirms. The composable loads the
 * image size and fits it with fitRect. It keeps the fitted rectangle and the frame in two pieces
 * of state that reset together whenever the layout changes, and the Canvas redraws from the frame
 * state. Drag handling goes to handler objects that share the frame and a drag-mode state.
 * resolveCropDragMode, constrainMove and constrainResize hold the geometry for choosing a drag
 * mode and keeping a moved or resized frame on the picture, and Done passes both rectangles to
 * normalizeCrop.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.miravo.xentrop.ui.media.NormalizedCropRect

/** Touch slop around a crop corner, in pixels. */
private const val CropCornerTouchPx = 56f

/** Smallest crop edge, in pixels. */
private const val CropMinSizePx = 64f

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
    // System back goes through the same onCancel as the Cancel button, so neither path calls
    // onConfirm.
    BackHandler(onBack = onCancel)
    val context = LocalContext.current
    // Starts as null, which shows the spinner; the size is fetched again whenever uri changes, and
    // a null result leaves the spinner in place.
    val imageSize by produceState<IntSize?>(null, uri) { value = cropImageSize(context, uri) }
    // Both rectangles are in the box's pixel coordinates and are dropped when uri changes; the
    // frame stays null until the first layout fills it.
    val cropRectState = remember(uri) { mutableStateOf<Rect?>(null) }
    val displayRectState = remember(uri) { mutableStateOf<Rect?>(null) }
    // Passed to all four drag handlers as one shared state holder; unlike the rectangles it is not
    // keyed on uri.
    val dragMode = remember { mutableStateOf<CropDragMode?>(null) }
    val density = LocalDensity.current

    Column(modifier = Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding()) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp)) {
            // Box size in pixels after the 16 dp padding, so the fitted rectangle, the frame and
            // touch offsets all use the same units.
            val boxW = with(density) { maxWidth.toPx() }
            val boxH = with(density) { maxHeight.toPx() }
            val size = imageSize
            // Recomputed only when the image size or the box changes. Example: a 1000x500 image in
            // a 400x400 box gives scale 0.4 and Rect(0, 100, 400, 300).
            val displayRect = remember(size, boxW, boxH) { size?.let { fitRect(it, boxW, boxH) } }
            if (displayRect != null) {
                // A new layout (e.g. rotation) starts the frame over on the whole picture.
                if (displayRectState.value != displayRect) {
                    // Both are set together, which also happens on the first layout because the
                    // stored rectangle starts null, so the frame is never left from an older
                    // layout.
                    displayRectState.value = displayRect
                    cropRectState.value = displayRect
                }
                // Drawn with Fit in the same box that fitRect measured, so the picture lands where
                // displayRect says and the overlay lines up with it.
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
                            // pointerInput is keyed on displayRect, so a new layout restarts
                            // gesture detection with a drag handler built for the new bounds.
                            detectDragGestures(
                                onDragStart = CropDragStartHandler(cropRectState, dragMode),
                                onDragEnd = CropDragEndHandler(dragMode),
                                onDragCancel = CropDragCancelHandler(dragMode),
                                onDrag = CropDragChangeHandler(cropRectState, dragMode, displayRect),
                            )
                        }
                ) {
                    // Nothing is drawn until the frame has been set by the first layout.
                    val crop = cropRectState.value ?: return@Canvas
                    val shade = Color.Black.copy(alpha = 0.55f)
                    // Shade the picture outside the frame in four bands.
                    drawRect(shade, Offset(displayRect.left, displayRect.top), Size(displayRect.width, crop.top - displayRect.top))
                    drawRect(shade, Offset(displayRect.left, crop.bottom), Size(displayRect.width, displayRect.bottom - crop.bottom))
                    // The side bands span only the frame's height, so they don't overlap the top
                    // and bottom bands and darken any area twice.
                    drawRect(shade, Offset(displayRect.left, crop.top), Size(crop.left - displayRect.left, crop.height))
                    drawRect(shade, Offset(crop.right, crop.top), Size(displayRect.right - crop.right, crop.height))
                    drawRect(Color.White, crop.topLeft, crop.size, style = Stroke(width = 2.dp.toPx()))
                    // The corner dots are 10 dp across and only mark the corners; the reach for
                    // grabbing a corner is CropCornerTouchPx, in raw pixels.
                    val handle = 10.dp.toPx()
                    listOf(crop.topLeft, crop.topRight, crop.bottomLeft, crop.bottomRight).forEach { corner ->
                        drawCircle(Color.White, radius = handle / 2f, center = corner)
                    }
                }
            } else {
                // Shown while the image size is still null.
                CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(onClick = onCancel) { Text("Cancel", color = Color.White) }
            // Done does nothing until both rectangles exist, which is to say before the image size
            // has loaded.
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
    // The smaller ratio makes the whole image fit; the leftover space on the other axis is split
    // evenly on both sides, which centers the image.
    val scale = minOf(boxWidth / image.width, boxHeight / image.height)
    val w = image.width * scale
    val h = image.height * scale
    val left = (boxWidth - w) / 2f
    val top = (boxHeight - h) / 2f
    return Rect(left, top, left + w, top + h)
}

/** [crop] as fractions of [display], clamped to 0..1. */
internal fun normalizeCrop(crop: Rect, display: Rect): NormalizedCropRect {
    // Example: display (0, 100, 400, 300) and crop (100, 150, 300, 250) give (0.25, 0.25, 0.75,
    // 0.75); coordinates outside the display clamp to 0 or 1.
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
    // minBy keeps the first of equal distances, so ties go in list order, TopStart first.
    val nearest = corners.minBy { (_, corner) -> (corner - offset).getDistance() }
    // The corner test runs first, so a start up to 56 px outside the frame near a corner still
    // resizes. At the 64 px minimum frame even the center is about 45 px from each corner, so
    // every start inside resizes rather than moves.
    return when {
        (nearest.second - offset).getDistance() <= CropCornerTouchPx -> nearest.first
        rect.contains(offset) -> CropDragMode.Move
        else -> null
    }
}

/** Shifts a moved frame back inside [bounds] without changing its size. */
internal fun constrainMove(bounds: Rect, rect: Rect): Rect {
    // Left is checked before right, and top before bottom, so a frame larger than the bounds gets
    // its left or top edge aligned. Example: bounds 0..400 and frame 380..480 give dx -80 and a
    // frame of 300..400.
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
    // Capping the minimum at the bounds size keeps every coerceIn range below non-empty, since
    // coerceIn throws when its minimum exceeds its maximum.
    val minW = minOf(CropMinSizePx, bounds.width)
    val minH = minOf(CropMinSizePx, bounds.height)
    val left = rect.left.coerceIn(bounds.left, bounds.right - minW)
    val top = rect.top.coerceIn(bounds.top, bounds.bottom - minH)
    // Right and bottom are clamped after left and top, using the clamped values, so the minimum
    // size always holds. Example: bounds 0..400 and frame 380..390 give left 336 and right 400.
    val right = rect.right.coerceIn(left + minW, bounds.right)
    val bottom = rect.bottom.coerceIn(top + minH, bounds.bottom)
    return Rect(left, top, right, bottom)
}
