package com.miravo.xentrop.ui.components.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.miravo.xentrop.ui.components.ChatNarrativeTokens
import com.miravo.xentrop.ui.components.MessageStatus
import com.miravo.xentrop.ui.components.TerraReplyPreview
import com.miravo.xentrop.ui.components.gradient
import com.miravo.xentrop.ui.components.messageTextPrimary
import com.miravo.xentrop.ui.components.messageTextSecondary
import com.miravo.xentrop.ui.components.rememberGlassTokens
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.awaitCancellation

/**
 * The first entry is the default speed used whenever no active playback supplies one. The list
 * also provides the speed menu options.
 */
private val PLAYBACK_SPEEDS = listOf(1f, 1.5f, 2f)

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
    // A local constant. While it is false, every call renders the static bubble and returns. The
    // engine-driven path below applies only when it is true.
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
        tokens.isDark(), isFirstInGroup, isLastInGroup,
    )
    val primary = messageTextPrimary(tokens, isFromMe)
    val secondary = messageTextSecondary(tokens, isFromMe)
    @Suppress("UNUSED_VARIABLE") val accent = tokens.accent

    // The engine is shared. currentMessageId identifies the single bubble that owns playback.
    val engine = rememberVoicePlaybackEngine()
    val globalPlayingId by engine.currentMessageId.collectAsState()

    // Keyed by messageId, so a composable reused for another message starts PAUSED instead of
    // inheriting the old phase.
    var transportPhase by remember(messageId) { mutableStateOf(InlineVoiceTransportPhase.PAUSED) }
    // An uploading bubble never counts as the active one, even if the engine's current id matches
    // it.
    val isThis = globalPlayingId == messageId && !isUploading

    val onToggleInline: () -> Unit =
        remember(messageId, fileReady, fileMissing, isUploading, previewContext) {
            {
                VoicePlaybackBeginner.message(
                    "VOICE_PLAYBACK_TOGGLE_PROCEEDING",
                    "Voice tap toggled; ready=$fileReady unavailable=$isUnavailableVoice retry=${isFailedVoiceDownload || isRemoteVoiceDownload} missing=$fileMissing uploading=$isUploading",
                )
                // In inspection mode the engine is never touched. A truncated stack trace is
                // logged instead, so previews show the bubble without starting playback.
                if (!previewContext) {
                    engine.toggle(messageId)
                    // The phase changes only when the file is playable. Otherwise the current
                    // phase is kept. If this message already owned playback, the toggle is treated
                    // as a pause. Otherwise the phase is PREPARING until the position collector
                    // first sees the engine playing.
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
                    // The trace is capped at 2000 characters to keep the log message bounded.
                    val trace = Exception("VOICE_PLAYBACK_ACTIVATE_SKIPPED_PREVIEW").stackTraceToString().take(2000)
                    VoicePlaybackBeginner.message(
                        "VOICE_PLAYBACK_ACTIVATE_SKIPPED_PREVIEW",
                        "Preview mode blocked inline voice playback. stack=$trace",
                    )
                }
            }
        }

    val playPositionMs by engine.currentPositionMs.collectAsState()
    // Only the active bubble subscribes to totalMs. Every other bubble passes 0L.
    val engineTotalMs =
        if (isThis) {
            engine.totalMs.collectAsState().value
        } else {
            0L
        }

    val canonicalContentMs = remember(messageId, durationMs) {
        contentLengthMs(engineTotalMs, durationMs)
    }
    // Restarts whenever any key changes and observes positions only while a playable file is
    // loaded, outside preview, and some message owns the engine.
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

        // collect suspends for the life of the effect. Emissions for other messages are ignored,
        // since the engine's position stream is shared.
        engine.currentPositionMs.collect { pos ->
            if (globalPlayingId != messageId) {
                return@collect
            }
            val wasPlaying = transportPhase == InlineVoiceTransportPhase.PLAYING
            val playing = isThis && engine.isPlaying.value
            transportPhase =
                when {
                    playing -> InlineVoiceTransportPhase.PLAYING
                    // The phase moves from PLAYING to PAUSED only when the bubble was playing
                    // before. PREPARING is left as is until the engine reports playing.
                    isThis && wasPlaying -> InlineVoiceTransportPhase.PAUSED
                    else -> transportPhase
                }
            // The canonicalContentMs > 0L guard matters: with an unknown length of 0, every
            // position satisfies pos >= 0 and playback would be marked finished on the first tick.
            if (
                playing &&
                canonicalContentMs > 0L &&
                previewContext != true &&
                pos >= canonicalContentMs
            ) {
                // Ending is decided here from the position stream rather than by the engine, so
                // the engine is told to finish this message and the phase becomes ENDED in the
                // same step.
                engine.onPlaybackFinished(messageId)
                transportPhase = InlineVoiceTransportPhase.ENDED
            }
        }
    }

    val playbackSpeed by engine.playbackSpeed.collectAsState()
    // Falls back to the first entry, 1x, when this bubble is not active or the engine reports a
    // non-positive speed.
    val speedFromService = playbackSpeed.takeIf { isThis && it > 0f } ?: PLAYBACK_SPEEDS.first()

    val bubbleShape = remember(isFromMe, isFirstInGroup, isLastInGroup) {
        VoiceBubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    }

    val previewPositionMs = engine.timelineMsFor(messageId).toLong()
    // The active bubble never shows less than the stored timeline position. For example, with a
    // stored 4000 ms and a live position still at 0 ms, the playhead stays at 4000 ms until the
    // engine passes it.
    val effectivePositionMs = if (isThis) playPositionMs.coerceAtLeast(previewPositionMs) else previewPositionMs
    val barWaveformDuration = contentLengthMs(engineTotalMs, durationMs)
    val playHeadFraction = remember(effectivePositionMs, barWaveformDuration, isThis) {
        voiceProgressFraction(
            positionMs = effectivePositionMs,
            contentMs = barWaveformDuration,
            ignorePlayheadBeforeFirstTick = isThis,
        )
    }

    val speedMenuExpanded = remember { mutableStateOf(false) }
    // Remaining time is shown only while this bubble is actually playing. Null means the meta band
    // shows its default.
    val metaElapsedOverlay =
        if (isThis && engine.isPlaying.value) {
            voiceRemainingMs(playPositionMs, canonicalContentMs)
        } else {
            null
        }

    val transportGlyphPrimary =
        glyphPrimaryColor(primary, "${messageId}:${isFromMe}:${tokens.isDark()}")

    val whiteTransportFieldAlpha = alphaBrightOverlay()

    val showUploadStrip = isUploading && uploadProgress != null

    // Pause UI when lifecycle backgrounds — engine.pause() is applied once per episode only.
    val lifecycleOwnerVoice = LocalLifecycleOwner.current
    // Keyed by lifecycle owner and message, so a new owner or message starts with no pending
    // background pause.
    val pausedDueToBackground = remember(lifecycleOwnerVoice, messageId) { mutableStateOf(false) }

    // Keep speed menu and visual progress aligned when playback context switches.
    LaunchedEffect(isThis) {
        // Closes the speed menu when another message takes over playback, so the menu never
        // controls a stream it doesn't own.
        if (!isThis) speedMenuExpanded.value = false
    }

    LaunchedEffect(lifecycleOwnerVoice, messageId) {
        lifecycleOwnerVoice.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pausedDueToBackground.value = false
            try {
                // The block suspends here while RESUMED. When the lifecycle drops below RESUMED,
                // repeatOnLifecycle cancels it and the finally block pauses the engine, but only
                // if this bubble is the one playing.
                awaitCancellation()
            } finally {
                if (isThis && engine.isPlaying.value) {
                    engine.pause()
                    // Marks the pause as caused by backgrounding, so the resume collector below
                    // restarts only playback that the lifecycle stopped, not a pause the user
                    // chose.
                    pausedDueToBackground.value = true
                }
            }
        }
    }

    // Resume playback when the app returns to the foreground after an outer pause episode.
    LaunchedEffect(lifecycleOwnerVoice, messageId) {
        // The first emission is the state at launch, not a transition, so it is skipped. Only
        // later changes may resume or mark paused.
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
            // Cleared after every handled emission, so one background episode produces at most one
            // automatic resume.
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

    // Every value read in the block is a key, including engine.isPlaying.value, so the spoken
    // description updates as playback starts, stops or moves.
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
        // The order sets priority: upload state first, then unavailability, then download or
        // retry, then preparing, and only then the playback description. For example, an upload
        // progress of 0.427f is spoken as 43 percent.
        when {
            isUploading && uploadProgress != null ->
                voiceL10n.voiceA11yUploading((uploadProgress * 100f).roundToInt())
            isUploading -> voiceL10n.voiceA11yUploadingIndeterminate
            isUnavailableVoice -> voiceL10n.voiceA11yUnavailable
            isFailedVoiceDownload || isRemoteVoiceDownload -> voiceL10n.voiceA11yDownloadOrTapToRetry
            !fileReady || fileMissing == true -> voiceL10n.voiceA11yPreparing
            else -> {
                val contentSpeech = canonicalContentMs
                // Position is clamped to 0..content, then converted to seconds by truncating
                // division. For example, 12999 ms with 10000 ms content is read as 10 s of 10 s,
                // and 9999 ms is read as 9 s.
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
            // The width is 76% of the available space, capped at bubbleMaxWidth but never below
            // bubbleMinWidth, even when that exceeds the available width. For example, 300.dp
            // available gives 228.dp before the cap.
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
                // The gradient is painted first and the group-join overlay over it. Reversing the
                // order would hide the overlay.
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
                            sender = replyToSenderName,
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
                                    // The glyph follows the same priority as the accessibility
                                    // text: warning, then nothing while uploading, then download,
                                    // then spinner, then play or pause.
                                    when {
                                        isUnavailableVoice -> Icon(
                                            imageVector = Icons.Filled.Warning,
                                            contentDescription = voiceL10n.voiceIconDescriptionUnavailable,
                                            tint = Color.White,
                                            modifier = Modifier.size(VoiceBubbleLayout.transportIconSize)
                                        )
                                        // The circle is left empty during upload. Progress appears
                                        // only in the strip below, and only when a value is known.
                                        isUploading -> Unit
                                        isFailedVoiceDownload || isRemoteVoiceDownload ->
                                            Icon(
                                                imageVector = Icons.Filled.Download,
                                                contentDescription = voiceL10n.voiceIconDescriptionRetryDownload,
                                                tint = transportGlyphPrimary,
                                                modifier = Modifier.size(VoiceBubbleLayout.transportIconSize)
                                            )
                                        !fileReady || fileMissing == true -> {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(VoiceBubbleLayout.transportIconSize),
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
                                            modifier = Modifier.size(VoiceBubbleLayout.transportIconSize)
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
                    // The strip is shown only with a known progress value. Values outside 0..1 are
                    // clamped, so the bar never overflows.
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
                    // The tick row takes space only for statuses that show ticks.
                    if (msgHasChatStatusTicks(status)) {
                        Spacer(Modifier.height(VoiceBubbleLayout.transportToMetaGap))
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
    // SideEffect runs after every successful composition, so this logs on each recomposition, not
    // once.
    SideEffect {
        VoicePlaybackBeginner.message("VOICE_PLAYBACK_STATIC", "Rendering static voice bubble.")
    }
    val darkTheme = isXentropInDarkTheme()
    val tokens = rememberGlassTokens()
    val bubbleGradient = gradient(tokens, isFromMe)
    val groupEdgeOverlay = ChatNarrativeTokens.groupJoinOverlay(
        tokens.isDark(), isFirstInGroup, isLastInGroup,
    )
    val primary = messageTextPrimary(tokens, isFromMe)
    val secondary = messageTextSecondary(tokens, isFromMe)
    val accent = tokens.accent
    val bubbleShape = VoiceBubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    val contentMs = contentLengthMs(0L, durationMs)
    // Read once per messageId and not observed. The static bar stays at this position until the
    // message id changes.
    val positionMs = remember(messageId) { VoicePlaybackEngine.timelineMsFor(messageId) }.toLong()
    val progress = voiceProgressFraction(positionMs, contentMs, false)
    val remainingMs = voiceRemainingMs(positionMs, contentMs)

    // The first match wins. Retry and download prompts appear only when a retry callback exists.
    // Without one, a failed or remote note falls through to the later cases. The upload percent
    // truncates, so 0.427f shows 42%, and a null progress shows 0%.
    val stateText: String? =
        when {
            isUploading -> "Uploading ${uploadProgress?.let { (it * 100).toInt() } ?: 0}%"
            isFailedVoiceDownload && onRetryDownload != null -> "Tap to retry"
            isRemoteVoiceDownload && onRetryDownload != null -> "Tap to download"
            isUnavailableVoice || fileMissing == true || !fileReady -> "Unavailable"
            isVoiceListened && !isFromMe -> "Listened"
            else -> null
        }
    // Failed and remote downloads are not excluded here, because clickAction checks them first and
    // routes the tap to the retry callback.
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
                                // remember(clickAction) keeps the same lambda across
                                // recompositions until the callback itself changes.
                                Modifier.clickable(onClick = remember(clickAction) { { clickAction() } })
                            } else {
                                Modifier
                            },
                        )
                        .semantics {
                            // Remaining seconds are truncated. For example, 9500 ms is spoken as
                            // 9s, followed by the state text when there is one.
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
                            sender = replyToSenderName,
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
                                color =
                                    if (isFromMe) {
                                        Color.White.copy(alpha = if (darkTheme) 0.12f else 0.22f)
                                    } else {
                                        accent.copy(alpha = if (darkTheme) 0.16f else 0.14f)
                                    },
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(
                                        imageVector = Icons.Filled.PlayArrow,
                                        contentDescription = null,
                                        tint = if (canActivate) primary else secondary,
                                        modifier = Modifier.size(VoiceBubbleLayout.transportIconSize),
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
                    // The state line is shown only when a state applies. Its color signals whether
                    // a tap will start playback.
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
