package com.miravo.xentrop.ui.components.voice

import android.media.PlaybackParams
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.GlassTokens
import com.miravo.xentrop.ui.components.MessageStatus
import com.miravo.xentrop.ui.components.messageTextMuted
import com.miravo.xentrop.ui.components.messageTextSecondary
import com.miravo.xentrop.ui.components.voice.playback.PlaybackPhase
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.math.abs
import kotlin.math.roundToInt

/** Log channel for voice-playback decisions: each entry names an event and says what happened. */
object VoicePlaybackBeginner {
    private const val TAG = "VoicePlayback"

    fun message(event: String, detail: String) {
        Log.i(TAG, "$event: $detail")
    }
}

/** Transport state of an inline voice bubble. */
enum class InlineVoiceTransportPhase { PAUSED, PREPARING, PLAYING, ENDED }

/**
 * The inline bubble's view of the shared [VoicePlaybackEngine]: who owns it, where it is, how long
 * the note is, whether it plays, and at which speed. It drives the player the engine already has
 * for a note; it does not load files, so a note that is not loaded yet is not started from here.
 */
@Stable
class InlineVoicePlaybackEngine internal constructor(scope: CoroutineScope) {
    val currentMessageId: StateFlow<String?> = VoicePlaybackEngine.activeMessageId
    val currentPositionMs: StateFlow<Long> =
        VoicePlaybackEngine.activePlayback.map { it?.positionMs ?: 0L }.stateIn(scope, SharingStarted.Eagerly, 0L)
    val totalMs: StateFlow<Long> =
        VoicePlaybackEngine.activePlayback.map { it?.durationMs ?: 0L }.stateIn(scope, SharingStarted.Eagerly, 0L)
    val isPlaying: StateFlow<Boolean> =
        VoicePlaybackEngine.phase.map { it == PlaybackPhase.Playing }.stateIn(scope, SharingStarted.Eagerly, false)
    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    fun timelineMsFor(messageId: String): Long = VoicePlaybackEngine.timelineMsFor(messageId)

    fun toggle(messageId: String) {
        if (isPlaying.value && currentMessageId.value == messageId) pause() else play(messageId)
    }

    fun play(messageId: String) {
        val player = VoicePlaybackEngine.playerFor(messageId)
        if (player == null) {
            VoicePlaybackBeginner.message("VOICE_PLAYBACK_NOT_LOADED", "No prepared player for $messageId.")
            return
        }
        try {
            player.playbackParams = PlaybackParams().setSpeed(_playbackSpeed.value)
            player.start()
            VoicePlaybackEngine.syncActiveTimelineIfOwner(messageId, player.currentPosition.toLong())
        } catch (e: Exception) {
            VoicePlaybackBeginner.message("VOICE_PLAYBACK_START_FAILED", "${e.message}")
        }
    }

    fun pause() {
        currentMessageId.value?.let { VoicePlaybackEngine.pauseForExclusivityStop(it) }
    }

    fun onPlaybackFinished(messageId: String) {
        VoicePlaybackEngine.releaseIfOwner(messageId)
    }

    fun seekTo(messageId: String, positionMs: Long) {
        VoicePlaybackEngine.seekTo(messageId, positionMs)
    }

    /** Applies [speed] to the playing note and to later starts. */
    fun setSpeed(speed: Float) {
        _playbackSpeed.value = speed
        val owner = currentMessageId.value ?: return
        VoicePlaybackEngine.playerFor(owner)?.let { player ->
            try {
                if (player.isPlaying) player.playbackParams = PlaybackParams().setSpeed(speed)
            } catch (_: Exception) {
            }
        }
    }
}

/** One engine view per composition, with the shared engine initialised for this context. */
@Composable
fun rememberVoicePlaybackEngine(): InlineVoicePlaybackEngine {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return remember(scope) {
        VoicePlaybackEngine.ensureInitialized(context)
        InlineVoicePlaybackEngine(scope)
    }
}

/** Texts of the voice bubble, read through [LocalTerraLocalization]. */
class TerraLocalization(
    val voiceA11yUploadingIndeterminate: String = "Voice message uploading",
    val voiceA11yUnavailable: String = "Voice message unavailable",
    val voiceA11yDownloadOrTapToRetry: String = "Voice message, tap to download",
    val voiceA11yPreparing: String = "Voice message preparing",
    val voiceA11yVoiceNote: String = "Voice message",
    val voiceA11yTapToPlay: String = "Voice message, tap to play",
    val voiceA11yChannelProgress: String = "Playback position",
    val voiceIconDescriptionUnavailable: String = "Unavailable",
    val voiceIconDescriptionRetryDownload: String = "Download voice message",
    val voiceIconDescriptionPause: String = "Pause voice message",
    val voiceIconDescriptionPlay: String = "Play voice message",
    val voiceSpeedQuarterStepCustom: String = "Custom",
) {
    fun voiceA11yUploading(percent: Int): String = "Voice message uploading, $percent percent"

    fun voiceA11yPlayingTime(positionSec: Long, totalSec: Long): String =
        "Playing, $positionSec of $totalSec seconds"

    fun voiceA11yPlayingTimeAtSpeed(positionSec: Long, totalSec: Long, speedLabel: String): String =
        "Playing at $speedLabel, $positionSec of $totalSec seconds"
}

