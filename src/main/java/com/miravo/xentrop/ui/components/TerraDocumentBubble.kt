/*
 * Draws chat bubbles for file attachments and audio files with Jetpack Compose, plus the helpers
 * behind them. The document bubble picks an icon and a short extension label from the MIME type
 * and file name. Once the file is ready on disk, it loads an inline preview on the IO dispatcher:
 * either the first PDF page rendered to a small bitmap or the opening characters of a text file.
 * The preview replaces the icon when loading succeeds. Upload and download progress, the ready
 * flag and the sender side decide the action badge and what a tap on the card does. The audio
 * bubble and the document bubble share the same framing and the same status-glyph helper.
 */
package com.miravo.xentrop.ui.components

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.screens.chat.MessageType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Upper bound on characters read for a text preview; with 256-char chunks the reader asks for 256,
 * 256 and then 8 to reach 520.
 */
private const val BubbleTextPreviewChars = 520

/**
 * Glass document bubble — semi-transparent material layered over
 * the chat gradient, with frosted icon badge and glass action button.
 */
@Composable
fun TerraDocumentBubble(
    fileName: String,
    fileSize: String,
    mimeType: String,
    timestamp: String,
    isFromMe: Boolean,
    modifier: Modifier = Modifier,
    status: MessageStatus? = null,
    uploadProgress: Float? = null,
    downloadProgress: Float? = null,
    fileReady: Boolean = false,
    filePath: String? = null,
    replyToContent: String? = null,
    replyToSenderName: String? = null,
    replyToType: MessageType? = null,
    replyToMediaPath: String? = null,
    onOpen: (() -> Unit)? = null,
    onDownload: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
    isListScrolling: Boolean = false,
) {
    val t = rememberGlassTokens()
    val brush = gradient(t, isFromMe)
    val groupJoin = ChatNarrativeTokens.groupJoinOverlay(t.isDark, isFirstInGroup, isLastInGroup)
    val txtPrimary = messageTextPrimary(t, isFromMe)
    val txtSecondary = messageTextSecondary(t, isFromMe)
    val accentColor = t.accent
    val shape = BubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    val icon = getDocumentIcon(mimeType)
    // substringAfterLast falls back to "FILE" when there is no dot, and take(4) caps the label.
    // For example "report.docx" gives "DOCX", "notes" gives "FILE" and "a.jpeg2000" gives "JPEG".
    // A name ending in a dot gives an empty label, which the preview box then hides.
    val ext = getFileExtension(fileName).uppercase().take(4)
    // The producer restarts whenever readiness, path, MIME type or name changes. The state starts
    // at null, so the icon fallback shows until a preview has been loaded, and the value goes back
    // to null as soon as the file is not ready or has no path.
    val inlinePreview by produceState<DocumentBubbleInlinePreview?>(
        null,
        fileReady,
        filePath,
        mimeType,
        fileName,
    ) {
        value = if (!fileReady || filePath == null) {
            null
        } else {
            // Opening the file, rendering a PDF page and reading text all block, so this work runs
            // on Dispatchers.IO rather than the composition's dispatcher.
            withContext(Dispatchers.IO) {
                loadDocumentBubbleInlinePreview(
                    filePath = filePath,
                    mimeType = mimeType,
                    fileName = fileName,
                )
            }
        }
    }

    // A transfer counts as in progress only while its progress is non-null and below 1f. For
    // example 0.4f shows the ring, while 1f or null falls through to the ready or download states.
    val isUploading = uploadProgress != null && uploadProgress < 1f
    val isDownloading = downloadProgress != null && downloadProgress < 1f
    // The first matching branch wins. A ready file opens if an open handler exists. A missing file
    // is downloadable only when it is incoming, no transfer is running and a download handler
    // exists. Otherwise the card gets no tap handler, so an outgoing file that is not ready stays
    // inert.
    val resolvedClick = when {
        fileReady && onOpen != null -> onOpen
        !fileReady && !isUploading && !isDownloading && !isFromMe && onDownload != null -> onDownload
        else -> null
    }

    // Frosted inner card background
    val cardBg = if (t.isDark) Color.Black.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.35f)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The bubble takes 85% of the row width and is clipped first, so both the gradient and the
        // group-join overlay painted over it follow the bubble shape.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .clip(shape)
                .background(brush)
                .background(groupJoin),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = bubblePadH, vertical = bubblePadV),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The reply header appears only when both the quoted content and the sender name
                // are present; the quoted type and media path may still be null.
                if (replyToContent != null && replyToSenderName != null) {
                    TerraReplyPreview(
                        senderName = replyToSenderName,
                        content = replyToContent,
                        replyToType = replyToType,
                        replyToMediaPath = replyToMediaPath,
                        modifier = Modifier
                            .padding(bottom = 6.dp)
                            .alpha(1f),
                    )
                }

                // Frosted document card
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(11.dp))
                        .background(cardBg)
                        .then(
                            if (resolvedClick != null) {
                                // Keying pointerInput on the handler restarts the gesture detector
                                // when the handler changes, so a tap never calls a stale lambda
                                // captured by an earlier composition.
                                Modifier.pointerInput(resolvedClick) {
                                    detectTapGestures(onTap = { resolvedClick() })
                                }
                            } else {
                                Modifier
                            }
                        ),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the PDF thumbnail, the text snippet or the icon-plus-extension
                        // fallback, depending on what the produceState load returned.
                        DocumentInlinePreviewBox(
                            preview = inlinePreview,
                            fallbackIcon = icon,
                            fileExt = ext,
                            accentColor = accentColor,
                            modifier = Modifier.alpha(1f),
                        )

                        Spacer(Modifier.width(12.dp))

                        // File info
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = fileName,
                                modifier = Modifier.alpha(1f),
                                color = txtPrimary,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // An empty size string drops both the spacer and the label;
                            // formatFileSize returns an empty string for zero or negative byte
                            // counts, so those sizes collapse here.
                            if (fileSize.isNotEmpty()) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = fileSize,
                                    modifier = Modifier.alpha(1f),
                                    color = txtSecondary,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }

                        Spacer(Modifier.width(10.dp))

                        // Status / action
                        if (isUploading) {
                            Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                                // The `!!` reads cannot fail here because isUploading is true only
                                // when uploadProgress is non-null.
                                CircularProgressIndicator(
                                    progress = { uploadProgress!! },
                                    modifier = Modifier.size(28.dp),
                                    color = accentColor,
                                    strokeWidth = 2.dp,
                                    trackColor = accentColor.copy(alpha = 0.15f),
                                )
                                // The percentage is truncated, not rounded: 0.375f becomes 37%.
                                Text(text = "${(uploadProgress!! * 100).toInt()}%", color = accentColor, fontSize = 7.sp, style = MaterialTheme.typography.labelSmall)
                            }
                        } else if (isDownloading) {
                            Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    progress = { downloadProgress!! },
                                    modifier = Modifier.size(28.dp),
                                    color = accentColor,
                                    strokeWidth = 2.dp,
                                    trackColor = accentColor.copy(alpha = 0.15f),
                                )
                                // The download arrow sits centred inside the ring to tell a
                                // download apart from an upload, which shows a percentage instead.
                                Icon(
                                    Icons.Outlined.Download,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = accentColor,
                                )
                            }
                        } else if (fileReady) {
                            // With a save handler the badge becomes its own tap target. Without
                            // one, a plain open glyph is drawn, and opening still happens through
                            // the card's tap handler.
                            if (onSave != null) {
                                Box(
                                    modifier = Modifier
                                        .size(32.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(accentColor.copy(alpha = 0.13f))
                                        .pointerInput(onSave) {
                                            detectTapGestures(onTap = { onSave() })
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Default.SaveAlt,
                                        contentDescription = "Save to device",
                                        modifier = Modifier.size(18.dp),
                                        tint = accentColor,
                                    )
                                }
                            } else {
                                Icon(
                                    Icons.AutoMirrored.Filled.OpenInNew,
                                    contentDescription = "Open",
                                    modifier = Modifier.size(18.dp),
                                    tint = accentColor.copy(alpha = 0.65f),
                                )
                            }
                        } else if (!isFromMe) {
                            // This badge has no gesture of its own. Taps on it reach the card's
                            // pointerInput, which resolves to onDownload for exactly this state.
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(accentColor.copy(alpha = 0.13f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Outlined.Download,
                                    contentDescription = "Download",
                                    modifier = Modifier.size(18.dp),
                                    tint = accentColor,
                                )
                            }
                        }
                    }
                }

                // The meta row hugs the end edge and shows the timestamp, followed by a delivery
                // glyph only on the sender's own messages.
                Spacer(Modifier.height(metaSpacing))
                Row(
                    modifier = Modifier
                        .align(Alignment.End)
                        .alpha(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = timestamp,
                        color = txtSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (isFromMe && status != null) {
                        GlassDocumentStatus(status, accentColor)
                    }
                }
            }
        }
    }
}

