/*
 * Renders a chat voice message as a bubble that starts in a light static form and switches to an
 * active player once a tap asks for playback or the playback engine already reports this message
 * as active. The entry composable makes that choice and hands the active bubble a counter; a
 * change in the counter starts the same toggle path as tapping play. Both forms read the engine's
 * stored timeline for the message, so the position survives the swap. The active bubble keeps its
 * play, prepare, error and speed flags in remembered holders that voiceHooks wraps into callbacks
 * for the engine, so togglePlay, applyScrub and cycleSpeed write into the same state the UI reads.
 * Progress comes from voiceProgressFraction, and both scrubberOnDraw and StaticVoiceProgressBar
 * draw the line with horizontalLinePaths and the same stroke and cap-inset helpers.
 */
package com.miravo.xentrop.ui.components.voice

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.miravo.xentrop.ui.components.ChatNarrativeTokens
import com.miravo.xentrop.ui.components.GlassTokens
import com.miravo.xentrop.ui.components.MessageStatus
import com.miravo.xentrop.ui.components.TerraReplyPreview
import com.miravo.xentrop.ui.components.gradient
import com.miravo.xentrop.ui.components.messageTextMuted
import com.miravo.xentrop.ui.components.messageTextPrimary
import com.miravo.xentrop.ui.components.messageTextSecondary
import com.miravo.xentrop.ui.components.rememberGlassTokens
import com.miravo.xentrop.ui.components.voice.haptics.ScrubQuarterHapticPipeline
import com.miravo.xentrop.ui.components.voice.playback.ActivePlaybackSnapshot
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackUiHooks
import com.miravo.xentrop.ui.components.voice.playback.isDecoderPlaying
import com.miravo.xentrop.ui.components.voice.playback.seekVoiceMs
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import com.miravo.xentrop.util.rememberFileMissing
import com.miravo.xentrop.util.rememberFileReady
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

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
    // Both file flags are derived from audioPath by helpers and passed unchanged to whichever
    // bubble renders below.
    val isFileReady by rememberFileReady(audioPath)
    val fileMissing by rememberFileMissing(audioPath)

    // Remembered per messageId, so a reused slot showing another message starts over. It begins
    // true when the engine is already on this message and, once a tap sets it, stays true for that
    // message even after playback ends.
    var useActiveControls by remember(messageId) {
        mutableStateOf(VoicePlaybackEngine.activeMessageId.value == messageId)
    }
    // A counter rather than a flag. Each tap on the static bubble increments it, and the active
    // bubble's LaunchedEffect keyed on it runs the play toggle whenever the value changes and is
    // above zero. It stays 0 when the bubble turns active only because the engine already owns it,
    // so no playback starts then.
    var autoPlayRequest by remember(messageId) { mutableIntStateOf(0) }

    // An upload at exactly 1f counts as finished, and null means no upload is tracked.
    val isUploading = uploadProgress != null && uploadProgress < 1f
    // The path prefixes classify the attachment: "failed:" is a failed download, "relay:" or "s3:"
    // is a remote copy not yet fetched, and "unavailable:" is one that can never play.
    val failedToStart = audioPath.startsWith("failed:")
    val remoteOpaque = audioPath.startsWith("relay:") ||
        audioPath.startsWith("s3:")
    val unavailable = audioPath.startsWith("unavailable:")

    // Use the full player once playback was requested here or the engine is already on this message.
    val isActive = useActiveControls || VoicePlaybackEngine.activeMessageId.value == messageId

    if (!isActive) {
        // Remembered per messageId so the static bubble gets the same lambda across
        // recompositions. Setting useActiveControls swaps in the active bubble on the next
        // composition, and the incremented counter makes that bubble start playback at once.
        val onPlayRequest: () -> Unit = remember(messageId) {
            {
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
            fileReady = isFileReady,
            fileMissing = fileMissing,
            isVoiceListened = isVoiceListened,
            replyToContent = replyToContent,
            replyToSenderName = replyToSenderName,
            isFirstInGroup = isFirstInGroup,
            isLastInGroup = isLastInGroup,
            isUploading = isUploading,
            isFailedVoiceDownload = failedToStart,
            isRemoteVoiceDownload = remoteOpaque,
            isUnavailableVoice = unavailable,
            onActivate = onPlayRequest,
            onRetryDownload = onRetryDownload
        )
    } else {
        // autoPlayRequest is still 0 here unless a static tap came before the switch, so an
        // engine-owned bubble shows its controls without starting playback again.
        TerraActiveVoiceMessageBubble(
            audioPath = audioPath,
            messageId = messageId,
            durationMs = durationMs,
            isFromMe = isFromMe,
            timestamp = timestamp,
            status = status,
            modifier = modifier,
            uploadProgress = uploadProgress,
            fileReady = isFileReady,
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

/**
 * Milliseconds added to the progress denominator while the content length is known, so the live
 * bar stops short of the end. For 10,000 ms of content at position 10,000, the playing fraction is
 * 10,000 / 10,750, about 0.93.
 */
private const val VOICE_PROGRESS_TAIL_SLACK_MS = 750L
/**
 * Prefers the length measured when the player was prepared. A value of zero or below falls back to
 * the message's duration hint, clamped at zero, so (0, 5000) gives 5000 and (0, -20) gives 0.
 */
private fun contentLengthMs(lockedAtPrepareMs: Long, messageHintMs: Long): Long =
    if (lockedAtPrepareMs <= 0L) messageHintMs.coerceAtLeast(0L) else lockedAtPrepareMs

/**
 * Denominator for the progress fraction: content length plus tail slack, never below position + 1.
 */
private fun voiceBarDenominatorMs(contentMs: Long, positionMs: Long): Long =
    when {
        // With the content length known, the denominator is at least position + 1, so the ratio
        // stays below 1 even past the stated length. Content 10,000 at position 3,000 gives
        // max(10,750, 3,001) = 10,750.
        contentMs > 0L -> maxOf(contentMs + VOICE_PROGRESS_TAIL_SLACK_MS, positionMs + 1L)
        // With no content length but a position, the fraction becomes pos / (pos + 1), close to
        // full: position 500 gives 500 / 501, about 0.998.
        positionMs > 0L -> (positionMs + 1L).coerceAtLeast(1L)
        else -> 1L
    }

/**
 * Turns a playback position into the 0..1 fraction the scrubbers draw.
 */
private fun voiceProgressFraction(
    positionMs: Long,
    contentMs: Long,
    isPlaying: Boolean
): Float {
    // Returns an empty bar at once when neither a length nor a position is known.
    if (contentMs <= 0L && positionMs <= 0L) return 0f
    // Only a stopped message at or past its content length shows a full bar; while playing, the
    // tail slack keeps it below 1. Content 8,000 at position 8,200 gives 1 when paused and 8,200 /
    // 8,750, about 0.94, while playing.
    if (!isPlaying && contentMs > 0L && positionMs >= contentMs) return 1f
    val denominator = voiceBarDenominatorMs(contentMs, positionMs)
    // The clamp keeps a negative position at 0.
    return (positionMs.toFloat() / denominator).coerceIn(0f, 1f)
}

/**
 * Time still to play, never negative: content 5,000 at position 6,200 gives 0 rather than -1,200.
 */
private fun voiceRemainingMs(positionMs: Long, contentMs: Long): Long =
    (contentMs - positionMs).coerceAtLeast(0L)

/**
 * Top alpha of the dark-theme catch light in the active bubble; the gradient fades from it to
 * transparent.
 */
private const val VOICE_BUBBLE_INNER_HIGHLIGHT_TOP_ALPHA = 0.045f

/** Corner radius of the voice bubble tail. */
internal val VoiceBubbleTailRadius = 8.dp

/**
 * Period of the sine behind the icon pulse, the head-dot breathing and the shimmer strength. The
 * active bubble turns it into a rate of 2π / 2500 radians per millisecond.
 */
private const val VOICE_SHIMMER_BREATHING_PERIOD_MS = 2500L
/**
 * Length of one pass of the shimmer sweep phase from its left end to its right end.
 */
private const val VOICE_SHIMMER_SWEEP_PERIOD_MS = 2200L
/**
 * Shimmer alpha range that scrubberOnDraw maps from the breathing factor: breathing 0.8 gives 0.22
 * and breathing 1.0 gives 0.56.
 */
private const val VOICE_SHIMMER_MIN_ALPHA = 0.22f
private const val VOICE_SHIMMER_MAX_ALPHA = 0.56f

/**
 * The first entry (1x) is the default speed used whenever no active playback supplies one; the
 * list also provides the speed menu options, indexed by speedIndex.
 */
private val PLAYBACK_SPEEDS = listOf(1f, 1.5f, 2f)

private const val VOICE_SCRUB_VELOCITY_SMOOTH_NEW = 0.30f
private const val VOICE_SCRUB_VELOCITY_SMOOTH_PREV = 0.70f
/**
 * Release speed, in pixels per millisecond, at which the inertia overshoot reaches its full size;
 * faster flicks are clamped to it.
 */
private const val VOICE_SCRUB_INERTIA_MAX_VELOCITY_PX_PER_MS = 1.5f
/**
 * Largest overshoot past the release point, as a fraction of the track: 0.012 of a 250 px track is
 * 3 px.
 */
private const val VOICE_SCRUB_INERTIA_BUMP_FRAC = 0.012f
/**
 * Duration in milliseconds of the outward bump after a release.
 */
private const val VOICE_SCRUB_INERTIA_BUMP_MS = 75
/**
 * Duration of the settle back onto the release point, longer than the bump.
 */
private const val VOICE_SCRUB_INERTIA_SETTLE_MS = 115


/**
 * Overload that takes waveform samples and already-resolved file flags. Its voicePlaybackEnabled
 * value is fixed to false, so each call reports through VoicePlaybackBeginner.message, draws the
 * static bubble and returns. A tap that would start playback only sends a second report.
 */
@Composable
fun TerraVoiceMessageBubble(
    messageId: String,
    durationMs: Long,
    waveformSamples: FloatArray?,
    isFromMe: Boolean,
    timestamp: String,
    status: MessageStatus,
    modifier: Modifier = Modifier,
    /** 0f..1f — when non-null, shows determinate upload strip (distinct from playback progress). */
    uploadProgress: Float? = null,
    /** False while a download is in-flight or has not completed yet — disables playback interaction. */
    fileReady: Boolean = true,
    /** Local file path missing on disk — prevents tap-to-play. */
    fileMissing: Boolean = false,
    /** Voice bubble remembered listen completion. */
    isVoiceListened: Boolean = false,
    replyToContent: String? = null,
    replyToSenderName: String? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
    isUploading: Boolean = false,
    /** Download/finalize failed — same transport as [onRetryDownload]. */
    isFailedVoiceDownload: Boolean = false,
    /** Remote voice not yet materialized on this device. */
    isRemoteVoiceDownload: Boolean = false,
    /** Permanently unplayable. */
    isUnavailableVoice: Boolean = false,
    onRetryDownload: (() -> Unit)? = null,
) {
    val voicePlaybackEnabled = false
    if (!voicePlaybackEnabled) {
        VoicePlaybackBeginner.message("VOICE_PLAYBACK_STATIC", "Voice notes are currently disabled at runtime flag.")
        StaticVoiceMessageBubble(
            messageId = messageId,
            durationMs = durationMs,
            isFromMe = isFromMe,
            timestamp = timestamp,
            status = status,
            modifier = modifier,
            uploadProgress = uploadProgress,
            fileReady = fileReady == true,
            fileMissing = fileMissing == true,
            isVoiceListened = isVoiceListened == true,
            replyToContent = replyToContent,
            replyToSenderName = replyToSenderName,
            isFirstInGroup = isFirstInGroup,
            isLastInGroup = isLastInGroup,
            isUploading = isUploading == true,
            isFailedVoiceDownload = isFailedVoiceDownload == true,
            isRemoteVoiceDownload = isRemoteVoiceDownload == true,
            isUnavailableVoice = isUnavailableVoice == true,
            onActivate = {
                VoicePlaybackBeginner.message(
                    "VOICE_PLAYBACK_STATIC",
                    "Ignored voice playback activation while playback is disabled.",
                )
            },
            onRetryDownload = onRetryDownload,
        )
        return
    }

    val tokens = rememberGlassTokens()
    val previewContext = LocalInspectionMode.current
    val darkTheme = isXentropInDarkTheme()
    val bubbleGradient = gradient(tokens, isFromMe)
    val groupEdgeOverlay = ChatNarrativeTokens.groupJoinOverlay(
        tokens.isDark, isFirstInGroup, isLastInGroup,
    )
    val primary = messageTextPrimary(tokens, isFromMe)
    val secondary = messageTextSecondary(tokens, isFromMe)
    @Suppress("UNUSED_VARIABLE") val accent = tokens.accent

    val engine = rememberVoicePlaybackEngine()
    val globalPlayingId by engine.currentMessageId.collectAsState()

    var transportPhase by remember(messageId) { mutableStateOf(InlineVoiceTransportPhase.PAUSED) }
    val isThis = globalPlayingId == messageId && !isUploading

    val onToggleInline: () -> Unit =
        remember(messageId, fileReady, fileMissing, isUploading, previewContext) {
            {
                VoicePlaybackBeginner.message(
                    "VOICE_PLAYBACK_TOGGLE_PROCEEDING",
                    "Voice tap toggled; ready=$fileReady unavailable=$isUnavailableVoice retry=${isFailedVoiceDownload || isRemoteVoiceDownload} missing=$fileMissing uploading=$isUploading",
                )
                if (!previewContext) {
                    engine.toggle(messageId)
                    transportPhase = if (
                        !isUnavailableVoice &&
                        !(isFailedVoiceDownload || isRemoteVoiceDownload) &&
                        fileReady &&
                        !isUploading &&
                        !fileMissing &&
                        !isUnavailableVoice
                    ) {
                        if (globalPlayingId == messageId) {
                            InlineVoiceTransportPhase.PAUSED
                        } else {
                            InlineVoiceTransportPhase.PREPARING
                        }
                    } else {
                        transportPhase
                    }
                } else {
                    val trace = Exception("VOICE_PLAYBACK_ACTIVATE_SKIPPED_PREVIEW").stackTraceToString().take(2000)
                    VoicePlaybackBeginner.message(
                        "VOICE_PLAYBACK_ACTIVATE_SKIPPED_PREVIEW",
                        "Preview mode blocked inline voice playback. stack=$trace",
                    )
                }
            }
        }

    val playPositionMs by engine.currentPositionMs.collectAsState()
    val engineTotalMs =
        if (isThis) {
            engine.totalMs.collectAsState().value
        } else {
            0L
        }

    val canonicalContentMs = remember(messageId, durationMs) {
        contentLengthMs(engineTotalMs, durationMs)
    }
    LaunchedEffect(globalPlayingId, canonicalContentMs, messageId, fileReady, fileMissing, isUploading) {
        val playbackStateObservationAllowed =
            !previewContext &&
                globalPlayingId != null &&
                !isUnavailableVoice &&
                !(isFailedVoiceDownload || isRemoteVoiceDownload) &&
                fileReady &&
                !isUploading &&
                !fileMissing

        if (!playbackStateObservationAllowed) {
            return@LaunchedEffect
        }

        engine.currentPositionMs.collect { pos ->
            if (globalPlayingId != messageId) {
                return@collect
            }
            val wasPlaying = transportPhase == InlineVoiceTransportPhase.PLAYING
            val playing = isThis && engine.isPlaying.value
            transportPhase =
                when {
                    playing -> InlineVoiceTransportPhase.PLAYING
                    isThis && wasPlaying -> InlineVoiceTransportPhase.PAUSED
                    else -> transportPhase
                }
            if (
                playing &&
                canonicalContentMs > 0L &&
                previewContext != true &&
                pos >= canonicalContentMs
            ) {
                engine.onPlaybackFinished(messageId)
                transportPhase = InlineVoiceTransportPhase.ENDED
            }
        }
    }

    val playbackSpeed by engine.playbackSpeed.collectAsState()
    val speedFromService = playbackSpeed.takeIf { isThis && it > 0f } ?: PLAYBACK_SPEEDS.first()

    val bubbleShape = remember(isFromMe, isFirstInGroup, isLastInGroup) {
        VoiceBubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    }

    val previewPositionMs = engine.timelineMsFor(messageId).toLong()
    val effectivePositionMs = if (isThis) playPositionMs.coerceAtLeast(previewPositionMs) else previewPositionMs
    val barWaveformDuration = contentLengthMs(engineTotalMs, durationMs)
    val playHeadFraction = remember(effectivePositionMs, barWaveformDuration, isThis) {
        voiceProgressFraction(
            positionMs = effectivePositionMs,
            contentMs = barWaveformDuration,
            isPlaying = isThis,
        )
    }

    val speedMenuExpanded = remember { mutableStateOf(false) }
    val metaElapsedOverlay =
        if (isThis && engine.isPlaying.value) {
            voiceRemainingMs(playPositionMs, canonicalContentMs)
        } else {
            null
        }

    val transportGlyphPrimary =
        glyphPrimaryColor(primary, "${messageId}:${isFromMe}:${tokens.isDark}")

    val whiteTransportFieldAlpha = alphaBrightOverlay()

    val showUploadStrip = isUploading && uploadProgress != null

    // Pause UI when lifecycle backgrounds — engine.pause() is applied once per episode only.
    val lifecycleOwnerVoice = LocalLifecycleOwner.current
    val pausedDueToBackground = remember(lifecycleOwnerVoice, messageId) { mutableStateOf(false) }

    // Keep speed menu and visual progress aligned when playback context switches.
    LaunchedEffect(isThis) {
        if (!isThis) speedMenuExpanded.value = false
    }

    LaunchedEffect(lifecycleOwnerVoice, messageId) {
        lifecycleOwnerVoice.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pausedDueToBackground.value = false
            try {
                awaitCancellation()
            } finally {
                if (isThis && engine.isPlaying.value) {
                    engine.pause()
                    pausedDueToBackground.value = true
                }
            }
        }
    }

    // Resume playback when the app returns to the foreground after an outer pause episode.
    LaunchedEffect(lifecycleOwnerVoice, messageId) {
        var wasFirst = true
        snapshotFlow {
            lifecycleOwnerVoice.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }.collect { resumed ->
            if (wasFirst) {
                wasFirst = false
                return@collect
            }
            if (resumed && isThis && pausedDueToBackground.value) {
                engine.play(messageId)
                transportPhase = InlineVoiceTransportPhase.PLAYING
            }
            if (!resumed && isThis && pausedDueToBackground.value) {
                transportPhase = InlineVoiceTransportPhase.PAUSED
            }
            pausedDueToBackground.value = false
        }
    }

    val horizontalRowArrangement =
        if (isFromMe) {
            Arrangement.End
        } else {
            Arrangement.Start
        }

    val voiceL10n = LocalTerraLocalization.current

    val voiceBubbleA11yDescription = remember(
        messageId,
        voiceL10n,
        isUploading,
        uploadProgress,
        fileReady,
        fileMissing,
        isUnavailableVoice,
        isFailedVoiceDownload,
        isRemoteVoiceDownload,
        isVoiceListened,
        isThis,
        engine.isPlaying.value,
        effectivePositionMs,
        canonicalContentMs,
        playbackSpeed,
    ) {
        when {
            isUploading && uploadProgress != null ->
                voiceL10n.voiceA11yUploading((uploadProgress * 100f).roundToInt())
            isUploading -> voiceL10n.voiceA11yUploadingIndeterminate
            isUnavailableVoice -> voiceL10n.voiceA11yUnavailable
            isFailedVoiceDownload || isRemoteVoiceDownload -> voiceL10n.voiceA11yDownloadOrTapToRetry
            !fileReady || fileMissing == true -> voiceL10n.voiceA11yPreparing
            else -> {
                val contentSpeech = canonicalContentMs
                val posSpeech = if (isThis) {
                    effectivePositionMs.coerceIn(0L, contentSpeech.coerceAtLeast(0L))
                } else {
                    0L
                }
                val posSec = posSpeech / 1000L
                val totSec = contentSpeech / 1000L
                val speedLabel: String? =
                    if (isThis && playbackSpeed > 0f && playbackSpeed != 1f) {
                        PlaybackSpeedChipFormat.formatPlaybackMultiplierLabel(playbackSpeed)
                    } else {
                        null
                    }
                when {
                    isThis && engine.isPlaying.value -> {
                        if (speedLabel != null) {
                            voiceL10n.voiceA11yPlayingTimeAtSpeed(posSec, totSec, speedLabel)
                        } else {
                            voiceL10n.voiceA11yPlayingTime(posSec, totSec)
                        }
                    }
                    isVoiceListened -> voiceL10n.voiceA11yVoiceNote
                    else -> voiceL10n.voiceA11yTapToPlay
                }
            }
        }
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = horizontalRowArrangement,
        verticalAlignment = Alignment.Top,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = if (isFromMe) Alignment.CenterEnd else Alignment.CenterStart,
            propagateMinConstraints = false,
        ) {
            val availMaxWidth = maxWidth
            val chatBubbleMaxW =
                VoiceBubbleLayout.bubbleMinWidth.coerceAtLeast(
                    minOf(VoiceBubbleLayout.bubbleMaxWidth, availMaxWidth * 0.76f),
                )

            Box(
                modifier =
                    Modifier
                        .widthIn(min = VoiceBubbleLayout.bubbleMinWidth, max = chatBubbleMaxW)
                        .clip(bubbleShape)
                        .then(
                            if (onToggleInline != null) {
                                Modifier.clickable(onClick = onToggleInline)
                            } else {
                                Modifier
                            },
                        )
                        .semantics(mergeDescendants = false) {
                            contentDescription = voiceBubbleA11yDescription
                        },
            ) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(bubbleGradient)
                        .background(groupEdgeOverlay),
                )
                Column(
                    modifier = Modifier.padding(
                        start = VoiceBubbleLayout.shellPadHorizontal,
                        top = VoiceBubbleLayout.shellPadBlockStart,
                        end = VoiceBubbleLayout.shellPadHorizontal,
                        bottom = VoiceBubbleLayout.shellPadBlockEnd + 1.dp,
                    ),
                ) {
                    if (replyToContent != null && replyToSenderName != null) {
                        TerraReplyPreview(
                            senderName = replyToSenderName,
                            content = replyToContent,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .height(VoiceBubbleLayout.transportColumnContentHeight)
                                    .wrapContentWidth(Alignment.CenterHorizontally),
                            contentAlignment = Alignment.Center,
                        ) {
                            Surface(
                                modifier = Modifier.size(VoiceBubbleLayout.transportPlayPrimarySize),
                                shape = CircleShape,
                                color = whiteTransportFieldAlpha,
                                contentColor = Color.Unspecified,
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    when {
                                        isUnavailableVoice -> Icon(
                                            imageVector = Icons.Filled.Warning,
                                            contentDescription = voiceL10n.voiceIconDescriptionUnavailable,
                                            tint = Color.White,
                                            modifier = Modifier.size(VoiceBubbleLayout.transportPlayIconSize)
                                        )
                                        isUploading -> Unit
                                        isFailedVoiceDownload || isRemoteVoiceDownload ->
                                            Icon(
                                                imageVector = Icons.Filled.Download,
                                                contentDescription = voiceL10n.voiceIconDescriptionRetryDownload,
                                                tint = transportGlyphPrimary,
                                                modifier = Modifier.size(VoiceBubbleLayout.transportPlayIconSize)
                                            )
                                        !fileReady || fileMissing == true -> {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(VoiceBubbleLayout.transportPlayIconSize),
                                                strokeWidth = 2.dp,
                                                color = transportGlyphPrimary,
                                            )
                                        }
                                        else -> Icon(
                                            imageVector =
                                                if (isThis && engine.isPlaying.value) {
                                                    Icons.Filled.Pause
                                                } else {
                                                    Icons.Filled.PlayArrow
                                                },
                                            contentDescription =
                                                if (isThis && engine.isPlaying.value) {
                                                    voiceL10n.voiceIconDescriptionPause
                                                } else {
                                                    voiceL10n.voiceIconDescriptionPlay
                                                },
                                            tint = transportGlyphPrimary,
                                            modifier = Modifier.size(VoiceBubbleLayout.transportPlayIconSize)
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.width(VoiceBubbleLayout.transportToWaveColumnGap))

                        Column(
                            modifier =
                                Modifier.weight(1f).padding(
                                    start = VoiceBubbleLayout.metaBandStartInset,
                                    end = VoiceBubbleLayout.metaBandStartInset,
                                ),
                        ) {
                            VoiceBubbleWaveformStrip(
                                waveformSamples = waveformSamples,
                                playHeadFraction = playHeadFraction,
                                isFromMe = isFromMe,
                                waveformLocked = isThis,
                                resolvedWaveformSeed = messageId,
                                engine = engine,
                                approxTimelineMs = barWaveformDuration,
                                fileReady = fileReady,
                                messageId = messageId,
                                tokens = tokens,
                                isUploading = isUploading,
                                uploadProgress = uploadProgress,
                                modifier =
                                    Modifier
                                        .padding(top = VoiceBubbleLayout.waveScrubberTopOpticalInset, bottom = 0.dp)
                                        .fillMaxWidth()
                                        .height(VoiceBubbleLayout.waveformTouchMinHeight),
                                a11yChannelProgressDescription = voiceL10n.voiceA11yChannelProgress,
                            )
                            VoiceBubbleMetaBand(
                                metaElapsedOverlay = metaElapsedOverlay,
                                durationMs = durationMs,
                                isFromMe = isFromMe,
                                darkTheme = darkTheme,
                                tokens = tokens,
                                transportPhase = transportPhase,
                                speedMenuExpanded = speedMenuExpanded,
                                speedFromService = speedFromService,
                                engine = engine,
                                messageId = messageId,
                                isThis = isThis,
                                speedOptions = PLAYBACK_SPEEDS,
                                speedChipSingleColor = speedChipSingleColor(tokens, isFromMe),
                                localizedMetaCustomSpeedLabel = voiceL10n.voiceSpeedQuarterStepCustom,
                            )
                        }
                    }
                    if (showUploadStrip) {
                        val upProg = uploadProgress ?: 0f
                        Spacer(Modifier.height(2.dp))
                        LinearProgressIndicator(
                            progress = { upProg.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().height(2.dp),
                            color = secondary,
                            trackColor =
                                if (darkTheme) {
                                    Color.White.copy(alpha = 0.1f)
                                } else {
                                    Color.Black.copy(alpha = 0.06f)
                                },
                            strokeCap = StrokeCap.Round,
                        )
                    }
                    if (msgHasChatStatusTicks(status)) {
                        Spacer(Modifier.height(VoiceBubbleLayout.waveToMetaSpacing))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            MessageStatusIndicator(
                                status = status,
                                local = tokens,
                                isFromMe = isFromMe,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lightweight bubble drawn before playback is requested. It reads the engine's stored position for
 * this message once and draws a plain line bar instead of the interactive scrubber. A tap goes
 * either to the retry callback or to onActivate.
 */
@Composable
private fun StaticVoiceMessageBubble(
    messageId: String,
    durationMs: Long,
    isFromMe: Boolean,
    timestamp: String,
    status: MessageStatus,
    modifier: Modifier = Modifier,
    uploadProgress: Float? = null,
    fileReady: Boolean,
    fileMissing: Boolean?,
    isVoiceListened: Boolean,
    replyToContent: String? = null,
    replyToSenderName: String? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
    isUploading: Boolean,
    isFailedVoiceDownload: Boolean,
    isRemoteVoiceDownload: Boolean,
    isUnavailableVoice: Boolean,
    onActivate: () -> Unit,
    onRetryDownload: (() -> Unit)? = null,
) {
    // SideEffect runs after every successful composition, so each recomposition of this bubble
    // sends one report.
    SideEffect {
        VoicePlaybackBeginner.message("VOICE_PLAYBACK_STATIC", "Rendering static voice bubble.")
    }
    val darkTheme = isXentropInDarkTheme()
    val tokens = rememberGlassTokens()
    val bubbleGradient = gradient(tokens, isFromMe)
    val groupEdgeOverlay = ChatNarrativeTokens.groupJoinOverlay(
        tokens.isDark, isFirstInGroup, isLastInGroup,
    )
    val primary = messageTextPrimary(tokens, isFromMe)
    val secondary = messageTextSecondary(tokens, isFromMe)
    val accent = tokens.accent
    val bubbleShape = VoiceBubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    // Passing 0 as the measured length makes the message's duration hint the content length here.
    val contentMs = contentLengthMs(0L, durationMs)
    // Read once per messageId; later engine updates do not reach this bubble until it is shown for
    // another message or replaced by the active one.
    val positionMs = remember(messageId) { VoicePlaybackEngine.timelineMsFor(messageId) }.toLong()
    // isPlaying is false, so a message stopped at its end draws a full bar. With a hint of 6,000,
    // a stored position of 6,000 gives 1, while 3,000 gives 3,000 / 6,750, about 0.44.
    val progress = voiceProgressFraction(positionMs, contentMs, false)
    val remainingMs = voiceRemainingMs(positionMs, contentMs)

    // Priority order: upload, then a pending retry or download (only when a callback exists), then
    // unplayable, then the listened mark for incoming messages; null hides the state line. An
    // upload at 0.437 reads "Uploading 43%" because toInt truncates.
    val stateText: String? =
        when {
            isUploading -> "Uploading ${uploadProgress?.let { (it * 100).toInt() } ?: 0}%"
            isFailedVoiceDownload && onRetryDownload != null -> "Tap to retry"
            isRemoteVoiceDownload && onRetryDownload != null -> "Tap to download"
            isUnavailableVoice || fileMissing == true || !fileReady -> "Unavailable"
            isVoiceListened && !isFromMe -> "Listened"
            else -> null
        }
    // Activation needs a ready, present, playable file that is not uploading; a null fileMissing
    // counts as present.
    val canActivate = fileReady && fileMissing != true && !isUnavailableVoice && !isUploading
    // A pending retry/download takes priority over normal activation.
    val clickAction: (() -> Unit)? =
        if ((isFailedVoiceDownload || isRemoteVoiceDownload) && onRetryDownload != null) {
            onRetryDownload
        } else if (canActivate) {
            onActivate
        } else {
            null
        }

    // Colours for the static bar. The dark theme uses white at fixed alphas and the light theme
    // the primary text colour, with a faint neutral for the unplayed part.
    val playedColor = (if (darkTheme) Color.White else primary).copy(alpha = if (darkTheme) 0.7f else 0.78f)
    val remainColor =
        if (darkTheme) {
            Color.White.copy(alpha = 0.11f)
        } else {
            Color.Black.copy(alpha = 0.13f)
        }
    val dotColor = (if (darkTheme) Color.White else primary).copy(alpha = if (darkTheme) 0.7f else 0.72f)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = if (isFromMe) Alignment.CenterEnd else Alignment.CenterStart,
            propagateMinConstraints = false,
        ) {
            // Bubble width cap is 76 % of the row, bounded by the layout maximum and never below
            // the minimum. On a 300 dp row that is 228 dp before the bounds apply.
            val chatBubbleMaxW =
                maxOf(
                    VoiceBubbleLayout.bubbleMinWidth,
                    minOf(VoiceBubbleLayout.bubbleMaxWidth, maxWidth * 0.76f),
                )

            Box(
                modifier =
                    Modifier
                        .widthIn(min = VoiceBubbleLayout.bubbleMinWidth, max = chatBubbleMaxW)
                        .clip(bubbleShape)
                        .then(
                            if (clickAction != null) {
                                // The wrapper is remembered per clickAction, so the clickable
                                // modifier keeps the same lambda until the chosen action changes.
                                Modifier.clickable(onClick = remember(clickAction) { { clickAction() } })
                            } else {
                                Modifier
                            },
                        )
                        .semantics {
                            // Whole seconds left, truncated: 5,999 ms is announced as 5s, with the
                            // state text appended when there is one.
                            contentDescription =
                                "Voice message, ${remainingMs / 1000L}s" + (stateText?.let { ", $it" } ?: "")
                        },
            ) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(bubbleGradient)
                        .background(groupEdgeOverlay),
                )
                Column(
                    modifier = Modifier.padding(
                        start = VoiceBubbleLayout.shellPadHorizontal,
                        top = VoiceBubbleLayout.shellPadBlockStart,
                        end = VoiceBubbleLayout.shellPadHorizontal,
                        bottom = VoiceBubbleLayout.shellPadBlockEnd + 1.dp,
                    ),
                ) {
                    if (replyToContent != null && replyToSenderName != null) {
                        TerraReplyPreview(
                            senderName = replyToSenderName,
                            content = replyToContent,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .height(VoiceBubbleLayout.transportColumnContentHeight)
                                    .wrapContentWidth(Alignment.CenterHorizontally),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Outgoing bubbles use a white wash behind the play glyph and incoming
                            // ones the accent colour, each at an alpha that depends on the theme.
                            Surface(
                                modifier = Modifier.size(VoiceBubbleLayout.transportPlayPrimarySize),
                                shape = CircleShape,
                                color =
                                    if (isFromMe) {
                                        Color.White.copy(alpha = if (darkTheme) 0.12f else 0.22f)
                                    } else {
                                        accent.copy(alpha = if (darkTheme) 0.16f else 0.14f)
                                    },
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // Always the play glyph, greyed to the secondary colour when
                                    // the bubble cannot be activated. The bubble's own semantics
                                    // carry the description.
                                    Icon(
                                        imageVector = Icons.Filled.PlayArrow,
                                        contentDescription = null,
                                        tint = if (canActivate) primary else secondary,
                                        modifier = Modifier.size(VoiceBubbleLayout.transportPlayIconSize),
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.width(VoiceBubbleLayout.transportToWaveColumnGap))

                        Column(
                            modifier =
                                Modifier.weight(1f).padding(
                                    start = VoiceBubbleLayout.metaBandStartInset,
                                    end = VoiceBubbleLayout.metaBandStartInset,
                                ),
                        ) {
                            StaticVoiceProgressBar(
                                progress,
                                playedColor,
                                remainColor,
                                dotColor,
                                Modifier
                                    .padding(top = VoiceBubbleLayout.waveScrubberTopOpticalInset)
                                    .fillMaxWidth()
                                    .height(VoiceBubbleLayout.waveformTouchMinHeight),
                            )
                            // Positional call into the meta band with the default 1x speed, a
                            // no-op speed click and the speed control hidden, so only the time
                            // left, the timestamp and the status show.
                            VoiceBubbleMetaBand(
                                remainingMs,
                                timestamp,
                                isFromMe,
                                darkTheme,
                                accent,
                                PLAYBACK_SPEEDS.first(),
                                {},
                                false,
                                secondary,
                                status,
                                tokens,
                            )
                        }
                    }
                    // The state line uses the secondary colour when a tap would play, and a fixed
                    // warning tint otherwise.
                    if (stateText != null) {
                        Spacer(Modifier.height(VoiceBubbleLayout.metaSectionTopSpacing))
                        Text(
                            text = stateText,
                            modifier = Modifier.fillMaxWidth().padding(end = 3.dp),
                            color = if (canActivate) secondary else Color(0xFFFF8A8A).copy(alpha = 0.52f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = Ton618Typography.trackingLabel,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}


/**
 * Active voice surface — play/pause with a scrubber, or a one-line status (upload /
 * download / unavailable). Playback uses [VoicePlaybackEngine].
 */
@Composable
private fun TerraActiveVoiceMessageBubble(
    audioPath: String,
    messageId: String,
    durationMs: Long,
    isFromMe: Boolean,
    timestamp: String,
    status: MessageStatus = MessageStatus.SENT,
    modifier: Modifier = Modifier,
    uploadProgress: Float? = null,
    fileReady: Boolean,
    fileMissing: Boolean?,
    isVoiceListened: Boolean = false,
    onListened: () -> Unit = {},
    replyToContent: String? = null,
    replyToSenderName: String? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
    isListScrolling: Boolean = false,
    onRetryDownload: (() -> Unit)? = null,
    /** When this id changes and is > 0, starts preparing + play (same path as tapping Play). */
    autoPlayRequest: Int = 0,
) {
    SideEffect { }

    // State lives in holders so the same objects can be handed to TogglePlayAction and voiceHooks,
    // which set them from engine callbacks. The delegated locals below are views of these holders.
    val isPlayingHolder = remember { mutableStateOf(false) }
    val isPreparingHolder = remember { mutableStateOf(false) }
    val speedIndexHolder = remember { mutableIntStateOf(0) }
    val isErrorHolder = remember { mutableStateOf(false) }
    // Null means no speaker route has been applied yet, so the next applyAudioRouteIfChanged call
    // always acts.
    val lastAppliedSpeakerRouteHolder = remember { mutableStateOf<Boolean?>(null) }
    var isPlaying by isPlayingHolder
    var isPreparing by isPreparingHolder
    var speedIndex by speedIndexHolder
    var isError by isErrorHolder
    var lastAppliedSpeakerRoute by lastAppliedSpeakerRouteHolder
    val ctx = LocalContext.current
    val reduceMotion = rememberVoiceBubbleReduceMotion(ctx)
    val audioManager = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val dark = isXentropInDarkTheme()
    var lastPlayerSeekMs by remember { mutableLongStateOf(0L) }
    // Keyed on audioPath, so a new file starts with no measured length and no pending seek. The
    // flags above persist across such a change; the audioPath dispose handler resets them.
    val contentDurationMsHolder = remember(audioPath) { mutableLongStateOf(0L) }
    val pendingSeekToStartHolder = remember(audioPath) { mutableStateOf(false) }
    var contentDurationMs by contentDurationMsHolder
    var pendingSeekToStartOnPrepare by pendingSeekToStartHolder
    // True while the user's finger drives the scrubber; it keeps the scrubber shown even when
    // nothing is playing.
    val scrubInteractive = remember { mutableStateOf(false) }
    // Set by the first tap or seek in this bubble. Once true, the focus handler stays registered
    // for this message even while paused.
    val voiceBubbleInteracted = remember(messageId) { mutableStateOf(false) }

    // speedIndex indexes PLAYBACK_SPEEDS directly; cycleSpeed wraps it by the list size and the
    // dispose handler resets it to 0.
    val currentSpeed = PLAYBACK_SPEEDS[speedIndex]
    val isUploading = uploadProgress != null && uploadProgress < 1f
    val isFailedDownload = audioPath.startsWith("failed:")
    val isRemoteDownload = audioPath.startsWith("relay:") || audioPath.startsWith("s3:")
    val isUnavailableAttachment = audioPath.startsWith("unavailable:")
    // Label for the bubble's own semantics. The first matching state wins, so an upload hides a
    // later error, and an error hides preparing or playing.
    val bubbleSemanticsLabel =
        when {
            isUploading -> {
                val pct =
                    ((uploadProgress ?: 0f) * 100)
                        .toInt()
                "uploading $pct percent"
            }
            isFailedDownload -> "download failed"
            isRemoteDownload -> "ready to download"
            isUnavailableAttachment -> "not included in backup"
            fileMissing == true -> "file missing"
            isError -> "playback failed"
            isPreparing -> "preparing"
            isPlaying -> "playing"
            else -> "paused"
        }

    // Until preparation reports a measured length, the message's duration hint is used.
    val totalMs = contentLengthMs(contentDurationMs, durationMs)
    val engineActiveMessageId by VoicePlaybackEngine.activeMessageId.collectAsState()
    val engineOwnsThisBubble = engineActiveMessageId == messageId
    // Position shown when the engine is not on this message. It is seeded from the engine's stored
    // timeline and updated by scrubs and by the setPosition hook.
    val inactiveTimelineMs = remember(messageId) { mutableLongStateOf(VoicePlaybackEngine.timelineMsFor(messageId)) }
    var matchedEnginePlayback by remember(messageId) { mutableStateOf<ActivePlaybackSnapshot?>(null) }
    // Restarts whenever ownership flips. Losing ownership snapshots the last stored position and
    // clears the live snapshot and the playing flag. Gaining it collects activePlayback until
    // ownership changes again, which cancels the collection.
    LaunchedEffect(messageId, engineOwnsThisBubble) {
        if (!engineOwnsThisBubble) {
            inactiveTimelineMs.longValue = VoicePlaybackEngine.timelineMsFor(messageId)
            matchedEnginePlayback = null
            isPlaying = false
            return@LaunchedEffect
        }
        // Follows the engine while it plays this message.
        VoicePlaybackEngine.activePlayback.collect { active ->
            if (active != null && active.messageId == messageId) {
                matchedEnginePlayback = active
                isPlaying = active.isDecoderPlaying()
            } else {
                matchedEnginePlayback = null
                isPlaying = false
            }
        }
    }
    // Uses the live position while a matching snapshot exists, and the stored one otherwise.
    val positionMs = matchedEnginePlayback?.positionMs ?: inactiveTimelineMs.longValue
    val progress = voiceProgressFraction(positionMs, totalMs, isPlaying)
    val remainMs = voiceRemainingMs(positionMs, totalMs)
    // The scrubber layout is used whenever the engine owns the bubble or the user is preparing,
    // playing or scrubbing; otherwise the decorative idle waveform may replace it.
    val showPlaybackUi =
        engineOwnsThisBubble ||
            isPreparing ||
            isPlaying ||
            scrubInteractive.value

    val tokens = rememberGlassTokens()
    val bgBrush = gradient(tokens, isFromMe)
    val junctionOverlay =
        ChatNarrativeTokens.groupJoinOverlay(
            isDark = tokens.isDark,
            isFirstInGroup = isFirstInGroup,
            isLastInGroup = isLastInGroup,
        )
    val primary = messageTextPrimary(tokens, isFromMe)
    val secondary = messageTextSecondary(tokens, isFromMe)
    val accent = tokens.accent
    val shape =
        VoiceBubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    val density = LocalDensity.current
    /** Large dark-mode surfaces: soft top-edge catch light (≤5 %), not a repeated multi-stop ramp. */
    val glassInnerHighlight =
        remember(dark, density) {
            // The light theme draws no highlight. In the dark theme the fade covers the top 88 dp,
            // converted to pixels with the current density, which is why density is a key.
            if (!dark) {
                null
            } else {
                Brush.verticalGradient(
                    colors =
                        listOf(
                            Color.White.copy(alpha = VOICE_BUBBLE_INNER_HIGHLIGHT_TOP_ALPHA),
                            Color.Transparent,
                        ),
                    startY = 0f,
                    endY = with(density) { 88.dp.toPx() },
                )
            }
        }

    val scope = rememberCoroutineScope()
    // Focus-loss callbacks are posted to this main-looper handler so stopMe runs on the main
    // thread; voiceHooks also passes it to the engine as mainHandler.
    val handler = remember { Handler(Looper.getMainLooper()) }
    val haptic = LocalHapticFeedback.current
    val view = LocalView.current
    // Gives the audioPath dispose handler the playing flag as of the latest composition.
    val isPlayingState = rememberUpdatedState(isPlaying)

    // Frame-driven values shared by the icon pulse, the idle waveform and the scrubber. The anchor
    // is -1 while no motion episode is running.
    val voiceEnergyBreathSin = remember { mutableFloatStateOf(0f) }
    val voiceShimmerSweepPhase = remember { mutableFloatStateOf(0f) }
    val voiceShimmerJitter = remember { mutableFloatStateOf(0f) }
    val voiceEnergyBreathAnchorMs = remember { mutableLongStateOf(-1L) }

    // Runs a per-frame loop while preparing or playing with motion allowed; reduce motion or list
    // scrolling zero the values and stop it. LaunchedEffect cancels the endless loop whenever any
    // key changes.
    LaunchedEffect(isPreparing, isPlaying, reduceMotion, isListScrolling) {
        val motionOn = isPreparing || isPlaying
        if (!motionOn || reduceMotion || isListScrolling) {
            voiceEnergyBreathSin.floatValue = 0f
            voiceShimmerSweepPhase.floatValue = 0f
            voiceShimmerJitter.floatValue = 0f
            return@LaunchedEffect
        }
        // Fixes the sweep's start time on the first frame of an episode so the sweep begins at its
        // left end. The anchor survives restarts caused only by reduceMotion or scrolling, which
        // keeps the sweep in phase.
        if (voiceEnergyBreathAnchorMs.longValue < 0L) {
            voiceEnergyBreathAnchorMs.longValue = withFrameMillis { it }
        }
        val breathOmega = 2.0 * PI / VOICE_SHIMMER_BREATHING_PERIOD_MS.toDouble()
        val sweepPeriodMs = VOICE_SHIMMER_SWEEP_PERIOD_MS
        while (true) {
            withFrameMillis { nowMs ->
                val anchor = voiceEnergyBreathAnchorMs.longValue.takeIf { it >= 0L } ?: nowMs
                if (voiceEnergyBreathAnchorMs.longValue < 0L) {
                    voiceEnergyBreathAnchorMs.longValue = nowMs
                }
                // The sweep runs linearly from -0.24 to 0.24 over each 2,200 ms period, counted
                // from the anchor: 1,100 ms in gives u = 0.5 and phase 0.
                val u = ((nowMs - anchor) % sweepPeriodMs).toFloat() / sweepPeriodMs.toFloat()
                voiceShimmerSweepPhase.floatValue = -0.24f + u * 0.48f
                // Jitter steps every 380 ms through eight levels from -0.025 to 0.025; step 0
                // gives -0.025 and step 7 gives 0.025.
                val jitterPhase = (nowMs / 380L) % 8L
                voiceShimmerJitter.floatValue = (jitterPhase.toFloat() / 7f) * 0.05f - 0.025f
                // The breathing sine uses absolute frame time, not the anchor, so bubbles
                // animating in the same frames stay in step.
                voiceEnergyBreathSin.floatValue = sin(nowMs.toDouble() * breathOmega).toFloat()
            }
        }
    }

    // The anchor is cleared only when both flags drop, so the next play or prepare restarts the
    // sweep from its left end.
    LaunchedEffect(isPreparing, isPlaying) {
        if (!isPreparing && !isPlaying) {
            voiceEnergyBreathAnchorMs.longValue = -1L
        }
    }

    // Pauses through the engine's exclusivity stop and clears the local playing flag. It is
    // remembered per message and shared by focus handling, the coordinator hooks and the dispose
    // handler.
    val stopMe = remember(messageId) {
        {
            VoicePlaybackEngine.pauseForExclusivityStop(messageId)
            isPlaying = false
        }
    }

    // Keyed on Unit, so the engine is initialised with this context when the active bubble enters
    // composition, and releasePlayerResources runs when it leaves.
    DisposableEffect(Unit) {
        VoicePlaybackEngine.ensureInitialized(ctx)
        onDispose {
            VoicePlaybackEngine.releasePlayerResources()
        }
    }

    // Registration is limited to bubbles the engine owns or the user has touched, so idle rows
    // hold no focus handler.
    val shouldRegisterFocusHandler =
        engineActiveMessageId == messageId ||
            isPreparing ||
            isPlaying ||
            voiceBubbleInteracted.value

    DisposableEffect(messageId, shouldRegisterFocusHandler) {
        if (!shouldRegisterFocusHandler) {
            // An effect must still return a disposable, so an empty one is used when no handler is
            // wanted.
            onDispose { }
        } else {
            // The callback posts to the main handler. When the post runs, it stops this bubble
            // only if the bubble is still playing or still the engine's active message.
            VoicePlaybackEngine.registerFocusHandler(messageId) {
                handler.post {
                    if (isPlaying || VoicePlaybackEngine.activeMessageId.value == messageId) {
                        stopMe()
                    }
                }
            }
            // Unregistering also happens when the key flips to false, because the effect restarts.
            onDispose {
                VoicePlaybackEngine.unregisterFocusHandler(messageId)
            }
        }
    }

    // Runs when audioPath changes or the bubble leaves composition. It stops playback still
    // running here, releases engine ownership if held, cancels pending engine cleanup and calls
    // releaseIfVoiceOwnedSpeakerRoute. It then resets the local flags, so a reused bubble starts
    // paused at 1x with no error.
    DisposableEffect(audioPath) {
        onDispose {
            if (isPlayingState.value) {
                stopMe()
            }
            VoicePlaybackEngine.releaseIfOwner(messageId)
            VoicePlaybackEngine.cancelPlaybackCleanup()
            VoiceMessageSpeakerRouting.releaseIfVoiceOwnedSpeakerRoute(audioManager)
            isPlaying = false
            isPreparing = false
            speedIndex = 0
            isError = false
            lastAppliedSpeakerRoute = null
        }
    }

    // A value of 0 means the bubble became active without a tap, so nothing starts. Any positive
    // change runs the same toggle the play button builds, inside this effect's coroutine.
    LaunchedEffect(autoPlayRequest) {
        if (autoPlayRequest <= 0) return@LaunchedEffect
        TogglePlayAction(
            fileMissing, fileReady, haptic, view, messageId, stopMe, ctx, scope, audioPath,
            voiceBubbleInteracted, isErrorHolder, isPreparingHolder, isPlayingHolder, durationMs, handler,
            onListened, contentDurationMsHolder, inactiveTimelineMs, speedIndexHolder,
            lastAppliedSpeakerRouteHolder, audioManager, isFromMe, isVoiceListened, pendingSeekToStartHolder,
        )()
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = if (isFromMe) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // Same width rule as the static bubble, so the swap between bubbles does not change
            // the width cap.
            val maxBubbleWidth =
                maxOf(
                    VoiceBubbleLayout.bubbleMinWidth,
                    minOf(VoiceBubbleLayout.bubbleMaxWidth, maxWidth * 0.76f),
                )
            // Semantics are not merged so the nested controls keep their own actions.
            Box(
                modifier =
                    Modifier
                        .widthIn(min = VoiceBubbleLayout.bubbleMinWidth, max = maxBubbleWidth)
                        .clip(shape)
                        .semantics(mergeDescendants = false) {
                            // Announces the state plus the time remaining; the remaining time uses
                            // totalMs, so before preparation it is measured against the duration
                            // hint.
                            contentDescription =
                                "$bubbleSemanticsLabel, ${formatVoiceDurationMs(remainMs)} remaining"
                        },
            ) {
                Box(
                    modifier =
                        Modifier
                            .matchParentSize()
                            .background(bgBrush)
                            .background(junctionOverlay),
                )
                if (glassInnerHighlight != null) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(glassInnerHighlight),
                    )
                }
                Column(
                    modifier =
                        Modifier.padding(
                            start = VoiceBubbleLayout.shellPadHorizontal,
                            top = VoiceBubbleLayout.shellPadBlockStart,
                            end = VoiceBubbleLayout.shellPadHorizontal,
                            bottom = VoiceBubbleLayout.shellPadBlockEnd + 1.dp,
                        ),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (replyToContent != null && replyToSenderName != null) {
                        TerraReplyPreview(
                            senderName = replyToSenderName,
                            content = replyToContent,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The idle placeholder is considered only while nothing plays and no scrub
                        // is in progress.
                        val showStaticWaveformPlaceholder = !isPlaying && !scrubInteractive.value
                        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                            // Hides the scrubber rail for idle bubbles in a known state: ready,
                            // uploading, remote, failed or unavailable. A file that is not ready
                            // and in none of those states keeps the rail.
                            val hideVoiceRailChrome =
                                showStaticWaveformPlaceholder &&
                                    (
                                        fileReady ||
                                            isUploading ||
                                            isRemoteDownload ||
                                            isFailedDownload ||
                                            isUnavailableAttachment
                                    )
                            val playRowStart = VoiceBubbleLayout.shellPadHorizontal
                            val playRowEndInset = 5.dp
                            // Track width is what is left after the row's start padding, a 5 dp
                            // end inset, the play control and the gap, but never under 44 dp. For
                            // example, a 260 dp row losing 12 + 5 + 40 + 8 dp leaves 195 dp.
                            val trackW =
                                (
                                    maxWidth - playRowStart -
                                        playRowEndInset -
                                        VoiceBubbleLayout.timelineControlSize -
                                        VoiceBubbleLayout.timelineGap
                                ).coerceAtLeast(44.dp)
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(
                                            start = playRowStart,
                                            end = VoiceBubbleLayout.timelineViewportSafeEnd,
                                        )
                                        .heightIn(min = VoiceBubbleLayout.timelineRowHeight),
                                horizontalArrangement = Arrangement.spacedBy(VoiceBubbleLayout.timelineGap),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier =
                                        Modifier
                                            .size(VoiceBubbleLayout.timelineControlSize)
                                            .padding(start = VoiceBubbleLayout.timelinePlayLeadingInset)
                                            .clip(CircleShape)
                                            .then(
                                                when {
                                                    // Branch order matters. A remote file that is not
                                                    // yet fetched, or a failed download with a retry
                                                    // callback, becomes a download button; any other
                                                    // missing, unfetched or unavailable state is
                                                    // disabled. Only a ready file without an error
                                                    // toggles playback. The error state gets a label but
                                                    // no click.
                                                    !fileReady && !isUploading &&
                                                        (isRemoteDownload || (isFailedDownload && onRetryDownload != null)) ->
                                                        Modifier
                                                            .semantics {
                                                                contentDescription =
                                                                    "Download voice message"
                                                            }
                                                            .clickable(
                                                                interactionSource =
                                                                    remember {
                                                                        MutableInteractionSource()
                                                                    },
                                                                indication =
                                                                    ripple(
                                                                        bounded = true,
                                                                        radius = VoiceBubbleLayout.timelineControlSize / 2,
                                                                    ),
                                                                role = Role.Button,
                                                                onClick = {
                                                                    ChatHaptics.tap(haptic, view)
                                                                    onRetryDownload?.invoke()
                                                                },
                                                            )
                                                    fileMissing == true ||
                                                        (!fileReady && !isUploading) ||
                                                        isUnavailableAttachment ->
                                                        Modifier.semantics {
                                                            contentDescription = "Voice message unavailable"
                                                            disabled()
                                                        }
                                                    !isError ->
                                                        Modifier
                                                            .semantics {
                                                                contentDescription =
                                                                    when {
                                                                        isPreparing -> "Preparing voice message"
                                                                        isPlaying -> "Pause voice message"
                                                                        else -> "Play voice message"
                                                                    }
                                                            }
                                                            .clickable(
                                                                interactionSource =
                                                                    remember {
                                                                        MutableInteractionSource()
                                                                    },
                                                                indication =
                                                                    ripple(
                                                                        bounded = true,
                                                                        radius =
                                                                            VoiceBubbleLayout.timelineControlSize / 2,
                                                                    ),
                                                                role = Role.Button,
                                                                onClick =
                                                                    {
                                                                        voiceBubbleInteracted.value = true
                                                                        ChatHaptics.tap(haptic, view)
                                                                        scope.launch {
                                                                            // this is the launched coroutine's scope, a child of
                                                                            // the bubble's remembered scope, so work started
                                                                            // from the click is cancelled with the bubble.
                                                                            TogglePlayAction(
                                                                                fileMissing, fileReady, haptic, view, messageId, stopMe, ctx, this, audioPath,
                                                                                voiceBubbleInteracted, isErrorHolder, isPreparingHolder, isPlayingHolder, durationMs, handler,
                                                                                onListened, contentDurationMsHolder, inactiveTimelineMs, speedIndexHolder,
                                                                                lastAppliedSpeakerRouteHolder, audioManager, isFromMe, isVoiceListened, pendingSeekToStartHolder,
                                                                            )()
                                                                        }
                                                                    },
                                                            )
                                                    else ->
                                                        Modifier.semantics {
                                                            contentDescription = "Retry voice playback"
                                                        }
                                                },
                                            ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector =
                                            when {
                                                // Preparing takes precedence over playing when
                                                // choosing the glyph.
                                                isPreparing -> LucideIcons.MusicNoteCircle
                                                isPlaying -> LucideIcons.Pause
                                                else -> LucideIcons.Play
                                            },
                                        contentDescription = null,
                                        tint =
                                            when {
                                                // Tint follows the same branch order as the click
                                                // modifier above: a download button is accent, a
                                                // disabled control is secondary, and an error uses
                                                // the error tint at 70 % alpha.
                                                !fileReady && !isUploading &&
                                                    (isRemoteDownload || (isFailedDownload && onRetryDownload != null)) -> accent
                                                fileMissing == true ||
                                                    (!fileReady && !isUploading) ||
                                                    isUnavailableAttachment ->
                                                    secondary
                                                isError -> messageErrorTint(tokens, isFromMe).copy(alpha = 0.7f)
                                                else -> accent
                                            },
                                        modifier =
                                            Modifier
                                                .size(VoiceBubbleLayout.timelineIconSize)
                                                .graphicsLayer {
                                                    // The pulse adds 4 to 10 % to the icon size,
                                                    // following the shared breathing sine: sine 1 gives
                                                    // scale 1.10 and sine -1 gives 1.04. Reading the
                                                    // state inside graphicsLayer updates the layer
                                                    // without recomposing.
                                                    if (!reduceMotion) {
                                                        val pulse =
                                                            when {
                                                                isPreparing || isPlaying ->
                                                                    0.04f + 0.06f *
                                                                        (0.5f + 0.5f * voiceEnergyBreathSin.floatValue)
                                                                else -> 0f
                                                            }
                                                        val s = 1f + pulse
                                                        scaleX = s
                                                        scaleY = s
                                                    } else {
                                                        scaleX = 1f
                                                        scaleY = 1f
                                                    }
                                                },
                                    )
                                }

                                // Idle bubble: a decorative waveform plus a duration row in place
                                // of the scrubber.
                                if (!showPlaybackUi && hideVoiceRailChrome) {
                                    Box(
                                        modifier =
                                            Modifier
                                                .weight(1f)
                                                .fillMaxWidth()
                                                .height(VoiceBubbleLayout.timelineRowHeight),
                                        contentAlignment = Alignment.CenterStart,
                                    ) {
                                        // End inset keeps the wave stack clear of the bubble edge.
                                        val waveTailInset = 10.dp
                                        // The idle track keeps a 10 dp tail inset but never falls
                                        // below 48 dp.
                                        val waveScrubTrackW =
                                            (trackW - waveTailInset).coerceAtLeast(48.dp)
                                        // Center of the first down wave, as a fraction of the track width.
                                        val firstDownWaveCenterFracInStack =
                                            remember(waveScrubTrackW, ctx) {
                                                // Converts the track width to pixels with the
                                                // display density before asking for the first down
                                                // wave's centre; recomputed only when the width or
                                                // the context changes.
                                                val screenDensity = ctx.resources.displayMetrics.density
                                                val w =
                                                    waveScrubTrackW.value * screenDensity
                                                computeInitialDownWaveTrackCenterFraction(w)
                                            }
                                        Box(
                                            modifier =
                                                Modifier
                                                .width(waveScrubTrackW)
                                                .fillMaxWidth(),
                                            contentAlignment = Alignment.CenterStart,
                                        ) {
                                            Column(
                                                modifier =
                                                    Modifier
                                                        .width(waveScrubTrackW)
                                                        .fillMaxWidth(),
                                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                            ) {
                                                TerraVoiceBubbleMotionlessAthenaWaveformDecorator(
                                                    durationMs = durationMs,
                                                    tint = primary,
                                                    reduceMotion = reduceMotion,
                                                    energySin = voiceEnergyBreathSin,
                                                    initialDownWaveCenterXFractionInTrack =
                                                        firstDownWaveCenterFracInStack,
                                                )
                                                VoiceBubbleMetaFontChronoRow(
                                                    trackWidth = waveScrubTrackW,
                                                    durationMs = durationMs,
                                                    tokens = tokens,
                                                    isFromMe = isFromMe,
                                                )
                                            }
                                        }
                                    }
                                } else {
                                    Column(
                                        modifier =
                                            Modifier
                                                .width(trackW),
                                        verticalArrangement = Arrangement.spacedBy(0.dp),
                                    ) {
                                        // Elapsed time is derived back from the remaining time, so
                                        // both clamp the same way: totalMs 8,000 at position 9,000
                                        // gives remaining 0 and current 8,000.
                                        val currentMs = totalMs - remainMs
                                        // Seeking is enabled only with a ready file, no error, a
                                        // known length and an available attachment. With totalMs
                                        // 0, any fraction would map to 0.
                                        TerraVoiceBubbleScrubber(
                                            progress = progress,
                                            totalMs = totalMs,
                                            currentMs = currentMs,
                                            enabled = fileReady && !isError && totalMs > 0 && !isUnavailableAttachment,
                                            secondary = secondary,
                                            accent = accent,
                                            trackWidth = trackW,
                                            isFromMe = isFromMe,
                                            anyTransportActive =
                                                isPreparing ||
                                                    isPlaying ||
                                                    scrubInteractive.value,
                                            trackBrush = null,
                                            onSeekPreview = {},
                                            onSeekFinished = { frac ->
                                                val target = (frac * totalMs).toLong().coerceIn(0, totalMs)
                                                scope.launch {
                                                    // The launched seek uses the fraction converted to
                                                    // milliseconds and clamped to the length: 0.25 of
                                                    // 12,000 ms seeks to 3,000. Marking the bubble as
                                                    // interacted keeps its focus handler registered
                                                    // afterwards.
                                                    voiceBubbleInteracted.value = true
                                                    VoicePlaybackEngine.seekTo(messageId, target)
                                                }
                                            },
                                            onInteractionActiveChange = { scrubInteractive.value = it },
                                            currentTimeLabel = formatVoiceDurationMs(currentMs),
                                            onCurrentTimeClick = {
                                                voiceBubbleInteracted.value = true
                                                VoicePlaybackEngine.seekTo(messageId, 0L)
                                            },
                                            onDragEnd = {
                                                lastPlayerSeekMs = SystemClock.elapsedRealtime()
                                            },
                                            reduceMotion = reduceMotion,
                                            energySin = voiceEnergyBreathSin,
                                            sweepFraction = voiceShimmerSweepPhase.floatValue,
                                            sweepJitter = voiceShimmerJitter.floatValue,
                                            remainingLabel = formatVoiceDurationMs(remainMs),
                                            trackingSpeedFactor = currentSpeed,
                                            scrubInteractive = fileReady && !isError && totalMs > 0,
                                        )
                                    }
                                }
                            }
                        }
                        // The time left, the speed chip (1x, 1.5x, 2x, then 1x again) and the message's time.
                        VoiceBubbleMetaBand(
                            remainMs,
                            timestamp,
                            isFromMe,
                            dark,
                            accent,
                            currentSpeed,
                            remember(messageId) { CycleSpeedAction(speedIndexHolder, isPlayingHolder, messageId) },
                            true,
                            secondary,
                            status,
                            tokens,
                        )
                    }
                }

                // The error line shows for a playback error, a missing or unfetched file, or an
                // unavailable attachment. The retry and download hints need a callback. "Cannot
                // play" covers the remaining error case where the file is present or uploading,
                // and everything else reads "Unavailable".
                if (isError || fileMissing == true ||
                    (!fileReady && !isUploading) ||
                    isUnavailableAttachment
                ) {
                    Spacer(modifier = Modifier.height(VoiceBubbleLayout.metaSectionTopSpacing))
                    val errorHint =
                        when {
                            isFailedDownload && onRetryDownload != null -> "Tap to retry"
                            isRemoteDownload && onRetryDownload != null ->
                                "Tap to download"
                            !isUnavailableAttachment && fileMissing != true && (fileReady || isUploading) ->
                                "Cannot play"
                            else -> "Unavailable"
                        }
                    Text(
                        text = errorHint,
                        style = MaterialTheme.typography.labelSmall,
                        color =
                            Color(0xFFFF8A8A)
                                .copy(alpha = 0.52f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = Ton618Typography.trackingLabel,
                        modifier = Modifier.fillMaxWidth().padding(end = 3.dp),
                    )
                }
            }
        }
    }
}


/**
 * Moves the playback position to [fraction] of [durationMs]. While dragging, seeks on the player are
 * throttled to one per 50 ms; [immediate] seeks right away.
 */
internal fun applyScrub(
    durationMs: Long,
    messageId: String,
    pendingSeekToStart: MutableState<Boolean>,
    inactiveTimelineMs: MutableLongState,
    isError: MutableState<Boolean>,
    lastSeekUptimeMs: MutableLongState,
    fraction: Float,
    immediate: Boolean,
) {
    // With no known length there is nothing to map the fraction onto, so the call does nothing.
    if (durationMs <= 0L) return
    // A manual scrub cancels any queued jump back to the start.
    pendingSeekToStart.value = false
    // 0.5 of 8,000 ms gives 4,000; fractions outside 0..1 are clamped to the ends.
    val target = (fraction * durationMs).toLong().coerceIn(0L, durationMs)
    // Local state, the engine stash and the active timeline are updated on every call, before the
    // throttle, so the shown position follows the finger even when the player seek is skipped.
    inactiveTimelineMs.longValue = target
    VoicePlaybackEngine.recordStashedTimeline(messageId, target)
    VoicePlaybackEngine.syncActiveTimelineIfOwner(messageId, target)
    // Seeks only when playerFor returns something for the message and the bubble is not in error.
    VoicePlaybackEngine
        .playerFor(messageId)
        ?.takeIf { !isError.value }
        ?.let { mp ->
            if (immediate) {
                // Immediate seeks also refresh the timestamp, which restarts the 50 ms window for
                // drag seeks that follow.
                lastSeekUptimeMs.longValue = SystemClock.uptimeMillis()
                mp.seekVoiceMs(target)
            } else {
                // Throttle example: with the last seek at 1,000 ms uptime, a call at 1,030 is
                // skipped and one at 1,050 seeks.
                val now = SystemClock.uptimeMillis()
                if (now - lastSeekUptimeMs.longValue < 50L) return
                lastSeekUptimeMs.longValue = now
                mp.seekVoiceMs(target)
            }
        }
}

/**
 * Switches between speakerphone in normal mode and in-communication mode with the speakerphone
 * off. It acts only when the requested route differs from the last one applied, and a null last
 * value always lets the call through.
 */
private fun applyAudioRouteIfChanged(
    audioManager: AudioManager,
    lastAppliedSpeakerRoute: MutableState<Boolean?>,
    speakerOn: Boolean,
) {
    if (lastAppliedSpeakerRoute.value == speakerOn) return
    // The route is stored before the AudioManager calls, and exceptions from those calls are
    // swallowed.
    lastAppliedSpeakerRoute.value = speakerOn
    try {
        if (speakerOn) {
            audioManager.mode = AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        } else {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }
    } catch (_: Exception) {
    }
}

/**
 * Sets the speed through PlaybackParams on whatever playerFor returns for the message. Without one
 * nothing happens, and a failure is logged under the VoiceBubble tag.
 */
private fun applySpeed(
    messageId: String,
    speed: Float,
) {
    VoicePlaybackEngine.playerFor(messageId)?.let { mp ->
        try {
            mp.playbackParams = PlaybackParams().setSpeed(speed)
        } catch (e: Exception) {
            Log.e("VoiceBubble", "Speed change error", e)
        }
    }
}

/**
 * Bundles this bubble's state holders into a VoicePlaybackUiHooks so engine calls can read and
 * write them. Each call builds a new object over the same holders, so older hooks still reach the
 * current state. setPosition also records the timeline in the engine stash, and
 * shouldFireOnListened allows the listened callback only for incoming messages not yet listened
 * to. coordinatorRelease hands stopMe to the coordinator.
 */
private fun voiceHooks(
    messageId: String,
    durationMs: Long,
    handler: Handler,
    onEnded: () -> Unit,
    isPreparing: MutableState<Boolean>,
    contentDurationMs: MutableLongState,
    isPlaying: MutableState<Boolean>,
    inactiveTimelineMs: MutableLongState,
    speedIndex: MutableIntState,
    isError: MutableState<Boolean>,
    lastAppliedSpeakerRoute: MutableState<Boolean?>,
    audioManager: AudioManager,
    isFromMe: Boolean,
    isVoiceListened: Boolean,
    pendingSeekToStart: MutableState<Boolean>,
    stopMe: () -> Unit,
) = VoicePlaybackUiHooks(
    messageId = messageId,
    durationHintMs = durationMs,
    mainHandler = handler,
    setIsPreparing = { isPreparing.value = it },
    setContentDurationMs = { contentDurationMs.longValue = it },
    setIsPlaying = { isPlaying.value = it },
    setPosition = {
        inactiveTimelineMs.longValue = it
        VoicePlaybackEngine.recordStashedTimeline(messageId, it)
    },
    setSpeedIndex = { speedIndex.intValue = it },
    setIsError = { isError.value = it },
    setLastAppliedSpeakerRouteNull = { lastAppliedSpeakerRoute.value = null },
    applyAudioRouteIfChanged = { speakerOn ->
        applyAudioRouteIfChanged(audioManager, lastAppliedSpeakerRoute, speakerOn)
    },
    isSpeakerOn = { VoiceMessageSpeakerRouting.isSpeakerOn(audioManager) },
    getSpeedIndex = { speedIndex.intValue },
    shouldFireOnListened = { !isFromMe && !isVoiceListened },
    onListened = onEnded,
    getContentDurationMs = { contentDurationMs.longValue },
    getPosition = { VoicePlaybackEngine.timelineMsFor(messageId) },
    getPendingSeekToStart = { pendingSeekToStart.value },
    setPendingSeekToStart = { pendingSeekToStart.value = it },
    applySpeed = { speed -> applySpeed(messageId, speed) },
    coordinatorRelease = {
        VoicePlaybackCoordinator.release(stopMe)
    },
)

/**
 * Steps 1x → 1.5x → 2x → 1x: index 2 becomes (2 + 1) % 3 = 0. A paused bubble only changes the
 * index; the player gets the new speed right away only while playing.
 */
internal fun cycleSpeed(speedIndex: MutableIntState, isPlaying: MutableState<Boolean>, messageId: String) {
    speedIndex.intValue = (speedIndex.intValue + 1) % PLAYBACK_SPEEDS.size
    if (isPlaying.value) applySpeed(messageId, PLAYBACK_SPEEDS[speedIndex.intValue])
}

/**
 * Tap handler for play and pause. It marks the press, then stops on an error, on sameMessageActive
 * being exactly true, on an unplayable file, or when preparation is already running. While playing
 * it pauses through the engine. Otherwise it asks the coordinator for playback with stopMe, then
 * resumes an existing player or starts preparation with fresh hooks.
 */
internal fun togglePlay(
    sameMessageActive: Boolean?, canPlay: Boolean,
    haptic: HapticFeedback, view: View,
    messageId: String, stopMe: () -> Unit, context: Context, scope: CoroutineScope,
    audioSource: String, isPressed: MutableState<Boolean>, isError: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>, isPlaying: MutableState<Boolean>,
    durationMs: Long, handler: Handler, onEnded: () -> Unit,
    contentDurationMs: MutableLongState, inactiveTimelineMs: MutableLongState,
    speedIndex: MutableIntState, lastAppliedSpeakerRoute: MutableState<Boolean?>,
    audioManager: android.media.AudioManager,
    isFromMe: Boolean, isVoiceListened: Boolean,
    pendingSeekToStart: MutableState<Boolean>,
) {
    // Set before the guards, so even an ignored tap counts as an interaction.
    isPressed.value = true
    if (isError.value) return
    if (sameMessageActive == true) return
    if (!canPlay) return
    // A tap during preparation is ignored, so the same file is not prepared twice.
    if (isPreparing.value) return
    if (isPlaying.value) {
        // Pause uses a long-press effect through Compose feedback, and play uses a keyboard tap
        // through the view.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        VoicePlaybackEngine.pausePlayback(voiceHooks(messageId, durationMs, handler, onEnded, isPreparing, contentDurationMs, isPlaying, inactiveTimelineMs, speedIndex, isError, lastAppliedSpeakerRoute, audioManager, isFromMe, isVoiceListened, pendingSeekToStart, stopMe))
    } else {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        VoicePlaybackCoordinator.requestPlayback(messageId, stopMe)
        // A player already exists for this message, for example after a pause, so playback resumes
        // without preparing the file again.
        if (VoicePlaybackEngine.playerFor(messageId) != null) {
            VoicePlaybackEngine.resumePlayback(voiceHooks(messageId, durationMs, handler, onEnded, isPreparing, contentDurationMs, isPlaying, inactiveTimelineMs, speedIndex, isError, lastAppliedSpeakerRoute, audioManager, isFromMe, isVoiceListened, pendingSeekToStart, stopMe))
            return
        }
        // Set before launchPrepare so the guard above ignores a second tap during preparation;
        // setIsPreparing in the hooks lets the engine change it later.
        isPreparing.value = true
        VoicePlaybackEngine.launchPrepare(
            context = context,
            scope = scope,
            audioPath = audioSource,
            hooks = voiceHooks(
                messageId = messageId,
                durationMs = durationMs,
                handler = handler,
                onEnded = onEnded,
                isPreparing = isPreparing,
                contentDurationMs = contentDurationMs,
                isPlaying = isPlaying,
                inactiveTimelineMs = inactiveTimelineMs,
                speedIndex = speedIndex,
                isError = isError,
                lastAppliedSpeakerRoute = lastAppliedSpeakerRoute,
                audioManager = audioManager,
                isFromMe = isFromMe,
                isVoiceListened = isVoiceListened,
                pendingSeekToStart = pendingSeekToStart,
                stopMe = stopMe,
            ),
        )
    }
}

/**
 * Bottom row of a bubble. The time left and an optional speed chip take the free space on the
 * left, followed by the timestamp and, for outgoing messages, a status icon.
 */
@Composable
private fun VoiceBubbleMetaBand(
    remainingMs: Long,
    timestamp: String,
    isFromMe: Boolean,
    isDark: Boolean,
    accentColor: Color,
    currentSpeed: Float,
    onSpeedClick: () -> Unit,
    showSpeedControl: Boolean,
    subtleColor: Color,
    status: MessageStatus,
    tokens: GlassTokens
) {
    val messageTextPrimaryColor = messageTextPrimary(tokens, isFromMe)
    val messageTextMutedColor = messageTextMuted(tokens, isFromMe)
    Spacer(modifier = Modifier.height(VoiceBubbleLayout.metaBandTopInset))
    // The divider is drawn fully transparent, so when its thickness is above zero it only adds
    // spacing.
    if (VoiceBubbleLayout.metaBandDividerThickness > 0.dp) {
        HorizontalDivider(
            thickness = VoiceBubbleLayout.metaBandDividerThickness,
            color = messageTextMutedColor.copy(alpha = 0f)
        )
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(end = 2.dp)) {
        // Timestamp never takes more than 35% of the band width.
        val timestampWidth = minOf(VoiceBubbleLayout.metaTimestampMaxWidth, maxWidth * 0.35f)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f).widthIn(min = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tabular figures keep the width steady as the digits change. The text is drawn at
                // about 30 % alpha, in white on the dark theme and in the primary text colour on
                // the light theme.
                Text(
                    text = formatVoiceRemainingCeilMs(remainingMs),
                    modifier = Modifier
                        .widthIn(min = VoiceBubbleLayout.remainingTimeMinWidth)
                        .padding(end = VoiceBubbleLayout.metaRemainingEndGap)
                        .semantics { contentDescription = formatVoiceRemainingCeilMs(remainingMs) },
                    color = if (isDark) Color.White.copy(alpha = 0.306f) else messageTextPrimaryColor.copy(alpha = 0.272f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.03f.em,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum")
                )
                if (showSpeedControl) {
                    SpeedButton(
                        currentSpeed,
                        onSpeedClick,
                        isDark,
                        accentColor,
                        subtleColor,
                        Modifier.height(VoiceBubbleLayout.transportSpeedRowHeight),
                        true
                    )
                }
            }
            // The timestamp column is capped at the timestamp width plus 18 dp, which leaves room
            // for the status icon.
            Row(
                modifier = Modifier
                    .widthIn(max = timestampWidth + 18.dp)
                    .padding(start = VoiceBubbleLayout.metaSpeedToTimestampGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = timestamp,
                    modifier = Modifier
                        .widthIn(min = 0.dp, max = timestampWidth)
                        .semantics { contentDescription = timestamp },
                    color = messageTextMutedColor,
                    fontSize = 10.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFeatureSettings = "tnum",
                        letterSpacing = (-0.01f).em
                    )
                )
                if (isFromMe) {
                    Box(modifier = Modifier.align(Alignment.CenterVertically).padding(start = VoiceBubbleLayout.metaTimestampToStatusGap)) {
                        GlassVoiceStatus(status, accentColor, messageTextMutedColor)
                    }
                }
            }
        }
    }
}

/**
 * Horizontal line split at [cx]: played segment from the left inset to `cx`, remaining segment from `cx` to the right inset.
 * [insetX] keeps the round caps (half stroke) inside the track.
 */
internal fun horizontalLinePaths(cx: Float, w: Float, h: Float, insetX: Float): Pair<Path, Path> {
    val midY = h * 0.5f
    val x0 = insetX
    // x1 never drops below x0, so a track narrower than two insets gives zero-length paths.
    val x1 = (w - insetX).coerceAtLeast(insetX)
    // The head is clamped into the inset range: with w 200, inset 2 and cx 250, cxc is 198, the
    // played path runs from 2 to 198 and the remaining path has zero length.
    val cxc = cx.coerceIn(x0, x1)
    val playedPath = Path().apply {
        moveTo(x0, midY)
        lineTo(cxc, midY)
    }
    val remainPath = Path().apply {
        moveTo(cxc, midY)
        lineTo(x1, midY)
    }
    return playedPath to remainPath
}

/** Inset from content edges for [horizontalLinePaths]: half the stroke width plus half a pixel, so round caps stay inside. */
internal fun voiceScrubCapInsetPx(h: Float, isTouching: Boolean): Float =
    voiceScrubStrokePx(h, isTouching) * 0.5f + 0.5f

/**
 * Non-interactive counterpart of scrubberOnDraw. It uses the same stroke, cap inset and base dot
 * size as the untouched scrubber, without shimmer, breathing or halo.
 */
@Composable
internal fun StaticVoiceProgressBar(
    progress: Float,
    colorPlayed: Color,
    colorRemain: Color,
    colorDot: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(VoiceBubbleLayout.waveformHeight),
        ) {
            val fullW = size.width
            val h = size.height
            // Head position example: at height 28 the inset is 1.875 px, so on a 100 px track,
            // progress 0.5 puts the head at 1.875 + 0.5 × 96.25, about 50 px.
            val capInset = voiceScrubCapInsetPx(h, isTouching = false)
            val innerW = (fullW - 2f * capInset).coerceAtLeast(1f)
            val clamped = progress.coerceIn(0f, 1f)
            val headX = capInset + clamped * innerW
            val (playedPath, remainPath) = horizontalLinePaths(headX, fullW, h, capInset)
            val strokePx = voiceScrubStrokePx(h, isTouching = false)
            val dotRadius = h * 0.116071428571f
            val lineStroke = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            val centerY = h * 0.5f
            // The remaining part is drawn first so the played part and the dot paint over it.
            drawPath(
                path = remainPath,
                color = colorRemain,
                style = lineStroke,
            )
            // At zero the clip would be empty, so drawing is skipped. Otherwise the clip cuts the
            // round end cap at the head, so the played colour stops exactly at the dot's centre.
            if (clamped > 0f) {
                clipRect(
                    left = capInset,
                    top = 0f,
                    right = headX,
                    bottom = h,
                    clipOp = ClipOp.Intersect,
                ) {
                    drawPath(
                        path = playedPath,
                        color = colorPlayed,
                        style = lineStroke,
                    )
                }
            }
            drawCircle(
                color = colorDot,
                radius = dotRadius,
                center = Offset(headX, centerY),
            )
        }
    }
}

/** Live [Settings.Global.ANIMATOR_DURATION_SCALE] check, kept in Compose state and refreshed when the setting changes. */
@Composable
private fun rememberVoiceBubbleReduceMotion(context: Context): Boolean {
    // The initial value comes from a direct read. The effect reads it again in case the setting
    // changed before the effect started.
    val state = remember(context) { mutableStateOf(isAnimatorDurationScaleZero(context)) }
    DisposableEffect(context) {
        state.value = isAnimatorDurationScaleZero(context)
        // Getting the URI may fail; without it the value stays as read and no observer is
        // registered.
        val uri = try {
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        } catch (_: Throwable) {
            null
        }
        if (uri == null) {
            onDispose { }
        } else {
            val resolver = context.contentResolver
            val handler = Handler(Looper.getMainLooper())
            // Observer callbacks arrive on the main looper and re-read the scale into Compose
            // state, which recomposes readers.
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    state.value = isAnimatorDurationScaleZero(context)
                }
            }
            // Records whether registration succeeded, so dispose unregisters only an observer that
            // was registered.
            val registered = Ref.BooleanRef()
            try {
                resolver.registerContentObserver(uri, false, observer)
                registered.element = true
            } catch (_: Throwable) {
                // Reduce-motion toggle won't be observed; static state still readable.
            }
            onDispose {
                if (registered.element) {
                    try {
                        resolver.unregisterContentObserver(observer)
                    } catch (_: Throwable) {
                        // ignore
                    }
                }
            }
        }
    }
    return state.value
}

/** Whether the global animator duration scale is zero (animations turned off). */
internal fun isAnimatorDurationScaleZero(context: Context): Boolean =
    try {
        // Reads the scale from ValueAnimator rather than from the settings provider; a throwing
        // call counts as motion on.
        ValueAnimator.getDurationScale() == 0f
    } catch (_: Throwable) {
        false
    }

// ─── VoiceProgressScrubber ───────────────────────────────────
/**
 * Interactive seekable voice progress bar.
 * - Renders a Canvas bar with a played fill and a remaining track.
 * - Tap or drag to seek; fires onSeek(progress: 0f..1f, seekCompleted: Boolean)
 * - Displays a floating time tooltip at the touch position during active seeking
 */
@Composable
internal fun VoiceProgressScrubber(
    progress: Float,
    isPlaying: Boolean,
    reduceMotion: Boolean,
    sharedBreathSin: Float,
    sharedShimmerSweepPhase: Float,
    sharedShimmerJitter: Float,
    colorPlayed: Color,
    colorRemain: Color,
    colorDot: Color,
    colorHaloStroke: Color,
    colorDotSpecular: Color,
    onSeek: (progress: Float, seekCompleted: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    durationMs: Long = 0L,
    onScrubInteractionChange: (Boolean) -> Unit = {},
    isListScrolling: Boolean = false,
) {
    // Finger x in pixels, -1 when no finger is down; the tooltip is drawn only for values at or
    // above zero.
    var touchX = remember { mutableFloatStateOf(-1f) }
    // Slot-idle freeze: no scraper motion while another list item is actively scrolling.
    val thumbAnimationsFrozen = reduceMotion || isListScrolling
    var isTouching = remember { mutableStateOf(false) }
    // Seek position while the finger is down
    val seekProgress = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val view = LocalView.current
    val context = LocalContext.current
    // One haptic pipeline per scrubber for quarter-step ticks.
    val transportQuarterPipeline = remember { ScrubQuarterHapticPipeline() }

    // rememberUpdatedState keeps sharedBreathSin readable inside the pointerInput
    // coroutine without restarting it.
    val breathSinLatest = rememberUpdatedState(sharedBreathSin)
    // Shimmer runs only while playing and not frozen.
    val animateShimmer = isPlaying && !thumbAnimationsFrozen
    // Maps the sine range -1..1 to a breathing factor of 0.8..1.0, the range scrubberOnDraw
    // expects.
    val breathingFactor = (0.9f + (sharedBreathSin * 0.1f)).coerceIn(0.8f, 1f)
    val scope = rememberCoroutineScope()
    // Post-release inertia animation
    val inertiaDecay = remember { Animatable(0f) }
    // True while the release overshoot plays; during that time the animation value takes over the
    // drawn progress.
    val inertiaPhaseActive = remember { mutableStateOf(false) }

    // Inform parent of touch interaction.
    // Only fire on actual state CHANGES to avoid per-frame LazyColumn invalidations.
    LaunchedEffect(isTouching.value) {
        onScrubInteractionChange(isTouching.value)
    }

    // ── Seek synchronization ──
    // During drag, local touch position overrides the prop value for instant response.
    // After commit, the prop eventually catches up; smooth animation bridges the gap.
    val smoothedProgress by animateFloatAsState(
        targetValue = when {
            isTouching.value -> seekProgress.floatValue
            else -> progress
        },
        animationSpec = if (isTouching.value) {
            // Zero-length tweens while touching or while the list scrolls make the value jump.
            // Otherwise prop changes ease in over 120 ms.
            tween(durationMillis = 0, delayMillis = 0)
        } else if (isListScrolling) {
            tween(durationMillis = 0, delayMillis = 0)
        } else {
            tween(durationMillis = 120, easing = LinearOutSlowInEasing)
        },
        label = "voice_progress_smooth",
    )

    // Visual progress priority: inertia → active touch → prop chase
    val visualProgress = when {
        inertiaPhaseActive.value -> inertiaDecay.value
        isTouching.value -> seekProgress.floatValue
        else -> smoothedProgress
    }

    BoxWithConstraints(modifier = modifier) {
        // Available width from the constraints.
        val userVisibleWidth: Dp = maxWidth

        // The gesture code gets the bar height in pixels from the fixed waveform height, not from
        // the box height.
        val waveformHeightPx = with(density) { VoiceBubbleLayout.waveformHeight.toPx() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .pointerInput(durationMs, waveformHeightPx, reduceMotion) {
                    // The keys restart the gesture detector when durationMs, the track height or
                    // reduceMotion change. State objects are passed in, so the detector writes the
                    // seek, touch and inertia state that the drawing reads.
                    voiceProgressScrubGestures(
                        scrubQuarterHaptics = transportQuarterPipeline,
                        trackHPx = waveformHeightPx,
                        onSeek = onSeek,
                        reduceMotion = reduceMotion,
                        scrubScope = scope,
                        progress = progress,
                        view = view,
                        context = context,
                        breathSinLatest = breathSinLatest,
                        haptic = haptic,
                        seekProgress = seekProgress,
                        isTouching = isTouching,
                        touchX = touchX,
                        inertiaAnim = inertiaDecay,
                        inertiaActive = inertiaPhaseActive,
                    )
                }
        ) {
            // The draw lambda is rebuilt only when one of these inputs changes. isTouching is
            // passed as State, so the stroke and the dot react to touch without it being a key.
            Canvas(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(VoiceBubbleLayout.waveformHeight),
                onDraw = remember(
                    visualProgress,
                    animateShimmer,
                    sharedShimmerSweepPhase,
                    breathingFactor,
                    sharedShimmerJitter,
                    colorPlayed,
                    colorRemain,
                    colorHaloStroke,
                    colorDot,
                    colorDotSpecular,
                ) {
                    // 28 units is the view-box height for halo and shimmer sizes, matching the 28
                    // base in voiceScrubStrokePx.
                    scrubberOnDraw(
                        lineProgress = visualProgress,
                        vbH = 28f,
                        shimmerActive = animateShimmer,
                        sweepPhase = sharedShimmerSweepPhase,
                        breathing = breathingFactor,
                        jitter = sharedShimmerJitter,
                        colorPlayed = colorPlayed,
                        colorRemain = colorRemain,
                        colorHaloStroke = colorHaloStroke,
                        colorDot = colorDot,
                        colorDotSpecular = colorDotSpecular,
                        isTouching = isTouching,
                    )
                },
            )

            // ── Time tooltip ──
            if (isTouching.value && durationMs > 0 && touchX.floatValue >= 0) {
                // Tooltip time comes from the seek fraction: 0.4 of 15,000 ms shows 6,000 ms.
                val touchMs = (seekProgress.floatValue * durationMs).toLong()
                val tooltipWidth = 44.dp
                // Center tooltip on the finger, clamped to the available width
                val tooltipOffsetDp = with(density) { touchX.floatValue.toDp() }
                // The tooltip is centred on the finger and kept inside the bar. A finger at 100 px
                // on a density-2 screen is 50 dp, giving an offset of 28 dp, clamped between 0 and
                // the width minus 44 dp.
                val clampedOffset = (tooltipOffsetDp - tooltipWidth / 2f)
                    .coerceIn(0.dp, (userVisibleWidth - tooltipWidth).coerceAtLeast(0.dp))
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(bottom = 4.dp)
                        .offset(x = clampedOffset)
                        .background(
                            Color.Black.copy(alpha = 0.78f),
                            RoundedCornerShape(6.dp),
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = com.miravo.xentrop.ui.components.voice.formatVoiceDurationMs(touchMs),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
    }
}

private fun readScrubLevel(state: MutableFloatState) = state.floatValue
internal fun readScrubOffset(state: MutableFloatState) = state.floatValue
internal fun writeScrubPressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readScrubPressed(state: MutableState<Boolean>) = state.value
internal fun writeScrubOffset(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
private fun readScrubDragValue(state: State<Float>) = state.value

private fun readScrubActive(state: MutableState<Boolean>) = state.value
internal fun writeScrubActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeScrubLevel(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readBubbleFlag(state: State<Boolean>) = state.value
private fun readBubbleFlagValue(state: State<Boolean?>) = state.value
private fun writeBubbleIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeActiveSnapshot(state: MutableState<ActivePlaybackSnapshot?>, value: ActivePlaybackSnapshot?) {
    state.value = value
}
internal fun writeActiveIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
internal fun writeActiveTime(state: MutableLongState, value: Long) {
    state.longValue = value
}
private fun writeActiveLength(state: MutableLongState, value: Long) {
    state.longValue = value
}
internal fun writeActiveFlag(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}
private fun writeActiveDuration(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writeActiveOffset(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readActiveLabel(state: State<String>) = state.value

internal fun hapticScrubPrimary(feedback: HapticFeedback) {
    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

/**
 * Small receipt icon for an outgoing message. READ uses the accent, FAILED the theme's error
 * colour and other statuses the muted colour; statuses without an icon draw nothing.
 */
@Composable
internal fun GlassVoiceStatus(
    status: MessageStatus,
    accentColor: Color,
    mutedColor: Color = rememberGlassTokens().textMuted
) {
    val tint = when (status) {
        MessageStatus.READ -> accentColor
        MessageStatus.FAILED -> MaterialTheme.colorScheme.error
        else -> mutedColor
    }
    when (status) {
        MessageStatus.SENDING -> Icon(
            imageVector = Icons.Outlined.Schedule,
            contentDescription = "Queued for relay",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        MessageStatus.SENT -> Icon(
            imageVector = Icons.Outlined.Check,
            contentDescription = "On relay",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        MessageStatus.DELIVERED -> Icon(
            imageVector = Icons.Outlined.DoneAll,
            contentDescription = "Delivered receipt",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        // READ and DELIVERED share the double-check glyph and differ only in tint and description.
        MessageStatus.READ -> Icon(
            imageVector = Icons.Outlined.DoneAll,
            contentDescription = "Read receipt",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        MessageStatus.FAILED -> Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = "Failed",
            tint = tint,
            modifier = Modifier.size(12.dp)
        )
        else -> Unit
    }
}

/** Playback speed label that runs [onClick] when tapped. */
@Composable
internal fun SpeedButton(
    speed: Float,
    onClick: () -> Unit,
    isDark: Boolean,
    accentColor: Color,
    textSecondary: Color,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Whole speeds drop the decimal: 2f shows "2×" and 1.5f shows "1.5×".
    val label = if (speed == speed.toInt().toFloat()) "${speed.toInt()}×" else "${speed}×"
    // Speeds above 1x use the accent colour; 1x uses a muted colour that is a little fainter when
    // compact.
    val baseColor = if (speed > 1f) {
        accentColor
    } else if (isDark) {
        Color.White.copy(alpha = if (compact) 0.38f else 0.45f)
    } else {
        textSecondary.copy(alpha = if (compact) 0.48f else 0.55f)
    }
    // Every colour is then scaled to 72 % of its alpha, so 0.45 becomes 0.324.
    val resolvedColor = baseColor.copy(alpha = baseColor.alpha * 0.72f)
    Box(
        modifier = modifier
            .then(
                if (compact) {
                    // Compact chips get a fixed width, so the label length does not change the
                    // chip's size.
                    Modifier.width(VoiceBubbleLayout.speedButtonCompactFixedWidth)
                } else {
                    Modifier.widthIn(min = VoiceBubbleLayout.speedButtonMinWidth)
                }
            )
            .clip(RoundedCornerShape(6.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .semantics(mergeDescendants = false) {
                contentDescription = "Playback speed $label, does not start or pause audio"
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = resolvedColor,
            fontSize = if (compact) 9.sp else 12.sp,
            fontWeight = if (compact) FontWeight.Normal else FontWeight.Medium,
            letterSpacing = if (compact) 0.02.em else 0.03.em,
            lineHeight = if (compact) 9.sp else 12.sp,
            style = MaterialTheme.typography.labelSmall.copy(
                fontFeatureSettings = "tnum"
            )
        )
    }
}

/** Stroke width for the scrubber, scaled to its height and touch state. */
internal fun voiceScrubStrokePx(heightPx: Float, isTouching: Boolean): Float {
    // The width is proportional to height on a 28-unit base: at 28 px it is 2.75 px idle and 3.2
    // px touched; at 56 px it is 5.5 and 6.4.
    return (if (isTouching) 3.2f else 2.75f) / 28f * heightPx
}

/**
 * After a drag is released the head runs on a little in the direction it was moving (further for a
 * faster flick, up to [VOICE_SCRUB_INERTIA_BUMP_FRAC] at [VOICE_SCRUB_INERTIA_MAX_VELOCITY_PX_PER_MS])
 * and settles back on the release point, which is then committed through [onSeek]. The overshoot is
 * drawn only; playback seeks to where the finger let go.
 */
internal suspend fun voiceProgressInertiaAfterGestureRelease(
    inertiaAnim: Animatable<Float, AnimationVector1D>,
    finalRelease: Float,
    velocityPxPerMs: Float,
    lastDx: Float,
    onSeek: (Float, Boolean) -> Unit,
    inertiaActive: MutableState<Boolean>,
) {
    // Direction comes from the last movement step and falls back to the sign of the velocity when
    // that step was zero.
    val direction = when {
        lastDx > 0f -> 1f
        lastDx < 0f -> -1f
        else -> sign(velocityPxPerMs)
    }
    // A release at 0.75 px/ms gives strength 0.5 and an overshoot of 0.006. From a release at
    // 0.995, a full-strength flick would reach 1.007 and is clamped to 1.
    val strength = (abs(velocityPxPerMs) / VOICE_SCRUB_INERTIA_MAX_VELOCITY_PX_PER_MS).coerceIn(0f, 1f)
    val overshoot = (finalRelease + direction * strength * VOICE_SCRUB_INERTIA_BUMP_FRAC).coerceIn(0f, 1f)
    inertiaActive.value = true
    try {
        // Snapping first makes the animation start exactly at the release point, whatever value it
        // held before.
        inertiaAnim.snapTo(finalRelease)
        // At an end of the track with the flick pointing outward, the clamped overshoot equals the
        // release, so only the settle runs.
        if (overshoot != finalRelease) {
            inertiaAnim.animateTo(overshoot, tween(VOICE_SCRUB_INERTIA_BUMP_MS, easing = LinearOutSlowInEasing))
        }
        inertiaAnim.animateTo(finalRelease, tween(VOICE_SCRUB_INERTIA_SETTLE_MS, easing = FastOutSlowInEasing))
    } finally {
        // Committed even when the settle is cancelled, so a release is never lost.
        inertiaActive.value = false
        onSeek(finalRelease, true)
    }
}

/**
 * Draws the live scrubber in a [vbH]-unit-high view box: the remaining line, the played line with
 * a soft highlight sweeping along it while [shimmerActive], and the head dot that breathes with
 * [breathing] (0.8..1), grows and gains a halo ring while touched, and carries a small specular
 * spot.
 */
internal fun scrubberOnDraw(
    lineProgress: Float,
    vbH: Float,
    shimmerActive: Boolean,
    sweepPhase: Float,
    breathing: Float,
    jitter: Float,
    colorPlayed: Color,
    colorRemain: Color,
    colorHaloStroke: Color,
    colorDot: Color,
    colorDotSpecular: Color,
    isTouching: State<Boolean>,
): DrawScope.() -> Unit = {
    val fullW = size.width
    val h = size.height
    val touching = isTouching.value
    val unit = h / vbH
    val capInset = voiceScrubCapInsetPx(h, touching)
    val innerW = (fullW - 2f * capInset).coerceAtLeast(1f)
    val clamped = lineProgress.coerceIn(0f, 1f)
    val headX = capInset + clamped * innerW
    val centerY = h * 0.5f
    val (playedPath, remainPath) = horizontalLinePaths(headX, fullW, h, capInset)
    val lineStroke = Stroke(width = voiceScrubStrokePx(h, touching), cap = StrokeCap.Round, join = StrokeJoin.Round)
    drawPath(path = remainPath, color = colorRemain, style = lineStroke)
    if (clamped > 0f) {
        // The played segment and the shimmer are clipped to the head, so the round end cap and the
        // gradient stop at the dot.
        clipRect(left = capInset, top = 0f, right = headX, bottom = h, clipOp = ClipOp.Intersect) {
            drawPath(path = playedPath, color = colorPlayed, style = lineStroke)
            if (shimmerActive) {
                // The sweep phase (-0.24..0.24) moves the highlight around the middle of the played
                // part; its strength follows the breathing between the min and max alpha.
                val playedW = headX - capInset
                // With a 100 px played part, phase 0 and no jitter, the highlight centres 50 px
                // past the inset and spans 18 px on each side, but never less than 6 units.
                val center = capInset + (0.5f + sweepPhase + jitter) * playedW
                val halfWidth = (playedW * 0.18f).coerceAtLeast(6f * unit)
                // Breathing 0.9 maps to 0.5, giving an alpha of 0.22 + 0.34 × 0.5 = 0.39.
                val breath01 = ((breathing - 0.8f) / 0.2f).coerceIn(0f, 1f)
                val alpha = VOICE_SHIMMER_MIN_ALPHA + (VOICE_SHIMMER_MAX_ALPHA - VOICE_SHIMMER_MIN_ALPHA) * breath01
                drawPath(
                    path = playedPath,
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, Color.White.copy(alpha = alpha), Color.Transparent),
                        startX = center - halfWidth,
                        endX = center + halfWidth,
                    ),
                    style = lineStroke,
                )
            }
        }
    }
    val baseRadius = h * 0.116071428571f
    val dotRadius = if (touching) baseRadius * 1.3f else baseRadius * breathing
    val head = Offset(headX, centerY)
    if (touching) {
        // While touched, the dot grows to 1.3 times its base radius and gets a halo ring 3 units
        // outside it and 1.2 units thick. Untouched, the dot scales with breathing between 0.8 and
        // 1. A specular spot at 38 % of the radius sits up and to the left of the centre.
        drawCircle(color = colorHaloStroke, radius = dotRadius + 3f * unit, center = head, style = Stroke(width = 1.2f * unit))
    }
    drawCircle(color = colorDot, radius = dotRadius, center = head)
    drawCircle(
        color = colorDotSpecular,
        radius = dotRadius * 0.38f,
        center = Offset(headX - dotRadius * 0.3f, centerY - dotRadius * 0.3f),
    )
}
