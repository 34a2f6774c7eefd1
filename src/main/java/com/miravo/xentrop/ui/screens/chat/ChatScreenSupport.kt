/*
 * Helpers that connect the chat composable to its view model and to Android APIs. Most of them
 * take Compose state holders owned by the screen and either write to them or return lambdas that
 * do. The rest run platform work: launching the camera, checking whether media is on the device,
 * building album viewer requests, and copying documents into Downloads. The only state kept here
 * is a shared date formatter. Viewport anchor capture stays inert until the saved scroll position
 * has been restored.
 */
package com.miravo.xentrop.ui.screens.chat

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.miravo.xentrop.service.media.MediaUrlCodec
import com.miravo.xentrop.ui.components.MediaViewerInfo
import com.miravo.xentrop.ui.components.MessageAction
import com.miravo.xentrop.ui.components.MessageStatus as ViewerMessageStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Texts of the chat screen. */
internal object Strings {
    const val retry = "Retry"
}

/** Core colours of the chat chrome. */
internal object Ton618Core {
    /** The primary accent of the Ton618 palette. */
    val PrimaryCore: Color = Color(0xFFA0C4FF)
}

/**
 * Copies the view-model state field by field into the screen projection; only errorMessage changes
 * its name, becoming error.
 */
internal fun ChatUiState.toScreenProjection(): ChatScreenUiProjection = ChatScreenUiProjection(
    conversationId = conversationId,
    contactName = contactName,
    contactAvatarUrl = contactAvatarUrl,
    contactPublicKeyHex = contactPublicKeyHex,
    isContactVerified = isContactVerified,
    isContactBlocked = isContactBlocked,
    isSavedMessages = isSavedMessages,
    isSending = isSending,
    error = errorMessage,
    showForwardDialog = showForwardDialog,
    showDeleteDialog = showDeleteDialog,
    deleteForEveryone = deleteForEveryone,
    editingMessageId = editingMessageId,
    replyToMessage = replyToMessage,
)

/**
 * Runs a selection-bar action on the selected messages (kept in chronological order), then
 * leaves selection mode. Delete only asks first: the screen confirms [pendingDeleteMessages].
 */
internal fun chatMainBodyPerformSelectionAction(
    flatMessagesChronological: List<MessageUiModel>,
    viewModel: ChatViewModel,
    clipboardManager: ClipboardManager,
    selectedMessageIds: MutableState<Set<String>>,
    pendingDeleteMessages: MutableState<List<MessageUiModel>>,
    messageInfoTarget: MutableState<MessageUiModel?>,
    action: MessageAction,
) {
    // Reads the selection once, so clearing it at the end cannot affect the actions below.
    val ids = selectedMessageIds.value
    // Keeps the list's chronological order rather than the order of selection, and drops ids that
    // are no longer in the list.
    val selected = flatMessagesChronological.filter { it.id in ids }
    // Single-target actions act on the earliest selected message. With messages at 10:00 and 10:05
    // both selected, Reply replies to the 10:00 one.
    val single = selected.firstOrNull()
    when (action) {
        MessageAction.Copy -> {
            // Blank contents are skipped. For three selected messages whose middle one is a photo
            // with no caption, the clipboard gets the two texts joined by one newline. If every
            // content is blank, the clipboard is left untouched.
            val text = selected.filter { it.content.isNotBlank() }.joinToString("\n") { it.content }
            if (text.isNotEmpty()) clipboardManager.setText(AnnotatedString(text))
        }
        MessageAction.Reply -> single?.let { viewModel.setReplyTo(it) }
        MessageAction.Forward -> single?.let { viewModel.showForwardDialog(it) }
        MessageAction.Edit -> single?.let { viewModel.startEditing(it) }
        // With nothing selected this writes null, which clears any open info target.
        MessageAction.Info -> messageInfoTarget.value = single
        // Only hands the whole selection to the screen, which asks for confirmation before
        // deleting.
        MessageAction.Delete -> pendingDeleteMessages.value = selected
        MessageAction.DeleteForEveryone -> single?.let { viewModel.showDeleteDialog(it, forEveryone = true) }
        is MessageAction.React -> single?.let { viewModel.addReaction(it.id, action.emoji) }
        else -> Unit
    }
    // Runs after every branch, including ignored actions, so any action ends selection mode.
    selectedMessageIds.value = emptySet()
}

