/*
 * Builds a preview card for a file that is neither image nor video. A name derived from the URI
 * shows at once; then a LaunchedEffect loads the real file info, and after it a content preview.
 * The card switches on the content state between a spinner, a rendered page, a text snippet and a
 * generic file icon, with the name and a type-and-size line below. The helpers derive a type label
 * and an extension from the MIME type and the name, read name and size from the content resolver,
 * and build the preview on the IO dispatcher: the first PDF page rendered 600 px wide, or the
 * opening text. The loaders here catch failures and return a fallback value instead of throwing.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Upper bound on the characters read for a text snippet; the card further limits its display to 14
 * lines.
 */
private const val CardTextPreviewChars = 1200

/**
 * Preview page for a picked file that is neither image nor video: name, type, size and, for PDFs
 * and text files, the first page or the opening lines.
 */
@Composable
fun DocumentPreviewCard(
    uri: Uri,
    mime: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on uri and mime, so a new file resets to the URI-derived placeholder and a spinner
    // before loading starts.
    val info = remember(uri, mime) { mutableStateOf(DocumentPreviewInfo.fromUriFallback(uri, mime)) }
    val content = remember(uri, mime) { mutableStateOf<DocumentContentPreview>(DocumentContentPreview.Loading) }
    // Restarts when uri or mime changes, cancelling the earlier run; info is loaded first, and the
    // content loader is handed the info state.
    LaunchedEffect(uri, mime) {
        info.value = loadCardPreviewInfo(context, uri, mime)
        content.value = loadContentPreview(context, uri, mime, info)
    }

    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .padding(24.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White.copy(alpha = 0.07f))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            when (val preview = content.value) {
                DocumentContentPreview.Loading ->
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
                is DocumentContentPreview.PdfPage -> Image(
                    bitmap = preview.bitmap.asImageBitmap(),
                    contentDescription = "First page",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(8.dp))
                )
                is DocumentContentPreview.TextSnippet -> Text(
                    text = preview.text,
                    color = Color.White.copy(alpha = 0.8f),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 14,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .padding(10.dp)
                )
                DocumentContentPreview.Unsupported -> Box(
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = Color.White, modifier = Modifier.size(34.dp))
                }
            }
            Text(
                text = info.value.name,
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are dropped before joining, so a missing type or size leaves no stray
            // separator.
            Text(
                text = listOf(info.value.typeLabel, info.value.sizeText).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Human label for a file type: known MIME families first, then the name's extension upper-cased
 * ("report.xlsx" gives "XLSX file"), else "Document".
 */
internal fun documentTypeLabel(mimeType: String, fileName: String): String {
    // Checks run in order on substrings of the lower-cased MIME type, so application/vnd.ms-excel
    // matches excel and becomes Spreadsheet, while text/csv reaches the text/ rule. Example of the
    // fallback: application/octet-stream with photo.heic gives HEIC file.
    val mime = mimeType.lowercase()
    return when {
        mime.contains("pdf") -> "PDF document"
        mime.contains("wordprocessingml") || mime.contains("msword") -> "Word document"
        mime.contains("spreadsheetml") || mime.contains("excel") -> "Spreadsheet"
        mime.contains("presentationml") || mime.contains("powerpoint") -> "Presentation"
        mime.startsWith("text/") -> "Text file"
        mime.startsWith("audio/") -> "Audio file"
        mime.contains("zip") || mime.contains("rar") || mime.contains("7z") || mime.contains("tar") -> "Archive"
        else -> fileExtensionLabel(fileName, mimeType).takeIf { it != "FILE" }?.let { "$it file" } ?: "Document"
    }
}

/**
 * Upper-cased extension of [fileName] (text after the last dot, at most 5 characters); without
 * one, the MIME subtype; "FILE" when neither gives anything.
 */
internal fun fileExtensionLabel(fileName: String, mimeType: String): String {
    // A name extension must be 1 to 5 characters with no space. Without a dot, the empty default
    // sends the MIME subtype through, cut after its last dot and then after its last dash.
    // Example: notes with image/x-icon gives ICON, while octet-stream ends as stream, which is too
    // long and yields nothing.
    val ext = fileName.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 5 && !it.contains(' ') }
        ?: mimeType.substringAfter('/', "").substringAfterLast('.').substringAfterLast('-')
            .takeIf { it.isNotBlank() && it.length <= 5 && it != "*" && it != "octet" }
    // Upper-cased result, or FILE, which documentTypeLabel treats as having no extension.
    return ext?.uppercase() ?: "FILE"
}

/** Display name and size from the content resolver, falling back to the URI itself. */
internal suspend fun queryDocumentPreviewInfo(context: Context, uri: Uri, mimeType: String): DocumentPreviewInfo =
    withContext(Dispatchers.IO) {
        // Built up front so every failure path returns the same URI-derived info.
        val fallback = DocumentPreviewInfo.fromUriFallback(uri, mimeType)
        // An exception from the query, a null cursor and an empty cursor all end in the fallback.
        runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                // A missing column or a blank name falls back to the URI-derived name; a missing
                // column or null size becomes 0.
                val name = if (nameIdx >= 0) cursor.getString(nameIdx)?.takeIf { it.isNotBlank() } else null
                val size = if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) cursor.getLong(sizeIdx) else 0L
                // The type label and extension come from the resolved name, so the resolver's name
                // decides them whenever it supplies one.
                val resolvedName = name ?: fallback.name
                DocumentPreviewInfo(
                    name = resolvedName,
                    sizeText = formatFileSize(size),
                    typeLabel = documentTypeLabel(mimeType, resolvedName),
                    extension = fileExtensionLabel(resolvedName, mimeType)
                )
            }
        }.getOrNull() ?: fallback
    }

