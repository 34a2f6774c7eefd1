/*
 * Connects a media preview screen to caller-owned state: the URI list, per-position captions and
 * per-position edit status messages arrive as parameters and change only through the callbacks.
 * Both maps are keyed by position in the URI list, so removing an item reindexes them, while
 * rotate and crop swap a URI in place at the same position. Each edit first posts a pending
 * status, runs the image operation in a coroutine, then finds the source URI's current position in
 * the latest state to store the result or a failure message. Sending or closing clears the URI
 * list and both maps together.
 */
package com.miravo.xentrop.ui.screens.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.miravo.xentrop.service.VideoQuality
import com.miravo.xentrop.ui.components.TerraMediaPreviewScreen
import com.miravo.xentrop.ui.media.MediaPreviewEditing
import com.miravo.xentrop.ui.media.NormalizedCropRect
import kotlinx.coroutines.launch

@Composable
fun ChatMediaPreviewHost(
    mediaUris: List<Uri>,
    captions: Map<Int, String>,
    editMessages: Map<Int, String>,
    isSending: Boolean,
    selectedQuality: VideoQuality,
    context: Context,
    onCaptionChange: (Map<Int, String>) -> Unit,
    onEditMessagesChange: (Map<Int, String>) -> Unit,
    onMediaUrisChange: (List<Uri>) -> Unit,
    onQualityChange: (VideoQuality) -> Unit,
    onSendMedia: (Map<Int, String>, VideoQuality) -> Unit
) {
    val scope = rememberCoroutineScope()
    // The coroutines read these delegates, so they see the values from the latest recomposition
    // rather than those captured when the edit started; otherwise a removal made during an edit
    // would be written against an outdated list.
    val currentMediaUris by rememberUpdatedState(mediaUris)
    val currentEditMessages by rememberUpdatedState(editMessages)

    // All three are cleared together so that no captions or messages stay keyed to positions of a
    // list that no longer exists.
    fun clearPreview() {
        onMediaUrisChange(emptyList())
        onCaptionChange(emptyMap())
        onEditMessagesChange(emptyMap())
    }

    // Caption edits build a new map with one key replaced, so the caller's map is never changed in
    // place.
    TerraMediaPreviewScreen(
        mediaUris = mediaUris,
        onSendAll = { sendCaptions, quality ->
            onSendMedia(sendCaptions, quality)
            clearPreview()
        },
        onClose = { clearPreview() },
        captions = captions,
        onCaptionChange = { index, text -> onCaptionChange(captions + (index to text)) },
        isSending = isSending,
        onRemoveMedia = { index ->
            val updatedUris = mediaUris.toMutableList().apply { removeAt(index) }
            onMediaUrisChange(updatedUris)
            onCaptionChange(reindexAfterRemove(captions, index))
            onEditMessagesChange(reindexAfterRemove(editMessages, index))
        },
        onRotateMedia = { index ->
            val sourceUri = mediaUris.getOrNull(index) ?: return@TerraMediaPreviewScreen
            onEditMessagesChange(editMessages + (index to "Rotating image..."))
            scope.launch {
                // The result is written against the latest mediaUris and editMessages, at the
                // source image's current position. The scope comes from
                // rememberCoroutineScope, so this work is cancelled if the host leaves
                // composition.
                val rotatedUri = MediaPreviewEditing.rotateImage(context, sourceUri)
                // indexOf returns -1 when the source URI was removed or replaced while the
                // rotation ran, and returns the first match when the same URI appears more than
                // once.
                val currentIndex = currentMediaUris.indexOf(sourceUri)
                if (rotatedUri != null) {
                    replacePreviewUri(
                        mediaUris = currentMediaUris,
                        onMediaUrisChange = onMediaUrisChange,
                        onEditMessagesChange = onEditMessagesChange,
                        editMessages = currentEditMessages,
                        index = currentIndex,
                        newUri = rotatedUri,
                        message = "Rotated 90 degrees"
                    )
                } else if (currentIndex >= 0) {
                    // A failure message is written only while the source image is still in the
                    // list, so a removed item gets no stray entry.
                    onEditMessagesChange(currentEditMessages + (currentIndex to "Could not rotate this image"))
                }
            }
        },
        onCropMedia = { index, cropRect ->
            val sourceUri = mediaUris.getOrNull(index) ?: return@TerraMediaPreviewScreen
            onEditMessagesChange(editMessages + (index to "Cropping image..."))
            scope.launch {
                // Follows the same steps as rotation: the edit runs on the original URI, and the
                // result goes to that URI's position at completion time.
                val croppedUri = MediaPreviewEditing.cropImage(context, sourceUri, cropRect)
                val currentIndex = currentMediaUris.indexOf(sourceUri)
                if (croppedUri != null) {
                    replacePreviewUri(
                        mediaUris = currentMediaUris,
                        onMediaUrisChange = onMediaUrisChange,
                        onEditMessagesChange = onEditMessagesChange,
                        editMessages = currentEditMessages,
                        index = currentIndex,
                        newUri = croppedUri,
                        message = "Cropped image"
                    )
                } else if (currentIndex >= 0) {
                    onEditMessagesChange(currentEditMessages + (currentIndex to "Could not crop this image"))
                }
            }
        },
        transientEditMessages = editMessages,
        selectedQuality = selectedQuality,
        onQualityChange = onQualityChange
    )
}

/**
 * Works on whatever list and map it is given; the callers pass the latest state so that the
 * replacement uses current positions.
 */
private fun replacePreviewUri(
    mediaUris: List<Uri>,
    onMediaUrisChange: (List<Uri>) -> Unit,
    onEditMessagesChange: (Map<Int, String>) -> Unit,
    editMessages: Map<Int, String>,
    index: Int,
    newUri: Uri,
    message: String
) {
    // This covers -1 from indexOf as well as any position past the end; for example, index 3 in a
    // two-item list changes neither the URIs nor the messages.
    if (index !in mediaUris.indices) return
    val updatedUris = mediaUris.toMutableList().apply {
        this[index] = newUri
    }
    onMediaUrisChange(updatedUris)
    // This overwrites the pending "Rotating image..." or "Cropping image..." status at that
    // position with the final message.
    onEditMessagesChange(editMessages + (index to message))
}

// Drops the removed index and shifts all later keys down by one.
private fun reindexAfterRemove(values: Map<Int, String>, removedIndex: Int): Map<Int, String> =
    values.entries
        .filter { it.key != removedIndex }
        .associate { (key, value) ->
            val newKey = if (key > removedIndex) key - 1 else key
            // For example, with {0: "a", 1: "b", 2: "c"} and removedIndex 1, the result is {0:
            // "a", 1: "c"}, which matches the list after removeAt(1).
            newKey to value
        }