/**
 * Each factory below returns a lambda that only writes its argument into the given holder.
 */
internal fun recordingToggleCallback(isRecording: MutableState<Boolean>): (Boolean) -> Unit =
    { recording -> isRecording.value = recording }

internal fun inputFocusCallback(inputFocused: MutableState<Boolean>): (Boolean) -> Unit =
    { focused -> inputFocused.value = focused }

internal fun mediaPickerDismissCallback(showMediaPicker: MutableState<Boolean>): () -> Unit =
    { showMediaPicker.value = false }

internal fun mediaPickerOpenCallback(showMediaPicker: MutableState<Boolean>): () -> Unit =
    { showMediaPicker.value = true }

/**
 * Only the height in pixels is kept; the width is discarded.
 */
internal fun composerHeightCallback(composerHeightPx: MutableIntState): (IntSize) -> Unit =
    { size -> composerHeightPx.intValue = size.height }

/**
 * Stores the window bounds as text for debug display.
 */
internal fun composerBoundsCallback(composerBoundsForDebug: MutableState<String>): (LayoutCoordinates) -> Unit =
    { coordinates -> composerBoundsForDebug.value = coordinates.boundsInWindow().toString() }

/**
 * Opens the camera into a new file under the cache, asking for the camera permission first when
 * it is missing.
 */
internal fun cameraAction(
    hasCameraPermission: Boolean,
    context: Context,
    cameraPhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    tempCameraFile: MutableState<File?>,
): () -> Unit = {
    val granted = hasCameraPermission ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
    if (granted) {
        // The result of mkdirs is ignored; an existing folder is fine.
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        // The millisecond timestamp gives each capture its own file name.
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        // Set before launching so the photo result can find the file the camera wrote to.
        tempCameraFile.value = file
        // The authority is the package name plus ".fileprovider", and it must match the authority
        // the FileProvider is registered under.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraPhotoLauncher.launch(uri)
    } else {
        // Only requests the permission; the camera is not launched during this call.
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/** Media that is on this device and can be shown at once. */
internal fun isPlayableLocalMedia(message: MessageUiModel): Boolean {
    val path = message.mediaPath ?: return false
    // Content URIs count as playable without an existence check.
    if (path.startsWith("content://")) return true
    if (!MediaUrlCodec.isLocalLike(path)) return false
    return MediaUrlCodec.localFileExists(path.removePrefix("file://"))
}

/** Received media not on this device is fetched again; own failed media is sent again. */
internal fun retryUnavailableMedia(viewModel: ChatViewModel, message: MessageUiModel) {
    val path = message.mediaPath
    when {
        // These prefixes mark media that is not held locally and lead to a download retry. This
        // branch is tested first, so one of the user's own messages with such a path is downloaded
        // rather than resent.
        path != null && (path.startsWith("failed:") || path.startsWith("relay:") || path.startsWith("s3:")) ->
            viewModel.retryDownload(message.id)
        // Any other case does nothing.
        message.isFromMe && message.status == MessageStatus.FAILED -> viewModel.retryMediaMessage(message.id)
    }
}

/**
 * Shared across calls; the default locale is read once, when this value is first initialized.
 */
private val albumViewerTimestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

/**
 * Viewer request over the album's media that can be shown, opened at [selectedMessageId]; null
 * when that message is not among them.
 */
internal fun buildAlbumMediaViewerRequest(
    messages: List<MessageUiModel>,
    selectedMessageId: String?,
    contactName: String,
): ChatMediaViewerRequest? {
    if (selectedMessageId == null) return null
    val playable = messages.filter { isPlayableLocalMedia(it) }
    // The index counts only playable items. For [A without media, B, C] with C selected, the
    // playable list is [B, C] and the index is 1.
    val index = playable.indexOfFirst { it.id == selectedMessageId }
    if (index < 0) return null
    return ChatMediaViewerRequest(
        paths = playable.map { it.mediaPath!! },
        keys = playable.map { it.id },
        info = playable.map { msg ->
            MediaViewerInfo(
                senderName = if (msg.isFromMe) "You" else contactName,
                timestamp = albumViewerTimestampFormat.format(Date(msg.timestamp)),
                caption = msg.content.takeIf { it.isNotBlank() },
                width = msg.mediaWidth,
                height = msg.mediaHeight,
                durationMs = msg.mediaDuration,
                mimeType = msg.mediaMimeType,
                isFromMe = msg.isFromMe,
                status = ViewerMessageStatus.valueOf(msg.status.name),
            )
        },
        initialIndex = index,
    )
}

/**
 * Copies a received document into the public Downloads folder and tells the user where it went.
 */
internal suspend fun saveDocumentToDownloads(
    context: Context,
    path: String,
    fileName: String,
    mimeType: String,
): Boolean {
    // The copy runs on the IO dispatcher; saved is true only when it finishes without an
    // exception.
    val saved = withContext(Dispatchers.IO) {
        try {
            val source = path.removePrefix("file://")
            val input = if (path.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(path))
            } else {
                File(source).inputStream()
            } ?: return@withContext false
            input.use { stream ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    }
                    val target = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: return@withContext false
                    // A null output stream counts as failure; use closes the stream after the
                    // copy.
                    context.contentResolver.openOutputStream(target)?.use { out -> stream.copyTo(out) }
                        ?: return@withContext false
                } else {
                    @Suppress("DEPRECATION")
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    dir.mkdirs()
                    File(dir, fileName).outputStream().use { out -> stream.copyTo(out) }
                }
            }
            true
        } catch (e: Exception) {
            // Every exception, including ones from opening the source, is logged and turned into
            // false.
            android.util.Log.e("ChatScreen", "Saving $fileName failed: ${e.message}")
            false
        }
    }
    // The toast uses the application context and reports the outcome after the IO work has
    // returned.
    Toast.makeText(
        context.applicationContext,
        if (saved) "Saved to Downloads" else "Could not save $fileName",
        Toast.LENGTH_SHORT,
    ).show()
    return saved
}

