package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.BitmapFactoryDecoder
import coil.request.ImageRequest
import com.miravo.xentrop.ui.screens.chat.MessageType
import com.miravo.xentrop.util.MediaUtils
import com.miravo.xentrop.util.rememberFileReady
import java.io.File
import kotlin.ranges.coerceIn
import kotlin.text.contains
import kotlin.text.startsWith

@Composable
fun rememberMediaImageRequest(data: Any, allowPng: Boolean = false): ImageRequest {
    val context = LocalContext.current
    // Keyed on context, data and allowPng, so a request is rebuilt only when one of these changes
    // and not on every recomposition. The 720x720 size caps the decoded bitmap regardless of the
    // source resolution.
    return remember(context, data, allowPng) {
        ImageRequest.Builder(context)
            .data(data)
            .crossfade(false)
            .allowHardware(true)
            .size(720, 720)
            .apply {
                // When allowPng is true, this request is forced through Coil's
                // BitmapFactoryDecoder. Otherwise the loader's default decoders are used.
                if (allowPng) {
                    decoderFactory(BitmapFactoryDecoder.Factory())
                }
            }
            .build()
    }
}

@Composable
fun ScrollAwareMediaAsyncImage(
    model: Any,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier,
    placeholderColor: Color
) {
    // A solid ColorPainter fills the slot until the image loads, so the bubble keeps its size
    // instead of collapsing.
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        contentScale = contentScale,
        modifier = modifier,
        placeholder = ColorPainter(placeholderColor)
    )
}

/**
 * Renders one media message bubble: optional reply preview, the media area with download, upload
 * and retry overlays, then either a caption row or a timestamp overlay. Which media branch shows
 * depends on mediaPath's prefix and whether the file is ready.
 */
