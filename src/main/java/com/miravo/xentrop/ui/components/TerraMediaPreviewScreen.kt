/*
 * Full-screen review of picked media drawn as layers in one Box: a pager of items, then a top bar,
 * a bottom caption and send area, and the crop editor over everything when it is open. The edit
 * buttons only call back with the shown item's index; the caller owns the list, captions, edit
 * messages and quality, and this screen re-renders from them. Local state is limited to the pager,
 * a thumbnail list state, the index of the item being cropped (-1 for none) and a background
 * readiness check. The readiness check, MIME types and page keys are all rebuilt when the URI list
 * changes.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.service.VideoQuality
import com.miravo.xentrop.ui.media.NormalizedCropRect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    // Registered before the empty check, so back still closes the screen when the list becomes
    // empty.
    BackHandler(onBack = onClose)
    // With no items nothing is drawn; later code may assume at least one item.
    if (mediaUris.isEmpty()) return

    val context = LocalContext.current
    val previewScope = rememberCoroutineScope()
    val glassTokens = rememberGlassTokens()
    // pageCount is a lambda, so the pager picks up a new size after items are removed.
    val pagerState = rememberPagerState(pageCount = { mediaUris.size })
    // Clamps the pager's page to 0..size-1, e.g. page 4 with three items reads as 2. This index
    // keys the caption, edit message, rotate and crop.
    val currentPage = remember(pagerState) { derivedStateOf { pagerState.currentPage.coerceIn(0, (mediaUris.size - 1).coerceAtLeast(0)) } }
    // -1 means no crop editor; any value outside the list's indices keeps it closed because of
    // getOrNull below.
    val cropTargetPage = remember { mutableIntStateOf(-1) }
    val thumbListState = rememberLazyListState()

    // Starts false and is recomputed on Dispatchers.IO whenever mediaUris changes, so sending
    // stays off until the check for the current list finishes.
    val batchReady by produceState(false, mediaUris) {
        value = withContext(Dispatchers.IO) { isBatchReady(mediaUris, context) }
    }
    // A null MIME type becomes "", which counts as neither image nor video, so such items get no
    // rotate or crop and do not bring up the HD toggle.
    val mimeTypes = remember(mediaUris) { mediaUris.map { context.contentResolver.getType(it).orEmpty() } }
    val currentMime = mimeTypes.getOrNull(currentPage.value).orEmpty()
    val currentIsImage = currentMime.startsWith("image/")
    val hasVideo = mimeTypes.any { it.startsWith("video/") }

    // Re-runs when the page or item count changes, keeping the thumbnail strip in step with swipes
    // and removals.
    LaunchedEffect(pagerState.currentPage, mediaUris.size) {
        scrollThumbnailsToPage(thumbListState, pagerState, mediaUris)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Pages are keyed by URI string, so their state follows the item rather than its position
        // after a removal; the index is a fallback when no URI exists.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            key = { index -> mediaUris.getOrNull(index)?.toString() ?: index.toString() },
            pageContent = remember(mediaUris, pagerState) { TerraMediaPreviewPage(mediaUris, context, pagerState) }.let { page -> { index -> page(this, index) } },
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
            // The page counter only appears when there is more than one item.
            if (mediaUris.size > 1) {
                Surface(shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.12f)) {
                    remember(pagerState, mediaUris) { TerraMediaPreviewCounter(pagerState, mediaUris) }()
                }
            }
            Spacer(Modifier.weight(1f))
            // Quality only matters for video, so the toggle is hidden when no item is a video. Any
            // quality other than HD, including AUTO, is labelled "SD".
            if (hasVideo) {
                TextButton(onClick = TerraMediaPreviewQualityToggle(onQualityChange, selectedQuality)) {
                    Text(
                        text = if (selectedQuality == VideoQuality.HD) "HD" else "SD",
                        color = if (selectedQuality == VideoQuality.HD) glassTokens.accent else Color.White,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
            // Rotate and crop are offered only for images and are disabled while sending.
            if (currentIsImage) {
                IconButton(onClick = TerraMediaPreviewRotate(onRotateMedia, currentPage), enabled = !isSending) {
                    Icon(Icons.Default.RotateRight, contentDescription = "Rotate", tint = Color.White)
                }
                // This click only records which page to crop; the editor below opens from that
                // value.
                IconButton(onClick = TerraMediaPreviewCrop(currentPage, cropTargetPage), enabled = !isSending) {
                    Icon(Icons.Default.Crop, contentDescription = "Crop", tint = Color.White)
                }
            }
            // Remove is offered for every item type, and is disabled while sending.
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
            // Shows a status only for the item being viewed; messages for other indices stay
            // hidden until their page is shown.
            transientEditMessages[currentPage.value]?.let { message ->
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }
            // A single item needs no thumbnail strip.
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
                // Captions are stored by index, and an item without one shows as empty.
                val caption = captions[currentPage.value].orEmpty()
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // The hint sits under the text field in the same Box and disappears as soon as
                    // a character is typed.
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
                // Both the readiness check and the sending flag must allow it; the button's colour
                // follows the same flag.
                val canSend = batchReady && !isSending
                Surface(
                    onClick = TerraMediaPreviewSend(onSendAll, captions, selectedQuality),
                    enabled = canSend,
                    shape = CircleShape,
                    color = if (canSend) glassTokens.accent else Color.White.copy(alpha = 0.15f),
                    modifier = Modifier.size(48.dp)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // While sending, the spinner replaces the send icon in the same 48dp
                        // circle.
                        if (isSending) {
                            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                        } else {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color.Black)
                        }
                    }
                }
            }
        }

        // The index is copied before the callbacks run, because onConfirm resets cropTargetPage to
        // -1 before reporting, and the crop must still go to the page that was opened.
        val cropPage = cropTargetPage.intValue
        val cropUri = mediaUris.getOrNull(cropPage)
        // Drawn last in the Box, so the editor covers the pager and both bars.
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