val LocalTerraLocalization = staticCompositionLocalOf { TerraLocalization() }

/** Speed labels: "1.5×", "2×"; quarter steps keep two decimals ("1.25×"). */
object PlaybackSpeedChipFormat {
    fun formatPlaybackMultiplierLabel(speed: Float): String {
        val hundredths = (speed * 100f).roundToInt()
        val text = when {
            hundredths % 100 == 0 -> (hundredths / 100).toString()
            hundredths % 10 == 0 -> "%.1f".format(speed)
            else -> "%.2f".format(speed)
        }
        return "$text×"
    }
}

/** Color of the speed chip: the bubble's secondary text color, so it reads on both bubble sides. */
internal fun speedChipSingleColor(tokens: GlassTokens, isFromMe: Boolean): Color =
    messageTextSecondary(tokens, isFromMe)

/** The transport glyph's color, cached per bubble identity ([identity]) and base color. */
internal fun glyphPrimaryColor(primary: Color, identity: String): Color =
    glyphColorCache.getOrPut("$identity:${primary.value}") { primary.copy(alpha = primary.alpha * 0.94f) }

private val glyphColorCache = object : LinkedHashMap<String, Color>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Color>?): Boolean = size > 256
}

/** Translucent white fill behind the transport glyph, lighter in the dark theme. */
@Composable
internal fun alphaBrightOverlay(): Color =
    if (com.miravo.xentrop.ui.theme.isXentropInDarkTheme()) Color.White.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.22f)

/** Ticks are drawn for every status a message can have; a status is always present here. */
internal fun msgHasChatStatusTicks(status: MessageStatus): Boolean = when (status) {
    MessageStatus.SENDING, MessageStatus.SENT, MessageStatus.DELIVERED, MessageStatus.READ, MessageStatus.FAILED -> true
}

/** Delivery ticks for a voice bubble, in the bubble's muted color (accent once read). */
@Composable
internal fun MessageStatusIndicator(status: MessageStatus, local: GlassTokens, isFromMe: Boolean) {
    GlassVoiceStatus(status, local.accent, messageTextMuted(local, isFromMe))
}

/**
 * Waveform of an inline voice note: bars from [waveformSamples] (or, without samples, a stable
 * pattern seeded by [resolvedWaveformSeed]), played bars in the accent color up to
 * [playHeadFraction]. When this note owns the engine ([waveformLocked]) and the file is ready, a
 * tap on the strip seeks there. While uploading, the played color shows the upload progress.
 */
@Composable
internal fun VoiceBubbleWaveformStrip(
    waveformSamples: FloatArray?,
    playHeadFraction: Float,
    isFromMe: Boolean,
    waveformLocked: Boolean,
    resolvedWaveformSeed: String,
    engine: InlineVoicePlaybackEngine,
    approxTimelineMs: Long,
    fileReady: Boolean,
    messageId: String,
    tokens: GlassTokens,
    isUploading: Boolean,
    uploadProgress: Float?,
    modifier: Modifier = Modifier,
    a11yChannelProgressDescription: String,
) {
    val bars = remember(waveformSamples, resolvedWaveformSeed) { waveformBars(waveformSamples, resolvedWaveformSeed) }
    val fraction = (if (isUploading) uploadProgress ?: 0f else playHeadFraction).coerceIn(0f, 1f)
    val played = tokens.accent
    val remaining = messageTextMuted(tokens, isFromMe)
    val canSeek = waveformLocked && fileReady && !isUploading && approxTimelineMs > 0L
    Canvas(
        modifier = modifier
            .semantics { contentDescription = "$a11yChannelProgressDescription ${(fraction * 100).roundToInt()} percent" }
            .pointerInput(canSeek, approxTimelineMs, messageId) {
                if (!canSeek) return@pointerInput
                detectTapGestures { offset ->
                    val f = (offset.x / size.width).coerceIn(0f, 1f)
                    engine.seekTo(messageId, (f * approxTimelineMs).toLong())
                }
            }
    ) {
        val count = bars.size
        val gap = size.width / count * 0.35f
        val barW = (size.width - gap * (count - 1)) / count
        val maxH = VoiceBubbleLayout.waveformHeight.toPx().coerceAtMost(size.height)
        val midY = size.height / 2f
        bars.forEachIndexed { i, amp ->
            val x = i * (barW + gap)
            val h = (maxH * amp).coerceAtLeast(barW)
            val isPlayed = (x + barW / 2f) / size.width <= fraction
            drawRoundRect(
                color = if (isPlayed) played else remaining,
                topLeft = Offset(x, midY - h / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f, barW / 2f),
            )
        }
    }
}