@Composable
fun TerraMediaMessageBubble(
    messageId: String? = null,
    mediaPath: String,
    mediaType: MessageType,
    caption: String?,
    timestamp: String,
    isFromMe: Boolean,
    status: MessageStatus,
    modifier: Modifier = Modifier,
    uploadProgress: Float? = null,
    uploadFailure: String? = null,
    mediaSize: Long = 0L,
    downloadProgress: Float? = null,
    downloadFailure: String? = null,
    mediaMimeType: String? = null,
    mediaWidth: Int? = null,
    mediaHeight: Int? = null,
    mediaDuration: Long? = null,
    onRetry: (() -> Unit)? = null,
    onRetryDownload: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    replyToContent: String? = null,
    replyToSenderName: String? = null,
    replyToType: MessageType? = null,
    replyToMediaPath: String? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
    isListScrolling: Boolean = false
) {
    val tokens = rememberGlassTokens()
    val bg = gradient(tokens, isFromMe)
    val ceramicTopDither = ChatNarrativeTokens.groupJoinOverlay(tokens.isDark, isFirstInGroup, isLastInGroup)
    val textColor = messageTextPrimary(tokens, isFromMe)
    val subtleText = messageTextMuted(tokens, isFromMe)
    val accent = tokens.accent

    val shape = BubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)

    val context = LocalContext.current

    val isVideo = mediaType == MessageType.VIDEO
    // A video is never treated as a GIF. Otherwise it is a GIF if the MIME type contains "gif" in
    // any case, or MediaUtils says the path is one.
    val isGif = !isVideo &&
        (mediaMimeType?.contains("gif", ignoreCase = true) == true || MediaUtils.isGifPath(mediaPath))
    // A received message with FAILED status does not count here. Only an upload failure or an
    // outgoing FAILED message does.
    val isFailed = uploadFailure != null || (isFromMe && status == MessageStatus.FAILED)
    // The upload overlay shows only while progress is below 1.0. Reaching 1.0, or failing, hides
    // it.
    val isSending = uploadProgress != null && uploadProgress < 1.0f && !isFailed
    val isFailedPath = mediaPath.startsWith("failed:")
    val isRemoteMedia = mediaPath.startsWith("relay:") || mediaPath.startsWith("s3:")
    val isDeleted = mediaPath.startsWith("unavailable:")
    val isContentUri = mediaPath.startsWith("content://")
    val hasNoCaption = caption.isNullOrBlank()

    // Cached thumbnail, shown as a preview while the original isn't available
    val thumbFile = remember(messageId) {
        // Example: messageId "abc" maps to filesDir/thumbnails/abc_thumb.jpg. A null messageId
        // means there is never a thumbnail.
        messageId?.let { File(context.filesDir, "thumbnails/${it}_thumb.jpg") }
    }
    // Checked once per thumbFile, not on every recomposition. A thumbnail written later is only
    // picked up when messageId changes. A zero-length file counts as no thumbnail.
    val hasThumb = remember(thumbFile) { thumbFile != null && thumbFile.exists() && thumbFile.length() > 0L }
    val isFileReady by rememberFileReady(mediaPath)
    val mediaExists = isFileReady || isContentUri

    // Missing, zero or negative dimensions fall back to square. The result is clamped to
    // 0.66..1.91. Example: 1080x1920 gives 0.5625, shown as 0.66. 1920x1080 gives 1.78 and is
    // kept.
    val aspectRatio = remember(mediaPath, mediaWidth, mediaHeight) {
        if (mediaWidth != null && mediaHeight != null && mediaWidth > 0 && mediaHeight > 0) {
            mediaWidth.toFloat() / mediaHeight.toFloat()
        } else 1f
    }.coerceIn(0.66f, 1.91f)
    val mediaModifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio)

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = if (isFromMe) Alignment.End else Alignment.Start
    ) {
        // The bubble takes 76% of the row width. The group-join overlay is drawn over the
        // gradient, so the order of the two backgrounds matters.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.76f)
                .clip(shape)
                .background(bg)
                .background(ceramicTopDither)
        ) {
            Column {
                // The reply preview needs both content and sender name. A reply with only one of
                // them shows nothing.
                if (replyToContent != null && replyToSenderName != null) {
                    TerraReplyPreview(
                        senderName = replyToSenderName,
                        content = replyToContent,
                        replyToType = replyToType,
                        replyToMediaPath = replyToMediaPath,
                        modifier = Modifier
                            .padding(start = BubblePadH, top = BubblePadV, end = BubblePadH, bottom = 6.dp)
                            .alpha(1f)
                    )
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (onClick != null && mediaExists) {
                                // Taps open the media only when it exists. Otherwise the inner
                                // download or retry boxes handle taps. Keying on onClick restarts
                                // the detector when a new lambda arrives.
                                Modifier.pointerInput(onClick) { detectTapGestures { onClick() } }
                            } else Modifier
                        )
                ) {
                    // Branch order matters: a "failed:" path is handled before the missing-file
                    // branch, even though such a file is usually also not ready.
                    if (isFailedPath) {
                        // Broken file: the receiver can retry the download
                        val canRetry = !isFromMe && onRetryDownload != null
                        Box(
                            modifier = Modifier
                                .then(mediaModifier)
                                .background(Color(0xFF1A1E24))
                                .then(
                                    if (canRetry) {
                                        Modifier.pointerInput(onRetryDownload) {
                                            detectTapGestures { onRetryDownload?.invoke() }
                                        }
                                    } else Modifier
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = if (canRetry) Icons.Default.Refresh else Icons.Default.CloudOff,
                                    contentDescription = null,
                                    modifier = Modifier.size(32.dp),
                                    tint = Color.White.copy(alpha = if (canRetry) 0.7f else 0.4f)
                                )
                                Text(
                                    text = if (canRetry) downloadFailure ?: "Could not download. Tap to retry"
                                    else "Media unavailable",
                                    color = Color.White.copy(alpha = if (canRetry) 0.7f else 0.5f),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    } else if (!mediaExists) {
                        // Remote media not downloaded yet: tap to start the download
                        val canDownload = isRemoteMedia && !isFromMe && onRetryDownload != null &&
                            downloadProgress == null
                        Box(
                            modifier = Modifier
                                .then(mediaModifier)
                                .background(Color(0xFF1A1E24))
                                .then(
                                    if (canDownload) {
                                        Modifier.pointerInput(onRetryDownload) {
                                            detectTapGestures { onRetryDownload?.invoke() }
                                        }
                                    } else Modifier
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The cached thumbnail sits under a 42% black scrim so the icon and
                            // labels stay readable over it.
                            if (hasThumb && thumbFile != null) {
                                AsyncImage(
                                    model = thumbFile,
                                    contentDescription = "Media preview",
                                    modifier = Modifier.matchParentSize(),
                                    contentScale = ContentScale.Crop
                                )
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .background(Color.Black.copy(alpha = 0.42f))
                                )
                            }
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = if (canDownload) Icons.Default.Refresh
                                    else if (isVideo) Icons.Default.Videocam
                                    else Icons.Default.Image,
                                    contentDescription = null,
                                    modifier = Modifier.size(36.dp),
                                    tint = Color.White.copy(alpha = if (canDownload) 0.72f else 0.45f)
                                )
                                if (isRemoteMedia) {
                                    // A progress of exactly 0 is treated like no progress, so the
                                    // tap-to-download or pending text shows instead of an empty
                                    // ring.
                                    if (downloadProgress != null && downloadProgress > 0f) {
                                        val progressValue: Float = downloadProgress
                                        // Example labels: 0.02 gives "Waiting...", 0.1 gives
                                        // "Fetching...", 0.5 gives "Downloading 50%", 0.9 gives
                                        // "Decrypting...". A percentage appears only in the
                                        // 0.2..0.8 band.
                                        val phase = when {
                                            progressValue < 0.03f -> "Waiting"
                                            progressValue < 0.2f -> "Fetching"
                                            progressValue >= 0.8f -> "Decrypting"
                                            else -> "Downloading"
                                        }
                                        CircularProgressIndicator(
                                            progress = { progressValue },
                                            modifier = Modifier.size(36.dp),
                                            color = accent,
                                            strokeWidth = 3.dp,
                                            trackColor = Color.White.copy(alpha = 0.12f)
                                        )
                                        val progressLabel = if (progressValue < 0.03f) {
                                            "Waiting..."
                                        } else if (progressValue >= 0.2f && progressValue < 0.8f) {
                                            "$phase ${(progressValue * 100).toInt()}%"
                                        } else {
                                            "$phase..."
                                        }
                                        Text(
                                            text = progressLabel,
                                            color = Color.White.copy(alpha = 0.6f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    } else if (canDownload) {
                                        Text(
                                            text = "Tap to download",
                                            color = Color.White.copy(alpha = 0.72f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    } else {
                                        Text(
                                            text = "Media pending",
                                            color = Color.White.copy(alpha = 0.62f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                    if (mediaSize > 0L) {
                                        val sizeLabel = when {
                                            // 1048576 bytes is one MiB, shown with one decimal:
                                            // 1,572,864 gives "1.5 MB". format uses the default
                                            // locale, so the decimal separator may be a comma. KB
                                            // uses integer division: 2047 gives "1 KB".
                                            mediaSize >= 1048576L -> "%.1f MB".format(mediaSize / 1048576.0)
                                            mediaSize >= 1024L -> "${mediaSize / 1024} KB"
                                            else -> "$mediaSize B"
                                        }
                                        Text(
                                            text = sizeLabel,
                                            color = Color.White.copy(alpha = 0.4f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                } else {
                                    // A missing local file with an "unavailable:" path gets the
                                    // backup wording. Any other missing local file gets the
                                    // generic text.
                                    Text(
                                        text = if (isDeleted) "Media not included in backup" else "Media unavailable",
                                        color = Color.White.copy(alpha = 0.62f),
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    } else if (isVideo) {
                        // The play overlay is matched to the parent size and drawn after the
                        // thumbnail, so it covers it. The icon has no content description because
                        // the whole box is the tap target.
                        VideoThumbnail(
                            videoPath = mediaPath,
                            modifier = mediaModifier,
                            isGif = false,
                            playbackEnabled = true
                        )
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(Color.Black.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Surface(
                                modifier = Modifier.size(48.dp),
                                shape = CircleShape,
                                color = Color.White.copy(alpha = 0.9f)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = null,
                                    modifier = Modifier.padding(12.dp),
                                    tint = Color.Black
                                )
                            }
                        }
                        // The duration badge is hidden for null or non-positive durations.
                        if (mediaDuration != null && mediaDuration > 0L) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(8.dp)
                                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = MediaUtils.formatDuration(mediaDuration),
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    } else {
                        val primaryModel = remember(mediaPath, isContentUri) {
                            if (isContentUri) Uri.parse(mediaPath) else File(mediaPath)
                        }
                        // isGif is passed as allowPng, so GIFs take the BitmapFactoryDecoder path.
                        val imageRequest = rememberMediaImageRequest(primaryModel, isGif)
                        ScrollAwareMediaAsyncImage(
                            model = imageRequest,
                            contentDescription = "Image",
                            contentScale = ContentScale.Crop,
                            placeholderColor = Color(if (isFromMe) 0xFF2A3A4A else 0xFF1E2830),
                            modifier = mediaModifier
                        )
                    }

                    // Drawn after the media so the upload overlay sits on top. matchParentSize
                    // makes it cover the media area exactly.
                    if (isSending) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(Color.Black.copy(alpha = 0.22f)),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                shape = RoundedCornerShape(14.dp),
                                color = Color.Black.copy(alpha = 0.58f)
                            ) {
                                Column(
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                    verticalArrangement = Arrangement.spacedBy(5.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = "Uploading",
                                            color = Color.White.copy(alpha = 0.90f),
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.Medium
                                        )
                                        // toInt truncates and the value is capped at 99, so "100%"
                                        // never shows while uploading: 0.999 gives 99. The lower
                                        // bound catches negative progress.
                                        Text(
                                            text = "${(((uploadProgress ?: 0f) * 100).toInt().coerceIn(0, 99))}%",
                                            color = Color.White.copy(alpha = 0.72f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                    LinearProgressIndicator(
                                        progress = { uploadProgress ?: 0f },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(3.dp)
                                            .clip(RoundedCornerShape(99.dp)),
                                        color = Color.White,
                                        trackColor = Color.White.copy(alpha = 0.18f)
                                    )
                                }
                            }
                        }
                    }

                    // Retry button for failed
                    if (isFailed && onRetry != null) {
                        // This overlay keys off isFailed, which also covers uploadFailure. The
                        // inline "Retry" texts below check only status FAILED, so both can appear
                        // together.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(Color.Black.copy(alpha = 0.3f)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Surface(
                                onClick = onRetry,
                                modifier = Modifier.padding(8.dp),
                                shape = RoundedCornerShape(16.dp),
                                color = Color.Black.copy(alpha = 0.72f)
                            ) {
                                Text("Retry", color = Color.White)
                            }
                        }
                    }

                    // Timestamp overlay, only shown when there is no caption
                    if (hasNoCaption) {
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(6.dp)
                                .background(Color.Black.copy(alpha = 0.56f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 7.dp, vertical = 3.dp)
                                .alpha(1f),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This shows for any message with FAILED status, received ones
                            // included, whenever onRetry is set.
                            if (status == MessageStatus.FAILED && onRetry != null) {
                                Text(
                                    text = "Retry",
                                    modifier = Modifier.pointerInput(onRetry) { detectTapGestures { onRetry() } },
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            Text(
                                timestamp,
                                color = Color.White.copy(alpha = 0.92f),
                                style = MaterialTheme.typography.labelSmall
                            )
                            if (isFromMe) {
                                // Fixed colors are used because the pill background is always
                                // dark, unlike the themed bubble colors used in the caption row.
                                GlassMessageStatus(status, Color(0xFF53BDEB), Color.White.copy(alpha = 0.82f))
                            }
                        }
                    }
                }

                // Caption Segment
                if (!hasNoCaption) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = BubblePadH, vertical = BubblePadV),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // weight with fill = false lets a long caption shrink to leave room for
                        // the timestamp, while a short one keeps its natural width. The elvis
                        // branch never runs here, since hasNoCaption is false.
                        Text(
                            text = caption ?: "",
                            color = textColor,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .padding(end = 6.dp)
                                .alpha(1f)
                        )

                        Row(
                            modifier = Modifier.alpha(1f),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Same rule as the overlay retry: status FAILED plus a non-null
                            // onRetry, whatever the direction.
                            if (status == MessageStatus.FAILED && onRetry != null) {
                                Text(
                                    text = "Tap to retry",
                                    modifier = Modifier
                                        .pointerInput(onRetry) { detectTapGestures { onRetry() } }
                                        .padding(end = 4.dp),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }

                            Text(
                                text = timestamp,
                                color = subtleText,
                                style = MaterialTheme.typography.labelSmall
                            )

                            if (isFromMe) {
                                // Uses accent and muted text because this row sits on the bubble
                                // gradient, not on a dark overlay.
                                GlassMessageStatus(status, accent, subtleText)
                            }
                        }
                    }
                }
            }
        }
    }
}