/** First PDF page or the opening text of the file; Unsupported for anything else or on failure. */
internal suspend fun loadDocumentContentPreview(
    context: Context,
    uri: Uri,
    mimeType: String,
    fileName: String,
): DocumentContentPreview = withContext(Dispatchers.IO) {
    val name = fileName.lowercase()
    // PDF is tested before text, so a file matching both is rendered as a page; a null from either
    // loader falls through to Unsupported.
    val isPdf = mimeType.contains("pdf", ignoreCase = true) || name.endsWith(".pdf")
    val isText = mimeType.startsWith("text/", ignoreCase = true) ||
        listOf(".txt", ".md", ".csv", ".json", ".xml", ".log").any { name.endsWith(it) }
    when {
        isPdf -> renderCardPdfPage(context, uri)?.let { DocumentContentPreview.PdfPage(it) }
        isText -> readCardText(context, uri)?.let { DocumentContentPreview.TextSnippet(it) }
        else -> null
    } ?: DocumentContentPreview.Unsupported
}

private fun renderCardPdfPage(context: Context, uri: Uri): Bitmap? = runCatching {
    // The descriptor, renderer and page are each closed by use; any exception, or a PDF with no
    // pages, gives null.
    context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            if (renderer.pageCount <= 0) return@use null
            renderer.openPage(0).use { page ->
                val width = 600
                // Width is fixed at 600 px and the height keeps the page's aspect. Example: a
                // 612x792 page gives 600x776. Both guards stop a zero-sized page from dividing by
                // zero or asking for an empty bitmap.
                val height = (page.height * (width / page.width.toFloat().coerceAtLeast(1f))).toInt().coerceAtLeast(1)
                // Erased to white first, so areas the page does not paint show white instead of
                // transparent.
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
}.getOrNull()

/**
 * NUL characters are stripped and the text trimmed; an empty or blank result becomes null, which
 * the caller turns into Unsupported.
 */
private fun readCardText(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
        val buffer = CharArray(CardTextPreviewChars)
        // A single read call, which may return fewer characters than asked for; the snippet is
        // whatever it returns, up to CardTextPreviewChars.
        val read = reader.read(buffer, 0, buffer.size)
        if (read <= 0) null else String(buffer, 0, read)
    }
}.getOrNull()?.replace("\u0000", "")?.trim()?.takeIf { it.isNotBlank() }