/**
 * Remembers the first visible row as the reading position, so reopening the chat, or coming back
 * to it, restores it.
 */
internal fun captureViewportAnchor(
    isTranscriptReady: Boolean,
    hasTranscriptRows: Boolean,
    listState: LazyListState,
    viewportAnchorStore: ChatViewportAnchorStore,
    savedViewportRestoreComplete: MutableState<Boolean>,
    currentMessageCount: State<Int>,
    currentStructureFingerprint: State<Long>,
    savedViewportAnchor: ChatSavedViewportAnchor,
    reason: ViewportAnchorCaptureReason,
) {
    // Before the saved position is restored the list still shows its start, which must not
    // overwrite the saved one.
    if (!isTranscriptReady || !hasTranscriptRows || !savedViewportRestoreComplete.value) return
    // Takes the visible item with the lowest index; with no visible items nothing is captured.
    val first = listState.layoutInfo.visibleItemsInfo.minByOrNull { it.index } ?: return
    val key = first.key
    val snapshot = ChatViewportAnchorSnapshot(
        key = key,
        index = first.index,
        offset = listState.firstVisibleItemScrollOffset,
        messageCount = currentMessageCount.value,
        structureFingerprint = currentStructureFingerprint.value,
    )
    // The store and the previous count and fingerprint are updated together, so later structure
    // comparisons start from this capture.
    viewportAnchorStore.put(snapshot)
    viewportAnchorStore.previousMessageCount = snapshot.messageCount
    viewportAnchorStore.previousStructureFingerprint = snapshot.structureFingerprint
    // The list key is stored as a string in the saved anchor.
    savedViewportAnchor.update(
        key = key.toString(),
        index = snapshot.index,
        offset = snapshot.offset,
        messageCount = snapshot.messageCount,
        structureFingerprint = snapshot.structureFingerprint,
    )
    // Counts captures per reason for scroll debugging only.
    when (reason) {
        ViewportAnchorCaptureReason.Idle -> ChatScrollDebugMetrics.recordViewportAnchorIdleCapture()
        ViewportAnchorCaptureReason.Lifecycle -> ChatScrollDebugMetrics.recordViewportAnchorLifecycleCapture()
        ViewportAnchorCaptureReason.Dispose -> ChatScrollDebugMetrics.recordViewportAnchorDisposeCapture()
    }
}