/**
 * Maps each delivery status to a glyph and colour. READ and DELIVERED share the double check and
 * differ only by the accent colour, and FAILED uses the theme's error colour. The muted default is
 * read from the glass tokens during composition.
 */
@Composable
private fun GlassDocumentStatus(status: MessageStatus, accentColor: Color, mutedColor: Color = rememberGlassTokens().textMuted) {
    val (text, color) = when (status) {
        MessageStatus.SENDING -> "○" to mutedColor
        MessageStatus.SENT -> "✓" to mutedColor
        MessageStatus.DELIVERED -> "✓✓" to mutedColor
        MessageStatus.READ -> "✓✓" to accentColor
        MessageStatus.FAILED -> "!" to MaterialTheme.colorScheme.error
    }
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Real previews use a 52×64 portrait tile, while the fallback is a smaller 46 square with the type
 * icon and, when non-empty, the extension label.
 */
@Composable
private fun DocumentInlinePreviewBox(
    preview: DocumentBubbleInlinePreview?,
    fallbackIcon: ImageVector,
    fileExt: String,
    accentColor: Color,
    modifier: Modifier = Modifier,
) {
    when (preview) {
        is DocumentBubbleInlinePreview.PdfPage -> {
            // The white fill shows through any part of the tile that the cropped page bitmap does
            // not cover.
            Box(
                modifier = modifier
                    .width(52.dp)
                    .height(64.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = preview.bitmap.asImageBitmap(),
                    contentDescription = "Document preview",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        is DocumentBubbleInlinePreview.TextSnippet -> {
            // The text tile uses fixed paper and ink colours regardless of theme, with a 5.5sp
            // font and eight lines at most, so only a glimpse of the snippet is visible.
            Box(
                modifier = modifier
                    .width(52.dp)
                    .height(64.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF4EFE6)),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = preview.text,
                    modifier = Modifier.padding(5.dp),
                    color = Color(0xFF171A1D),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 5.5.sp,
                        lineHeight = 7.sp,
                    ),
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        null -> {
            Box(
                modifier = modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(accentColor.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(
                        imageVector = fallbackIcon,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = accentColor,
                    )
                    if (fileExt.isNotEmpty()) {
                        Text(
                            text = fileExt,
                            color = accentColor,
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 7.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns null for a missing or zero-length file, and for any type that is neither PDF nor text.
 * The PDF check runs first, so a file matching both, such as MIME "text/plain" named "x.pdf", goes
 * to the PDF renderer.
 */
internal fun loadDocumentBubbleInlinePreview(
    filePath: String,
    mimeType: String,
    fileName: String,
): DocumentBubbleInlinePreview? {
    val file = File(filePath)
    if (!file.exists() || file.length() <= 0L) return null
    return when {
        isBubblePdfDocument(mimeType, fileName, file) -> renderBubblePdfPreview(file)
        isBubbleTextDocument(mimeType, fileName, file) -> readBubbleTextPreview(file)
        else -> null
    }
}

/**
 * runCatching turns any failure while opening or rendering the PDF into a null result. The nested
 * use blocks close the page, renderer and descriptor in reverse order of opening.
 */
private fun renderBubblePdfPreview(file: File): DocumentBubbleInlinePreview? {
    return runCatching {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount <= 0) return@use null
                // Only the first page is rendered; a document with no pages returns null before
                // this point.
                renderer.openPage(0).use { page ->
                    val targetWidth = 128
                    // coerceAtLeast avoids dividing by a zero width. A 612×792 page gives scale
                    // 128/612 ≈ 0.209 and height 792 × 0.209 ≈ 165.6, truncated to 165, so the
                    // bitmap is 128×165.
                    val scale = targetWidth / page.width.toFloat().coerceAtLeast(1f)
                    val targetHeight = (page.height * scale).toInt().coerceAtLeast(1)
                    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                    // A new ARGB bitmap starts transparent. Filling it with white first keeps
                    // pages without an opaque background from rendering as see-through.
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    // With no clip and no transform, PdfRenderer scales the whole page to fill the
                    // bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    DocumentBubbleInlinePreview.PdfPage(bitmap)
                }
            }
        }
    }.getOrNull()
}

/**
 * Decodes the file as UTF-8 and stops at 520 characters or end of stream, whichever comes first.
 * NUL characters are removed and the result is trimmed. A blank result, or any read error caught
 * by runCatching, yields null instead of an empty snippet.
 */
private fun readBubbleTextPreview(file: File): DocumentBubbleInlinePreview? {
    return runCatching {
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(256)
            val output = StringBuilder()
            while (output.length < BubbleTextPreviewChars) {
                // Each request asks for at most the characters still missing, so the builder never
                // grows past the cap; a read of -1 at end of stream ends the loop.
                val read = reader.read(buffer, 0, minOf(buffer.size, BubbleTextPreviewChars - output.length))
                if (read <= 0) break
                output.appendRange(buffer, 0, read)
            }
            output.toString().replace("\u0000", "").trim()
        }
    }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?.let { DocumentBubbleInlinePreview.TextSnippet(it) }
}

/**
 * A match on the MIME substring, the message's file name or the on-disk name is enough, since the
 * stored file may be named differently from the attachment.
 */
private fun isBubblePdfDocument(mimeType: String, fileName: String, file: File): Boolean {
    return mimeType.contains("pdf", ignoreCase = true) ||
        fileName.endsWith(".pdf", ignoreCase = true) ||
        file.name.endsWith(".pdf", ignoreCase = true)
}

/**
 * Both names are lowercased before the suffix checks. A non-"text/" MIME type such as
 * "application/json" counts only when one of the names ends in a listed extension.
 */
private fun isBubbleTextDocument(mimeType: String, fileName: String, file: File): Boolean {
    val names = listOf(fileName.lowercase(), file.name.lowercase())
    return mimeType.startsWith("text/", ignoreCase = true) ||
        names.any { it.endsWith(".txt") || it.endsWith(".md") || it.endsWith(".csv") ||
            it.endsWith(".json") || it.endsWith(".xml") || it.endsWith(".log") }
}

/**
 * Branches are tested top to bottom with case-sensitive substring matches, and the first hit
 * decides. For example "audio/mpeg" gives AudioFile, "application/zip" gives FolderZip, and an
 * unmatched type gets the generic file icon.
 */
private fun getDocumentIcon(mimeType: String): ImageVector {
    return when {
        mimeType.contains("pdf")                       -> Icons.Default.PictureAsPdf
        mimeType.contains("word") ||
        mimeType.contains("document") ||
        mimeType.contains("wordprocessingml")          -> Icons.Default.Description
        mimeType.contains("sheet") ||
        mimeType.contains("excel") ||
        mimeType.contains("spreadsheetml")             -> Icons.Default.TableChart
        mimeType.contains("presentation") ||
        mimeType.contains("powerpoint") ||
        mimeType.contains("presentationml")            -> Icons.Default.Slideshow
        mimeType.contains("text")                      -> Icons.AutoMirrored.Filled.Article
        mimeType.contains("audio")                     -> Icons.Default.AudioFile
        mimeType.contains("video")                     -> Icons.Default.VideoFile
        mimeType.contains("image")                     -> Icons.Default.Image
        mimeType.contains("zip") ||
        mimeType.contains("rar") ||
        mimeType.contains("archive") ||
        mimeType.contains("7z") ||
        mimeType.contains("tar") ||
        mimeType.contains("gzip")                      -> Icons.Default.FolderZip
        mimeType.contains("apk") ||
        mimeType.contains("android")                   -> Icons.Default.Android
        else                                           -> Icons.AutoMirrored.Filled.InsertDriveFile
    }
}

/**
 * Only the text after the last dot is taken, so "a.tar.gz" yields "gz".
 */
private fun getFileExtension(fileName: String): String =
    fileName.substringAfterLast('.', "FILE")

/**
 * Uses 1024-based units. Bytes and kilobytes are whole numbers, with kilobytes truncated, while
 * megabytes and gigabytes get one decimal in the default locale. For example 1023 gives "1023 B",
 * 1536 gives "1 KB", 5,242,880 gives "5.0 MB", and 0 gives an empty string.
 */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0L) return ""
    return when {
        bytes < 1024L                 -> "$bytes B"
        bytes < 1024L * 1024L         -> "${bytes / 1024} KB"
        bytes < 1024L * 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        else                          -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }
}

/**
 * Glass audio file bubble — frosted play/pause button with progress.
 */
@Composable
fun TerraAudioFileBubble(
    fileName: String,
    duration: String,
    fileSize: String,
    timestamp: String,
    isFromMe: Boolean,
    isPlaying: Boolean,
    progress: Float,
    onPlayPause: () -> Unit,
    modifier: Modifier = Modifier,
    status: MessageStatus? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
) {
    // Builds the same theme tokens, gradient, group overlay, text colours and cached shape as the
    // document bubble, so both kinds of bubble line up within a group.
    val t = rememberGlassTokens()
    val brush = gradient(t, isFromMe)
    val groupJoin = ChatNarrativeTokens.groupJoinOverlay(t.isDark, isFirstInGroup, isLastInGroup)
    val txtPrimary = messageTextPrimary(t, isFromMe)
    val txtSecondary = messageTextSecondary(t, isFromMe)
    val accentColor = t.accent
    val shape = BubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .clip(shape)
                .background(brush)
                .background(groupJoin),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = bubblePadH, vertical = bubblePadV),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Frosted play/pause button
                    Surface(
                        onClick = onPlayPause,
                        modifier = Modifier.size(44.dp),
                        shape = RoundedCornerShape(50),
                        color = accentColor.copy(alpha = 0.15f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (isPlaying) "Pause" else "Play",
                                modifier = Modifier.size(24.dp),
                                tint = accentColor,
                            )
                        }
                    }

                    Spacer(Modifier.width(12.dp))

                    // File name and progress
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = fileName,
                            color = txtPrimary,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The lambda form reads progress at draw time; the caller supplies a
                        // fraction from 0 to 1 while playback advances.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp)),
                            color = accentColor,
                            trackColor = accentColor.copy(alpha = 0.2f),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "$duration • $fileSize",
                            color = txtSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                Spacer(Modifier.height(metaSpacing))
                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = timestamp,
                        color = txtSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Reuses the document bubble's status glyphs, so delivery marks look the same
                    // on audio and file messages.
                    if (isFromMe && status != null) {
                        GlassDocumentStatus(status, accentColor)
                    }
                }
            }
        }
    }
}
