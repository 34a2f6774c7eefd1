package com.miravo.xentrop.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.miravo.xentrop.util.MediaGalleryExport
import com.miravo.xentrop.util.MediaUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GalleryTopActions(
    currentPath: String,
    mimeTypeHint: String? = null,
    onInfoClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Scope tied to this composable, so a pending save is cancelled if the row leaves composition.
    val scope = rememberCoroutineScope()

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onInfoClick,
            modifier = Modifier.size(40.dp),
        ) {
            Icon(Icons.Default.Info, contentDescription = "Media info", tint = Color.White)
        }
        IconButton(
            onClick = {
                scope.launch {
                    // The export runs on the IO dispatcher, then execution resumes on the scope's
                    // main dispatcher before the Toast is shown.
                    val result =
                        withContext(Dispatchers.IO) {
                            MediaGalleryExport.saveToGallery(context, currentPath, mimeTypeHint)
                        }
                    Toast.makeText(context, result.userMessage, Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.size(40.dp),
        ) {
            Icon(Icons.Default.Download, contentDescription = "Save to gallery", tint = Color.White)
        }
        IconButton(
            onClick = {
                try {
                    // Video detection is needed only for the fallback MIME type when neither the
                    // path nor mimeTypeHint resolves one.
                    val isVideo = MediaUtils.isVideoPath(currentPath)
                    val mime = MediaGalleryExport.mimeTypeForPath(currentPath, mimeTypeHint)
                        ?: if (isVideo) "video/mp4" else "image/jpeg"
                    val uri =
                        if (currentPath.startsWith("content://")) {
                            Uri.parse(currentPath)
                        } else {
                            val f = MediaGalleryExport.localMediaFile(currentPath) ?: run {
                                Toast.makeText(context, "Share failed", Toast.LENGTH_SHORT).show()
                                // Returns from the onClick lambda only, after the toast, so no
                                // chooser opens for a path with no local file.
                                return@IconButton
                            }
                            // The authority must match a FileProvider declared with the package
                            // name plus ".fileprovider", or getUriForFile throws and the catch
                            // below shows "Share failed".
                            FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                f,
                            )
                        }
                    val intent =
                        Intent(Intent.ACTION_SEND).apply {
                            type = mime
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Lets the receiving app read the URI without holding its own storage
                            // permission.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    context.startActivity(Intent.createChooser(intent, "Share via"))
                } catch (_: Exception) {
                    Toast.makeText(context, "Share failed", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.size(40.dp),
        ) {
            Icon(Icons.Default.Share, contentDescription = "Share", tint = Color.White)
        }
    }
}

/**
 * All info fields are optional; each line is shown only when its value is present, so a null info
 * shows only file details, if any.
 */
@Composable
fun GalleryMediaInfoDialog(
    mediaPath: String,
    info: MediaViewerInfo?,
    onDismiss: () -> Unit,
) {
    // Keyed on mediaPath so the file is resolved once per path, not on each recomposition; size is
    // still read while composing.
    val localFile = remember(mediaPath) { MediaGalleryExport.localMediaFile(mediaPath) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Media info") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                info?.senderName?.let { Text("Sender: $it") }
                info?.timestamp?.let { Text("Time: $it") }
                // Blank captions are skipped as well as null ones.
                info?.caption?.takeIf { it.isNotBlank() }?.let { Text("Caption: $it") }
                if (localFile != null) {
                    Text("File: ${localFile.name}")
                    Text("Size: ${formatGalleryFileSize(localFile.length())}")
                }
                // The null check on info.width lets info be used without ?. on the rest of this
                // line.
                if (info?.width != null && info.height != null) {
                    Text("Dimensions: ${info.width}x${info.height}")
                }
                // Zero or negative durations are treated as unknown and hidden.
                info?.durationMs?.takeIf { it > 0 }?.let {
                    Text("Duration: ${MediaUtils.formatDuration(it)}")
                }
            }
        },
    )
}

/**
 * Uses binary units and the default locale, so the decimal separator may be a comma. For example,
 * 1023 gives "1023 B", 1536 gives 1.5, which rounds to "2 KB", and 2621440 gives "2.5 MB".
 */
private fun formatGalleryFileSize(bytes: Long): String =
    when {
        // Zero, and any negative length, shows as "0 B".
        bytes <= 0L -> "0 B"
        bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024 -> String.format("%.0f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
