package com.miravo.xentrop.ui.components.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.components.MessageStatus
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import com.miravo.xentrop.util.rememberFileMissing
import com.miravo.xentrop.util.rememberFileReady

/**
 * Voice message bubble. Shows a static bubble until playback is requested or the playback
 * engine is already on this message, then switches to the active bubble.
 */
@Composable
fun TerraVoiceMessageBubble(
    audioPath: String,
    messageId: String,
    durationMs: Long,
    isFromMe: Boolean,
    timestamp: String,
    status: MessageStatus = MessageStatus.SENT,
    modifier: Modifier = Modifier,
    uploadProgress: Float? = null,
    isVoiceListened: Boolean = false,
    onListened: () -> Unit = {},
    replyToContent: String? = null,
    replyToSenderName: String? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
    isListScrolling: Boolean = false,
    onRetryDownload: (() -> Unit)? = null
) {
    val isFileReady by rememberFileReady(audioPath)
    val fileMissing by rememberFileMissing(audioPath)

    // Keyed by messageId so a recycled bubble starts fresh. It begins in active mode if the engine
    // is already playing this message when first composed.
    var useActiveControls by remember(messageId) {
        mutableStateOf(VoicePlaybackEngine.activeMessageId.value == messageId)
    }
    // A counter rather than a flag, so every play request is a new value the active bubble can
    // see, even on repeat taps.
    var autoPlayRequest by remember(messageId) { mutableIntStateOf(0) }

    // Null means no upload. 1f means the upload is complete.
    val isUploading = uploadProgress != null && uploadProgress < 1f
    val failedToStart = audioPath.startsWith("failed:")
    val remoteOpaque = audioPath.startsWith("relay:") ||
        audioPath.startsWith("s3:")
    val unavailable = audioPath.startsWith("unavailable:")

    // Use the full player once playback was requested here or the engine is already on this message.
    val isActive = useActiveControls || VoicePlaybackEngine.activeMessageId.value == messageId

    if (!isActive) {
        // Remembered per message so the static bubble gets the same lambda on each recomposition.
        val onPlayRequest = remember(messageId) {
            {
                // Flipping this swaps in the active bubble. The increment then asks it to start
                // playback.
                useActiveControls = true
                autoPlayRequest++
            }
        }
        StaticVoiceMessageBubble(
            messageId = messageId,
            durationMs = durationMs,
            isFromMe = isFromMe,
            timestamp = timestamp,
            status = status,
            modifier = modifier,
            uploadProgress = uploadProgress,
            isFileReady = isFileReady,
            fileMissing = fileMissing,
            isVoiceListened = isVoiceListened,
            replyToContent = replyToContent,
            replyToSenderName = replyToSenderName,
            isFirstInGroup = isFirstInGroup,
            isLastInGroup = isLastInGroup,
            isUploadingProgressLow = isUploading,
            startsFailed = failedToStart,
            startsRelay = remoteOpaque,
            startsUnavailable = unavailable,
            onPlayRequest = onPlayRequest,
            onRetryDownload = onRetryDownload
        )
    } else {
        TerraActiveVoiceMessageBubble(
            audioPath = audioPath,
            messageId = messageId,
            durationMs = durationMs,
            isFromMe = isFromMe,
            timestamp = timestamp,
            status = status,
            modifier = modifier,
            uploadProgress = uploadProgress,
            isFileReady = isFileReady,
            fileMissing = fileMissing,
            isVoiceListened = isVoiceListened,
            onListened = onListened,
            replyToContent = replyToContent,
            replyToSenderName = replyToSenderName,
            isFirstInGroup = isFirstInGroup,
            isLastInGroup = isLastInGroup,
            isListScrolling = isListScrolling,
            onRetryDownload = onRetryDownload,
            autoPlayRequest = autoPlayRequest
        )
    }
}

private const val VOICE_PROGRESS_TAIL_SLACK_MS = 750L
/**
 * A positive length fixed at prepare wins. Otherwise the message's own duration is used, with
 * negatives clamped to 0.
 */
private fun contentLengthMs(lockedAtPrepareMs: Long, messageHintMs: Long): Long =
    if (lockedAtPrepareMs <= 0L) messageHintMs.coerceAtLeast(0L) else lockedAtPrepareMs

/**
 * Denominator for the progress fraction: content length plus tail slack, never below position + 1.
 */
private fun voiceBarDenominatorMs(contentMs: Long, positionMs: Long): Long =
    when {
        // Slack keeps the bar from reaching the end before playback does. Content 10000 and
        // position 4000 give 10750, so the fraction is about 0.37. Position 11000 gives 11001.
        contentMs > 0L -> maxOf(contentMs + VOICE_PROGRESS_TAIL_SLACK_MS, positionMs + 1L)
        positionMs > 0L -> (positionMs + 1L).coerceAtLeast(1L)
        else -> 1L
    }

private fun voiceProgressFraction(
    positionMs: Long,
    contentMs: Long,
    isPlaying: Boolean
): Float {
    if (contentMs <= 0L && positionMs <= 0L) return 0f
    // When paused at or past the end, the bar shows full. Otherwise the tail slack would stop it
    // short, for example 10000 / 10750 ≈ 0.93.
    if (!isPlaying && contentMs > 0L && positionMs >= contentMs) return 1f
    val denominator = voiceBarDenominatorMs(contentMs, positionMs)
    return (positionMs.toFloat() / denominator).coerceIn(0f, 1f)
}

/**
 * Clamped so a position past the content length shows 0, not a negative time.
 */
private fun voiceRemainingMs(positionMs: Long, contentMs: Long): Long =
    (contentMs - positionMs).coerceAtLeast(0L)

private const val VOICE_BUBBLE_INNER_HIGHLIGHT_TOP_ALPHA = 0.045f

/** Corner radius of the voice bubble tail. */
internal val VoiceBubbleTailRadius = 8.dp

private const val VOICE_SHIMMER_BREATHING_PERIOD_MS = 2500L
private const val VOICE_SHIMMER_SWEEP_PERIOD_MS = 2200L
private const val VOICE_SHIMMER_MIN_ALPHA = 0.22f
private const val VOICE_SHIMMER_MAX_ALPHA = 0.56f

private val PLAYBACK_SPEEDS = listOf(1f, 1.5f, 2f)

private const val VOICE_SCRUB_VELOCITY_SMOOTH_NEW = 0.30f
private const val VOICE_SCRUB_VELOCITY_SMOOTH_PREV = 0.70f
private const val VOICE_SCRUB_INERTIA_MAX_VELOCITY_PX_PER_MS = 1.5f
private const val VOICE_SCRUB_INERTIA_BUMP_FRAC = 0.012f
private const val VOICE_SCRUB_INERTIA_BUMP_MS = 75
private const val VOICE_SCRUB_INERTIA_SETTLE_MS = 115
