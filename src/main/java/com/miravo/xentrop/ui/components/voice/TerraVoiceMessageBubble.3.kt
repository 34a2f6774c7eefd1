package com.miravo.xentrop.ui.components.voice

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miravo.xentrop.ui.components.ChatNarrativeTokens
import com.miravo.xentrop.ui.components.MessageStatus
import com.miravo.xentrop.ui.components.TerraReplyPreview
import com.miravo.xentrop.ui.components.gradient
import com.miravo.xentrop.ui.components.messageTextPrimary
import com.miravo.xentrop.ui.components.messageTextSecondary
import com.miravo.xentrop.ui.components.rememberGlassTokens
import com.miravo.xentrop.ui.components.voice.playback.ActivePlaybackSnapshot
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

import kotlin.math.PI
import kotlin.math.sin

import kotlinx.coroutines.launch

/**
 * Indexed by speedIndex, which starts at 0 (1x) and is reset to 0 whenever audioPath changes.
 */
private val PLAYBACK_SPEEDS = listOf(1f, 1.5f, 2f)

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

    var isPlaying by remember { mutableStateOf(false) }
    var isPreparing by remember { mutableStateOf(false) }
    var speedIndex by remember { mutableIntStateOf(0) }
    var isError by remember { mutableStateOf(false) }
    var lastAppliedSpeakerRoute by remember { mutableStateOf<Boolean?>(null) }
    val ctx = LocalContext.current
    val reduceMotion = rememberVoiceBubbleReduceMotion(ctx)
    val audioManager = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val dark = isXentropInDarkTheme()
    var lastPlayerSeekMs by remember { mutableLongStateOf(0L) }
    // Keyed on audioPath, so a new file starts with no measured duration and no pending seek to
    // the start.
    var contentDurationMs by remember(audioPath) { mutableLongStateOf(0L) }
    var pendingSeekToStartOnPrepare by remember(audioPath) { mutableStateOf(false) }
    val scrubInteractive = remember { mutableStateOf(false) }
    // Keyed on messageId, so a recycled bubble for another message starts untouched.
    val voiceBubbleInteracted = remember(messageId) { mutableStateOf(false) }

    val currentSpeed = PLAYBACK_SPEEDS[speedIndex]
    // A null progress means no upload. Any value of 1 or more counts as finished.
    val isUploading = uploadProgress != null && uploadProgress < 1f
    val isFailedDownload = audioPath.startsWith("failed:")
    val isRemoteDownload = audioPath.startsWith("relay:") || audioPath.startsWith("s3:")
    val isUnavailableAttachment = audioPath.startsWith("unavailable:")
    // The first matching state wins, so upload and download states mask a playback error.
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

    val totalMs = contentLengthMs(contentDurationMs, durationMs)
    val engineActiveMessageId by VoicePlaybackEngine.activeMessageId.collectAsState()
    val engineOwnsThisBubble = engineActiveMessageId == messageId
    // Keyed on messageId and seeded from the engine, so a bubble that re-enters composition shows
    // where playback last stopped.
    val inactiveTimelineMs = remember(messageId) { mutableLongStateOf(VoicePlaybackEngine.timelineMsFor(messageId)) }
    var matchedEnginePlayback by remember(messageId) { mutableStateOf<ActivePlaybackSnapshot?>(null) }
    // Restarts when ownership flips. While the engine does not own this bubble, the paused
    // position is refreshed from the engine's per-message timeline. While it does own the bubble,
    // collect suspends until ownership changes, and any snapshot for another message clears the
    // local playing flag.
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
                isPlaying = active.isPlaying
            } else {
                matchedEnginePlayback = null
                isPlaying = false
            }
        }
    }
    // While the engine owns and reports this message its live position wins. Otherwise the last
    // stored timeline position is shown.
    val positionMs = matchedEnginePlayback?.positionMs ?: inactiveTimelineMs.longValue
    val progress = voiceProgressFraction(positionMs, totalMs, isPlaying)
    val remainMs = voiceRemainingMs(positionMs, totalMs)
    // Playback chrome stays visible while the user is scrubbing, even when nothing is playing.
    val showPlaybackUi =
        engineOwnsThisBubble ||
            isPreparing ||
            isPlaying ||
            scrubInteractive.value

    val tokens = rememberGlassTokens()
    val bgBrush = gradient(tokens, isFromMe)
    val junctionOverlay =
        ChatNarrativeTokens.groupJoinOverlay(
            dark = tokens.isDark,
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
            if (!dark) {
                null
            } else {
                Brush.verticalGradient(
                    colors =
                        listOf(
                            Color.White.copy(alpha = 0.045f),
                            Color.Transparent,
                        ),
                    startY = 0f,
                    endY = with(density) { 88.dp.toPx() },
                )
            }
        }

    val scope = rememberCoroutineScope()
    val handler = remember { Handler(Looper.getMainLooper()) }
    val haptic = LocalHapticFeedback.current
    val view = LocalView.current
    // onDispose of the audioPath effect runs after this composition has moved on, so it reads
    // isPlaying through this holder to see the latest value rather than the one captured when the
    // effect was created.
    val isPlayingState = rememberUpdatedState(isPlaying)

    val voiceEnergyBreathSin = remember { mutableFloatStateOf(0f) }
    val voiceShimmerSweepPhase = remember { mutableFloatStateOf(0f) }
    val voiceShimmerJitter = remember { mutableFloatStateOf(0f) }
    val voiceEnergyBreathAnchorMs = remember { mutableLongStateOf(-1L) }

    // Restarts whenever any key changes. Motion runs only while preparing or playing, and only
    // with motion allowed and the list at rest. Otherwise every driver is zeroed so the scrubber
    // and icon draw at rest. The loop writes state on every frame until a key change cancels it.
    LaunchedEffect(isPreparing, isPlaying, reduceMotion, isListScrolling) {
        val motionOn = isPreparing || isPlaying
        if (!motionOn || reduceMotion || isListScrolling) {
            voiceEnergyBreathSin.floatValue = 0f
            voiceShimmerSweepPhase.floatValue = 0f
            voiceShimmerJitter.floatValue = 0f
            return@LaunchedEffect
        }
        // The anchor is set only once per motion session and is cleared only by the effect below
        // when both preparing and playing are false. A pause for list scrolling or reduce motion
        // therefore resumes the sweep where it was instead of restarting it at the left edge.
        if (voiceEnergyBreathAnchorMs.longValue < 0L) {
            voiceEnergyBreathAnchorMs.longValue = SystemClock.elapsedRealtime()
        }
        val breathOmega = 2.0 * PI / 2500.0
        val sweepPeriodMs = 2200L
        while (true) {
            withFrameMillis { nowMs ->
                val anchor = voiceEnergyBreathAnchorMs.longValue.takeIf { it >= 0L } ?: nowMs
                if (voiceEnergyBreathAnchorMs.longValue < 0L) {
                    voiceEnergyBreathAnchorMs.longValue = nowMs
                }
                // u runs over [0, 1) once every 2200 ms, and the phase maps it to -0.24..0.24. For
                // example, 1100 ms after the anchor gives u = 0.5 and a phase of 0.
                val u = ((nowMs - anchor) % sweepPeriodMs).toFloat() / sweepPeriodMs.toFloat()
                voiceShimmerSweepPhase.floatValue = -0.24f + u * 0.48f
                // Steps through 8 values, one every 380 ms, so the jitter changes in discrete
                // ticks. Step 0 gives -0.025 and step 7 gives +0.025.
                val jitterPhase = (nowMs / 380L) % 8L
                voiceShimmerJitter.floatValue = (jitterPhase.toFloat() / 7f) * 0.05f - 0.025f
                // The breath uses the absolute frame time, not the anchor, so its phase does not
                // depend on when motion started. The period is 2500 ms and the output stays in
                // -1..1.
                voiceEnergyBreathSin.floatValue = sin(nowMs.toDouble() * breathOmega).toFloat()
            }
        }
    }

    LaunchedEffect(isPreparing, isPlaying) {
        if (!isPreparing && !isPlaying) {
            voiceEnergyBreathAnchorMs.longValue = -1L
        }
    }

    // Remembered per message so the focus handler and the dispose path call the same lambda.
    val stopMe = remember(messageId) {
        {
            VoicePlaybackEngine.pauseForExclusivityStop(messageId)
            isPlaying = false
        }
    }

    // Keyed on Unit, so the engine is initialised with the context from the first composition
    // only. Every bubble that leaves composition calls releasePlayerResources on dispose.
    DisposableEffect(Unit) {
        VoicePlaybackEngine.ensureInitialized(ctx)
        onDispose {
            VoicePlaybackEngine.releasePlayerResources()
        }
    }

    // The focus handler is registered only for a bubble tied to playback, or one the user has
    // touched, so plain visible bubbles stay unregistered.
    val shouldRegisterFocusHandler =
        engineActiveMessageId == messageId ||
            isPreparing ||
            isPlaying ||
            voiceBubbleInteracted.value

    DisposableEffect(messageId, shouldRegisterFocusHandler) {
        if (!shouldRegisterFocusHandler) {
            onDispose { }
        } else {
            VoicePlaybackEngine.registerFocusHandler(messageId) {
                // Posting to the main looper runs stopMe, which writes Compose state, on the main
                // thread whichever thread invokes the callback. The condition is checked again
                // when the post actually runs.
                handler.post {
                    if (isPlaying || VoicePlaybackEngine.activeMessageId.value == messageId) {
                        stopMe()
                    }
                }
            }
            // Clears focus only if it still belongs to this message, so a registration made by
            // another bubble survives this one leaving.
            onDispose {
                VoicePlaybackEngine.clearMessageFocusIfMatches(messageId)
            }
        }
    }

    // Runs when audioPath changes or the bubble leaves composition. Playback is stopped and ended
    // for this message, and the voice-owned speaker route is released, before local flags, speed
    // and route memory are reset to defaults.
    DisposableEffect(audioPath) {
        onDispose {
            if (isPlayingState.value) {
                stopMe()
            }
            VoicePlaybackEngine.endPlaybackForMessage(messageId)
            VoicePlaybackEngine.cancelPlaybackCleanup()
            VoiceMessageSpeakerRouting.releaseIfVoiceOwnedSpeakerRoute(audioManager)
            isPlaying = false
            isPreparing = false
            speedIndex = 0
            isError = false
            lastAppliedSpeakerRoute = null
        }
    }

    // A request of 0 or below is ignored, and repeating the same value does not trigger again,
    // because the effect only restarts when the id changes. It runs in the effect's coroutine, so
    // a new request cancels one still in progress.
    LaunchedEffect(autoPlayRequest) {
        if (autoPlayRequest <= 0) return@LaunchedEffect
        togglePlay(
            fileMissing = fileMissing,
            fileReady = fileReady,
            haptic = haptic,
            view = view,
            messageId = messageId,
            stopMe = stopMe,
            ctx = ctx,
            scope = scope,
            audioPath = audioPath,
            onBubbleInteracted = { voiceBubbleInteracted.value = true },
            isError = { isError },
            setIsError = { isError = it },
            isPreparing = { isPreparing },
            setIsPreparing = { isPreparing = it },
            isPlaying = { isPlaying },
            setIsPlaying = { isPlaying = it },
            durationMs = durationMs,
            handler = handler,
            onListened = onListened,
            setContentDurationMs = { contentDurationMs = it },
            timelineMsForResume = inactiveTimelineMs,
            speedIdx = { speedIndex },
            lastSpeakerRoute = { lastAppliedSpeakerRoute },
            setLastSpeakerRoute = { lastAppliedSpeakerRoute = it },
            audioManager = audioManager,
            isFromMe = isFromMe,
            isVoiceListened = isVoiceListened,
            pendingSeekToStartOnPrepare = { pendingSeekToStartOnPrepare },
            setPendingSeekToStartOnPrepare = { pendingSeekToStartOnPrepare = it },
        )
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
            // The bubble takes 76 % of the available width, clamped between the layout minimum and
            // maximum. For example, 360 dp available gives 273.6 dp before clamping.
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
                        val showStaticWaveformPlaceholder = !isPlaying && !scrubInteractive.value
                        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                            // The static waveform replaces the scrubber only when nothing is
                            // playing or being scrubbed and the file is in a known state: ready,
                            // uploading, remote, failed or unavailable.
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
                            // Space left for the track after the row start, end inset, control and
                            // gap, never below 44 dp. For example, 300 dp minus those insets is
                            // the track width.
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
                                                    // yet fetched becomes a download button; any other
                                                    // missing, unfetched or unavailable state is
                                                    // disabled. Only a ready file without an error
                                                    // toggles playback. The error state gets a label but
                                                    // no click.
                                                    !fileReady && !isUploading && isRemoteDownload ->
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
                                                    // This condition is repeated for the icon tint and
                                                    // the footer hint below, and the three must stay in
                                                    // agreement.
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
                                                                            // This gets the click's own coroutine as its scope
                                                                            // rather than the remembered one.
                                                                            togglePlay(
                                                                                fileMissing = fileMissing,
                                                                                fileReady = fileReady,
                                                                                haptic = haptic,
                                                                                view = view,
                                                                                messageId = messageId,
                                                                                stopMe = stopMe,
                                                                                ctx = ctx,
                                                                                scope = this,
                                                                                audioPath = audioPath,
                                                                                onBubbleInteracted = {
                                                                                    voiceBubbleInteracted.value = true
                                                                                },
                                                                                isError = { isError },
                                                                                setIsError = { isError = it },
                                                                                isPreparing = { isPreparing },
                                                                                setIsPreparing = { isPreparing = it },
                                                                                isPlaying = { isPlaying },
                                                                                setIsPlaying = { isPlaying = it },
                                                                                durationMs = durationMs,
                                                                                handler = handler,
                                                                                onListened = onListened,
                                                                                setContentDurationMs = { contentDurationMs = it },
                                                                                timelineMsForResume = inactiveTimelineMs,
                                                                                speedIdx = { speedIndex },
                                                                                lastSpeakerRoute = { lastAppliedSpeakerRoute },
                                                                                setLastSpeakerRoute = { lastAppliedSpeakerRoute = it },
                                                                                audioManager = audioManager,
                                                                                isFromMe = isFromMe,
                                                                                isVoiceListened = isVoiceListened,
                                                                                pendingSeekToStartOnPrepare = { pendingSeekToStartOnPrepare },
                                                                                setPendingSeekToStartOnPrepare = {
                                                                                    pendingSeekToStartOnPrepare = it
                                                                                },
                                                                            )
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
                                                isPreparing -> LucideIcons.MusicNoteCircle
                                                isPlaying -> LucideIcons.Pause
                                                else -> LucideIcons.Play
                                            },
                                        contentDescription = null,
                                        tint =
                                            when {
                                                !fileReady && !isUploading && isRemoteDownload -> accent
                                                fileMissing == true ||
                                                    (!fileReady && !isUploading) ||
                                                    isUnavailableAttachment ->
                                                    secondary
                                                // The error tint is drawn at 70 % alpha so it reads
                                                // softer than the accent.
                                                isError -> messageErrorTint(tokens, isFromMe).copy(alpha = 0.7f)
                                                else -> accent
                                            },
                                        modifier =
                                            Modifier
                                                .size(VoiceBubbleLayout.timelineIconSize)
                                                .graphicsLayer {
                                                    // Runs in the graphics layer, so reading the breath
                                                    // state each frame redraws the icon without
                                                    // recomposing the bubble. The pulse ranges
                                                    // 0.04..0.10, giving a scale of 1.04..1.10.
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
                                        // Never below 48 dp, so the waveform keeps a usable width
                                        // in narrow bubbles.
                                        val waveScrubTrackW =
                                            (trackW - waveTailInset).coerceAtLeast(48.dp)
                                        // Center of the first down wave, as a fraction of the track width.
                                        val firstDownWaveCenterFracInStack =
                                            remember(waveScrubTrackW, ctx) {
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
                                        // Derived from the remaining time, so the elapsed and
                                        // remaining labels always add up to totalMs.
                                        val currentMs = totalMs - remainMs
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
                                                    // Marks the bubble as touched so its focus handler
                                                    // gets registered.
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
                    }
                }

                // The footer hint appears for any error, missing, unfetched or unavailable state,
                // and never for a ready file that plays.
                if (isError || fileMissing == true ||
                    (!fileReady && !isUploading) ||
                    isUnavailableAttachment
                ) {
                    Spacer(modifier = Modifier.height(VoiceBubbleLayout.metaSectionTopSpacing))
                    val errorHint =
                        when {
                            // A retry or download prompt shows only when a download callback
                            // exists. A ready or uploading file that still fails reads "Cannot
                            // play", and everything else reads "Unavailable".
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