private const val WAVEFORM_BAR_COUNT = 36

/** [samples] resampled to the bar count (peaks kept), or a stable pseudo-random shape from [seed]. */
private fun waveformBars(samples: FloatArray?, seed: String): FloatArray {
    if (samples != null && samples.isNotEmpty()) {
        val peak = samples.maxOf { abs(it) }.takeIf { it > 0f } ?: 1f
        return FloatArray(WAVEFORM_BAR_COUNT) { i ->
            val from = i * samples.size / WAVEFORM_BAR_COUNT
            val to = ((i + 1) * samples.size / WAVEFORM_BAR_COUNT).coerceAtLeast(from + 1).coerceAtMost(samples.size)
            var m = 0f
            for (j in from until to) m = maxOf(m, abs(samples[j]))
            (0.12f + 0.88f * (m / peak)).coerceIn(0.12f, 1f)
        }
    }
    var state = seed.hashCode().toLong() and 0xFFFFFFFFL
    return FloatArray(WAVEFORM_BAR_COUNT) {
        state = (state * 1103515245L + 12345L) and 0x7FFFFFFFL
        0.2f + 0.8f * ((state % 1000L) / 1000f)
    }
}

/**
 * Meta band of the inline bubble: elapsed-or-remaining time ([metaElapsedOverlay] while playing,
 * else the full [durationMs]) and, for the note that owns the engine, a speed chip that opens a
 * menu of [speedOptions]; a speed the menu does not list shows as [localizedMetaCustomSpeedLabel].
 */
@Composable
internal fun VoiceBubbleMetaBand(
    metaElapsedOverlay: Long?,
    durationMs: Long,
    isFromMe: Boolean,
    darkTheme: Boolean,
    tokens: GlassTokens,
    transportPhase: InlineVoiceTransportPhase,
    speedMenuExpanded: MutableState<Boolean>,
    speedFromService: Float,
    engine: InlineVoicePlaybackEngine,
    messageId: String,
    isThis: Boolean,
    speedOptions: List<Float>,
    speedChipSingleColor: Color,
    localizedMetaCustomSpeedLabel: String,
) {
    val timeText = when {
        transportPhase == InlineVoiceTransportPhase.ENDED -> formatVoiceDurationMs(durationMs)
        metaElapsedOverlay != null -> formatVoiceRemainingCeilMs(metaElapsedOverlay)
        else -> formatVoiceDurationMs(durationMs)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = VoiceBubbleLayout.metaSectionTopSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = timeText,
            color = messageTextMuted(tokens, isFromMe),
            fontSize = VoiceBubbleLayout.remainingTimeFontSp.sp,
            letterSpacing = VoiceBubbleLayout.voiceMetaRemainingLetterSpacingEm.em,
            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
        )
        Spacer(Modifier.weight(1f))
        if (isThis) {
            Box {
                SpeedButton(
                    speed = speedFromService,
                    onClick = { speedMenuExpanded.value = true },
                    isDark = darkTheme,
                    accentColor = speedChipSingleColor,
                    textSecondary = speedChipSingleColor,
                    compact = true,
                )
                DropdownMenu(expanded = speedMenuExpanded.value, onDismissRequest = { speedMenuExpanded.value = false }) {
                    speedOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(PlaybackSpeedChipFormat.formatPlaybackMultiplierLabel(option)) },
                            onClick = {
                                speedMenuExpanded.value = false
                                engine.setSpeed(option)
                            },
                        )
                    }
                }
                if (speedFromService !in speedOptions) {
                    Text(
                        text = localizedMetaCustomSpeedLabel,
                        color = speedChipSingleColor,
                        fontSize = 9.sp,
                        modifier = Modifier.padding(start = VoiceBubbleLayout.metaDotToTimestampGap),
                    )
                }
            }
        } else {
            Spacer(Modifier.width(VoiceBubbleLayout.speedButtonCompactFixedWidth))
        }
    }
    Spacer(Modifier.height(VoiceBubbleLayout.metaBandTopInset))
}
